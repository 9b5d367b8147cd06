/*
 * Parses HTML text in two independent ways. getPlainText walks the string once, drops tags,
 * decodes a few entities, turns br and closing p tags into newlines, and cuts the result to a
 * maximum length with "...". parseHtml scans img tags and fills the public imageUrls and imageAlts
 * lists in step, using extractAttribute to pull quoted src and alt values. Each parseHtml call
 * with non-null input clears both lists first.
 */
package com.lorrazo.xlib.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Html文本解析类
 */
public class XHtmlParser {

	/**
	 * An entity as getPlainText reads it: '&', up to 8 name characters and ';'.
	 */
	private static final Pattern ENTITY = Pattern.compile("&[#0-9A-Za-z]{1,8};");

	/**
	 * 解析出的图片地址
	 */
	public ArrayList<String> imageUrls;
	/**
	 * 解析出的图片替代文本
	 */
	public ArrayList imageAlts;

	/**
	 * 例：<i><a><img alt="代替文本" src="图片地址" /></i>代替文本<i></a>
	 * 
	 * <p>本工具类只适用于解析于此类格式相似度较高的Html文本。</p>
	 */
	public XHtmlParser() {
		imageUrls = new ArrayList<String>(4);
		imageAlts = new ArrayList(4);
	}

	/**
	 * 从段落属性中找出指定属性名称的属性值
	 * 
	 * @param tag 整个段的属性文本
	 * @param attr 属性名称：如“src”
	 * @return 指定属性对应的属性值，未找到或引号未闭合时为 <code>null</code>
	 */
	private String extractAttribute(String tag, String attr) {
		String s = tag.toLowerCase();
		// The match must be preceded by a space and cannot start at index 0. That holds for tag
		// text beginning with "img ".
		int b = s.indexOf(" " + attr + "=");
		if (b > 0) {
			// 跳过“ xxx=”，仅适用于三个字符的属性名称
			b += 5;
			int i, l = s.length();
			StringBuilder sb = new StringBuilder(256);
			boolean inQuote = false;
			// Starting at the quote right after the equals sign, copies characters up to the next
			// single or double quote. If no closing quote appears, it returns null. Characters
			// come from the original tag, so the value keeps its case.
			for (i = b; i < l; i++) {
				char c = tag.charAt(i);
				if (('\'' == c) || ('"' == c)) {
					if (inQuote) {
						return sb.toString();
					} else {
						inQuote = true;
					}
				} else if (inQuote) {
					sb.append(c);
				}

			}
		}

		return null;
	}

	/**
	 * 获得普通文本。按缺省方式，将转换段落为换行符；将内容中的&nbsp;来保留空格（前方存在非空段落内容）
	 *
	 * @param s Html段落文本
	 * @param max 取得文本的最大允许长度
	 * @return 除去图片地址/替代文本、以及Html格式转移后的段落文本
	 */
	public String getPlainText(String s, int max) {
		return getPlainText(s, max, true, true);
	}

	/**
	 * 获得普通文本，保留指定的段落分隔符
	 *
	 * @param s Html段落文本
	 * @param max 取得文本的最大允许长度
	 * @param newLine 是否将段落内的换行标签替换为换行符
	 * @param keepSpaceValue 前方存在非空段落内容时是否保留空格
	 * @return 除去图片地址/替代文本、以及Html格式转移后的段落文本
	 */
	public String getPlainText(String s, int max, boolean newLine, boolean keepSpaceValue) {

		if ((s == null) || (s.length() <= 0)) {
			return "";
		}

		int i, il = s.length();
		StringBuilder tag = new StringBuilder(16);
		StringBuilder tran = new StringBuilder(16);
		StringBuilder sb = new StringBuilder(il);

		// A max of zero or less means no limit beyond the input length.
		if (max <= 0) {
			max = il;
		}

		boolean inTag = false;
		boolean inEntity = false;
		boolean hasText = false;
		for (i = 0; i < il; i++) {
			char a = s.charAt(i);

			if ('<' == a) {
				inTag = true;

				// Only the first 8 characters of a tag are kept, which is enough to recognise
				// "br", "br /" and "/p".
				if (tag.length() > 0) {
					tag.delete(0, tag.length());
				}
			} else if ('>' == a) {
				inTag = false;
				String tagName = tag.toString();
				if (tagName.equalsIgnoreCase("br")
				|| tagName.equalsIgnoreCase("br /") || tagName.equalsIgnoreCase("/p")) {
					// A newline is added only after visible text since the last break, so
					// "a<br><br>b" gives "a\nb".
					if (newLine && hasText && sb.length() < max) {
						sb.append('\n');
					}
					hasText = false;
				}
			} else if ('&' == a && !inTag && ENTITY.matcher(s).region(i, il).lookingAt()) {
				// Only a whole entity outside a tag is read as one; any other '&' is text or tag text.
				inEntity = true;

				if (tran.length() > 0) {
					tran.delete(0, tran.length());
				}
			} else if (inEntity) {
				if (';' == a) {
					inEntity = false;

					// Decoded entities are dropped once the limit is reached. Names other than the
					// five listed, such as "copy", produce nothing.
					if (sb.length() < max) {
						String text = tran.toString();
						if (text.equalsIgnoreCase("nbsp")) {
							if (hasText && keepSpaceValue) {
								sb.append(' ');
							}
						} else if (text.equalsIgnoreCase("lt")) {
							sb.append('<');
						} else if (text.equalsIgnoreCase("gt")) {
							sb.append('>');
						} else if (text.equalsIgnoreCase("amp")) {
							sb.append('&');
						} else if (text.equalsIgnoreCase("quot")) {
							sb.append('"');
						}					
					}
				} else if (tran.length() < 8) {
					tran.append(a);
				} else {
					inEntity = false;
				}
			} else if (inTag) {
				if (tag.length() < 8) {
					tag.append(a);
				}
			} else {
				// Carriage returns and line feeds are always dropped. ASCII and full-width spaces
				// are dropped at the start of a line, or everywhere when keepSpaceValue is false.
				if (('\r' == a) || ('\n' == a) || (!keepSpaceValue || !hasText) && (' ' == a || '　' == a)) {
				} else {
					hasText = true;
					// Truncates only when another visible character arrives after the output is
					// full. For example, max 5 and "abcdefg" give "ab...", while text that exactly
					// fits gets no ellipsis.
					if (sb.length() == max) {
						sb.delete(Math.max(0, max - 3), max);
						sb.append("...");
						break;
					} else {
						sb.append(a);
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 分析文本中的图片地址和替代文本
	 *
	 * @param html Html文本
	 * @return 总是返回 <code>true</code>
	 */
	public boolean parseHtml(String html) {
		if (html != null) {
			int i, il = html.length();
			StringBuilder tag = new StringBuilder(512);
			imageUrls.clear();
			imageAlts.clear();
			// Once the first '<' is seen, p stays true, so text between tags also gathers into
			// tag. Each '<' clears it again, so only the current tag is checked at '>'.
			boolean p = false;
			for (i = 0; i < il; i++) {
				char c = html.charAt(i);

				if ('<' == c) {
					if (tag.length() > 0) {
						tag.delete(0, tag.length());
					}
					p = true;
				} else if ('>' == c) {
					// The tag must start with "img " in any case and have content after that
					// prefix.
					if (tag.length() > 4 && tag.substring(0, 4).equalsIgnoreCase("img ")) {
						String str = tag.toString();
						String url = extractAttribute(str, "src");
						// A repeated src is skipped, and alt is added only alongside a new URL, so
						// both lists keep matching indexes. A missing alt becomes "".
						if (url != null && url.length() > 0 && !imageUrls.contains(url)) {
							imageUrls.add(url);
							String alt = extractAttribute(str, "alt");
							if (alt == null) {
								alt = "";
							}
							imageAlts.add(alt);
							p = true;
							continue;
						}
					}

					p = true;
				} else if (p) {
					tag.append(c);
				}
			}
		}
		// Null input leaves both lists untouched rather than clearing them.
		return true;
	}

}
