package com.lorrazo.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the book site the bookcase searches (XPSBookcase.URL_SHUCANG_DOMAIN, its OPDS
 * search page /s/search.php?query=) and for its book files. The search answers an OPDS (Atom)
 * feed of the books in stubs/content/books/books.xml whose title, author or summary holds the
 * query; book links are relative, as the client resolves them against the site's host. A book
 * kept as a folder is served as an EPUB zip made at request time.
 */
final class BookRoutes {

	static void register(StubServer server) {
		server.route("/s/search.php", (s, c) -> search(s, c));
		server.route("/xps/book/", (s, c) -> book(s, c));
	}

	static void search(StubServer s, StubServer.Call c) throws Exception {
		String query = c.query.get("query");
		String kw = query == null ? "" : query.toLowerCase();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		sb.append(StubServer.tag("title", "Search: " + query));
		NodeList nl = StubServer.parse(new File(s.content, "books/books.xml")).getElementsByTagName("book");
		for (int i = 0; i < nl.getLength(); i++) {
			Element b = (Element) nl.item(i);
			if (!(b.getAttribute("title") + " " + b.getAttribute("author") + " " + b.getTextContent()).toLowerCase().contains(kw))
				continue;
			sb.append("<entry>\n").append(StubServer.tag("title", b.getAttribute("title")))
					.append("<author>").append(StubServer.tag("name", b.getAttribute("author")).trim()).append("</author>\n")
					.append(StubServer.tag("updated", b.getAttribute("updated")))
					.append("<content type=\"text\">").append(StubServer.esc(b.getTextContent())).append("</content>\n")
					.append("<link rel=\"http://opds-spec.org/cover\" type=\"image/png\" href=\"{base}/xps/img/").append(b.getAttribute("cover")).append("\"/>\n")
					.append("<link rel=\"http://opds-spec.org/thumbnail\" type=\"image/png\" href=\"{base}/xps/img/").append(b.getAttribute("cover")).append("\"/>\n")
					.append("<link rel=\"http://opds-spec.org/acquisition\" type=\"").append(b.getAttribute("type"))
					.append("\" href=\"/xps/book/").append(b.getAttribute("file")).append("\"/>\n</entry>\n");
		}
		c.reply(200, "application/atom+xml; charset=utf-8", sb.append("</feed>\n").toString());
	}

	static void book(StubServer s, StubServer.Call c) throws IOException {
		if (c.rest.contains(".."))
			return;
		File f = new File(s.content, "books/" + c.rest);
		File dir = new File(s.content, "books/" + c.rest.replaceFirst("\\.epub$", ""));
		if (f.isFile())
			c.reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else if (dir.isDirectory())
			c.reply(200, "application/epub+zip", epub(s, dir, c.base));
	}

	/** An EPUB zip of a folder: "mimetype" first and stored, then the other files. */
	static byte[] epub(StubServer s, File dir, String base) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			byte[] mime = Files.readAllBytes(new File(dir, "mimetype").toPath());
			ZipEntry e = new ZipEntry("mimetype");
			e.setMethod(ZipEntry.STORED);
			e.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			e.setCrc(crc.getValue());
			zos.putNextEntry(e);
			zos.write(mime);
			zos.closeEntry();
			for (String sub : new String[] { "META-INF", "OEBPS" })
				s.addZip(zos, new File(dir, sub), sub + "/", base);
		}
		return bos.toByteArray();
	}
}
