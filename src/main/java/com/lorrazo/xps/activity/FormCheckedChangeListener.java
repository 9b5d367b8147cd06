/*
 * Records a form toggle's current value on its parent row view. After each change, the row's tag
 * holds the latest value: a mapped item value when the button carries a list, else the checked
 * state.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.CompoundButton;

import com.lorrazo.xlib.data.XItem;

import java.util.List;

final class FormCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final FormActivity activity;

	FormCheckedChangeListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		View v = (View) buttonView.getParent();

		if (buttonView.getTag() != null) {
			List<XItem> values = (List<XItem>)buttonView.getTag();
			XItem value = null ;
			
			// The tag list is indexed by state. Entry 0 is used when unchecked and entry 1 when
			// checked, so it needs at least two items.
			value = values.get(isChecked ? 1 : 0) ;
			
			v.setTag(value.Value); // 存储最新的值
		} else {
			v.setTag(Boolean.valueOf(isChecked));
		}
	}
}
