/*
 * Keeps one Facebook SDK object per process and restores or stores its access token in the
 * facebook_oauth preferences. init must run first, since it sets the context and the SDK object
 * that isLoggedIn, logout, getSession and saveSession use. saveSession is called by the login
 * listener once the login dialog completes.
 */
package com.lorrazo.share.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.lorrazo.share.ShareSession;

public final class FacebookSession
	implements ShareSession
{
	private static FacebookSession instance = null;
	private Context context;
	private Facebook session;

	public final static FacebookSession getInstance() {
  		if (FacebookSession.instance == null) {
  			FacebookSession.instance = new FacebookSession();
  		}
  		return FacebookSession.instance;
	}
	
	/**
	 * Permissions requested by FacebookShare.login when authorizing.
	 */
	public static final String[] PERMISSIONS =
		new String[] {"publish_stream", "read_stream", "offline_access"};
	
	@Override
	public final void init(Context context, String applicationId, String applicationSecret) {
		this.context = context;
		session = new Facebook(applicationId);
		
		SharedPreferences savedSession = context.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE);
		String id = savedSession.getString("id", null);
		if(null != id && !id.equals(applicationId)) 
		{
			logout();
		}
		else
		{
			String token = savedSession.getString("access_token", null);
			long expires = savedSession.getLong("access_expires", 0);

			if(null != token )
			{
				session.setAccessToken(token);
			}
			
			if(0 != expires)
			{
				session.setAccessExpires(expires);
			}
		}
	}
	
	@Override
	public final void setToken(String token) {
		// Not used by Facebook
	}
	
	@Override
	public final boolean isLoggedIn() {
		return session.isSessionValid();
	}

	@Override
	public final void logout() {
		// Clears cookies, the in-memory token and all three stored keys.
		Util.clearCookies(context);
		session.setAccessToken(null);
		
		SharedPreferences.Editor editor = 
			context.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE).edit();
		editor.remove("id");
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();
	}

	public final Facebook getSession() {
		return session;
	}
	
	public final void saveSession() {
		SharedPreferences.Editor editor =
			context.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE).edit();
		editor.putString("id", session.getAppId());
		editor.putString("access_token", session.getAccessToken());
		editor.putLong("access_expires", session.getAccessExpires());
		editor.commit();
	}

}
