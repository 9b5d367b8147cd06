/*
 * Shows a book's details and runs its download, acting as the book's download listener. A tap on
 * the button disables it, registers this page and starts the download. Progress events drive the
 * bar, a finish opens the book through XPSDataIntent and closes this page, and a failure enables
 * the button again. Without an impl or data the page finishes at once.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;

/**
 * Page of a book that has no file yet: cover, title, author and summary, and a download button
 * when the book has a link.
 * Once the download ends the book opens in the reader. Opened from a list, the data is the parent
 * channel and "x_index" the book among its children.
 */
public class BookInfoActivity extends BaseActivity implements XPSDownloadListener {

	XPSBook book;
	View downloadButton;
	ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null == mImpl || null == getData()) {
			finish();
			return;
		}
		XPSData data = getData();
		if (data instanceof XPSChannel)
			data = (XPSData) ((XPSChannel) data).getChilds().get(getIntent().getIntExtra("x_index", 0));
		book = (XPSBook) data;

		setContentView(LayoutRes.book_info);
		setTitle(book.title);
		showNavbar();

		((ImageView) findViewById(ViewIds.icon)).setImageBitmap(XBitmapPool.getInstance().getBitmap(book.getIcon()));
		((TextView) findViewById(ViewIds.title)).setText(book.title);
		((TextView) findViewById(ViewIds.bookAuthor)).setText(book.author);
		((TextView) findViewById(ViewIds.summaryText)).setText(book.summary);
		progress = (ProgressBar) findViewById(ViewIds.bookProgress);
		downloadButton = findViewById(ViewIds.bookDownload);
		// only a book with a link can be fetched
		if (book.link == null)
			downloadButton.setVisibility(View.GONE);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button stays disabled until a failure enables it again, so a second tap
				// cannot start a second download.
				view.setEnabled(false);
				book.setDownloadListener(BookInfoActivity.this);
				// a retry fetches into the book stored for the failed download
				book.download(2 == book.downloadFlag);
			}
		});
	}

	@Override
	public void downloadStart(XPSDownloadable task) {
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadProgress(XPSDownloadable task, int size) {
		// The maximum is read from the task on every event rather than once at the start.
		progress.setMax(task.getDownloadSize());
		progress.setProgress(size);
	}

	@Override
	public void downloadFinish(XPSDownloadable task) {
		// The listener is cleared before the book opens, so no later event reaches this page as it
		// finishes.
		book.setDownloadListener(null);
		new XPSDataIntent(this, book).open(this);
		finish();
	}

	@Override
	public void downloadFail(XPSDownloadable task, XException e) {
		book.setDownloadListener(null);
		progress.setVisibility(View.GONE);
		downloadButton.setEnabled(true);
		showToast(getResources().getString(StringIds.book_download_failed));
	}
}
