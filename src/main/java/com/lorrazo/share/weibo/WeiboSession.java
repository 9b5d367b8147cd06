/*
 * Holds one process-wide Sina Weibo login: app key and secret, redirect URI, current user id, and
 * the Weibo client whose token decides isLoggedIn. init must run before the other methods, because
 * it sets the context and client they dereference. init also restores a saved token from the
 * "sinaweibo_oauth" preferences. saveToken, clearToken and setUid keep those preferences in step
 * with the fields.
 */
package com.lorrazo.share.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.lorrazo.share.ShareSession;

/**
 * Weibo session.
 * 
 */
public final class WeiboSession implements ShareSession {
    /**
     * Created on the first getInstance call and shared by WeiboAuth, LoginListener and
     * WeiboOpenApi.
     */
    private static WeiboSession instance = null;
    
    private Context context;
    private String appKey, appSecret, redirectUri;
    private String uid;
    private Weibo weibo = null;

    public static WeiboSession getInstance() {
        if (instance == null) {
            instance = new WeiboSession();
        }
        return instance;
    }

	@Override
	public final void init(Context context, String consumerKey,
			String consumerSecret) {
	    this.context = context;
	    this.weibo = Weibo.getInstance();
	    this.appKey = consumerKey;
	    this.appSecret = consumerSecret;
	    this.weibo.setupConsumerConfig(this.appKey, this.appSecret);
	    
	    final SharedPreferences prefs = context.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        // Saved data recorded under a different app key is discarded. A token is restored only
        // when both the token and a non-zero expiry are stored, and the uid is restored with it.
        if (id != null && !id.equals(consumerKey)) {
            clearToken();
        } else {
		    final String token = prefs.getString("access_token", null);
		    final long expiresSeconds = prefs.getLong("access_expires", 0);
		    if ((token != null) && (0L != expiresSeconds)) {
		        AccessToken accessToken = new AccessToken(token, this.appSecret);
		        accessToken.setExpiresIn(expiresSeconds);
		        this.weibo.setAccessToken(accessToken);
		        this.uid = prefs.getString("uid", null);
		    }
        }
	}

	@Override
	public final void setRedirectUri(String redirectUri) {
	    this.redirectUri = redirectUri;
	}
	
	@Override
	public final boolean isLoggedIn() {
		return weibo.isSessionValid();
	}

	public final boolean saveToken(Bundle values) {
		final String token = values.getString("access_token");
		final String expiresSeconds = values.getString("expires_in");
		// expires_in arrives here as a string from the redirect parameters, while init restores
		// the expiry from the stored long.
		AccessToken accessToken = new AccessToken(token, this.appSecret);
		accessToken.setExpiresIn(expiresSeconds);
		this.weibo.setAccessToken(accessToken);
	
		final SharedPreferences.Editor editor = context.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE).edit();
		// The "id" key records the app key, so the next init can tell whether the saved token
		// belongs to the configured app.
		editor.putString("id", Weibo.getAppKey());
		editor.putString("access_token", weibo.getAccessToken().getToken());
		editor.putLong("access_expires", weibo.getAccessToken().getExpiresIn());
		editor.putString("uid", this.uid);
		editor.commit();
		return true;
	}

	@Override
	public final void clearToken() {
		// The in-memory token and uid are cleared, then the same four keys that saveToken writes
		// are removed.
		this.weibo.setAccessToken(null);
		this.uid = null;
		
		SharedPreferences.Editor editor = context.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE).edit();
		editor.remove("id");
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.remove("uid");
        editor.commit();
	}
	
	public final void setUid(String uid) {
		this.uid = uid;
    	
        final SharedPreferences.Editor editor = context.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE).edit();
        // A null or empty uid removes the stored key instead of writing it.
        if (uid != null && uid.length() > 0) {      
            editor.putString("uid", this.uid);
        } else {
            editor.remove("uid");
        }
        editor.commit();
	}
	
    // getters
    
    public final String getRedirectUri () {
        return redirectUri;
    }

	public final Weibo getWeibo() {
		return this.weibo;
	}
	
	/**
	 * Get consumer key.
	 * @return consumer key
	 */
    public final String getAppKey() {
        return appKey;
    }
    
	/**
	 * Get current user id.
	 * @return user id
	 */
    public final String getUid() {
        return this.uid;
    }
}
