/*
 * Worker thread that loads a book's chapters and hands them to BookReader. The pages field is
 * written before the empty message is sent, so the handler finds it already set.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.epub.EpubBook;
import com.lorrazo.epub.TextBookLoader;
import com.lorrazo.info.XPSBook;

/**
 * Reads the chapters of a book off the UI thread into reader.pages, then messages reader.handler,
 * which builds the reader. An EPUB book gives one NavPoint per NCX entry; a text book is one
 * chapter.
 */
final class BookLoader extends Thread {
	final BookReader reader;
	final XPSBook book;

	BookLoader(BookReader reader, XPSBook book) {
		this.reader = reader;
		this.book = book;
	}

	@Override
	public void run() {
		// TYPE_HTML books are parsed as EPUB; a book of any other type is read as text.
		if (XPSBook.TYPE_HTML == book.getBookType()) {
			EpubBook epub = new EpubBook(book.getFile());
			epub.parseManifest();
			reader.pages = epub.loadNavPoints();
		} else {
			reader.pages = TextBookLoader.loadTextBook(book.getFile());
		}
		reader.handler.sendEmptyMessage(0);
	}
}
