/*
 * SAX handler that builds the caller's skins map from an xps skin document. Each skin element
 * becomes a map of its attributes, stored in skins under its id when it closes. Every nested
 * element or item becomes a child map, stored in its parent under its lowercased name. A leaf
 * whose map holds only that name is replaced by its text when it closes. Nothing is read until an
 * element named xps appears, which also creates the text buffer.
 */
package com.lorrazo.lib;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SkinHandler extends DefaultHandler
{
	final XPSXmlParser parser;

	SkinHandler(XPSXmlParser parser)
	{
		super();
		this.parser = parser;
	}
	
	boolean active;
	
	HashMap skins;
	
	HashMap skin;
	/**
	 * Open maps below the current skin, innermost last; current is the top one, or the skin itself
	 * when the stack is empty.
	 */
	ArrayList stack;
	HashMap current;
	
	StringBuilder textBuffer;
	
	public void reset()
	{
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (length > 0 && textBuffer != null)
		{
			textBuffer.append(ch, start, length);
		}
	}

	public void endElement(String nsUri, String lName, String qName) throws SAXException
	{
		super.endElement(nsUri, lName, qName);
		if (!active || lName == null)
			return;
		
		if (lName.equals("skin"))
		{
			// A later skin with the same id replaces the earlier one.
			skins.put((String)skin.get("id"), skin);

			skin = null;
			stack = null;
			current = null;
		}
		else if (lName.equals("item") || (current != null && lName.toLowerCase().equals(current.get("name"))))
		{
			// A non-item element closes by name, compared in lowercase with the open map's name,
			// so </Color> closes the map opened by <Color>.
			if (stack != null)
			{
				stack.remove(stack.size() - 1);
				HashMap p = current;
				if (stack.size() > 0)
					current = (HashMap)stack.get(stack.size() - 1);
				else
					current = skin;
				
				// A map holding only its name is a leaf, so its text replaces it in the parent under
				// that name: <color>red</color> and <item name="color">red</item> give "color" -> "red".
				// With no text, the entry is removed.
				if (p != null && p.size() < 2 && current != null)
				{
					if (textBuffer != null && textBuffer.length() > 0)
					{
						current.put(((String)p.get("name")).toLowerCase(), textBuffer.toString());
						
						if (textBuffer.capacity() > 64)
						{
							textBuffer = null;
							textBuffer = new StringBuilder(64);
						}
						else if (textBuffer.length() > 0)
						{
							textBuffer.delete(0, textBuffer.length());
						}
					}
					else
					{
						current.remove(((String)p.get("name")).toLowerCase());
					}
				}
			}
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("xps"))
		{
			active = true;
			textBuffer = new StringBuilder(64);
			return;
		}
		
		if (active)
		{
			// Each start tag drops the text read so far, so a leaf receives only the text inside
			// it.
			if (textBuffer.length() > 0)
			{
				textBuffer.delete(0, textBuffer.length());
			}
			
			if (skins != null && localName.equals("skin"))
			{
				skin = new HashMap();
				if (attributes != null)
				{
					skin.putAll(parser.attributesToMap(attributes));
				}
				
				stack = new ArrayList(3);
				current = skin;
			}
			else if (skin != null && localName.equals("item"))
			{
				HashMap m = new HashMap();
				if (attributes != null) 
				{
					m.putAll(parser.attributesToMap(attributes));
				}
				
				stack.add(m);
				current.put(((String)m.get("name")).toLowerCase(), m);
				current = m;
			}
			else if (skin != null)
			{
				HashMap m = new HashMap();
				if (attributes != null && attributes.getLength() > 0) 
				{
					m.putAll(parser.attributesToMap(attributes));
				}
				// Put after the attributes, so a name attribute cannot hide the element name that
				// is used to close this map.
				m.put("name", localName.toLowerCase());
				stack.add(m);
				current.put((String)m.get("name"), m);
				current = m;
			}
		}
	}

}
