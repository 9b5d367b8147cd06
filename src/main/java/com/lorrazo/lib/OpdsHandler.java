/*
 * Turns the SAX events of an OPDS feed into a list of XPSBook objects, one per entry element.
 * startElement opens a book on each entry, reads cover, thumbnail and EPUB links from link
 * attributes, then empties the shared text buffer. characters fills that buffer, and endElement
 * copies it into the open book's title, author, update time or summary, appending the book to
 * books when its entry closes. Elements outside an entry are ignored. reset must run before
 * parsing, because startElement uses text without a null check.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OpdsHandler extends DefaultHandler {
	XPSBook currentBook;
	StringBuilder text;
	/**
	 * Finished books in document order; XPSOPDSParser reads this list once parsing ends.
	 */
	ArrayList books;
	final XPSOPDSParser parser;

	OpdsHandler(XPSOPDSParser parser) {
		super();
		this.parser = parser;
	}

	public void reset() {
		currentBook = null;
		books = new ArrayList(16);
		text = new StringBuilder(64);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (null != this.currentBook)// on valid element
		{
			if ("entry".equals(localName)) // an entry ends, add the book
			{
				if (null != currentBook)
					books.add(currentBook);
				currentBook = null;
			} else if ("title".equals(localName)) {
				currentBook.title = text.toString();
			} else if ("name".equals(localName)) {
				// A name that begins with the fixed three-character prefix loses those three
				// characters; any other name is stored whole.
				if (text.indexOf("作者：") == 0)
					currentBook.author = text.toString().substring(3);
				else {
					currentBook.author = text.toString();
				}
			} else if ("updated".equals(localName)) {
				currentBook.updateTime = XDataUtil.getInstance().stringToDate(
						text.toString());
			} else if ("content".equals(localName)) {
				currentBook.summary = text.toString().trim();
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("entry")) {
			currentBook = new XPSBook();
			// XPSDownloader checks this flag to send its own User-Agent for these books.
			currentBook.sourceFlag = XPSBook.SOURCE_SHUCANG;
		} else if (null != currentBook) {
			if ("link".equals(localName)) {
				if (attributes != null && attributes.getLength() > 0) {
					String ptype = attributes.getValue("type");
					String href = attributes.getValue("href");
					String rel = attributes.getValue("rel");
					if ("http://opds-spec.org/cover".equals(rel)) {
						currentBook.coverUrl = href;
					} else if ("http://opds-spec.org/thumbnail".equals(rel)) {
						currentBook.setIconUrl(href);
					}
					// Only the EPUB link sets the download link and the format. A relative href is
					// prefixed with the book site's host.
					if ("application/epub+zip".equals(ptype)) {
						// An href without "://", such as "/book/1.epub", gets the domain
						// prepended.
						if (href.toLowerCase().indexOf("://") < 0)
							href = XPSBookcase.URL_SHUCANG_DOMAIN + href;
						currentBook.link = href;
						currentBook.format = ".epub";
					}
				}
			}
		}
		// A buffer grown past 64 chars, say by a long summary, is replaced so its large backing
		// array is dropped; a smaller one is only emptied.
		if (text.capacity() > 64) {
			text = null;
			text = new StringBuilder(64);
		} else if (text.length() > 0)
			text.delete(0, text.length());
	}

}
