package com.lorrazo.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the XPS content server, which can't be had. It serves the protocol that
 * com.lorrazo.lib speaks (url-conf config, ui files, skin zip, item feeds, forms, form posts,
 * statistics) from the files of a content folder (stubs/content), and keeps what clients post.
 * Text answers have "{base}" replaced by http://host:port of the request, "{host}" by host:port.
 * Run: java -cp target/test-classes com.lorrazo.stub.StubServer [port] [content-folder]
 */
public class StubServer {
	public static final int DEFAULT_PORT = 8765;

	/** One handler of the routing table. */
	public interface Route {
		void handle(StubServer server, Call call) throws Exception;
	}

	/** One request with its answer; posts and statistics uploads are kept as Calls. */
	public static class Call {
		public String method, path, rest, action;
		public Map<String, String> query = new LinkedHashMap<String, String>();
		/** request headers, names case-insensitive */
		public Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body = new byte[0];
		/** post fields: name -> text; encoded ones add name.encode and name.name */
		public Map<String, String> fields = new LinkedHashMap<String, String>();
		public int status = 200;
		public Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
		public String base;
		byte[] out = new byte[0];

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public void reply(int status, String type, byte[] data) {
			this.status = status;
			replyHeaders.put("Content-Type", type);
			out = data;
		}

		public void reply(int status, String type, String text) {
			reply(status, type, text.replace("{base}", base).replace("{host}", base.substring(base.indexOf("//") + 2)).getBytes(StandardCharsets.UTF_8));
		}
	}

	final File content;
	ServerSocket socket;
	ExecutorService pool;
	/** prefix -> handler, the first matching prefix wins */
	final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	public final List<Call> requests = Collections.synchronizedList(new ArrayList<Call>());
	public final List<Call> posts = Collections.synchronizedList(new ArrayList<Call>());
	public final List<Call> stats = Collections.synchronizedList(new ArrayList<Call>());
	/** url path prefix -> content folder of the files it serves */
	static final String[][] FOLDERS = { { "/xps/rss/", "feeds/" }, { "/xps/form/", "forms/" }, { "/xps/img/", "images/" }, { "/xps/page/", "pages/" } };
	/** user token -> user name, filled by logins */
	public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** push ids, queued messages and receipts of the push server */
	public final PushRoutes push = new PushRoutes();

	public StubServer(File content) {
		this.content = content;
		route("/xps/conf.xml", (s, c) -> c.reply(200, "text/xml; charset=utf-8", s.conf()));
		route("/xps/ui/channel.xml", (s, c) -> s.sendFile(c, new File(content, "channel.xml")));
		route("/xps/ui/skin.zip", (s, c) -> c.reply(200, "application/zip", s.zip(new File(content, "skin"), c.base)));
		route("/xps/rss/", (s, c) -> s.feed(c));
		for (String prefix : new String[] { "/xps/form/", "/xps/img/", "/xps/page/" })
			route(prefix, (s, c) -> s.sendFile(c, s.source(c.path)));
		route("/xps/post", (s, c) -> s.post(c));
		route("/xps/stat", (s, c) -> {
			s.stats.add(c);
			c.reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><xps><result code=\"0\">" + s.stats.size() + "</result></xps>");
		});
		BookRoutes.register(this);
		TwitterRoutes.register(this);
		route("/xps/push", push);
	}

	public static StubServer start(int port, File content) throws IOException {
		StubServer s = new StubServer(content);
		s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		s.pool = Executors.newCachedThreadPool();
		s.pool.execute(() -> {
			while (!s.socket.isClosed()) {
				try {
					Socket so = s.socket.accept();
					s.pool.execute(() -> s.serve(so));
				} catch (IOException | RejectedExecutionException e) {
					// closed by stop()
				}
			}
		});
		return s;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/content"));
		System.out.println("Stub content server on http://127.0.0.1:" + s.port() + "/xps/conf.xml");
	}

	/** Adds a handler for every path starting with prefix. */
	public void route(String prefix, Route r) {
		routes.put(prefix, r);
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** http://127.0.0.1:port */
	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	/**
	 * One HTTP/1.1 exchange per connection. Plain sockets, because com.sun.net.httpserver rewrites
	 * header names ("Xps-usertoken") and the client looks up "XPS-Usertoken" by exact case.
	 */
	void serve(Socket so) {
		// Unlike a usual HTTP/1.1 server, which keeps connections open by default, this stub
		// handles exactly one request per socket and then closes it. The reply always carries
		// "Connection: close", so a client must open a new connection for every request.
		try (Socket sock = so) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String[] line = readLine(in).split(" ");
			Call c = new Call();
			c.method = line[0];
			URI uri = URI.create(line[1]);
			c.path = uri.getPath();
			for (String h = readLine(in); h.length() > 0; h = readLine(in))
				c.headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
			// Only a Content-Length header yields a body. A chunked request body, which HTTP/1.1
			// allows, is not read: body stays empty and the chunk bytes are left unread on the
			// socket.
			if (c.headers.containsKey("Content-Length"))
				c.body = in.readNBytes(Integer.parseInt(c.headers.get("Content-Length")));
			String host = c.headers.get("Host");
			c.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
			if (uri.getRawQuery() != null)
				for (String kv : uri.getRawQuery().split("&")) {
					int p = kv.indexOf('=');
					c.query.put(decode(p < 0 ? kv : kv.substring(0, p)), p < 0 ? "" : decode(kv.substring(p + 1)));
				}
			c.action = c.headers.get("XPS-Action");
			requests.add(c);
			dispatch(c);
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(c.status).append(c.status < 300 ? " OK" : c.status == 304 ? " Not Modified" : " Error").append("\r\n");
			for (Map.Entry<String, String> e : c.replyHeaders.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			// A HEAD request is routed and answered like a GET, body included, whereas HTTP sends
			// no body for HEAD. A 304 answer goes out with Content-Length 0 and no body.
			byte[] out = c.status == 304 ? new byte[0] : c.out;
			sb.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream os = sock.getOutputStream();
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			// a broken request just closes its connection
		}
	}

	void dispatch(Call c) {
		c.reply(404, "text/plain", "not found: " + c.path);
		for (Map.Entry<String, Route> e : routes.entrySet()) {
			if (c.path.startsWith(e.getKey())) {
				c.rest = c.path.substring(e.getKey().length());
				try {
					e.getValue().handle(this, c);
				} catch (Exception err) {
					c.reply(500, "text/plain", err.toString());
				}
				break;
			}
		}
		String etag = "\"" + md5(c.out) + "\"";
		// If-None-Match is compared with the whole header value as one exact string. A list of
		// several tags, a weak W/ tag or "*", all of which HTTP allows, never matches, so the full
		// 200 answer is sent. Only GET answers with status 200 get an ETag or can become 304.
		if (c.status == 200 && "GET".equals(c.method)) {
			c.replyHeaders.put("ETag", etag);
			if (etag.equals(c.headers.get("If-None-Match")))
				c.status = 304;
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
			if (b != '\r')
				bos.write(b);
		return bos.toString(StandardCharsets.UTF_8);
	}

	/** Sends a content file; xml, html and txt files get {base} replaced. */
	void sendFile(Call c, File f) throws IOException {
		if (f == null || !f.isFile())
			return;
		String n = f.getName();
		if (n.endsWith(".png"))
			c.reply(200, "image/png", Files.readAllBytes(f.toPath()));
		else if (n.endsWith(".xml") || n.endsWith(".html") || n.endsWith(".txt"))
			c.reply(200, n.endsWith(".html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8", read(f));
		else
			c.reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	/** url-conf answer: settings, the ui-file list and one outline per channel, dated by file times. */
	String conf() throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xps>\n");
		Map<String, String> settings = settings();
		for (String section : new String[] { "server", "client" }) {
			sb.append('<').append(section).append(">\n");
			for (Map.Entry<String, String> e : settings.entrySet())
				if (e.getKey().startsWith(section + "."))
					sb.append(tag(e.getKey().substring(section.length() + 1), e.getValue()));
			sb.append("</").append(section).append(">\n");
		}
		File channels = new File(content, "channel.xml");
		sb.append("<conf>\n<ui-file>\n");
		uiFile(sb, "channel", "channel", "/xps/ui/channel.xml", channels);
		uiFile(sb, "skin", "skin", "/xps/ui/skin.zip", new File(content, "skin"));
		String login = settings.get("client.loginform");
		uiFile(sb, "loginform", "form", "/xps/form/" + login + ".xml", new File(content, "forms/" + login + ".xml"));
		sb.append("</ui-file>\n");
		NodeList outlines = parse(channels).getElementsByTagName("outline");
		for (int i = 0; i < outlines.getLength(); i++) {
			Element o = (Element) outlines.item(i);
			File feed = source(o.getAttribute("link"));
			sb.append("<outline guid=\"").append(o.getAttribute("guid")).append("\" pubdate=\"")
					.append(date(feed != null && feed.isFile() ? feed : channels)).append('"');
			for (String a : new String[] { "link", "bannerlink" })
				if (o.hasAttribute(a))
					sb.append(' ').append(a).append("=\"").append(esc(o.getAttribute(a))).append('"');
			sb.append("/>\n");
		}
		return sb.append("</conf>\n</xps>\n").toString();
	}

	void uiFile(StringBuilder sb, String name, String guid, String path, File source) {
		if (source.exists())
			sb.append("<file name=\"").append(name).append("\" guid=\"").append(guid).append("\" url=\"{base}")
					.append(path).append("\" lastdate=\"").append(date(source)).append("\"/>\n");
	}

	/** Item feed: items matching keyword, the page curpage (size = supportpages of the channel), or those after lastid. */
	void feed(Call c) throws Exception {
		File f = source(c.path);
		if (f == null || !f.isFile())
			return;
		Document doc = parse(f);
		List<Element> items = new ArrayList<Element>();
		NodeList nl = doc.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++)
			items.add((Element) nl.item(i));
		String kw = c.query.get("keyword");
		List<Element> keep = new ArrayList<Element>();
		for (Element e : items)
			if (kw == null || kw.length() == 0 || e.getTextContent().toLowerCase().contains(kw.toLowerCase()))
				keep.add(e);
		int page = c.query.containsKey("curpage") ? Integer.parseInt(c.query.get("curpage")) : 0;
		int size = pageSize(c.rest);
		if (page > 0 && size > 0) {
			int from = (page - 1) * size;
			String last = c.query.get("lastid");
			for (int i = 0; last != null && !"0".equals(last) && i < keep.size(); i++)
				if (last.equals(text(keep.get(i), "guid")))
					from = i + 1;
			keep = keep.subList(Math.min(from, keep.size()), Math.min(from + size, keep.size()));
		}
		for (Element e : items)
			if (!keep.contains(e))
				e.getParentNode().removeChild(e);
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		c.reply(200, "text/xml; charset=utf-8", w.toString());
	}

	/** supportpages of the first channel whose link names this feed file, else 0 */
	int pageSize(String feed) throws Exception {
		NodeList outlines = parse(new File(content, "channel.xml")).getElementsByTagName("outline");
		for (int i = 0; i < outlines.getLength(); i++) {
			Element o = (Element) outlines.item(i);
			if (o.getAttribute("link").endsWith("/xps/rss/" + feed) && o.hasAttribute("supportpages"))
				return Integer.parseInt(o.getAttribute("supportpages"));
		}
		return 0;
	}

	/**
	 * Form post (body: xps/post/NAME elements). The form is named by ?form=; a login (action "login")
	 * is checked against users.properties and answered with XPS-Usertoken. Other posts are kept and
	 * answered as the form's rdatatype asks: 2 item XML of all posts to that form, 3 an HTML page.
	 */
	void post(Call c) throws Exception {
		NodeList nl = parse(c.body).getElementsByTagName("post");
		for (Node n = nl.getLength() > 0 ? nl.item(0).getFirstChild() : null; n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				Element e = (Element) n;
				c.fields.put(e.getTagName(), e.getTextContent());
				if (e.hasAttribute("encode")) {
					c.fields.put(e.getTagName() + ".encode", e.getAttribute("encode"));
					c.fields.put(e.getTagName() + ".name", e.getAttribute("name"));
				}
			}
		String formName = c.query.get("form");
		Element postform = null;
		File ff = new File(content, "forms/" + formName + ".xml");
		if (formName != null && ff.isFile()) {
			NodeList pf = parse(ff).getElementsByTagName("postform");
			postform = pf.getLength() > 0 ? (Element) pf.item(0) : null;
		}
		if ("login".equals(c.action)) {
			login(c);
			return;
		}
		posts.add(c);
		String rtype = postform != null ? postform.getAttribute("rdatatype") : "";
		String user = c.headers.containsKey("XPS-Usertoken") ? tokens.get(c.headers.get("XPS-Usertoken")) : null;
		if ("2".equals(rtype)) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n");
			synchronized (posts) {
				int i = 0;
				for (Call p : posts)
					if (formName.equals(p.query.get("form"))) {
						i++;
						String title = p.fields.isEmpty() ? "Post " + i : p.fields.values().iterator().next();
						sb.append("<item><guid>").append(formName).append('-').append(i).append("</guid>")
								.append(tag("title", title).trim()).append(tag("description", String.join("\n", p.fields.values())).trim())
								.append(tag("author", user != null ? user : "guest").trim()).append("<pubdate>").append(now()).append("</pubdate></item>\n");
					}
			}
			c.reply(200, "text/xml; charset=utf-8", sb.append("</channel></rss>\n").toString());
		} else if ("3".equals(rtype)) {
			StringBuilder sb = new StringBuilder("<html><body><h1>Received</h1><ul>");
			for (Map.Entry<String, String> e : c.fields.entrySet())
				sb.append("<li>").append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("</li>");
			c.reply(200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
		} else {
			c.reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><xps><result code=\"0\">" + posts.size() + "</result></xps>");
		}
	}

	/** The password may arrive as plain text or as its MD5 hex (field style password). */
	void login(Call c) throws Exception {
		Properties users = new Properties();
		users.load(new java.io.StringReader(read(new File(content, "users.properties"))));
		String user = c.fields.get("username"), pass = c.fields.get("password");
		String known = user != null ? users.getProperty(user) : null;
		if (known == null || pass == null || !(pass.equals(known) || pass.equalsIgnoreCase(md5(known.getBytes(StandardCharsets.UTF_8))))) {
			c.reply(401, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><xps><result code=\"401\">bad user or password</result></xps>");
			return;
		}
		String token = md5((user + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
		tokens.put(token, user);
		c.replyHeaders.put("XPS-Usertoken", token);
		c.reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><xps><result code=\"0\">" + user + "</result></xps>");
	}

	/** Zips a folder (skin.xml + images/) at request time, with {base} replaced in xml files. */
	byte[] zip(File dir, String base) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			addZip(zos, dir, "", base);
		}
		return bos.toByteArray();
	}

	void addZip(ZipOutputStream zos, File dir, String prefix, String base) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				addZip(zos, f, prefix + f.getName() + "/", base);
				continue;
			}
			zos.putNextEntry(new ZipEntry(prefix + f.getName()));
			zos.write(f.getName().endsWith(".xml") ? read(f).replace("{base}", base).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f.toPath()));
			zos.closeEntry();
		}
	}

	/** settings.properties in file order */
	Map<String, String> settings() throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : read(new File(content, "settings.properties")).split("\n")) {
			int p = line.indexOf('=');
			if (!line.startsWith("#") && p > 0)
				m.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
		}
		return m;
	}

	/** content file of a served url or path, or null */
	File source(String link) {
		for (String[] f : FOLDERS) {
			int p = link.indexOf(f[0]);
			if (p >= 0 && !link.contains(".."))
				return new File(content, f[1] + link.substring(p + f[0].length()));
		}
		return null;
	}

	/** newest modification time in a file or folder */
	static long mtime(File f) {
		long t = f.lastModified();
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			t = Math.max(t, mtime(files[i]));
		return t;
	}

	static String date(File f) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mtime(f)));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">\n";
	}

	static String text(Element e, String child) {
		NodeList nl = e.getElementsByTagName(child);
		return nl.getLength() > 0 ? nl.item(0).getTextContent() : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	static Document parse(byte[] data) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
