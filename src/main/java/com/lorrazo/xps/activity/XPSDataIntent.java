/*
 * Builds an Intent that opens a data item in the screen matching its kind, or marks it for launch
 * through an external app. The constructors choose a target class through setTargetClass and
 * attach the item with putDataExtras. putDataExtras stores a DataCache key and carries the
 * navigation bar color in an inherited option set. open and openForResult merge the launching
 * activity's inherited options into that set and start the screen, for a result where needed.
 * dataType stays 0 when no in-app target was chosen, and open then starts the intent only if it
 * has an action.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.activity.custom.ZhgdHome;
import com.lorrazo.xps.base.DataCache;
import com.lorrazo.xps.XpsApp.AppHelper;
import com.lorrazo.xps.util.ExternalOpener;

import java.io.Serializable;
import java.util.HashMap;

/**
 * XPS Activity Intent
 */
public class XPSDataIntent extends Intent implements Serializable {

	/**
	 * Type id of the item whose screen was set; 0 means none, which makes open and openForResult
	 * skip the in-app launch.
	 */
	int dataType = 0;

	/**
	 * Only checked for null: open calls the static ExternalOpener.open when it is set.
	 */
	private ExternalOpener externalOpener = null;

	/**
	 * 从Re列表打开某个子节点
	 *
	 * @param context    the context
	 * @param data       parent data
	 * @param child_index the child_index
	 */
	public XPSDataIntent(Context context, XPSChannel data, int child_index) {

		// An index outside the child list leaves the intent empty with dataType 0.
		super ();

		// 下级站点
		if (child_index >= 0 && data.getChilds() != null
				&& data.getChilds().size() > child_index) {
			XPSData child = (XPSData) data.getChilds().get(child_index);

			switch (child.getDataTypeId()) {
			case XPSData.DATA_ARTICLE:

				// Image and weibo articles go to a dedicated reader that gets the parent channel
				// and x_index below; WeiboReader reads its post by that index.
				if (XPSChannel.CONTENT_TYPE_IMAGE == data.contentType){

					// 图集
					dataType = child.getDataTypeId();
					setClass(context, ImageReader.class);

				} else if (XPSChannel.CONTENT_TYPE_WEIBO == data.contentType){

					// 微博
					dataType = child.getDataTypeId();
					setClass(context, WeiboReader.class);

				}
				else if (XPSChannel.CONTENT_TYPE_VIDEO == data.contentType){

					// 媒体，使新闻主段当前新闻首媒体
					XPSArticle article = (XPSArticle) child;
					// A video article with a media link opens as a new media item titled like the
					// article. The break skips the channel extras, so only the media is attached.
					if (article.mediaLink != null && article.mediaLink.length() > 0) {
						XPSMedia media = new XPSMedia();
						media.title = article.title;
						media.setUrl(article.mediaLink);
						setTargetClass(context, media);
						putDataExtras(media);
						break;
					}
					setTargetClass(context, child);

				} else if (XPSChannel.CONTENT_TYPE_APP == data.contentType) {

					// 外部引用
					XPSArticle article = (XPSArticle) child;
					// App articles with extended properties are opened outside the app. An android
					// subset, when present, replaces the property set.
					if (article.extProps != null && article.extProps.size() > 0){

						XAttributeSet attribs = article.extProps;
						if (attribs.hasAttribute("android")){
							attribs = attribs.getSubset("android");
						}
						String appUrl = attribs.getString("appurl");
						String catUrl = attribs.getString("link");
						String paras = attribs.getString("params");
						if (paras != null){
							StringBuilder sb = new StringBuilder(appUrl.length() + paras.length() + 1);
							sb.append(appUrl);
							// params is joined with & if appurl has a ? after its first character,
							// else with ?. For example, appurl a?x=1 and params y=2 give
							// a?x=1&y=2.
							if (appUrl.indexOf('?') > 0){
								sb.append('&');
							} else {
								sb.append('?');
							}
							appUrl = sb.append(paras).toString();
						}

						// dataType stays 0 on this path and x_call_outer is set, so open goes
						// through the external opener.
						externalOpener = new ExternalOpener();
						AppHelper.getInstance().getOpenAppIntent(context, appUrl, catUrl, this);
						putExtra("x_call_outer", true);
						break;
					}
					setTargetClass(context, child);

				} else {
					// 新闻
					setTargetClass(context, child);
				}

				// 操作参数
				putDataExtras(data);
				// Other article screens get the parent channel plus the child index rather than
				// the child itself.
				putExtra("x_index", child_index);
				break;
			case XPSData.DATA_BOOK:
				setTargetClass(context, child);
				// A book without a file gets the channel and index, while one with a file gets the
				// book itself. This matches BookInfoActivity versus BookReader in setTargetClass.
				if (((XPSBook) child).getFile() == null) {
					// 缺省
					putDataExtras(data);
					putExtra("x_index", child_index);
				} else {
					// 阅读
					putDataExtras(child);
				}
				break;
			default:
				// Any other child type, such as a channel or media item, is attached on its own.
				setTargetClass(context, child);
				putDataExtras(child);
				break;
			}
		}
	}

	/**
	 * 打开一个数据项
	 *
	 * @param context    the context
	 * @param data       data
	 */
	public XPSDataIntent(Context context, XPSData data) {
		super ();
		if (data != null) {
			setTargetClass(context, data);
			putDataExtras(data);
		}
	}

	/**
	 * 从Re列表打开某个子节点
	 *
	 * @param context    the context
	 * @param data       parent data
	 * @param index      the index
	 */
	public static XPSDataIntent createFromChannel(Context context, XPSChannel data, int index){
		// Returns null instead of an empty intent when the index is out of range.
		if (index >= 0 && data.getChilds() != null
				&& index < data.getChilds().size()) {
			return new XPSDataIntent(context, data, index);
		}
		return null;
	}

	/**
	 * 打开一个数据项
	 *
	 * @param context    the context
	 * @param data       data
	 */
	public static XPSDataIntent createFromData(Context context, XPSData data){
		if (data == null) {
			return null;
		}
		return new XPSDataIntent(context, data);
	}

	/**
	 * 在某个浏览器中打开，如无则在缺省
	 *
	 * @param activity    the activity
	 * @param uri_string	the url
	 */
	public static void openInBrowser(Activity activity, String uri_string){ 
		
		Uri uri = Uri.parse(uri_string);   
		Intent intent = new Intent(Intent.ACTION_VIEW);   
		intent.setData(uri);
		
		// Names the stock browser activity first. If starting it throws, a plain ACTION_VIEW
		// intent lets the system pick a handler.
		intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");   
		try { 
			activity.startActivity(intent);  
            
        } catch (Throwable e) {

			XLog.getLog().info("Not com.android.browser.BrowserActivity");
         
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);   
          
            activity.startActivity(intent);
        }
	}

	// 附加数据，导航栏背景色
	private void putDataExtras(XPSData data) {

		// 缓存值
		putExtra("x_data_hash", DataCache.acquire(data));

		// 继承属性表达式
		if (data.extProps != null && data.extProps.hasAttribute("navigationBarBackgroundColor")){

			// Only the navigation bar color is copied into x_inherit_option. An existing set on
			// this intent is reused, so its other keys stay.
			String navbarColor = data.extProps.getString("navigationBarBackgroundColor");
			XAttributeSet props = null;
			if (hasExtra("x_inherit_option"))
				props = (XAttributeSet) getSerializableExtra("x_inherit_option");
			else
				props = new XAttributeSet(2);
			props.setAttribute("navigationBarBackgroundColor", navbarColor);
			putExtra("x_inherit_option", props);
		}
	}

	// 合并继承选项
	private void mergeInheritOptions(XAttributeSet baseOptions) {

		// Parent options fill only the keys this intent has not set. For example, own
		// {navigationBarBackgroundColor: B} with parent {navigationBarBackgroundColor: A, k: v}
		// gives {B, k: v}.
		if (baseOptions == null || baseOptions.size() <= 0) {
			return;
		}

		XAttributeSet props = null;
		if (hasExtra("x_inherit_option"))
			props = (XAttributeSet) getSerializableExtra("x_inherit_option");
		else
			props = new XAttributeSet(2);

		HashMap<String, Object> hash = baseOptions.getData();
		for (String key : hash.keySet()) {
			if (!props.hasAttribute(key)) {
				props.setAttribute(key, hash.get(key));
			}
		}

		putExtra("x_inherit_option", props);
	}

	// 取得需要打开的页面类
	private void setTargetClass(Context context, XPSData data) {

		// Records the type first; the checkAppInstalled branch overwrites it by recursing with an
		// empty article.
		dataType = data.getDataTypeId();

		switch (data.getDataTypeId()) {
		case XPSData.DATA_ARTICLE:
			setClass(context, ArticleActivity.class);
			putExtra("toolbar", true);
			break;
		case XPSData.DATA_CHANNEL:
			// A form-sourced channel opens FormActivity unless the caller is already one; in that
			// case it falls through to the normal rules.
			XPSChannel channel = (XPSChannel) data;

			// 关联表单
			if (XPSChannel.SOURCE_TYPE_FORM == channel.sourceType
					&& !(context instanceof FormActivity)) {
				setClass(context, FormActivity.class);
				break;
			}

			// 处理扩展属性定义打开行为
			boolean bHandled = false;
			XAttributeSet attribs = channel.extProps;
			if (attribs != null && attribs.hasAttribute("checkAppInstalled")) {
				// 安装验证
				String testUrl = attribs.getString("checkAppInstalled/android");
				// If the check URL yields an app intent, the channel opens externally. Otherwise
				// an article screen opens with x_target set to the openArticleID property.
				if (testUrl != null && testUrl.length() > 0 &&
						AppHelper.getInstance().getOpenAppIntent(context, testUrl, null, this) != null){
						externalOpener = new ExternalOpener();
				} else {
					setTargetClass(context, new XPSArticle ());
					putExtra("x_target", attribs.getString("openArticleID"));
				}
				bHandled = true;
			}

			// 无特别处理，根据UIType打开列表显示
			if (!bHandled)
			switch (channel.uiType) {
			case XPSChannel.UITYPE_LIST:
			case XPSChannel.UITYPE_COLUMN_LIST:
				setClass(context, ListActivity.class);
				break;
			case XPSChannel.UITYPE_GROUP_LIST:
				setClass(context, GroupListActivity.class);
				break;
			case XPSChannel.UITYPE_SQUARES:
				// Squares channels use ZhgdHome only when the subUIType in uiParams is
				// zhgd_new_style.
				if (channel.uiParams != null
						&& "zhgd_new_style".equals(channel.uiParams
								.getString("subUIType"))) {
					setClass(context, ZhgdHome.class);
				} else {
					setClass(context, SquaresActivity.class);
				}
				break;
			case XPSChannel.UITYPE_GRID:
				setClass(context, GridActivity.class);
				break;
			case XPSChannel.UITYPE_TOP_TAB:
				setClass(context, TopTabActivity.class);
				break;
			case XPSChannel.UITYPE_PICTURE:
				setClass(context, PictureActivity.class);
				break;
			case XPSChannel.UITYPE_COVERFLOW:
				setClass(context, CoverFlowActivity.class);
				break;
			case XPSChannel.UITYPE_WEB:
				setClass(context, WebActivity.class);
				break;
			case XPSChannel.UITYPE_FORM:
				setClass(context, FormActivity.class);
				break;
			case XPSChannel.UITYPE_SETTING:
				setClass(context, SettingActivity.class);
				break;
			case XPSChannel.UITYPE_BOTTOM_TAB:
				setClass(context, BottomTabActivity.class);
				break;
			case XPSChannel.UITYPE_WP7:
				setClass(context, WP7Activity.class);
				break;
			default:
				// 设置默认的展示页面
			    XLog.getLog().error(channel.guid + " invaild UI type: " + channel.uiType);
				// Unknown UI types are logged and fall back to WebActivity; unknown data types
				// fall back to ListActivity below.
				setClass(context, WebActivity.class);
				break;
			}
			break;
		case XPSData.DATA_MEDIA:
			setClass(context, MediaActivity.class);
			break;
		case XPSData.DATA_BOOK:
			if (((XPSBook) data).getFile() == null) {
				setClass(context, BookInfoActivity.class);
			} else {
				setClass(context, BookReader.class);
			}
			break;
		default:
			// 设置默认的展示页面
		    XLog.getLog().error(data.guid + " invaild data: " + data.getDataType());
			setClass(context, ListActivity.class);
			break;
		}
	}

	/**
	 * 打开一个页面
	 *
	 * @param activity    the activity
	 */
	public final void open(Activity activity) {

		// 调用外部导航启动活动
		if (externalOpener != null){
			// External launches skip option merging and result handling, and failures are only
			// logged.
			try {
				ExternalOpener.open(activity, this);
			} catch (Throwable e) {
				XLog.getLog().error("XPS open error:", e);
			}
			return;
		}

		if (dataType == 0) {

			// With no in-app target, only intents carrying an action are started.
			if (getAction() == null) {
				return;
			}

			// 再启动一个窗口
			try {
				activity.startActivity(this);
			} catch (Throwable e) {
				XLog.getLog().error("XPS open error:", e);
			}
			return;
		}

		// 合并子列表属性
		if (activity.getIntent().hasExtra("x_inherit_option")) {
			// Inherited options flow down one level per launch, merged into this intent's own set.
			mergeInheritOptions((XAttributeSet) activity.getIntent().getSerializableExtra("x_inherit_option"));
		}

		// 判断是否需要返回值
		boolean needResult = false;
		// Articles, books, SettingActivity, MediaActivity, and any launch from an activity opened
		// with x_parent_navbar true start for a result with request code 1. All others start
		// plainly.
		if (XPSData.DATA_ARTICLE != dataType && XPSData.DATA_BOOK != dataType
				&& !getComponent().getClassName().equals(SettingActivity.class.getName())
				&& !getComponent().getClassName().equals(MediaActivity.class.getName())
				&& !activity.getIntent().getBooleanExtra("x_parent_navbar", false)) {
			needResult = false;
		} else {
			needResult = true;
		}

		if (needResult) {
			activity.startActivityForResult(this, 1);
		} else {
			// 再启动一个窗口
			activity.startActivity(this);
		}
	}

	public final void openForResult(Activity activity) {

		// Unlike open, this ignores the external opener and always starts for a result with
		// request code 1 when a target exists.
		if (dataType == 0) {
			return;
		}

		// 合并子列表属性
		if (activity.getIntent().hasExtra("x_inherit_option")) {
			mergeInheritOptions((XAttributeSet) activity.getIntent().getSerializableExtra("x_inherit_option"));
		}

		activity.startActivityForResult(this, 1);
	}
}
