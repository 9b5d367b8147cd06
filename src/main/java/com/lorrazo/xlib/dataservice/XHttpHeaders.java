/*
 * Builds the same request headers three ways: as a map, on an HttpURLConnection, or on an Apache
 * HttpRequestBase. All values are read from the current XConfig at call time. User-Agent,
 * Authorization and XPS-Usertoken are sent only when configured, and Accept-Language is always
 * sent. When a group is set, XPS-ID and a fresh XPS-KEY are added, plus XPS-SIGN when there is
 * also a passcode. The three methods differ only in which requests they sign and what the
 * signature covers.
 */
package com.lorrazo.xlib.dataservice;

import android.net.Uri;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Set request header for <HttpRequestBase, HttpURLConnection>, or build them as a map.
 * 1. XPS credential.
 * 2. HTTP Basic authentication.
 * 3. Accept Language.
 * 4. User token for XPS user.
 */
public class XHttpHeaders {
	/**
	 * Returns a new map of header names to values. The signature here always uses the URL path,
	 * whatever method the request will use.
	 */
	public static HashMap getHeaders(String urlString){
		HashMap headers = new HashMap(5);
		XConfig config = XDataService.getInstance().getConfig();
		
		if(config.getConnectionUserAgent() != null){
			headers.put("User-Agent", config.getConnectionUserAgent());
		}
		
		// Basic Authentication
		if(config.getBasicAuth() != null){
			headers.put("Authorization", config.getBasicAuth());
		}
		
		//User token.
		String userToken = config.getUserToken();
		if(userToken != null){
			headers.put("XPS-Usertoken", userToken);
		}
		
		headers.put("Accept-Language", config.AppLang);
		
		String group = config.getGroup();
		if(group != null && group.length() > 0){
			StringBuilder b = new StringBuilder(128);
			String xpsKey = null;
			headers.put("XPS-ID", config.DeviceId);
			
			// XPS-KEY is the current time as 14 digits (yyyyMMddHHmmss, default time zone), then
			// '-', the group, and '-' plus the user name when one is set. It changes every second,
			// so it must be rebuilt for each request.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			b.append(sdf.format(new Date())).append('-').append(group);
			String uname = config.getStrConfig("user-name");
			if(uname != null && uname.length() > 0){
				b.append('-').append(uname);
			}
			xpsKey = b.toString();
			// The builder is emptied so the signature input below starts fresh.
			b.delete(0, b.length());
			headers.put("XPS-KEY", xpsKey);
			
			String passcode = config.getStrConfig("passcode");
			if(passcode != null && passcode.length() > 0){
				Uri uri = Uri.parse(urlString);
				//XPS-SIGN is the MD5 of passcode, XPS key and URL path combined.
				b.append(passcode).append(xpsKey).append(uri.getPath());
				headers.put("XPS-SIGN", XCoder.getInstance().getMD5(b.toString()));
				b.delete(0, b.length());
			}
		}

		return headers;
	}
	
	/**
	 * Sets the headers on conn, so it must be called before the connection is opened. The request
	 * method must already be set, because only GET requests get XPS-SIGN.
	 */
	public static void setHeaders(HttpURLConnection conn){
		XConfig config = XDataService.getInstance().getConfig();
		if(config.getConnectionUserAgent() != null){
			conn.setRequestProperty("User-Agent", config.getConnectionUserAgent());
		}
		
		// Basic Authentication
		if(config.getBasicAuth() != null){
			conn.setRequestProperty("Authorization", config.getBasicAuth());
		}
		
		//User token.
		String userToken = config.getUserToken();
		if(userToken != null){
			conn.setRequestProperty("XPS-Usertoken", userToken);
		}
		
		conn.setRequestProperty("Accept-Language", config.AppLang);
		
		String group = config.getGroup();
		if(group != null && group.length() > 0){
			StringBuilder b = new StringBuilder(128);
			String xpsKey = null;
			conn.setRequestProperty("XPS-ID", config.DeviceId);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			b.append(sdf.format(new Date())).append('-').append(group);
			String uname = config.getStrConfig("user-name");
			if(uname != null && uname.length() > 0){
				b.append('-').append(uname);
			}
			xpsKey = b.toString();
			b.delete(0, b.length());
			conn.setRequestProperty("XPS-KEY", xpsKey);
			
			String passcode = config.getStrConfig("passcode");
			if(passcode != null && passcode.length() > 0){
				if("GET".equals(conn.getRequestMethod())){
					//XPS-SIGN is the MD5 of passcode, XPS key and URL path combined.
					b.append(passcode).append(xpsKey).append(conn.getURL().getPath());
					conn.setRequestProperty("XPS-SIGN", XCoder.getInstance().getMD5(b.toString()));
					b.delete(0, b.length());
				} else {
					// Only GET requests are signed here.
				}
			}
		}
	}
	
	/**
	 * Uses addHeader, which appends, so calling this twice on one request sends each header twice.
	 * An exact HttpPost is signed over the passcode, the key and its body. Every other class,
	 * HttpPost subclasses included, is signed over the URL path.
	 */
	public static void setHeaders(HttpRequestBase request){
		XConfig config = XDataService.getInstance().getConfig();
		if(config.getConnectionUserAgent() != null){
			request.addHeader("User-Agent", config.getConnectionUserAgent());
		}
		
		// Basic Authentication
		if(config.getBasicAuth() != null){
			request.addHeader("Authorization", config.getBasicAuth());
		}
		
		//User token.
		String userToken = config.getUserToken();
		if(userToken != null){
			request.addHeader("XPS-Usertoken", userToken);
		}
		
		request.addHeader("Accept-Language", config.AppLang);
		
		String group = config.getGroup();
		if(group != null && group.length() > 0){
			StringBuilder b = new StringBuilder(128);
			String xpsKey = null;
			request.addHeader("XPS-ID", config.DeviceId);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			b.append(sdf.format(new Date())).append('-').append(group);
			String uname = config.getStrConfig("user-name");
			if(uname != null && uname.length() > 0){
				b.append('-').append(uname);
			}
			xpsKey = b.toString();
			b.delete(0, b.length());
			request.addHeader("XPS-KEY", xpsKey);
			
			String passcode = config.getStrConfig("passcode");
			if(passcode != null && passcode.length() > 0){
				if(HttpPost.class == request.getClass()){
					//XPS-SIGN is the MD5 of passcode and XPS key combined, plus the request body if any.
					b.append(passcode).append(xpsKey);
					HttpEntity he = ((HttpPost)request).getEntity();
					if(he != null){
						InputStream content = null;
						try{
							// If the body stream cannot be opened, content stays null and is still
							// passed to getMD5.
							content = he.getContent();
						}catch(Exception e){
							XLog.getLog().error("XPSConnection.setXPSHeader", e);
						}
						request.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(b.toString(), content));
					} else {
						request.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(b.toString()));
					}
					b.delete(0, b.length());
				} else {
					// Only the path is signed; the query string and host are not part of the
					// signature input.
					URI uri = request.getURI();
					//XPS-SIGN is the MD5 of passcode, XPS key and URL path combined.
					b.append(passcode).append(xpsKey).append(uri.getPath());
					request.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(b.toString()));
					b.delete(0, b.length());
				}
			}
		}
	}
}
