/*
 * Shares to Facebook on top of the FacebookSession singleton, which must be initialised first.
 * login opens the SDK authorize dialog, with FacebookLoginListener reporting the outcome, and
 * handleResult passes the activity result to the SDK. canShare checks token validity. send posts a
 * stream.publish request whose JSON attachment is built from the handler's title, text, template
 * and extras map.
 */
package com.lorrazo.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lorrazo.share.ShareHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookShare
	extends ShareHandler
{
	@Override
	public final void handleResult( int requestCode, int resultCode, Intent data ) {
		FacebookSession.getInstance().getSession()
			.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public final boolean canShare() {
		FacebookSession session = FacebookSession.getInstance();
		
		return session.getSession().isSessionValid();
	}

	@Override
	public final String getLoginUrl() {
		return null;
	}

	@Override
	public final void login() {
		FacebookSession session = FacebookSession.getInstance();
		// The handler's context must be an Activity for this cast to succeed.
		session.getSession().authorize(((Activity)context), FacebookSession.PERMISSIONS, 
			new FacebookLoginListener(this));
	}

	/**
	 * Every failure surfaces as an XException: JSON building errors and most request failures as
	 * 65544, Facebook error code 190 as 65543, and I/O failures as 73728.
	 */
	@Override
	public final void send() throws XException
	{
		Bundle parameters = new Bundle();
		parameters.putString("method", "stream.publish");

        try {
    		JSONObject attachmentJ = new JSONObject();
    		attachmentJ.put( "name", this.getTitle() );
    		attachmentJ.put( "caption", "" );
    		attachmentJ.put( "description", this.getText() );
    		
    		// The attachment gets an href only when a template value is present.
    		if(this.getTemplate() != null)
    		{
    			attachmentJ.put( "href", this.getTemplate() );
    		}	
    		
			String thumbnailUrl = null;
			String thumbnailLink = null;
			String downloadUrl = null;
			String downloadText = null;
			
    		HashMap attachmentM = this.getStreams();	
    		// Empty strings in the extras map count as absent, so a blank config value cannot
    		// produce a media or link entry.
    		if(attachmentM != null)
    		{
    			thumbnailUrl = (String)attachmentM.get("thumbnailurl");
    			if(thumbnailUrl != null && thumbnailUrl.length() <= 0)
    			{
    				thumbnailUrl = null;
    			}
    			thumbnailLink = (String)attachmentM.get("thumbnaillink");
    			if(thumbnailLink != null && thumbnailLink.length() <= 0)
    			{
    				thumbnailLink = null;
    			}
    			
    			downloadUrl = (String)attachmentM.get("downloadurl");
    			if(downloadUrl != null && downloadUrl.length() <= 0)
    			{
    				downloadUrl = null;
    			}
    			downloadText = (String)attachmentM.get("downloaddesc");
    			if(downloadText != null && downloadText.length() <= 0)
    			{
    				downloadText = null;
    			}
    		}
    		
    		// A thumbnail is attached only when both its image URL and its target link are
    		// present.
    		if(thumbnailLink != null && thumbnailUrl != null)
    		{
        		JSONArray mediaArrayJ = new JSONArray();
        		JSONObject mediaJ = new JSONObject();
        		mediaJ.put("type", "image");
        		mediaJ.put("src", thumbnailUrl);
        		mediaJ.put("href", thumbnailLink);
        		mediaArrayJ.put(mediaJ);
        		
        		attachmentJ.put("media", mediaArrayJ);
    		}
    		
    		// The download link goes into properties under an empty key, with its description as
    		// the link text; both values are required.
    		if(downloadUrl != null && downloadText != null)
    		{
        		JSONObject propertiesJ = new JSONObject();
        		JSONObject linkJ = new JSONObject();
        		linkJ.put("text", downloadText);
        		linkJ.put("href", downloadUrl);
        		
        		propertiesJ.put("", linkJ);
        		
        		attachmentJ.put("properties", propertiesJ);
    		}
    		
    		parameters.putString("attachment", attachmentJ.toString());
            
        } catch (JSONException e) {
			XLog.getLog().error("FacebookActivity.send error:", e);
			throw new XException(65544, e.getMessage());
        }

		// An empty response makes charAt(0) throw, which the generic catch turns into 65544; a
		// response not starting with a brace is accepted without parsing.
		try {
			String resp = FacebookSession.getInstance().getSession()
				.request(parameters);
			
			XLog.getLog().debug("FacebookApi.send: " + resp);
			
			// Only a response starting with '{' is passed to Util.parseJson.
			if(resp.charAt(0) == '{') {
				Util.parseJson(resp);
			}
			
		} catch (FacebookError e) {
			XLog.getLog().error("FacebookActivity.send error:", e);
			// Code 190 gets its own XException code, apart from all other Facebook errors.
			if(190 == e.getErrorCode()) {
				throw new XException(65543, e.getMessage());
			} else
				throw new XException(65544, e.getMessage());
		} catch (IOException e) {
			XLog.getLog().error("FacebookActivity.send error:", e);
			throw new XException(73728, e.getMessage());
		} catch (Exception e) {
			XLog.getLog().error("FacebookActivity.send error:", e);
			throw new XException(65544, e.getMessage());
		}
		
	}
}
