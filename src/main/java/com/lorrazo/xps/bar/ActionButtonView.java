/*
 * Builds a bar holding one button from an inflated layout, then changes the button's label and
 * clickability as the selection changes. createView must run first, because every other method
 * uses the button and host that it stores.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.widget.Button;

import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.ActivityDelegate;

/**
 * 操作按钮条
 *
 */
public final class ActionButtonView extends BaseBar {

	Button button = null;
	ActivityDelegate host = null;
	ButtonCallback callback = null;
	
	/**
	 * 创建一个操作按钮条
	 */
	public final View createView(ActivityDelegate host,ButtonCallback cb){
		this.host = host;
		this.callback = cb;
		
		this.view = host.getActivity().getLayoutInflater().inflate(LayoutRes.actionButtonBar, null);
		//获取按钮，并设置响应机理
		this.button = (Button)this.view.findViewById(ViewIds.actionButton);
		// The listener gets this bar, so clicks can reach the stored callback through it.
		this.button.setOnClickListener(new ActionButtonClickListener(this));
		return this.view;
	}
	
	/**
	 * 是能够当前button的功效
	 */
	public final void setButtonClickable(boolean enable){
		this.button.setClickable(enable);
	}
	/**
	 * 禁用，不能继续操作
	 */
	public final void disableButton(){
		this.button.setClickable(false);
		this.button.setText(StringIds.actionDisabled);
	}
	
	/**
	 * 根据当前选择了个项目，信息
	 */
	public final void showCount(int c){
		// A count of zero or less keeps the current label, but the button is still made clickable.
		if(c > 0){
			String t = this.host.getActivity().getResources().getString(StringIds.selectedCount);
			// Every letter n in the resource text becomes the count, so for c = 3 each n reads 3.
			t = t.replace("n", String.valueOf(c));
			this.button.setText(t);
		}
		this.button.setClickable(true);
	}
}
