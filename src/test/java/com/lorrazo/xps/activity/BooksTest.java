/*
 * Drives the bookcase channel end to end through StartDriver. A keyword on the All books page
 * opens a result list, the first row's info page downloads the book over HTTP, and BookReader
 * shows it split into chapters and pages. The static helpers are used in that order: search,
 * openRow, download, loaded. place and holds turn the reader's pageNumber and linesPerPage into
 * character offsets in the chapter's layout, so a place can be compared across text sizes and
 * orientations. Each test launches its own app, and the driver is stopped afterwards.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.epub.NavPoint;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The book jobs from the bookcase channel: search the book site (the stub server's OPDS search),
 * download a book from its info page, read it, and keep places, bookmarks and text size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest {

	/**
	 * Runs after every test, failed ones included, to stop what the test started through
	 * StartDriver.
	 */
	@After
	public void tearDown() {
		StartDriver.stop();
	}

	/** The list page of a bookcase area (a child of the "bookcase" channel). */
	static ListActivity bookcase(Activity from, String guid) throws Exception {
		// The loop has no break, so if several top channels have the guid "bookcase" the last one
		// wins; if none has it, group stays null and the return line throws a
		// NullPointerException.
		XPSChannel group = null;
		for (Object c : XPSService.getInstance().getTopChannels())
			if ("bookcase".equals(((XPSChannel) c).getGuid()))
				group = (XPSChannel) c;
		// indexByGuid gives the area's position among the group's children, and the intent opens
		// the group with that child selected.
		return (ListActivity) StartDriver.start(new XPSDataIntent(from, group, group.getChilds().indexByGuid(guid)));
	}

	static int rows(ListActivity page) {
		ListView list = (ListView) page.findViewById(ViewIds.list);
		// Counts data rows only: a list with one header, three books and one footer has getCount 5
		// and gives 3.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static Activity openRow(ListActivity page, int row) throws Exception {
		ListView list = (ListView) page.findViewById(ViewIds.list);
		// Positions passed to performItemClick include header views, so data row 0 behind one
		// header is clicked at position 1; no view and id 0 are passed.
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
		// The clicked row starts a new activity, which next hands back.
		return StartDriver.next();
	}

	static BookReader loaded(Activity page) throws Exception {
		final BookReader reader = (BookReader) page;
		// The cast fails for any other page. A pageCount above zero marks the book as paginated,
		// so callers may read its pages and layout straight after.
		StartDriver.waitFor(() -> reader.pageCount > 0);
		return reader;
	}

	/** The search bar (mode 2) of the All books page opens the search bookcase with its results. */
	static ListActivity search(String keyword) throws Exception {
		ListActivity all = bookcase(StartDriver.launch(), "books-all");
		((EditText) all.findViewById(ViewIds.search_text)).setText(keyword);
		all.findViewById(ViewIds.search_button).performClick();
		final ListActivity found = (ListActivity) StartDriver.next();
		// Returns only once a row shows, so it suits only keywords that match at least one book.
		StartDriver.waitFor(() -> rows(found) > 0);
		return found;
	}

	/** Downloads the first book found from its info page, and returns the reader it opens. */
	static BookReader download(ListActivity found) throws Exception {
		BookInfoActivity info = (BookInfoActivity) openRow(found, 0);
		// The first result must be the garden book, whose author the info page shows.
		assertEquals("Ann Lee", ((TextView) info.findViewById(ViewIds.bookAuthor)).getText().toString());
		info.findViewById(ViewIds.bookDownload).performClick();
		BookReader reader = loaded(StartDriver.next());
		// By the time the reader has loaded, the info page's progress bar must have a nonzero
		// maximum and be full.
		assertTrue(info.progress.getMax() > 0);
		assertEquals(info.progress.getMax(), info.progress.getProgress());
		// The server's request log must hold a fetch of garden.epub sent with the app's User-Agent
		// header.
		assertTrue(StartDriver.server().requests.stream().anyMatch(c -> c.path.endsWith("/garden.epub") && "Xtown XPS".equals(c.headers.get("User-Agent"))));
		return reader;
	}

	/** Picks a text size on the reader's settings page, as the user does. */
	static void textSize(BookReader reader, int option) throws Exception {
		reader.findViewById(ViewIds.btnSettings).performClick();
		BookSettingActivity settings = (BookSettingActivity) StartDriver.next();
		// The settings page's own intent is kept so the result can go back to the reader as the
		// answer to that very request.
		Intent asked = settings.getIntent();
		// The reader is paused by hand, as it would be while settings cover it, so the result
		// arrives after a pause as it does on a device.
		reader.onPause();
		// The option buttons sit in the content view under the child tagged "size"; option is a
		// view id such as ViewIds.option_1 or option_3.
		settings.findViewById(ViewIds.content).findViewWithTag("size").findViewById(option).performClick();
		assertTrue(settings.isFinishing());
		// Delivers RESULT_OK with no data intent to the reader's onActivityResult.
		shadowOf(reader).receiveResult(asked, Activity.RESULT_OK, null);
	}

	/** The offset in the chapter of the page shown. */
	static int place(BookReader reader) {
		return reader.pageText.getLayout().getLineStart(reader.pageNumber * reader.linesPerPage);
	}

	/** Whether the page shown holds the text at this offset of the chapter. */
	static boolean holds(BookReader reader, int offset) {
		int to = reader.pageText.getLayout().getLineStart(Math.min((reader.pageNumber + 1) * reader.linesPerPage, reader.lineCount - 1));
		// The start is inclusive and the end exclusive.
		return place(reader) <= offset && offset < to;
	}

	static Dialog dialogOf(BookReader reader, int button) {
		// Assumes the click shows its dialog at once; otherwise the latest dialog is an older one.
		reader.findViewById(button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void searchListsMatchesAndADownloadOpensTheReader() throws Exception {
		ListActivity found = search("garden");
		// Only one book matches "garden".
		assertEquals(1, rows(found));
		XPSBook book = (XPSBook) ((XPSChannel) found.getData()).getChilds().get(0);
		assertEquals("The Small Garden", book.title);
		assertNotNull(book.updateTime);
		ListView list = (ListView) found.findViewById(ViewIds.list);
		// Titles in result rows are capped at two lines; getView builds a fresh row view so the
		// cap can be read.
		assertEquals(2, ((TextView) found.adapter.getView(0, null, list).findViewById(ViewIds.title)).getMaxLines());

		BookReader reader = download(found);
		// downloadFlag is 1 after a good download; the failure test expects 2.
		assertEquals(1, ((XPSBook) reader.getData()).downloadFlag);
		assertEquals(0, reader.pageIndex);
		// pages holds one NavPoint per chapter, and pageIndex is the chapter shown; pageNumber
		// counts pages within that chapter.
		assertEquals(3, reader.pages.size());
		assertTrue(reader.pageText.getText().toString().startsWith("Spring\nIn spring the gardener"));
		assertTrue(((NavPoint) reader.pages.get(1)).content.startsWith("Summer\nIn summer"));
		assertTrue(reader.pageCount > 1);
		// With more than one page in the chapter, the click moves to page 1 of the same chapter.
		reader.findViewById(ViewIds.btnNextPage).performClick();
		assertEquals(1, reader.pageNumber);
	}

	@Test
	public void placeBookmarksContentsAndTextSizeAreKept() throws Exception {
		BookReader reader = download(search("garden"));
		reader.findViewById(ViewIds.btnNextPage).performClick();
		// The nav button adds a bookmark on page 1, as the later bookmark count of one shows.
		reader.findViewById(ViewIds.navButton).performClick();
		reader.finish();
		// The reader is finished and destroyed before the recent area is read, so whatever it
		// records on closing is already in place.
		StartDriver.destroyFinished();

		// the recent area lists the book; it opens at the page left, with the bookmark listed
		ListActivity recent = bookcase(reader, "books-recent");
		assertEquals(1, rows(recent));
		// Reopened from the recent area, the book must come back on the page where it was left.
		reader = loaded(openRow(recent, 0));
		assertEquals(1, reader.pageNumber);
		ListView marks = (ListView) dialogOf(reader, ViewIds.btnBookMarkList).findViewById(ViewIds.list);
		assertEquals(1, marks.getCount());

		// the contents jump to a chapter
		Dialog contents = dialogOf(reader, ViewIds.btnPageList);
		((ListView) contents.findViewById(ViewIds.list)).performItemClick(null, 2, 0);
		// Position 2 of the contents list is the third chapter, which starts with "Winter".
		assertEquals(2, reader.pageIndex);
		assertTrue(reader.pageText.getText().toString().startsWith("Winter"));

		// back at the bookmark, a larger text size keeps the place
		marks = (ListView) dialogOf(reader, ViewIds.btnBookMarkList).findViewById(ViewIds.list);
		marks.performItemClick(null, 0, 0);
		// Idling the main looper finishes the jump to the bookmark before the chapter is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, reader.pageIndex);
		int first = place(reader);
		int lines = reader.linesPerPage;
		// option_3 gives a larger text and so fewer lines per page; the page shown must still hold
		// the old first offset.
		textSize(reader, ViewIds.option_3);
		assertTrue(reader.linesPerPage < lines);
		assertTrue(holds(reader, first));

		// a bookmark deleted in edit mode is gone from the book's bookmarks
		Dialog list = dialogOf(reader, ViewIds.btnBookMarkList);
		// The nav button of the bookmark dialog switches the list into edit mode, where rows carry
		// a delete button.
		list.findViewById(ViewIds.navButton).performClick();
		marks = (ListView) list.findViewById(ViewIds.list);
		// A freshly built row view for position 0 still deletes bookmark 0, so both the dialog
		// list and the reader's bookmarkStore drop to empty.
		marks.getAdapter().getView(0, null, marks).findViewById(ViewIds.deleteButton).performClick();
		assertEquals(0, marks.getCount());
		assertEquals(0, reader.bookmarkStore.size());
	}

	@Test
	public void aSmallerTextSizeFindsThePlaceOnTheFirstPage() throws Exception {
		BookReader reader = download(search("garden"));
		// With option_3 the text grows and the chapter spans more pages. The start of the second
		// page is noted, and back at option_1 that text must fit on the first page.
		textSize(reader, ViewIds.option_3);
		reader.findViewById(ViewIds.btnNextPage).performClick();
		int second = place(reader);
		textSize(reader, ViewIds.option_1);
		assertEquals(0, reader.pageNumber);
		assertTrue(holds(reader, second));
	}

	@Test
	public void aPlaceLeftInPortraitIsFoundInLandscape() throws Exception {
		BookReader reader = download(search("garden"));
		// Pages forward to the last page of the first chapter.
		while (reader.pageNumber < reader.pageCount - 1)
			reader.findViewById(ViewIds.btnNextPage).performClick();
		int last = place(reader);
		reader.finish();
		StartDriver.destroyFinished();
		// The book is reopened in landscape, and the last place must still be on an existing page
		// that holds the same offset.
		RuntimeEnvironment.setQualifiers("+land");
		reader = loaded(openRow(bookcase(reader, "books-recent"), 0));
		assertTrue(reader.pageNumber < reader.pageCount);
		assertTrue(holds(reader, last));
	}

	@Test
	public void aBookWithoutALinkIsNotOfferedForDownload() throws Exception {
		// The river book has no link, so its info page hides the download button.
		BookInfoActivity info = (BookInfoActivity) openRow(search("river"), 0);
		assertEquals("The River", info.getTitle());
		assertEquals(View.GONE, info.findViewById(ViewIds.bookDownload).getVisibility());
	}

	@Test
	public void aFailedDownloadSaysSoAndARetryKeepsOneBook() throws Exception {
		ListActivity found = search("garden");
		XPSBook book = (XPSBook) ((XPSChannel) found.getData()).getChilds().get(0);
		String link = book.link;
		// Points the found book at a path the server does not serve; the real link is kept so it
		// can be restored.
		book.link = StartDriver.server().base() + "/xps/book/missing.epub";
		final BookInfoActivity info = (BookInfoActivity) openRow(found, 0);
		info.findViewById(ViewIds.bookDownload).performClick();
		// A failure shows as downloadFlag 2 with the button enabled again, so the user can retry
		// from the same page.
		StartDriver.waitFor(() -> 2 == book.downloadFlag && info.findViewById(ViewIds.bookDownload).isEnabled());
		assertEquals(info.getString(StringIds.book_download_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		// A book whose download failed stays listed in the downloading area.
		assertEquals(1, rows(bookcase(info, "books-downloading")));

		book.link = link;
		info.findViewById(ViewIds.bookDownload).performClick();
		loaded(StartDriver.next());
		// After the retry the book is listed once in All books and no longer as downloading, so
		// the failed attempt leaves no duplicate.
		assertEquals(1, rows(bookcase(info, "books-all")));
		assertEquals(0, rows(bookcase(info, "books-downloading")));
	}

	@Test
	public void aBookTheReaderCannotReadOpensInAnOutsideApp() throws Exception {
		Activity home = StartDriver.launch();
		XPSBook book = new XPSBook();
		// A .pdf book is handed to another app: the reader finishes at once and starts an
		// ACTION_VIEW intent typed application/pdf.
		book.format = ".pdf";
		book.file = "/books/content.pdf";
		Activity reader = StartDriver.start(new XPSDataIntent(home, book));
		assertTrue(reader.isFinishing());
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("application/pdf", outside.getType());
	}

	@Test
	public void aDownloadLinkInAnArticleFetchesTheTextBookAndReadsIt() throws Exception {
		ArticleActivity article = (ArticleActivity) ReadersTest.open(ReadersTest.list("local"), "l3");
		StartDriver.waitFor(() -> ReadersTest.html(article) != null);
		// (?s) lets .* span newlines, and the greedy leading .* keeps the last download: href in
		// the page; with no such href, replaceAll returns the whole HTML unchanged.
		String link = ReadersTest.html(article).replaceAll("(?s).*href=\"(download:[^\"]*)\".*", "$1");
		WebViewClient client = shadowOf(article.webView).getWebViewClient();
		// The link is fed to the web client just as a tap on it would be.
		client.shouldOverrideUrlLoading(article.webView, link);
		BookReader reader = loaded(StartDriver.next());
		assertEquals("The River", reader.getTitle());
		assertEquals(1, reader.pages.size());
		assertTrue(reader.pageText.getText().toString().startsWith("The River\n\nThe river starts"));
		// The fetched text book is now listed in All books.
		assertEquals(1, rows(bookcase(reader, "books-all")));

		// once here, the book opens without being fetched again
		StartDriver.server().requests.clear();
		client.shouldOverrideUrlLoading(article.webView, link);
		assertTrue(StartDriver.next() instanceof BookReader);
		// The second open must not have asked the server for river.txt again.
		assertFalse(StartDriver.requested("/river.txt", ""));
	}
}
