package com.lorrazo.share;

import com.lorrazo.xlib.util.XException;

import java.util.List;

/**
 * Account, feed and posting calls for one sharing service. Every call may throw XException.
 */
public interface ShareService {
	// 获取与服务关联的用户信息
	com.lorrazo.share.ShareResult.UserInfo getAccount() throws XException;
	com.lorrazo.share.ShareResult.UserInfo login(String openid, String token) throws XException;
	List getItems(final ShareQuery arg) throws XException;
	List getItemsFor(String openid, String token, final ShareQuery arg) throws XException;
	int[] getCounts(final String openid) throws XException;
	List getFriends(String openid, String token) throws XException;
	List getFollowers(String openid, String token) throws XException;
	// 发布普通信息
	String publish(final String token, final String text) throws XException;
	// 发布带评论的信息
	String publishWithComment(String token, String text) throws XException;
}
