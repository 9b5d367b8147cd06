/*
 * An ad that either stands alone or fronts a channel whose children are ads of a series.
 * setChannel binds it to a channel and copies the channel's interval and area. Each next() call
 * copies the following child's fields into this same object, so one object shows the series in
 * turn. popup and close report the start and end of a display to XPSStat; otherwise close closes
 * the channel.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.util.HashMap;
import java.util.List;

public class XPSAdvert extends XPSData
{
	private static final long serialVersionUID = 1L;
	private XPSChannel channel;
	private int index;
	private boolean popped = false;

    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_LINK = 1;

	public static final int AREA_TOP = 1;
	public static final int AREA_BOTTOM = 2;

	/** 广告类型 */
	public int type;

    /** 广告显示的位置 */
	public int area;

    /** 广告切换的时间间隔,广告集有效 */
	public int interval;


	@Override
	public void close(){
		if(popped){
			popped = false;
			XPSStat.onDataEnd(this);
		}else if(channel != null){
			channel.close();
		}
	}

	/**
	 * Copies the shown fields of a child into this ad. The icon is replaced only when the URL
	 * differs, also when one side is null, so a loaded mIcon survives a child with the same URL.
	 */
	protected void equal(XPSAdvert va){
		this.type = va.type;
		this.guid = va.guid;
		this.pubDate = va.pubDate;
		this.title = va.title;
		this.link = va.link;
		if((mIconUrl != va.mIconUrl) && ((mIconUrl == null) || (!mIconUrl.equals(va.mIconUrl)))){
			mIcon = va.mIcon;
			mIconUrl = va.mIconUrl;
		}
	}

	public int getCount(){
		return channel != null ? channel.getChilds().size() : 0;
	}

	@Override
	public String getTitle(){
		return title;
	}

	/**
	 * Compares pubDate only. The result is true when exactly one date is null or both differ by
	 * equals, and false for a null va or two null dates.
	 */
	protected boolean isModified(XPSAdvert va){
		boolean ret = false;
		if(va != null){
			if(pubDate != va.pubDate){
				if((pubDate != null) && (va.pubDate != null)){
					if(!pubDate.equals(va.pubDate)){
						ret = true;
					}
				}else{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Moves round-robin through the channel's children, wrapping at the end: with 3 children,
	 * index 2 becomes 3 and then 0. Without a channel or with no children, nothing changes.
	 */
	public void next(){
		if(channel != null){
			List items = channel.getChilds();
			if(items.size() > 0){
				if (index < 0) {
					index = 0;
				} else {
					++index;
				}
				if (index >= items.size()) {
					//系列广告轮换
					index = 0;
				}
				XPSAdvert item = (XPSAdvert) items.get(index);
				equal(item);
			}
		}
	}

	/**
	 * Returns 1 whether or not a channel is set; the listener is only handed on when one is.
	 */
	@Override
	public int open(int flag,XPSDataListener listener){
		if(channel != null){
			channel.open(flag, listener);
		}
		return 1;
	}

	/**
	 * Marks the ad as popped so the next close() reports the end to XPSStat instead of closing the
	 * channel.
	 */
	public void popup(){
		popped = true;
		XPSStat.onDataBegin(this);
	}

	@Override
	public void setAttributes(HashMap map){
		// A row of the store keeps the fields under their own names (link, iconurl, type).
		if(map.containsKey("dataid")){
			super.setAttributes(map);
			return;
		}
		// Integer.parseInt throws NumberFormatException for a non-numeric parentid or adtype;
		// empty values are skipped.
		String item = (String) map.get("parentid");
		if((item != null) && (item.length() > 0)){
			setParentId(Integer.parseInt(item));
		}

		item = (String) map.get("adtype");
		if((item != null) && (item.length() > 0)){
			this.type = Integer.parseInt(item);
		}

		this.guid = (String) map.get("guid");
		this.title = (String) map.get("title");
		this.link = (String) map.get("adlink");
		this.mIconUrl = (String) map.get("photourl");
		// The cached image is dropped so it cannot stay paired with the new photourl.
		this.mIcon = null;
		this.pubDate = XDataUtil.getInstance().stringToDate((String) map.get("pubDate"));
	}

	/**
	 * The channel must be non-null, since its interval and area are read. The index is reset to 0,
	 * so the first next() shows the second child when there are two or more.
	 */
	public void setChannel(XPSChannel channel){
		this.index = 0;
		this.channel = channel;
		this.interval = channel.interval;
		this.area = channel.area;
	}

}
