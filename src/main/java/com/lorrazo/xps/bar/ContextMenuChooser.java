package com.lorrazo.xps.bar;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrazo.xlib.data.XItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 上下文菜单选择，类似下拉单选项
 *
 */
public final class ContextMenuChooser {
	//显示在上下文菜单顶部的菜单项标题
	private String title;
	//数据项的可选项
	private List items;
	//默认值
	private String defaultValue;
	
	//弹出菜单的展开视图
	private View anchorView = null;
	
	//当前菜单中选择项目索引，从0开始，-1是标题菜单项
	private int selectedIndex = 0;
	//菜单项id范围
	private int firstMenuId = 0;
	private int lastMenuId = 0;
	
	/**
	 * The anchor is matched by identity in populateMenu, so each chooser fills only the context
	 * menu opened on its own view.
	 */
	public ContextMenuChooser(View anchorView){
		this.anchorView = anchorView;
	}
	
	/**
	 * 返回当前选择的值，如果当前选择的是主标题，返回null
	 */
	public final String getSelectedValue(){
		// selectedIndex starts at 0, so with items set, the first item counts as selected before
		// any choice is made.
		if(null == this.items) return null;
		if(-1 == this.selectedIndex) return null;
		//default
		return ((XItem)this.items.get(this.selectedIndex)).Value;
	}
	
	/**
	 * 返回默认值，如果当前选择的是主标题，返回null
	 */
	public final String getDefaultValue(){
		//不存在选择点
		if( -1 == this.selectedIndex || null==this.defaultValue) return null;
		return defaultValue;
	}
	
	/**
	 * 获取当前选择项的显示信息
	 */
	public final String getDisplayValue(){
		if(null == this.items) return null;
		if(-1 == this.selectedIndex){
			//选择项为标题
			return this.title;
		}
		return ((XItem)this.items.get(this.selectedIndex)).Name;
	}
	
	public final void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * 菜单数据项目可选值集，需要比较复杂的处理
	 */
	public final void setItems(List opts){
		
		// Each entry must be a HashMap. One with "name" takes "value", or falls back to the name.
		// A single-pair map reads as name to value. Any other map is skipped. A null or empty list
		// leaves items null. A new list starts at its first item, or at the title if none is kept.
		if(opts != null && opts.size() > 0){
			this.items = new ArrayList(opts.size());
			for (Object opt : opts) {
				HashMap item = (HashMap)opt;
				if(item.containsKey("name")){
					XItem object = new XItem();
					
					object.Name = (String)item.get("name");
					if(item.containsKey("value")){
						object.Value = (String)item.get("value");
					}else{
						object.Value = object.Name;
					}
					this.items.add(object);
				}else if(1 == item.size()){
					//array: {k:v}
					XItem object = new XItem();
					object.Name = (String)item.keySet().iterator().next();
					object.Value = (String)item.get(object.Name);
					this.items.add(object);
				}
			}
			this.selectedIndex = this.items.isEmpty() ? -1 : 0;
		}else{
			this.items = null;
		}
	}
	
	public final void populateMenu(ContextMenu menu,View anchorView){
		if(this.anchorView == anchorView){
			//operate the menu items
			this.firstMenuId = anchorView.getId();
			
			// The title takes the anchor's view id, and item i takes that id plus i, starting at
			// 1.
			menu.add(Menu.NONE, firstMenuId, 0, this.title);
			if(null != this.items ){
				int iSize = this.items.size();
				this.lastMenuId = this.firstMenuId + iSize;
				
				//index == 0 置顶标题
				for(int i=1;i<=iSize;i++){
					menu.add(Menu.NONE, this.firstMenuId + i,i,((XItem)this.items.get(i-1)).Name);
				}
			}
		}
	}
	
	/**
	 * 用户的选择菜单条件项调用
	 */
	public final boolean onMenuItemSelected(MenuItem item){
		int itemId = item.getItemId();
		if(itemId >= firstMenuId && itemId <= lastMenuId){
			// This maps menu ids back to list indexes: with anchor id 100, choosing id 102 selects
			// index 1, and the title gives -1.
			this.selectedIndex = item.getItemId() - this.firstMenuId - 1;
			return true;
		}
		return false;
	}

	public final void setDefaultValue(String value) {
		this.defaultValue = value;
	}

}
