/*
 * Holds the rows of a list adapter as Item wrappers. Each Item pairs an IXData with a row type
 * and, for rows added under a group, with that group. Rows come in flat through addItems(List),
 * resetItems or setItems, or as a group row followed by its children through addItems(IXData, int,
 * List). setItems with a search key keeps only the matching elements and records their source
 * positions in filterIndexes, which getItemIndex reads back. setItemTypeCount must run before
 * grouped adds: it sizes getViewTypeCount and creates itemTypeMap, which gives each child row type
 * a view type from 1 up and leaves 0 for group and unmapped rows.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <p> 抽象数据适配器 </p>  
 */
public abstract class ArrayAdapter extends BaseAdapter {	
	/**
	 * These are the row types kept in Item.type. TYPE_GROUP is never put in itemTypeMap, so group
	 * rows always get view type 0.
	 */
	public static final int TYPE_GROUP = 0;
	public static final int TYPE_DATA = 1;
	
	/**
	 * Maps a row type to the view type that getItemViewType reports. It is null until
	 * setItemTypeCount runs.
	 */
	private HashMap itemTypeMap;
	
	/**
	 * One row: a group row carries its group as data; a data row carries its group, if any.
	 */
	static class Item {
		final int type;
		final IXData group;
		final IXData data;

		Item(int type, IXData data) {
			this(type, null, data);
		}

		Item(int type, IXData group, IXData data) {
			this.type = type;
			this.group = group;
			this.data = data;
		}
	}

	/**
	 * Rows in display order. The list is null until the first add and again after clearData(true);
	 * getCount reports 0 in both cases.
	 */
	ArrayList items = null;
	/**
	 * Value returned by getViewTypeCount: 1 from the constructor, or count + 1 after
	 * setItemTypeCount.
	 */
	private int typeCount = 1;
	/**
	 * For each shown row, its index in the list given to the filtering setItems. It is null when
	 * no filter is active.
	 */
	ArrayList filterIndexes = null;
		
	
	/**
	 * Drops the filter and type mappings but keeps the rows, which the caller then replaces.
	 */
	private void clearFilter()
	{
		this.filterIndexes = null;
		if (this.itemTypeMap != null)
			this.itemTypeMap.clear();
	}	
	
	/** 创建用于存放数据的链表
	 * @param dataCount
	 */
	private void createItemList(int dataCount)
	{
		// Capacity is the data count when above 3, otherwise 8. For example, 2 items get capacity
		// 8 and 20 items get 20.
		if (dataCount > 3)
			this.items = new ArrayList(dataCount);
		else
			this.items = new ArrayList(8);		
	}
	
	public ArrayAdapter()
	{
		super();
		// One view type by default; setItemTypeCount raises it.
		this.typeCount = TYPE_DATA;
	}
	
	/**
	 * @param group 组节点
	 * @param groupType 节点类型
	 * @param subItems 属于当前节点的数据
	 * @return void。
	 */
	public void addItems(IXData group, int groupType, List subItems)
	{
		int itemCount = 0;
		// A null subItems is treated as empty, but the group row is still added below.
		if (subItems != null)
			itemCount = subItems.size();		
		if ( items==null )
		{
			// 有所属数据的Group节点,itemTypeMap可能随时会发生变化
			createItemList(itemCount+1);
		}	
		// The group row's data is the group itself and its group field is null, so getItemData and
		// findItem see the group on that row.
		items.add(new Item(TYPE_GROUP, group));
		if (itemCount > 0)
		{
			// Children never get TYPE_GROUP, so they cannot share view type 0 with group rows.
			if (groupType==TYPE_GROUP)
				groupType = TYPE_DATA;
			IXData itemData;
			for(Iterator iter = subItems.iterator(); iter.hasNext(); )
			{
				itemData = (IXData)iter.next();
				items.add(new Item(groupType, group, itemData));
				// itemTypeMap must exist here, so setItemTypeCount has to be called before this
				// overload whenever subItems is non-empty. Each new type gets the next view type.
				// With setItemTypeCount(2), typeCount is 3: the first child type maps to 1, the
				// second to 2, and a third maps to 3 and logs the error because 3 >= typeCount.
				if (!itemTypeMap.containsKey(groupType)) {
					itemTypeMap.put(groupType, itemTypeMap.size() + 1);
					if (itemTypeMap.size() >= this.typeCount) {
						XLog.getLog().error("ArrayAdapter.addItems error: more item type " + this.typeCount);
					}
				}
			}
		}
	}
	
	/**
	 * @param datas
	 * @return void
	 */
	public void addItems(List datas)
	{
		int dataCount = 0;
		if (datas != null)
			dataCount = datas.size();
		if ( items==null )
			createItemList(dataCount);
		// These are plain TYPE_DATA rows with no group. They are not entered in itemTypeMap, so
		// they report view type 0.
		if (dataCount > 0)
		{
			for(Iterator iter = datas.iterator(); iter.hasNext(); )
			{
				IXData item = (IXData)iter.next();
				items.add(new Item(TYPE_DATA, item));
			}
		}
	}
	
	/** 子类覆写此方法以实现布局控制
	 * @param view
	 * @return void
	 */
	public void afterGetView(View view)
	{
		
	}
	
	/**
	 * @param clearAll 释放资源
	 * @return void
	 */
	public void clearData(boolean clearAll)
	{
		// Resets the filter and type mappings along with the rows. With clearAll the list itself
		// is dropped, so the next add allocates a new one sized to its data.
		this.filterIndexes = null;
		if (this.itemTypeMap != null)
			this.itemTypeMap.clear();
		if (items != null)
			items.clear();
		if (clearAll)
			this.items = null;
	}
	
	/** find item index
	 * @param data
	 * @return int
	 */
	public int findItem(IXData data)
	{	
		// Returns the first row position whose data is the same object or that isEqualData reports
		// as equal. data must be non-null because isEqualData is called on it. Group rows are
		// compared by their group, and -1 means no match or no rows.
		if (this.items != null) {
			IXData item;
			int index = 0;
			for(Iterator iter = this.items.iterator(); iter.hasNext(); index++ )
			{
				item = ((Item)iter.next()).data;
				if ( (data == item) || data.isEqualData(item) )
					return index;
			}
		}
		return -1;
	}
	
	@Override
	public int getCount() {
		return (this.items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos)
	{
		Object object = null;
		if ((this.items!=null) && (pos>=0)&&(this.items.size()>pos)){
			// Returns the Item wrapper, not its IXData; getItemData gives the data. Out-of-range
			// positions give null.
			object = this.items.get(pos);
		}
		return object;
	}
	
	public IXData getItemData(int pos){
		IXData data = null;
		if ((this.items!=null) && (pos>=0)&&(this.items.size()>pos)){
			Item item = (Item)(this.items.get(pos));
			data = item.data;
		}
		return data;
	}
	
	public List getItemDatas() {
		if (this.items != null) {
			// Copies each row's data in display order, with group rows contributing their group.
			// Returns null when there are no rows yet.
			List itemDatas = new ArrayList(this.items.size());
			for(Iterator iter = this.items.iterator(); iter.hasNext(); )
			{
				Item item = (Item)iter.next();
				itemDatas.add(item.data);
			}
			return itemDatas;
		} else
			return null;
	}
	
	/**
	 * @param pos position
	 * @return IXData 返回指定位置的节点
	 */
	public IXData getItemGroup(int pos)
	{
		IXData group = null;
		if ((this.items!=null) && (pos>=0)&&(this.items.size()>pos)){
			Item item = (Item)(this.items.get(pos));
			// Null for group rows, for rows added without a group, and for out-of-range positions.
			group = item.group;
		}
		return group;
	}
	
	/**
	 * @param pos position
	 * @return int 返回指定位置的属组类型
	 */
	public int getItemGroupType(int pos)
	{
		// An out-of-range position gives 0, the same value as TYPE_GROUP.
		int type = 0;
		if ((this.items != null) && (pos >= 0 && (this.items.size() > pos))){
			Item item = (Item)(this.items.get(pos));
			if (item != null) 
				type = item.type;
			else
				type = TYPE_DATA;		
		}
		return type;
	}
	
	@Override
	public long getItemId(int pos)
	{
		// Stays -1 when the position is out of range or the row has no data; otherwise it is the
		// data's own id.
		long itemId = -1;
		if ((this.items!=null) && (pos>=0)&&(this.items.size()>pos)){
			Item item = (Item)(this.items.get(pos));
			if (item.data != null)
				itemId = item.data.getDataId();
		}
		return itemId;
	}
	
	public int getItemIndex(int pos)
	{
		// Maps a shown position back to its source index; without a filter the two are equal. When
		// a filter is active, pos must be within filterIndexes.
		if (filterIndexes != null)
			return ((Integer)filterIndexes.get(pos)).intValue();
		else
			return pos;
	}

	@Override
	public int getItemViewType(int position){
		if ((this.items != null) && (position >= 0 && (this.items.size() > position)) && (itemTypeMap!=null)){
			Item item = (Item)(this.items.get(position));
			if (item != null) {
				// Types not in the map, including TYPE_GROUP and rows from addItems(List), give
				// view type 0.
				Integer realType = (Integer)this.itemTypeMap.get(item.type);
				if (realType != null) {
					if (realType.intValue() >= this.typeCount)
						XLog.getLog().error("Invaild item view type: " + realType);
					return realType.intValue();
				} else
					return 0;
			} else 
				return super.getItemViewType(position);
		}
		return super.getItemViewType(position);		
	}
	
	@Override
	public int getViewTypeCount() {
		return this.typeCount;
	}
	
	/** remove item data
	 * @param pos position of item
	 * @return true--successfull
	 */
	public boolean removeItem(int pos)
	{
		boolean result = false;
		// items must be non-null here. A shown row's source index goes with it.
		if ( pos>=0 && pos<this.items.size() ){
			// Observers are not notified here; the caller must call notifyDataSetChanged.
			this.items.remove(pos);
			if (this.filterIndexes != null)
				this.filterIndexes.remove(pos);
			result = true;
		}
		return result;
	}
	
	/**
	 * @param datas
	 * @return void
	 */
	public void resetItems(List datas) {
		// Replaces all rows with ungrouped TYPE_DATA rows but leaves filterIndexes and itemTypeMap
		// untouched. setItems calls clearFilter before this.
		int dataCount = 0;
		if (datas != null)
			dataCount = datas.size();
		if ( this.items == null ) {
			createItemList(dataCount);
		} else {
			this.items.clear();			
		}		
		if (dataCount > 0)
		{
			for(Iterator iter = datas.iterator(); iter.hasNext(); )
			{
				IXData item = (IXData)iter.next();
				this.items.add(new Item(TYPE_DATA, item));
			}
		}
	}
	
	/** 指定项目类别和数量
	 * @param count,不包含组节点, 0==只有一个类别表示所有项目
	 * @return void
	 */
	public void setItemTypeCount(int count) {
		// Counts below 1 become 1, and typeCount adds one slot for group rows. For example, count
		// 2 gives getViewTypeCount 3, with child types mapped to 1 and 2. Each call also starts a
		// new, empty itemTypeMap.
		if (count <= 0) count = 1;
		this.typeCount = count + 1;	// with TYPE_GROUP
		if (count > 0)
			this.itemTypeMap = new HashMap(count);
	}
	
	/**	 
	 * @param datas
	 * @return void
	 */
	public void setItems(List datas)
	{
		clearFilter();
		resetItems(datas);
	}
	
	public void setItems(List datas, String searchKey)
	{
		setItems(datas, null, searchKey);
	}
	
	/** 按searchKey, complexSearchKey 过滤datas
	 * @param datas
	 * @param searchKey
	 * @return void
	 */
	public void setItems(List datas, String searchKey, String complexSearchKey)
	{
		clearFilter();
		// Filtering applies when either key is non-empty, and then datas must be non-null. For
		// datas [a, b, c] where b and c match, the rows become [b, c] and filterIndexes [1, 2], so
		// getItemIndex(0) is 1.
		if ( ((searchKey != null) && (searchKey.length()>0)) ||
			 ((complexSearchKey != null) && (complexSearchKey.length()>0)) ) {
			int dataCount = datas.size();
			int index = 0;
			this.filterIndexes = new ArrayList(dataCount);
			XDataArray result;
			if (dataCount > 0) {
				result = new XDataArray(dataCount);
			} else {
				result = new XDataArray();
			}
			IXData data;
			for(index = 0; index<dataCount; index++) {
				data = (IXData)datas.get(index);
				if (data.searchText(searchKey, complexSearchKey)) {
					result.add(data);
					this.filterIndexes.add(new Integer(index));
				}
			}
			resetItems(result);
		} else {
			// With no keys, every element is shown and filterIndexes stays null from clearFilter.
			resetItems(datas);
		}
	}
}
