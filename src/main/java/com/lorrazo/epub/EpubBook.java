/*
 * Unpacks an EPUB archive into a folder beside it and reads its table of contents into NavPoint
 * objects. The constructor extracts at once into extractDir. parseManifest then finds the OPF file
 * through container.xml and keeps the href of the manifest item whose id is ncx. loadNavPoints
 * resolves that NCX file against the OPF folder and builds one NavPoint per navPoint element,
 * filled with text from its source file. parseManifest must run first, or loadNavPoints returns
 * null; parse and I/O errors are caught and logged, leaving null fields or results.
 */
package com.lorrazo.epub;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final public class EpubBook {

	/**
	 * All unzipping happens in the constructor, and extractDir ends with a separator.
	 */
	public EpubBook(final String epubPath) {
		this.epubPath = epubPath;
		extractDir = extractEpub(this.epubPath);

	}

	/**
	 * NV_文件目录
	 */
	String extractDir;
	String epubPath;
	/**
	 * VO_在根目录container.xml下描述了OPF路径
	 */
	String opfPath = null;
	/**
	 * Href of the manifest item with id ncx, relative to the OPF folder; set by parseManifest.
	 */
	String ncxHref = null;
	/**
	 * OPF folder with a trailing separator, set by loadNavPoints and used to resolve the NCX and
	 * chapter paths.
	 */
	String base = null;
	String label = null;

	// 获取文件位置
	private File findFile(final String fileName, final String folder) {
		// Searches depth-first: a subdirectory is searched as soon as the listing reaches it, and
		// the first case-insensitive match stops every level, so a match deep in an earlier folder
		// beats a later sibling file. Null arguments, a missing folder or no match give null.
		File file = null;
		if (fileName == null || folder == null) {
			return file;
		}
		final File dir = new File(folder);
		if (dir.exists()) {
			final File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					file = findFile(fileName, files[i].getPath());
				} else {
					if (files[i].isFile() && files[i].getName().equalsIgnoreCase(fileName)) {
						file = files[i];
					}
				}
				if (file != null) {
					break;
				}
			}
		}
		return file;
	}

	/**
	 * Reads the file in one read sized by available() and decodes it with the platform default
	 * charset; a null name, a missing file or a failed read gives null.
	 */
	private static String readTextFile(final String sFileName) {
		String sText = null;

		if (sFileName == null) {
			return sText;
		}

		final File oFile = new File(sFileName);
		if (!oFile.exists()) {
			return sText;
		}

		FileInputStream oInputStream = null;
		try {
			oInputStream = new FileInputStream(sFileName);
			final byte[] mBuffer = new byte[oInputStream.available()];
			oInputStream.read(mBuffer);
			sText = new String(mBuffer);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (oInputStream != null) {
					oInputStream.close();
				}
			} catch (final IOException e) {
			}
		}
		return sText;
	}

	/**
	 * 解析XML
	 * 
	 * @param xmlFile
	 *            要解析的XML文件
	 */
	private static Document parseXmlDocument(final File xmlFile) {
		Document doc = null;
		if (xmlFile != null && xmlFile.exists()) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
				doc = db.parse(xmlFile);
			} catch (final ParserConfigurationException e) {
				e.printStackTrace();
				Log.e("tag", "dBuilderparse", e);
			} catch (final SAXException e) {
				e.printStackTrace();
				Log.e("tag", "SAXException", e);
			} catch (final IOException e) {
				e.printStackTrace();
				Log.e("tag", "IOException", e);
			}
		}
		return doc;
	}

	/**
	 * Descends one level per path element and scans children from the end, so each step takes the
	 * last child element with that name. A missing element gives null, and so does an empty path,
	 * since ok starts false. Example: a navPoint with two navLabel children and the path navLabel,
	 * text yields the text element of the second.
	 */
	private static Node findNodeByPath(final Node xmlDoc, final String[] path) {
		if (xmlDoc == null || path == null) {
			return null;
		}
		Node ret = null;
		Node t = xmlDoc;
		boolean ok = false;
		for (final String element : path) {
			final NodeList list = t.getChildNodes();
			if (list == null) {
				return null;
			}
			ok = false;
			for (int i = list.getLength() - 1; i >= 0; --i) {
				if (list.item(i).getNodeName().equals(element) && list.item(i).getNodeType() == Node.ELEMENT_NODE) {
					t = list.item(i);
					ok = true;
					break;
				}
			}
			if (!ok) {
				break;
			}
		}
		if (ok && t != null) {
			ret = t;
		}
		return ret;
	}

	// 解压epub到每本书籍路径
	private static String extractEpub(final String epubFile) {
		// Every entry is written under a folder named after the book, and the folder path is
		// returned even if extraction stops part way. Example: /books/a.b.epub gives /books/a.b/,
		// since the name is cut at the last dot.
		String filePath = null;
		if (epubFile == null) {
			return filePath;
		}
		// /sdcard/path/xxxx.epub
		filePath = epubFile.substring(0, epubFile.lastIndexOf("/")) + File.separator
				+ epubFile.substring(epubFile.lastIndexOf("/") + 1, epubFile.lastIndexOf(".")) + File.separator;

		Log.v("path", filePath);
		int size;
		final byte[] buffer = new byte[256];
		final List<String> extractedFiles = new ArrayList<String>();
		try {
			ZipInputStream zipInputStream = null;
			ZipEntry zipEntry;
			// Canonical target folder plus separator; each extracted file's canonical path must
			// start with it.
			final String basePath = new File(filePath).getCanonicalPath() + File.separator;
			final FileInputStream fileInputStream = new FileInputStream(epubFile);
			// Extract all the files in epubFile
			zipInputStream = new ZipInputStream(fileInputStream);
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				final File outFile = new File(filePath + zipEntry.getName());
				// An entry whose name resolves outside the target folder, such as one with ..
				// segments, is skipped and not written.
				if (!outFile.getCanonicalPath().startsWith(basePath)) {
					zipInputStream.closeEntry();
					continue;
				}
				final File dir = new File(outFile.getParentFile().getPath());
				if (!zipEntry.isDirectory()) {
					if (!dir.exists()) {
						dir.mkdirs();
					}
					FileOutputStream fileoutputStream = null;
					fileoutputStream = new FileOutputStream(outFile);
					extractedFiles.add(outFile.getAbsolutePath());
					while ((size = zipInputStream.read(buffer)) > 0) {
						fileoutputStream.write(buffer, 0, size);
					}
					zipInputStream.closeEntry();
					fileoutputStream.close();
				} else {
					if (!outFile.exists()) {
						outFile.mkdirs();
					}
					zipInputStream.closeEntry();
				}
			}
			fileInputStream.close();
			zipInputStream.close();
		} catch (final Exception e) {
			Log.e("tag", "extractFile", e);
		}
		return filePath;
	}

	/**
	 * Joins the target's own value, which is null for elements, with its direct text and CDATA
	 * children in order; text inside nested elements is left out. A path that finds nothing gives
	 * null, and no direct text gives an empty string.
	 */
	private static String getNodeText(final Node xmlDoc, final String[] path) {
		final StringBuffer sBuffer = new StringBuffer();
		final Node targetNode = findNodeByPath(xmlDoc, path);

		if (targetNode == null) {
			return null;
		}

		final NodeList subNodeList = targetNode.getChildNodes();
		final List<Node> subNodeArray = new ArrayList<Node>();
		for (int i = 0, length = subNodeList.getLength(); i < length; i++) {
			final Node subNode = subNodeList.item(i);
			if (subNode.getNodeType() == Node.TEXT_NODE || subNode.getNodeType() == Node.CDATA_SECTION_NODE) {
				subNodeArray.add(subNode);
			}
		}

		if (targetNode.getNodeValue() != null) {
			sBuffer.append(targetNode.getNodeValue());
		}

		if (subNodeArray.size() > 0) {
			for (int i = 0; i < subNodeArray.size(); i++) {
				sBuffer.append((subNodeArray.get(i)).getNodeValue());
			}
		}

		return sBuffer.toString();
	}

	/**
	 * 找到在根目录container.xml下描述的OPF路径
	 */
	private String findOpfPath() {
		// The loop does not stop at a match, so with several rootfile elements the last full-path
		// wins; the value is relative to the extraction folder.
		String ret = null;
		final File file = findFile("container.xml", extractDir);
		final Document doc = parseXmlDocument(file);
		if (doc != null) {
			final NodeList nodeList = doc.getElementsByTagName("rootfile");
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); ++i) {
					final Node node = nodeList.item(i);
					if (node.getNodeType() != Node.TEXT_NODE) {
						final NamedNodeMap nodeMap = node.getAttributes();
						if (nodeMap != null) {
							final Node full_path = nodeMap.getNamedItem("full-path");
							ret = full_path.getNodeValue();
						} else {
							ret = null;
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	// 解析manifest
	public void parseManifest() {
		opfPath = extractDir + findOpfPath();
		final File opfPathFile = new File(opfPath);
		if (!opfPathFile.exists()) {
			return;
		}
		Document doc;
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(opfPathFile);
			final NodeList nodeList = doc.getElementsByTagName("manifest");
			// Only the first item with id exactly ncx in each manifest is taken, because break
			// leaves just the inner loop.
			for (int i = 0; i < nodeList.getLength(); ++i) {
				final Node node = nodeList.item(i);
				if (node.getNodeType() != Node.TEXT_NODE) {
					final NodeList children = node.getChildNodes();
					for (int j = 0; j < children.getLength(); ++j) {
						final Node child = children.item(j);
						if (child.getNodeType() != Node.TEXT_NODE) {
							final NamedNodeMap nodeMap = child.getAttributes();
							if (nodeMap != null && nodeMap.getNamedItem("id") != null
									&& nodeMap.getNamedItem("id").getNodeValue().equals("ncx")) {
								final Node href = nodeMap.getNamedItem("href");
								ncxHref = href.getNodeValue();
								System.out.println(ncxHref);
								break;
							}
						}
					}
				}
			}
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
			Log.e("tag", "dBuilderparse", e);
		} catch (final SAXException e) {
			e.printStackTrace();
			Log.e("tag", "SAXException", e);
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("tag", "IOException", e);
		}
	}

	/**
	 * Returns null before parseManifest has set opfPath and ncxHref, or when the NCX file is
	 * missing or cannot be parsed; otherwise it returns a list that may be empty.
	 * getElementsByTagName also finds nested navPoint elements, so the list is flat in document
	 * order.
	 */
	public ArrayList loadNavPoints() {
		List<NavPoint> navPoints = null;
		String ncxPath = null;
		if (opfPath != null && ncxHref != null) {
			// Example: opfPath /books/a/OEBPS/content.opf and ncxHref toc.ncx give base
			// /books/a/OEBPS/ and ncxPath /books/a/OEBPS/toc.ncx.
			base = opfPath.substring(0, opfPath.lastIndexOf(File.separator) + 1);
			ncxPath = base + ncxHref;
		}
		if (ncxPath == null) {
			return (ArrayList) navPoints;
		}

		final File file = new File(ncxPath);

		if (!file.exists()) {
			return (ArrayList) navPoints;
		}
		final Document doc = parseXmlDocument(file);

		if (doc != null) {
			final NodeList nodeList = doc.getElementsByTagName("navPoint");
			if (nodeList != null) {
				navPoints = new ArrayList<NavPoint>();
				NavPoint navPoint = null;
				for (int i = 0; i < nodeList.getLength(); ++i) {
					final Node node = nodeList.item(i);
					if (node.getNodeType() != Node.TEXT_NODE) {
						if (node.hasChildNodes()) {
							final NamedNodeMap nodeMap = node.getAttributes();
							if (nodeMap == null) {
								// A node without attributes ends the scan and returns the entries
								// gathered so far.
								return (ArrayList) navPoints;
							}
							final String guid = nodeMap.getNamedItem("id").getNodeValue();
							final int playOrder = Integer.parseInt(nodeMap.getNamedItem("playOrder").getNodeValue());
							final String title = getNodeText(node, "navLabel/text".split("/"));
							final Node src_node = findNodeByPath(node, "content".split("/"));
							String src = null;
							final NamedNodeMap mapSrcNode = src_node.getAttributes();
							if (mapSrcNode != null) {
								src = mapSrcNode.getNamedItem("src").getNodeValue();
							}
							navPoint = new NavPoint(guid, playOrder, title, src);
							// The fragment is dropped, so ch1.html#s2 reads base plus ch1.html;
							// entries that point into one file each get that file's full text.
							final String content = readTextFile(base + src.replaceFirst("#.*", ""));
							if (content != null) {
								// The title match runs on the raw text, so it needs the opening
								// and closing title tags on one line, and the greedy .* stretches
								// to the last closing tag there. Line breaks are removed only
								// afterwards, before filterHtml, then replace with the closing
								// paragraph tag and a break tag, then formatText.
								final Pattern mPattern = Pattern.compile("<title>.*</title>");
								final Matcher mMatcher = mPattern.matcher(content);
								final String mTitle = mMatcher.find() ? mMatcher.group(0) : "";
								navPoint.content = HtmlText.formatText(mTitle + "\n" + HtmlText.replace(
										HtmlText.filterHtml(content.replaceAll("\r\n", "").replaceAll("\n", "")), "</p>",
										"<br />"));
							}
							navPoints.add(navPoint);
						}
					}
				}
			}
		}

		return (ArrayList) navPoints;
	}

}
