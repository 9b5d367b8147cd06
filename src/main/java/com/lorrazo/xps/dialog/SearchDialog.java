/*
 * Searchable list dialog: every text change re-runs the filter, and tapping a row returns that
 * item. filter puts matches in the filtered list, which getItem reads while it is non-empty;
 * otherwise getItem falls back to all items. Entries are cast to XItem, so the list must hold only
 * XItem objects.
 */
package com.lorrazo.xps.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.SearchAdapter;
import com.lorrazo.xps.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public final class SearchDialog extends BaseDialog {
	private String title;
	
	List items;
	/**
	 * Holds the current matches. It stays null until the first non-empty search and is cleared
	 * when the search box is emptied.
	 */
	List filtered;
	SearchAdapter adapter;
	
	public SearchDialog(Context context, String title, List items) {
		super(context);
		this.title = title;
		this.items = items;
		// A null list is replaced by an empty one; an empty list stays empty.
		if ( null==items ) {
			this.items = new ArrayList(0);
		}
	}

	/**
	 * 有过滤结果时从过滤结果中取，否则从全部列表中取
	 */
	XItem getItem(int position) {
		return filtered != null && filtered.size() > 0 ? (XItem) filtered.get(position)
				: (XItem) items.get(position);
	}

	/**
	 * 按输入框中的文字过滤列表
	 * 
	 * @param keepKeyboard 为false时先隐藏软键盘
	 */
	void filter(boolean keepKeyboard) {
		// To hide the keyboard, the focused view's window token is used, or the decor view's token
		// if nothing has focus. If neither view exists, the keyboard stays open.
		if (!keepKeyboard) {
			final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				View v = getCurrentFocus();
				if (v == null) {
					v = getWindow().peekDecorView();
				}
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		final EditText search = (EditText)findViewById(ViewIds.searchText);
		final String keyword = search.getText().toString();
		// Matching is a case-sensitive substring test on each item's Name, so the keyword "new"
		// matches "renew" but not "New".
		if (keyword != null && keyword.length() > 0) {
			if (filtered == null) {
				// The list is created once, sized to the full list, and reused by clearing it on
				// later searches.
				filtered = new ArrayList(items.size());
			} else {
				filtered.clear();
			}
			for (Object obj : items) {
				XItem item = (XItem) obj;
				if (item.Name.indexOf(keyword) >= 0) {
					filtered.add(item);
				}
			}
			adapter.setItems(filtered);
		} else {
			if (filtered != null) {
				filtered.clear();
			}
			adapter.setItems(items);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutRes.searchDialog);
		this.clearNavBar();

		this.getNavBar().setTitle(title);
		this.getNavBar().setButton(null, 0);

		// The adapter starts with the full list, and focus goes to the list rather than the search
		// box.
		adapter = new SearchAdapter(getContext());
		adapter.setItems(items);
		final ListView list = (ListView) findViewById(ViewIds.list);
		list.setAdapter(adapter);
		list.setFastScrollEnabled(true);
		list.setOnItemClickListener(new SearchItemClickListener(this));
		final EditText search = (EditText)findViewById(ViewIds.searchText);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Text changes re-run the filter through SearchTextWatcher; the editor's search action
		// goes to SearchActionListener.
		search.setOnEditorActionListener(new SearchActionListener(this));
		search.addTextChangedListener(new SearchTextWatcher(this));
		list.requestFocus();
	}
}
