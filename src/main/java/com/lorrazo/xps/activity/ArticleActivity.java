/*
 * Shows one article in a reader page, using BaseReader's sibling navigation and toolbar. onCreate
 * sets the layout, which wires the toolbar, applies the skin and then opens either the x_target
 * article or the x_index child. Every later dataDidFinish fills the views from currentData. The
 * share dialog is built from the share manager's enabled ids, and onClick maps the row the user
 * picked back through that same list.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareContent;
import com.lorrazo.share.ShareManager;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.R;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;

import java.io.File;
import java.util.List;

/**
 * One article (data type 2): title, author, date and the description, whose pictures the article's
 * update has cached. The toolbar ("toolbar" extra) shows the buttons the channel's skin enables:
 * previous/next, font size, favorites, share and save picture. Links open in the browser. An
 * "x_target" extra names the article to show instead of a child of the channel.
 */
public class ArticleActivity extends BaseReader implements DialogInterface.OnClickListener {

	WebView webView;
	TextView title;
	TextView author;
	TextView date;
	ShareManager shareManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.article);
		showNavbar();
		title = (TextView) findViewById(ViewIds.title);
		author = (TextView) findViewById(ViewIds.author);
		date = (TextView) findViewById(ViewIds.date);
		webView = (WebView) findViewById(ViewIds.webView);
		webView.setWebViewClient(new ArticleWebClient(this));

		// applySkin calls methods on the skin, so for data that is not a channel, or a channel
		// with no skin, an XUiSkin made from null is passed instead of null.
		XUiSkin skin = getData() instanceof XPSChannel ? ((XPSChannel) getData()).getSkin() : null;
		applySkin(skin != null ? skin : new XUiSkin(null));
		// The toolbar stays visible only when the starter passes toolbar=true.
		if (!getIntent().getBooleanExtra("toolbar", false))
			toolbar.setVisibility(View.GONE);

		String target = getIntent().getStringExtra("x_target");
		if (target != null) {
			XPSArticle article = new XPSArticle(0);
			article.guid = target;
			// The store fills the article by its guid; it is opened only if a positive data id
			// comes back, and otherwise the page shows nothing.
			XPSService.getInstance().getStore().loadData(article);
			if (article.getDataId() > 0)
				openItem(article);
		} else {
			moveTo(getIntent().getIntExtra("x_index", -1));
		}
	}

	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		// currentData is null while nothing has been opened, and then only the base class handles
		// the finish.
		if (currentData == null)
			return;
		XPSArticle article = (XPSArticle) currentData;
		DataBinder binder = new DataBinder();
		binder.setData(article);
		binder.bindTo(title);
		binder.bindTo(date);
		author.setText(article.author);
		XPSConfig config = XPSService.getInstance().getConfig();
		webView.getSettings().setDefaultFontSize(config.getFontSize());
		// The base URL is the cache folder, so relative picture paths in the description resolve
		// to the files cached there.
		webView.loadDataWithBaseURL("file://" + config.getCachePath(), article.getDescription(), "text/html", "utf-8", null);
		// The toolbar is refreshed after every load, and the favorites button's label follows the
		// article's current state.
		updateToolbar();
		((Button) toolbar.findChild(ViewIds.favorites)).setText(article.isFavorite() ? StringIds.favoritesRemove : StringIds.favoritesAdd);
	}

	@Override
	void onViewClick(View v) {
		if (currentData == null) {
			super.onViewClick(v);
			return;
		}
		XPSArticle article = (XPSArticle) currentData;
		int id = v.getId();
		if (ViewIds.adjustFontSize == id) {
			// the next of the sizes the settings offer, after the largest the smallest
			String[] sizes = getResources().getStringArray(R.array.font_size_values);
			XPSConfig config = XPSService.getInstance().getConfig();
			int size = Integer.parseInt(sizes[0]);
			// For an ascending array, walking down from the end keeps the smallest size above the
			// current one. With {12, 14, 16} and a current size of 14, i=2 takes 16 and i=1 stops
			// the loop, giving 16. With 16, no size is above it, so size stays at sizes[0], 12.
			for (int i = sizes.length - 1; i >= 0 && Integer.parseInt(sizes[i]) > config.getFontSize(); i--)
				size = Integer.parseInt(sizes[i]);
			// The size is stored in the config, so later articles open with it, and it is also
			// applied to this view at once.
			config.setFontSize(size);
			webView.getSettings().setDefaultFontSize(size);
		} else if (ViewIds.favorites == id) {
			if (article.isFavorite())
				article.removeFavorite();
			else
				article.addToFavorite();
			((Button) v).setText(article.isFavorite() ? StringIds.favoritesRemove : StringIds.favoritesAdd);
		} else if (ViewIds.share == id) {
			// A new manager is made on each share tap and kept in the field, because onClick needs
			// the same id list to turn the picked row into an id.
			shareManager = new ShareManager();
			shareManager.loadConfig(this);
			List ids = shareManager.getEnabledIds();
			if (ids == null || ids.size() <= 0)
				return;
			String[] names = new String[ids.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = getResources().getString(((Integer) ids.get(i)).intValue());
			new AlertDialog.Builder(this).setTitle(StringIds.SHAREDIALOG_TITLE).setItems(names, this).show();
		} else if (ViewIds.downloadImage == id) {
			// Only pictures whose cached icon file exists are saved, each with its own copy and
			// toast.
			for (Object media : article.getContentMedias()) {
				String path = ((XPSMedia) media).getIcon();
				if (path != null && new File(path).exists())
					saveImage(path);
			}
		} else {
			super.onViewClick(v);
		}
	}

	/**
	 * The channel picked in the share dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the row index in the dialog, and it indexes the same enabled-id list the row
		// names were built from.
		XPSArticle article = (XPSArticle) currentData;
		ShareContent content = new ShareContent();
		content.title = article.title;
		content.description = article.summary;
		content.link = article.link;
		shareManager.share(this, ((Integer) shareManager.getEnabledIds().get(which)).intValue(), content);
	}
}
