/*
 * Reduces chapter XHTML to reader text in two passes: filterHtml keeps only paragraph and break
 * tags, and formatText turns breaks into new lines, removes what is left and decodes entities.
 */
package com.lorrazo.epub;

/**
 * Turns the XHTML of an EPUB chapter into the text the reader shows: EpubBook filters the page,
 * makes each paragraph end with a line break, and formats the result.
 */
final class HtmlText {

	/**
	 * Drops the head, scripts, styles, comments and every tag except paragraphs and line breaks;
	 * headings, divisions and list items end like paragraphs.
	 */
	static String filterHtml(final String html) {
		// The (?is) flags ignore case and let . cross lines; [\s>] after head keeps header
		// elements, and each lazy .*? stops at the first closing tag.
		String s = html.replaceAll("(?is)<head[\\s>].*?</head>|<script.*?</script>|<style.*?</style>|<!--.*?-->", "");
		s = s.replaceAll("(?i)</(h[1-6]|div|li)>", "</p>");
		// Keeps only tags that start with <p, </p or <br followed by a space, > or /, so <pre> and
		// <b> go while <p class="x"> and <br/> stay.
		return s.replaceAll("(?i)<(?!/?p[\\s>/]|br[\\s>/])[^>]*>", "");
	}

	/**
	 * Literal replacement of every occurrence, not a regex.
	 */
	static String replace(final String src, final String from, final String to) {
		return src.replace(from, to);
	}

	/**
	 * Line breaks become new lines, the remaining tags go, entities are decoded and runs of spaces
	 * shrink to one.
	 */
	static String formatText(final String text) {
		String s = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		s = s.replaceAll("[ \\t\\u00a0]+", " ").replaceAll(" ?\n ?", "\n");
		// Entities are decoded after the tags are gone, so a decoded &lt; is never taken for a
		// tag; &amp; comes last, so &amp;lt; gives &lt; and not <.
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		return s.trim();
	}
}
