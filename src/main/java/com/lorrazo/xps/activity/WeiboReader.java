/*
 * Shows one post from a channel with its author, text, summary, icons and a tab of comments or
 * reposts below. onCreate picks the post by the x_index extra, moves the header into the list and
 * binds what is already known. onStart then opens the post with this reader as its data process.
 * processData fetches the counts once, plus the list for the active tab from the channel's share
 * service, caching each list. dataDidFinish writes the counts and the cached list into the views,
 * and the refresh button clears the caches so the next load fetches everything again.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareResult;
import com.lorrazo.share.ShareService;
import com.lorrazo.share.ShareActivity;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;
import com.lorrazo.xps.adapter.WeiboItemAdapter;
import com.lorrazo.xps.XpsApp.AppHelper;
import com.lorrazo.xps.util.TextViewStyler;

import java.util.List;

public class WeiboReader extends BaseReader implements IXDataProcess {

	/**
	 * Fills the list rows from commentItems or forwardItems, whichever dataDidFinish picks by
	 * currentTabId.
	 */
	WeiboItemAdapter adapter;

	// 头布局
	View							headerView			= null;

	// 数据列表
	List							forwardItems		= null;
	/**
	 * A null list means either not fetched yet or no items because the count was zero. processData
	 * fetches a list only while it is null.
	 */
	List							commentItems		= null;

	// 当前页标志
	int								currentTabId		= 0;

	// 是否已获取统计数据
	boolean							sharesLoaded		= false;

	// tab切换事件监听器
	View.OnClickListener			tabClickListener	= new TabClickListener(this);

	// 通过控制按钮宽度来实现间隔
	void setTabWidth(int id){
		// The tab row's first child is a spacer whose width sets the gap: 20dp when the forward
		// button id is passed, 90dp for any other id.
		ViewGroup tabLayoutView = (ViewGroup) headerView.findViewById(ViewIds.tabLayout);
		View spacer = tabLayoutView.getChildAt(0);
		android.view.ViewGroup.LayoutParams params = spacer.getLayoutParams();
		if (ViewIds.forwardButton == id) {
			params.width = AppHelper.getInstance().dipToPx(20);
		} else {
			params.width = AppHelper.getInstance().dipToPx(90);
		}
		spacer.setLayoutParams(params);
	}

	// 更新图标资源指向
	private void bindMediaIcons(DataBinder binder, boolean checkNull) {
		// Looks up the icons with guid this and source among the post's medias. A missing icon, or
		// no medias at all, hides its image view.
		XDataArray medias = currentData.getMedias(3);
		ImageView imageView = (ImageView) headerView.findViewById(ViewIds.thisIcon);
		if (imageView != null) {
			XPSMedia icon = null;
			if (medias != null) {
				icon = (XPSMedia) medias.findByGuid("this");
			}
			if (icon != null) {
				binder.bindImage(imageView, icon.getIcon(), checkNull);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		imageView = (ImageView) headerView.findViewById(ViewIds.sourceIcon);
		if (imageView != null) {
			XPSMedia icon = null;
			if (medias != null) {
				icon = (XPSMedia) medias.findByGuid("source");
			}
			if (icon != null) {
				binder.bindImage(imageView, icon.getIcon(), checkNull);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	// 按钮点击
	@Override
	final void onViewClick(View v) {
		// Before the post is loaded, or while the nav bar is locked, every click goes to the base
		// class.
		if (currentData == null || getNavBar().isLocked()) {
			super.onViewClick(v);
			return;
		}

		if (ViewIds.commentButton == v.getId()) {	// 评论
			
			// Comment and forward both open ShareActivity for a result with the same post; they
			// differ only in the share-kind extra.
			XPSDataIntent intent = new XPSDataIntent(this, currentData);
			intent.setClass(this, ShareActivity.class);
			intent.putExtra(Intent.EXTRA_UID, StringIds.shareComment);
			intent.openForResult(this);
			
		} else if (ViewIds.forwardButton == v.getId()) {	// 转发
			
			XPSDataIntent intent = new XPSDataIntent(this, currentData);
			intent.setClass(this, ShareActivity.class);
			intent.putExtra(Intent.EXTRA_UID, StringIds.shareForward);
			intent.openForResult(this);
			
		} else if (ViewIds.refreshButton == v.getId()) {	// 刷新
			
			// 显示刷新指示器
			setUpdateIndicator(true);

			// Clearing the flag and both lists makes the next processData run fetch the counts and
			// the active tab's list anew.
			sharesLoaded = false;
			commentItems = null;
			forwardItems = null;
			currentData.open(3, this);
			
		} else{
			super.onViewClick(v);
		}
	}

	// 更新页面内容
	@Override
	public void dataDidFinish(int errorCode) {

		// On error only the base class runs, and no views are updated here.
		if (errorCode != 0) {
			super.dataDidFinish(errorCode);
			return;
		}

		// 更新链接标志
		DataBinder binder = new DataBinder();
		bindMediaIcons(binder, false);

		// 按钮计数
		View tabContainer = headerView.findViewById(ViewIds.contentLayout);
		XAttributeSet attribs = currentData.extProps;
		Button btn = (Button) tabContainer.findViewById(ViewIds.forwardButton);
		// The label is set from the string resource first so getText returns it, then the count is
		// appended. For example, a label L with forward_count 12 shows L12.
		btn.setText(StringIds.forwardLabel);
		btn.setText(btn.getText().toString() + attribs.getInt("forward_count"));
		btn = (Button) tabContainer.findViewById(ViewIds.commentButton);
		btn.setText(StringIds.commentLabel);
		btn.setText(btn.getText().toString() + attribs.getInt("comment_count"));

		// 切换tab显示内容
		adapter.setItems(ViewIds.commentButton == currentTabId ? commentItems : forwardItems);
		adapter.notifyDataSetChanged();

		super.dataDidFinish(errorCode);
	}

	// 强制刷新数据
	@Override
	public int getDataProcessFlag(XPSData item) {
		return 1;
	}

	@Override
	public void stop() {
	}

	//首次需要更新，以便更新完整属性
	@Override
	public boolean needUpdate() {
		return true;
	}

	// 创建view
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 设置view
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(LayoutRes.weiboReader);

		// 导航栏
		showNavbar();
		getNavBar().setRightView(null);

		// 布局列表控件
		ListView listView = (ListView) findViewById(ViewIds.listView);

		// 获取并加入头布局
		View v = findViewById(ViewIds.headerLayout);
		// The header is taken out of its layout and added as a list header so it scrolls with the
		// items. A view can only have one parent, so it must be removed first.
		if (v != null) {
			((ViewGroup) v.getParent()).removeViewInLayout(v);
			// A list header needs ListView.LayoutParams; full width and wrapped height keep the
			// header as wide as the list.
			v.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			listView.addHeaderView(v);
			headerView = v;
		}

		// 创建适配器
		adapter = new WeiboItemAdapter(this, null, null, listView);
		adapter.setItemLayout(LayoutRes.weiboListItem);
		listView.setAdapter(adapter);

		// 页面展示
		XUiSkin skin = new XUiSkin(null);
		applySkin(skin);

		// 通过intent获取数据
		XPSChannel channel = (XPSChannel) getData();
		Intent intent = getIntent();
		currentIndex = intent.getExtras().getInt("x_index");
		// An out-of-range index returns early with currentData null and no header binding. In that
		// case onStart and onStop do nothing and clicks go to the base class.
		if (currentIndex < 0 || currentIndex >= channel.getChilds().size()){
			return;
		}

		sharesLoaded = false;

		currentData = (XPSData) channel.getChilds().get(currentIndex);
		// Registers this reader's processData and getDataProcessFlag with the post.
		currentData.setDataProcess(this);

		XPSChannel data = (XPSChannel) getData();

		// The channel's service works through its share session, restored from the saved sign-in.
		ShareManager manager = new ShareManager();
		// A session is fetched only when loadConfig returns a positive value. The platform id
		// comes from the channel link, the same link processData passes to createApi.
		if (manager.loadConfig(this) > 0) {
			manager.getSession(this, ShareManager.getPlatformId(data.link));
		}

		// 填充作者信息

		DataBinder binder = new DataBinder();
		View container = headerView.findViewById(ViewIds.authorLayout);
		binder.setIconSize(3);
		ShareResult.UserInfo userInfo = new ShareResult.UserInfo();
		// The author's name and icon come from the channel's own properties, not from the post.
		userInfo.loadFrom(data.innerProps);
		binder.setData(userInfo);
		ImageView imageView = (ImageView) container.findViewById(ViewIds.icon);
		binder.bindTo(imageView);
		TextView textView = (TextView) container.findViewById(ViewIds.title);
		binder.bindTo(textView);

		// 填充内容
		if (currentData != null) {

			// 头视图
			container = headerView.findViewById(ViewIds.contentLayout);

			// The same binder is pointed at the post, so the title and date bind from it.
			binder.setData(currentData);
			textView = (TextView) container.findViewById(ViewIds.title);
			binder.bindTo(textView);
			TextViewStyler.apply(textView);

			textView = (TextView) container.findViewById(ViewIds.date);
			binder.bindTo(textView);

			// 来自
			textView = (TextView) container.findViewById(ViewIds.source);
			XAttributeSet attribs = currentData.extProps;
			if (textView != null) {
				textView.setText(attribs.getString("source"));
			}

			// 按钮计数
			Button btn = (Button) container.findViewById(ViewIds.forwardButton);
			btn.setText(StringIds.forwardLabel);
			btn.setText(btn.getText().toString() + attribs.getInt("forward_count"));
			btn.setOnClickListener(tabClickListener);

			// 按钮计数
			btn = (Button) container.findViewById(ViewIds.commentButton);
			btn.setText(StringIds.commentLabel);
			btn.setText(btn.getText().toString() + attribs.getInt("comment_count"));
			btn.setOnClickListener(tabClickListener);
			
			// currentTabId holds a button view id, so the comment tab is selected first.
			// processData and dataDidFinish treat any other id as the forward tab.
			currentTabId = ViewIds.commentButton;
			
			// 通过控制按钮宽度来实现间隔
			setTabWidth(currentTabId) ;
			
			View summaryLayout = headerView.findViewById(ViewIds.summaryLayout) ;
			// When the summary block exists, a null or empty summary hides it. The icons are then
			// bound with checkNull true; dataDidFinish binds them again with false after loading.
			if (summaryLayout != null) {
				
				String summary = ((XPSArticle)currentData).summary ;
				if (summary != null && summary.length() > 0) {
					summaryLayout.setVisibility(View.VISIBLE) ;
					
					// refer text
					TextView tv = (TextView)summaryLayout.findViewById(ViewIds.summaryText) ;
					tv.setText(summary) ;
					TextViewStyler.apply(tv) ;
				} else {
					summaryLayout.setVisibility(View.GONE) ;
				}
				
				// 更新链接标志
				bindMediaIcons(binder, true);
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		if (currentData != null) {
			// 显示刷新指示器
			setUpdateIndicator(true);
			// Each start opens the post again and onStop closes it, so loads follow the visible
			// lifetime.
			currentData.open(0, this);
		}
	}

	@Override
	protected void onStop() {

		if (currentData != null) {
			currentData.close();
		}

		super.onStop();
	}

	@Override
	public boolean processData(XPSData item, XPSDataThread task) throws XException {

		XPSChannel channel = (XPSChannel) getData();
		// A service is built from the channel link on each call. With no service, the counts are
		// marked loaded and nothing is fetched.
		ShareService shareService = ShareManager.createApi(channel.link, this);

		// 未连接分享源
		if (shareService == null) {
			sharesLoaded = true;
			return false;
		}

		// 获取计数
		if (!sharesLoaded) {
			// Counts are fetched once per load cycle. A null result keeps the old values but still
			// sets the flag, so it is not retried until refresh.
			int[] counts = shareService.getCounts(item.guid);
			if (counts != null) {
				// counts[0] is stored as the forward count and counts[1] as the comment count.
				item.extProps.setAttribute("forward_count", String.valueOf(counts[0]));
				item.extProps.setAttribute("comment_count", String.valueOf(counts[1]));
			}
			sharesLoaded = true;
		}

		// 评论
		if (ViewIds.commentButton == currentTabId) {
			if (commentItems == null) {
				// Comments are requested only when the stored count is positive, using the post
				// guid and its root-id property; a zero count keeps the list null.
				if (item.extProps.getInt("comment_count") > 0) {
					commentItems = shareService.getComments(item.guid, item.extProps.getString("root-id"));
				} else {
					commentItems = null;
				}
			}
		} else {
			// 转发
			if (forwardItems == null) {
				if (item.extProps.getInt("forward_count") > 0) {
					// Reposts follow the same rule using forward_count.
					forwardItems = shareService.getReposts(item.guid, item.extProps.getString("root-id"));
				} else {
					forwardItems = null;
				}
			}
		}

		return false;
	}
}
