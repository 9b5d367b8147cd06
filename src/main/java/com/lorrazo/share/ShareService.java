/*
 * Remote operations on a share service, obtained from ShareManager.createApi. ShareTask uses
 * publish and comment, both keyed by an item id. Every method declares XException, which callers
 * catch and report.
 */
package com.lorrazo.share;

import com.lorrazo.xlib.util.XException;

import java.util.List;

public interface ShareService {
	// 获取与服务关联的用户信息
	com.lorrazo.share.ShareResult.UserInfo getAccount() throws XException;
	com.lorrazo.share.ShareResult.UserInfo getUser(String userId, String userName) throws XException;
	List getItems(final ShareQuery arg) throws XException;
	List getItemsFor(String userId, String userName, final ShareQuery arg) throws XException;
	int[] getCounts(final String itemIds) throws XException;
	List getReposts(String itemId, String rootId) throws XException;
	List getComments(String itemId, String rootId) throws XException;
	// 发布普通信息
	String publish(final String itemId, final String text) throws XException;
	// 发布评论
	String comment(String itemId, String text) throws XException;
}
