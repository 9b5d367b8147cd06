/*
 * SAX handler that fills caller-supplied outputs from an xps configuration document. Reading
 * starts at an element named xps, and each direct child of it becomes the current section. Server
 * and client sections feed the settings map. Conf and opml sections build XPSChannel entries, form
 * attribute maps and ui-file lists. Open outline channels sit on a stack, so each new channel
 * takes the one enclosing it as parent. reset must run before parsing, because it creates the
 * stack and text buffer that the callbacks use without null checks. The caller sets settings,
 * channels and forms, and a null one turns its part off.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ConfigHandler extends DefaultHandler
{
	final XPSXmlParser parser;
	
	ConfigHandler(XPSXmlParser parser)
	{
		super();
		this.parser = parser;
	}

	boolean active;
	
	HashMap settings;
	XDataArray channels;
	ArrayList forms;

	String currentTag;			// top-level tag inside the xps document
	ArrayList outlineStack;		// open outline channels
	/**
	 * File attribute maps for the ui-file element being read; it is null outside one, so file
	 * elements found elsewhere are ignored.
	 */
	ArrayList uiFiles;
	
	StringBuilder textBuffer;
	
	public void reset()
	{
		active = false;
		
		currentTag = null;
		outlineStack = new ArrayList(4);
		uiFiles = null;
	
		textBuffer = new StringBuilder(64);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is kept only inside a section; startElement empties the buffer, so at an end tag it
		// holds the text since the last start tag.
		if (active && currentTag != null)
		{
			textBuffer.append(ch, start, length);
		}
	}
	
	public void endElement(String nsUri, String lName, String qName) throws SAXException
	{
		super.endElement(nsUri, lName, qName);
		if (!active || currentTag == null)
			return;
		
		// Closing the section's own element ends the section; the next child of xps then starts a
		// new one.
		if (currentTag.equals(lName))
		{
			currentTag = null;
		}
		else if (currentTag.equals("server") || currentTag.equals("client"))
		{
			if (settings != null && textBuffer.length() > 0)
			{
				String v = textBuffer.toString();
				// A leaf's text is stored under its element name, e.g. <port>80</port> in a server
				// section gives "port" -> "80".
				settings.put(lName, v);
			}
		}

		else if (lName != null && (currentTag.equals("conf") || currentTag.equals("opml")))
		{
			if (lName.equals("outline"))
			{
				if (channels != null && outlineStack.size() > 0)
				{
					outlineStack.remove(outlineStack.size() - 1);
				}
			}
			else if (lName.equals("ui-file"))
			{
				uiFiles = null;
			}
		}		
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		if (currentTag == null && localName.equals("xps"))
		{
			active = true;
			return;
		}
		
		if (active)
		{
			if (currentTag != null)
			{
				if (currentTag.equals("server") || currentTag.equals("client"))
				{
					if (settings != null && attributes != null && attributes.getLength() > 0)
					{
						// store attributes as "tag-attribute"
						String n;
						int c = attributes.getLength();
						for (int i = 0; i < c; ++i)
						{
							// For <proxy host="h" port="8"> this stores "proxy-host" -> "h" and
							// "proxy-port" -> "8".
							n = new StringBuilder(String.valueOf(localName)).append("-").append(attributes.getLocalName(i)).toString();
							settings.put(n, attributes.getValue(i));
						}
					}
				}
				else if (currentTag.equals("conf") || currentTag.equals("opml"))
				{
					if (localName.equals("outline"))
					{
						// config channels : channels in channel
						if (channels != null && attributes != null && attributes.getLength() > 0)
						{
							XPSChannel child = new XPSChannel(IXData.TMP_DATA_ID);

							HashMap map = parser.attributesToMap(attributes);
							child.setAttributes(map);
							
							// Sequence follows document order across nested and top-level outlines
							// alike: with channels starting empty, the third outline read gets 3.
							child.setSeq(channels.size() + 1);	// sequence
							channels.add(child);	// add to channels
							
							if (outlineStack.size() > 0)
								child.setParentId(((XPSChannel)outlineStack.get(outlineStack.size() - 1)).getDataId());
							else
								child.setParentId(XPSChannel.ID_ROOT);

							outlineStack.add(child);
						}
						else if (channels != null && outlineStack.size() > 0)
						{
							// An outline without attributes adds no channel; its end tag pops this
							// copy of the enclosing one.
							outlineStack.add(outlineStack.get(outlineStack.size() - 1));
						}
					}
					else if (localName.equals("ui-file"))
					{
						if (settings != null)
						{
							uiFiles = new ArrayList(4);
							settings.put("ui-files", uiFiles);
						}
					}
					else if (localName.equals("form"))
					{
						if (forms != null)
						{
							forms.add(parser.attributesToMap(attributes));
						}
					}
					else if (uiFiles != null)
					{
						if (localName.equals("file"))
						{
							uiFiles.add(parser.attributesToMap(attributes));
						}
					}
				}
			}
			else
			{
				currentTag = localName;
			}
			
			// Once the buffer has grown past 64 chars it is replaced by a fresh small one;
			// otherwise it is just emptied.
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
	}
	
}
