package com.lorrazo.lib;

import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XPSOPDSParser {
	public XPSOPDSParser() {

	}

	/**
	 * Returns the books from all completed entry elements, or null on any parser or XML error.
	 * Errors are logged, not thrown.
	 */
	public ArrayList parse(InputStream in) {
		SAXParserFactory fac = SAXParserFactory.newInstance();
		// OpdsHandler matches on localName, which only a namespace-aware parser fills in.
		fac.setNamespaceAware(true);
		ArrayList books = null;
		try {
			SAXParser parser = fac.newSAXParser();
			// do not resolve external entities where the parser supports it
			try {
				// A parser that lacks these features throws, and the error is ignored so parsing
				// goes on with its defaults.
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ig) {
			}
			OpdsHandler handler = new OpdsHandler(this);
			handler.reset();
			parser.parse(in, handler);
			books = handler.books;
		} catch (Exception e) {
			XLog.getLog().error("XPSOPDSParser.parse", e);
		}
		return books;
	}
}
