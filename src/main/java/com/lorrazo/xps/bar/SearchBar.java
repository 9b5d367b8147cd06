/*
 * Builds and drives a search bar whose behaviour is set by the mode chosen in createView. Mode 1
 * filters live: it swaps the clear and submit buttons by whether the field is empty and passes the
 * text, or null, to the listener. Mode 2 requires a keyword and either hands it to the listener or
 * opens a new activity for a bookcase channel carrying it. Mode 3 passes the text, or null when
 * empty, to the listener. createView must run before performSearch, which reads searchField
 * unchecked, and performSearch first hides the soft keyboard when the input method is active.
 */
package com.lorrazo.xps.bar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.base.ActivityDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchBar extends BaseBar {

	ActivityDelegate host;
	
	EditText searchField;

	Button submitButton;

	Button clearButton;

	SearchListener listener;

	boolean initialized = false;

	// 1: filter as the text changes, 2: open a search bookcase, 3: pass the submitted text to the listener
	int mode;

	/**
	 * Inflating the stub places the bar inside the host layout; without the stub the layout is
	 * inflated with no parent, so only the returned view reaches the caller.
	 */
	public final View createView(ActivityDelegate host, int mode) {
		this.host = host;
		this.mode = mode;

		// inflate the search bar view
		ViewStub stub = (ViewStub) host.getActivity().findViewById(ViewIds.search_bar_stub);
		if (stub != null) {
			this.view = stub.inflate();
		} else {
			this.view = host.getActivity().getLayoutInflater().inflate(LayoutRes.search_bar, null);
		}

		this.searchField = (EditText) this.view.findViewById(ViewIds.search_text);
		this.searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		this.searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
		this.submitButton = (Button) this.view.findViewById(ViewIds.search_button);
		// Only mode 2 gets the hint and focus listener, and only mode 1 looks up the clear button,
		// so clearButton stays null in modes 2 and 3.
		if (2 == mode) {
			this.searchField.setHint(StringIds.search_hint);
			this.searchField.setOnFocusChangeListener(new SearchFocusChangeListener(this));
		} else if (1 == mode) {
			this.clearButton = (Button) this.view.findViewById(ViewIds.clear_button);
			// A clear button laid out as GONE is treated as absent, so performSearch never makes
			// it visible.
			if ((clearButton != null) && (View.GONE == clearButton.getVisibility())) {
				this.clearButton = null;
			}
			if (clearButton != null) {
				clearButton.setOnClickListener(new ClearClickListener(this));
			}
		}
		// The submit button is used without a null check, so the layout must contain it in every
		// mode.
		submitButton.setOnClickListener(new SearchClickListener(this));
		
		return this.view;
	}

	/**
	 * After the base skinning, a searchBarBackground container in the skin paints the background
	 * view; a skin without one leaves it as laid out.
	 */
	@Override
	public final void applySkin(XAttributeSet attributes, XUiSkin skin) {
		super.applySkin(attributes, skin);
		
		if (skin != null) {
			XUiSkin bgSkin = skin.getContainer("searchBarBackground");
			if (bgSkin != null) {
				bgSkin.setBackground(this.view.findViewById(ViewIds.search_bar_background));
			}
		}
	}

	public final void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public final void setText(CharSequence text) {
		if (this.searchField != null) {
			this.searchField.setText(text);
		}
	}

	final void performSearch() {
		if (host != null) {
			Activity topActivity = this.host.getActivity();
			InputMethodManager imm = (InputMethodManager) topActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) //若输入法打开
			{
				// The window token comes from the focused view, or the decor view when nothing
				// holds focus; with neither, the keyboard is left open.
				View decorView = topActivity.getCurrentFocus();
				if (null == decorView) {
					decorView = topActivity.getWindow().peekDecorView();
				}
				if (null != decorView) {
					imm.hideSoftInputFromWindow(decorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}

		if (1 == mode) {
			String v = this.searchField.getText().toString();
			// An empty field becomes null, so the listener never receives an empty string.
			if ((v != null) && (v.length() <= 0))
				v = null;
			// Empty text shows submit and hides clear; any text does the reverse, e.g. typing "a"
			// shows clear and hides submit. INVISIBLE keeps each button's space, so the row does
			// not shift.
			if (null == v) {
				if (this.clearButton != null) {
					this.clearButton.setVisibility(View.INVISIBLE);
				}
				if (this.submitButton != null) {
					this.submitButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (this.clearButton != null) {
					this.clearButton.setVisibility(View.VISIBLE);
				}
				if (this.submitButton != null) {
					this.submitButton.setVisibility(View.INVISIBLE);
				}
			}

			// Search locally...
			if (listener != null) {
				listener.onTextChanged(v);
			}
		} else if (2 == mode) {
			String v = this.searchField.getText().toString();
			// An empty keyword is refused with a toast and the field is made focusable again;
			// nothing is searched.
			if ((v == null) || (v.length() <= 0)) {
				host.showToastResource(StringIds.search_keyword_empty);
				this.searchField.setFocusable(true);
			} else {
				// With a listener set, mode 2 only hands it the keyword; without one, it opens a
				// new activity for a bookcase channel.
				if (null == listener) {
					// Search with engine...
					XPSBookcase channel = new XPSBookcase();
					// When loadByArea returns false, a list-style bookcase is built here with the
					// keyword as title and row line counts; a JSON parse failure leaves uiParams
					// unset.
					if (!channel.loadByArea(XPSBookcase.AREA_SHUCANG)) {
						channel.uiType = XPSChannel.UITYPE_LIST;
						channel.sourceType = XPSChannel.SOURCE_TYPE_BOOKCASE;
						channel.area = XPSBookcase.AREA_SHUCANG;
						channel.title = v;

						try {
							JSONObject jsonObj = new JSONObject("{\"titleLineCount\":2,\"descLineCount\":1,\"dateLineCount\":1}");
							channel.uiParams = new JsonPropSet(jsonObj);
						} catch (JSONException e) {

						}
					}
					// The keyword is set in both cases, so a loaded bookcase keeps its own title
					// but still searches for v.
					channel.setSearchKeyword(v);
					XPSDataIntent intent = new XPSDataIntent(host.getActivity(), channel);
					host.getActivity().startActivity(intent);
				} else {
					listener.onSearchSubmitted(v);
				}
			}
		} else if (3 == mode) {
			String v = this.searchField.getText().toString();
			// Unlike mode 2, empty text is not refused: it reaches the listener as null, and
			// without a listener nothing happens.
			if ((v != null) && (v.length() <= 0))
				v = null;
			
			if (listener != null) {
				listener.onSearchSubmitted(v);
			}			
		}
	}
}
