/*
 * Parses an XML stream with a namespace-aware SAX parser driven by XDataHandler, which collects
 * maps for item elements and for registered other elements. The handler keeps the map being filled
 * in current, counts nesting in depth and gathers text in one buffer, so one handler serves one
 * parse at a time. Any failure is logged and gives false, and datas may then hold the items
 * completed before it.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parsing of data lists: one data object per item element.
 */
public class XXmlParser {

	public boolean parseDatas(InputStream in, XDataHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			factory.newSAXParser().parse(in, handler);
			return true;
		} catch (Exception e) {
			XLog.getLog().error("XXmlParser.parseDatas error: ", e);
			return false;
		}
	}

	/**
	 * Lower-cases the name, so "Item" and "ITEM" both match the item tag. qName is used when
	 * localName is null or empty.
	 */
	static String nodeName(String localName, String qName) {
		return ((localName != null && localName.length() > 0) ? localName : qName).toLowerCase();
	}

	/**
	 * Builds an instance of dataClass, with a temporary id, from each itemTag element. Keys are
	 * lower-case names and values strings. Mode bit 1: the text of child elements, keyed by their
	 * names. Mode bit 2: the element's attributes, and its own text as "@text". Elements named by
	 * setParseOtherNode are read the same way into maps.
	 */
	public static class XDataHandler extends DefaultHandler {
		private int mode;
		private String itemTag;
		private Class dataClass;
		private ArrayList<IXData> datas = new ArrayList<IXData>();
		private HashMap<String, HashMap<String, String>> otherNodes = new HashMap<String, HashMap<String, String>>();
		private HashMap<String, String> current = null;
		private String currentTag = null;
		private int depth = 0;
		private StringBuilder text = new StringBuilder(256);

		public XDataHandler(int mode, String itemTag, Class dataClass) {
			this.mode = mode;
			this.itemTag = itemTag.toLowerCase();
			this.dataClass = dataClass;
		}

		public ArrayList<IXData> getDatas() {
			return datas;
		}

		/**
		 * Must be called before parsing. Until such an element is read, getOtherNodes returns this
		 * empty map, and tags never registered give null.
		 */
		public void setParseOtherNode(String tag) {
			otherNodes.put(tag.toLowerCase(), new HashMap<String, String>());
		}

		public HashMap<String, String> getOtherNodes(String tag) {
			return otherNodes.get(tag.toLowerCase());
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = nodeName(localName, qName);
			// Inside a matched element, even an element named like the item tag counts only as a
			// child.
			if (current != null) {
				// Text of deeper elements adds to the text of the child they are in.
				if (++depth == 1) {
					// Clearing here also drops the matched element's own text read so far, so
					// "@text" holds only the text after its last child: <item>a<x>1</x>b</item>
					// gives x = "1" and "@text" = "b".
					text.setLength(0);
				}
			} else if (name.equals(itemTag) || otherNodes.containsKey(name)) {
				current = new HashMap<String, String>();
				currentTag = name;
				depth = 0;
				text.setLength(0);
				if (2 == (mode & 2)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						current.put(nodeName(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (current != null) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (current == null) {
				return;
			}
			if (depth > 0) {
				// Post-decrement: only the end of a direct child (depth 1 to 0) stores the text.
				// Ends of deeper elements leave their text in the buffer, so <a>x<b>y</b></a>
				// gives a = "xy".
				if (depth-- == 1) {
					if (1 == (mode & 1)) {
						// A repeated child name overwrites the earlier value.
						current.put(nodeName(localName, qName), text.toString().trim());
					}
					text.setLength(0);
				}
				return;
			}
			String t = text.toString().trim();
			if (2 == (mode & 2) && t.length() > 0) {
				current.put("@text", t);
			}
			if (currentTag.equals(itemTag)) {
				try {
					IXData data = (IXData) dataClass.newInstance();
					data.setDataId(IXData.TMP_DATA_ID);
					data.setAttributes(current);
					datas.add(data);
				} catch (Exception e) {
					// A dataClass without an accessible no-argument constructor ends the parse,
					// and parseDatas then returns false.
					throw new SAXException(e);
				}
			} else {
				// A repeated other element replaces the earlier map, so the last one wins.
				otherNodes.put(currentTag, current);
			}
			current = null;
		}
	}
}
