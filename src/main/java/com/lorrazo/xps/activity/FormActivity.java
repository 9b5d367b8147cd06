/*
 * Builds a form screen from an XPSForm's fields, keeps each input view mapped to its field, and
 * posts the collected values through XPSService. onCreate loads the form, or wraps a channel in
 * one, and either asks the service for an update or calls showForm at once. dataDidFinish then
 * tells a load from a post by the posting flag. Dialogs, pickers and context menus write their
 * answers into selectedView, which the opening listener sets first; submit later reads every
 * mapped view through valueOf. GPS fields start location updates, and the first fix or the timeout
 * fills every GPS row.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.bar.ContextMenuChooser;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.DataListener;
import com.lorrazo.xps.base.NavPath;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form page (a channel with sourceType 16 or uiType 9, or a form_<guid> of the settings page):
 * one row per field by its type, required and length checks, the post, and its answer shown as
 * the form's rdatatype asks (items into the bound channel, or an HTML page). It takes the results
 * of the select dialog (request 4), the signature dialog (3) and the picture pickers (field type).
 */
public class FormActivity extends BaseActivity implements DataListener {
	/**
	 * The form being shown, set once in onCreate and then used for loading, posting and reading
	 * the answer.
	 */
	XPSForm form;
	/** The view holding each field's value (an EditText's text, else the view's tag) to the field. */
	Map fieldMap = new LinkedHashMap();
	/**
	 * The view that the last dialog, picker or context menu answers into; the listener that opened
	 * it sets it, and onResult, setPicture and onContextItemSelected write to it.
	 */
	View selectedView;
	/**
	 * Runs locationRunnable on the main thread; onDestroy removes any callback still pending.
	 */
	Handler handler = new Handler();
	Runnable locationRunnable = new FormLocationListener(this);
	/**
	 * Receives provider updates; its first fix goes to onLocation, which then stops all updates.
	 */
	LocationListener locationListener = new FormGpsListener(this);
	/**
	 * True while location updates are registered, so onDestroy removes them only then; onLocation
	 * and onLocationTimeout clear it.
	 */
	boolean isLocating = false;
	/**
	 * Tells dataDidFinish whether the request that ended was the post (show the answer) or a load
	 * (rebuild the form); submit sets it, and a finish or a failure clears it.
	 */
	boolean posting = false;
	/**
	 * One listener shared by every checkbox, switch and multi-select box; addRow also calls it by
	 * hand so each view's starting value matches its checked state.
	 */
	final FormCheckedChangeListener checkedListener = new FormCheckedChangeListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no impl the page builds nothing at all.
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.form);
		showNavbar();

		XPSData data = getData();
		if (data instanceof XPSForm) {
			form = (XPSForm) data;
		} else {
			// A form channel posts through a form of its own and takes the items it answers; the
			// fields load as a form's whatever the channel's uiType.
			form = new XPSForm((XPSChannel) data);
			form.uiType = XPSChannel.UITYPE_FORM;
			form.bindTo = (XPSChannel) data;
		}
		// A stale form is fetched first; dataDidFinish, with posting false, then calls showForm,
		// so the rows are built only from fresh data.
		if (form.needUpdate()) {
			setUpdateIndicator(true);
			XPSService.getInstance().updateData(form, this);
		} else {
			showForm();
		}
	}

	/**
	 * Rebuilds every row from the form's children; clearing the views and fieldMap first keeps a
	 * reload from leaving old rows, or stale entries that submit would still check.
	 */
	void showForm() {
		ViewGroup container = (ViewGroup) findViewById(ViewIds.formContainer);
		container.removeAllViews();
		fieldMap.clear();
		if (form.background != null)
			container.setBackgroundDrawable(Drawable.createFromPath(form.background));
		boolean hasGps = false;
		XDataArray fields = form.getChilds();
		for (int i = 0; fields != null && i < fields.size(); i++) {
			XPSFormField field = (XPSFormField) fields.get(i);
			addRow(container, field);
			// Locating starts once, after all rows are in fieldMap, where showLocation looks for
			// the GPS labels.
			hasGps |= XPSFormField.TYPE_GPS == field.type;
		}
		if (hasGps)
			startLocating();
	}

	/**
	 * Adds a title label and a row for one field and maps the view that holds its value to the
	 * field; labels and buttons return early and are never mapped, so submit never checks them,
	 * and hidden fields get no view at all.
	 */
	void addRow(ViewGroup container, XPSFormField field) {
		String value = field.getValue();
		List options = field.getOptionList();
		LinearLayout row = new LinearLayout(this);
		// Defaults to the row; cases that keep their value on a child view replace it, and
		// whatever view is here at the end becomes the fieldMap key.
		View view = row;
		switch (field.type) {
		case XPSFormField.TYPE_HIDDEN:
			return;
		case XPSFormField.TYPE_LABEL:
			container.addView(label(field.title));
			if (field.desc != null && !field.desc.equals(field.title))
				container.addView(label(field.desc));
			return;
		case XPSFormField.TYPE_SUBMIT:
		case XPSFormField.TYPE_REGISTER:
			container.addView(button(field.title, new FormButtonListener(this), field));
			return;
		case XPSFormField.TYPE_CHECKBOX:
		case XPSFormField.TYPE_SWITCH:
			// The row takes the value: the checked or unchecked option of two, else a Boolean.
			CompoundButton check = XPSFormField.TYPE_SWITCH == field.type ? new Switch(this) : new CheckBox(this);
			check.setText(field.title);
			row.addView(check);
			if (options != null && options.size() >= 2) {
				check.setTag(options);
				// With two or more options, the second option's value means checked; e.g. options
				// [No:0, Yes:1] with value "1" check the box.
				check.setChecked(((XItem) options.get(1)).Value.equals(value));
			} else {
				// Without such options, "1" or "true" in any letter case checks it.
				check.setChecked("1".equals(value) || "true".equalsIgnoreCase(value));
			}
			check.setOnCheckedChangeListener(checkedListener);
			// setChecked ran before the listener was attached and so fired nothing; this call sets
			// the row's starting value.
			checkedListener.onCheckedChanged(check, check.isChecked());
			container.addView(row);
			fieldMap.put(row, field);
			return;
		case XPSFormField.TYPE_SELECTMUCH:
			// One box per option; each box's holder takes its option's value when checked.
			row.setOrientation(LinearLayout.VERTICAL);
			// The stored value is a comma-separated list; e.g. "a,c" checks the boxes whose option
			// values are a and c, and a null value checks none.
			List checked = Arrays.asList(value != null ? value.split(",") : new String[0]);
			for (int i = 0; options != null && i < options.size(); i++) {
				XItem item = (XItem) options.get(i);
				FrameLayout holder = new FrameLayout(this);
				CheckBox box = new CheckBox(this);
				box.setText(item.Name);
				// The tag mirrors the two-option shape of a checkbox's tag, with this option in
				// the checked place (index 1).
				box.setTag(Arrays.asList(new XItem(), item));
				holder.addView(box);
				row.addView(holder);
				box.setChecked(checked.contains(item.Value));
				box.setOnCheckedChangeListener(checkedListener);
				checkedListener.onCheckedChanged(box, box.isChecked());
			}
			break;
		case XPSFormField.TYPE_SELECT:
			// Shows the option's name but keeps the raw value in the tag; valueOf posts that
			// value, and onResult replaces it after the select dialog (request 4).
			view = label(nameOf(options, value));
			((TextView) view).setHint(field.title);
			view.setTag(value);
			view.setOnClickListener(new FormFieldClickListener(this));
			row.addView(view, fill());
			break;
		case XPSFormField.TYPE_RADIOBOX:
			// The row opens a context menu of the options, which its chooser fills and reads back.
			view = label(nameOf(options, value));
			((TextView) view).setHint(field.title);
			view.setId(ViewIds.icon);
			view.setTag(value);
			ContextMenuChooser chooser = new ContextMenuChooser(view);
			chooser.setTitle(field.title);
			chooser.setItems(maps(options));
			chooser.setDefaultValue(value);
			// The chooser rides on the row's tag, where onCreateContextMenu finds it, and
			// onContextItemSelected finds it through selectedView's parent.
			row.setTag(chooser);
			row.addView(view);
			row.setOnClickListener(new FormContextMenuListener(this));
			registerForContextMenu(row);
			break;
		case XPSFormField.TYPE_PHOTO:
		case XPSFormField.TYPE_CAMERA:
		case XPSFormField.TYPE_HANDSIGN:
			// The row takes the picture's file; its icon child shows the file's name.
			if (XPSFormField.TYPE_HANDSIGN == field.type)
				row.addView(button(getString(StringIds.form_sign), new FormSignListener(this), field));
			else
				row.addView(button(getString(XPSFormField.TYPE_PHOTO == field.type ? StringIds.form_photo
						: StringIds.form_camera), new FormButtonListener(this), field));
			// setPicture looks up this label by its icon id to show the file name, while the row's
			// tag holds the full path that valueOf posts.
			TextView name = label(value);
			name.setId(ViewIds.icon);
			row.addView(name);
			row.setTag(value);
			break;
		case XPSFormField.TYPE_GPS:
			// Until a fix comes, the label shows the locating text and its tag stays null, so a
			// required GPS field fails the check.
			view = label(getString(StringIds.form_locating));
			row.addView(view);
			break;
		default:
			EditText edit = new EditText(this);
			edit.setInputType(inputType(field.type));
			if (XPSFormField.TYPE_CONTENT == field.type)
				edit.setMinLines(3);
			edit.setText(value);
			view = edit;
			row.addView(edit, fill());
			break;
		}
		// Every mapped field except checkboxes and switches gets its title above the row; those
		// show the title on the box itself.
		container.addView(label(field.title));
		container.addView(row);
		fieldMap.put(view, field);
	}

	/**
	 * Maps a field type to a keyboard class; every other type, plain text included, gets plain
	 * text.
	 */
	static int inputType(int type) {
		switch (type) {
		case XPSFormField.TYPE_URL:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		case XPSFormField.TYPE_NUMBER:
			return InputType.TYPE_CLASS_NUMBER;
		case XPSFormField.TYPE_PHONE:
			return InputType.TYPE_CLASS_PHONE;
		case XPSFormField.TYPE_EMAIL:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case XPSFormField.TYPE_CONTENT:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		case XPSFormField.TYPE_PASSWORD:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		case XPSFormField.TYPE_DATE:
			return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
		}
		return InputType.TYPE_CLASS_TEXT;
	}

	/** The name of the option with the value, else the value itself. */
	static String nameOf(List options, String value) {
		// A null value or null options return the value unchanged; e.g. options [Red:r] with value
		// "r" give "Red".
		for (int i = 0; options != null && value != null && i < options.size(); i++)
			if (value.equals(((XItem) options.get(i)).Value))
				return ((XItem) options.get(i)).Name;
		return value;
	}

	/** The options as the name/value maps ContextMenuChooser takes. */
	static List maps(List options) {
		// Options keep their order, so the menu lists them as the field defines them.
		List maps = new ArrayList();
		for (int i = 0; options != null && i < options.size(); i++) {
			HashMap map = new HashMap();
			map.put("name", ((XItem) options.get(i)).Name);
			map.put("value", ((XItem) options.get(i)).Value);
			maps.add(map);
		}
		return maps;
	}

	/**
	 * Full width, wrapped height, for the text inputs and select labels.
	 */
	static LinearLayout.LayoutParams fill() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	TextView label(String text) {
		TextView label = new TextView(this);
		label.setText(text);
		return label;
	}

	/**
	 * The field in the tag is how the click listeners know which field was pressed.
	 */
	Button button(String text, View.OnClickListener listener, XPSFormField field) {
		Button button = new Button(this);
		button.setText(text);
		button.setTag(field);
		button.setOnClickListener(listener);
		return button;
	}

	/** A field's value as posted: the text, the options checked (comma-separated), "1"/"0", or null when empty. */
	static String valueOf(View view, XPSFormField field) {
		// Views other than text inputs carry their value in the tag: a string for select, radio,
		// picture and GPS rows, or a Boolean or option value for checkbox rows.
		Object value = view.getTag();
		if (view instanceof EditText) {
			value = ((EditText) view).getText().toString();
		} else if (XPSFormField.TYPE_SELECTMUCH == field.type) {
			StringBuilder values = new StringBuilder();
			// Unchecked holders have a null tag and are skipped; e.g. holders tagged a, null, c
			// give "a,c".
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Object v = ((ViewGroup) view).getChildAt(i).getTag();
				if (v != null)
					values.append(values.length() > 0 ? "," : "").append(v);
			}
			value = values.toString();
		} else if (value instanceof Boolean) {
			value = ((Boolean) value).booleanValue() ? "1" : "0";
		}
		// An empty string counts as no value, so the required check treats "" and null alike.
		return value == null || value.toString().length() <= 0 ? null : value.toString();
	}

	/**
	 * Checks each field (required, length), takes the values into the fields and posts the form.
	 * The first failing field is named in a message and nothing is posted.
	 */
	void submit() {
		// fieldMap is a LinkedHashMap, so fields are checked in display order and the first
		// failure in that order is reported; values already set on earlier fields stay set.
		for (Object o : fieldMap.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			XPSFormField field = (XPSFormField) entry.getValue();
			String value = valueOf((View) entry.getKey(), field);
			int length = value == null ? 0 : value.length();
			if (field.required && 0 == length) {
				showMessage(String.format(getString(StringIds.form_required), field.title));
				return;
			}
			// Length rules apply only to non-empty values, and a maxLength of 0 means no upper
			// bound; e.g. min 3 and max 0 accept "abcdefgh" but reject "ab".
			if (length > 0 && (length < field.minLength || (field.maxLength > 0 && length > field.maxLength))) {
				showMessage(String.format(getString(StringIds.form_length), field.title));
				return;
			}
			field.setValue(value);
		}
		// Set before the call, so dataDidFinish knows this request was the post even if the answer
		// comes back at once.
		posting = true;
		setUpdateIndicator(true);
		XPSService.getInstance().postForm(form, this);
	}

	/**
	 * The form is loaded, or posted: then the answer is shown as rdatatype asks, items in the bound
	 * channel (2) or the saved HTML page (3, kept as 7), and the page leaves as Back leaves it. In a
	 * tab the answer's page takes its place instead, and Back comes back to it; a tab's first page
	 * stays.
	 */
	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		if (0 != err)
			return;
		if (!posting) {
			showForm();
			return;
		}
		posting = false;
		// answered marks that a new page shows the answer; after a plain toast, the check below
		// decides whether the page closes.
		boolean answered = true;
		if (2 == form.rdataType && form.bindTo != null) {
			new XPSDataIntent(this, form.bindTo).open(this);
		} else if (7 == form.rdataType && form.formResult != null) {
			XPSChannel page = new XPSChannel();
			page.uiType = XPSChannel.UITYPE_WEB;
			page.title = form.title;
			// formResult is a local file path, opened as a web channel page.
			page.link = "file://" + form.formResult;
			new XPSDataIntent(this, page).open(this);
		} else {
			showToast(getString(StringIds.form_sent));
			answered = false;
		}
		setResult(RESULT_OK);
		NavPath path = getImpl().getNavPath();
		// Outside a tab group the page always leaves; in a tab it leaves only after a toast and
		// only when deeper than the tab's first page, so depth 1 with a toast stays.
		if (path == null || path.getGroup() == null || (!answered && path.getDepth() > 1))
			back();
	}

	@Override
	public void dataDidFail(XException e) {
		// Cleared first so that a later load is not taken for a post.
		posting = false;
		super.dataDidFail(e);
	}

	@Override
	public void onResult(int requestCode, int resultCode, Object result) {
		// Request 4 is the select dialog: the item's name is shown and its value posted; a null
		// result leaves the field as it was.
		if (4 == requestCode && result != null) {
			((TextView) selectedView).setText(((XItem) result).Name);
			selectedView.setTag(((XItem) result).Value);
		} else if (3 == requestCode) {
			// Request 3 is the signature dialog; a null result clears the picture's tag and name.
			setPicture((String) result);
		}
	}

	/**
	 * selectedView is the picture row here: its tag takes the path and its icon child the file
	 * name, e.g. "/cache/form_1.jpg" shows "form_1.jpg".
	 */
	void setPicture(String file) {
		selectedView.setTag(file);
		((TextView) selectedView.findViewById(ViewIds.icon)).setText(file == null ? null : file.substring(file.lastIndexOf('/') + 1));
	}

	/** A picture chosen (request TYPE_PHOTO) or taken (TYPE_CAMERA) is copied to the cache. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes are the field types themselves, as FormButtonListener passes
		// field.type.
		if (RESULT_OK != resultCode || (XPSFormField.TYPE_PHOTO != requestCode && XPSFormField.TYPE_CAMERA != requestCode))
			return;
		// A timestamped name under the cache path gives each picture its own file.
		String file = XPSService.getInstance().getConfig().getCachePath() + "form_" + System.currentTimeMillis() + ".jpg";
		try {
			OutputStream out = new FileOutputStream(file);
			// The camera's result is the bitmap in the "data" extra, saved as JPEG at quality 90;
			// a picked image is copied byte for byte.
			if (XPSFormField.TYPE_CAMERA == requestCode) {
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				InputStream in = getContentResolver().openInputStream(data.getData());
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				in.close();
			}
			out.close();
			setPicture(file);
		} catch (Exception e) {
			// A failure is only logged, and the row keeps its earlier picture.
			XLog.getLog().error("FormActivity picture error: ", e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only rows that carry a chooser (radio fields) fill the menu.
		if (v.getTag() instanceof ContextMenuChooser)
			((ContextMenuChooser) v.getTag()).populateMenu(menu, selectedView);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chooser is found through selectedView's parent row, so by now selectedView must be
		// the label of the row whose menu is open.
		ContextMenuChooser chooser = (ContextMenuChooser) ((View) selectedView.getParent()).getTag();
		if (!chooser.onMenuItemSelected(item))
			return super.onContextItemSelected(item);
		// The chosen value is posted through the tag, and its display name is shown.
		selectedView.setTag(chooser.getSelectedValue());
		((TextView) selectedView).setText(chooser.getDisplayValue());
		return true;
	}

	/** GPS fields: updates from every enabled provider; FormLocationListener takes a known fix or times out. */
	void startLocating() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		isLocating = true;
		try {
			// A minimum time and distance of 0 ask each enabled provider for updates as often as
			// it can give them.
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, 0, 0, locationListener);
			handler.post(locationRunnable);
		} catch (SecurityException e) {
			// Without location permission, the fields show "no location" at once instead of
			// waiting.
			XLog.getLog().error("FormActivity location error: ", e);
			onLocationTimeout();
		}
	}

	void onLocation(Location location) {
		// Updates stop at the first fix, so later fixes never overwrite it.
		isLocating = false;
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		// Posted and shown as latitude,longitude, e.g. "31.2,121.5".
		showLocation(location.getLatitude() + "," + location.getLongitude());
	}

	void onLocationTimeout() {
		isLocating = false;
		showLocation(null);
	}

	/**
	 * Fills every GPS field alike; a null value leaves the tag null, so a required GPS field
	 * fails, and the label shows the no-location text.
	 */
	void showLocation(String value) {
		for (Object o : fieldMap.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (XPSFormField.TYPE_GPS == ((XPSFormField) entry.getValue()).type) {
				((View) entry.getKey()).setTag(value);
				((TextView) entry.getKey()).setText(value != null ? value : getString(StringIds.form_no_location));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending poll and any provider updates so that neither reaches a destroyed page.
		handler.removeCallbacks(locationRunnable);
		if (isLocating)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
}
