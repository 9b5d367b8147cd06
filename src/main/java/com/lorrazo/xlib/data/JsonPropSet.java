/*
 * Wraps a parsed JSON object as an attribute set and converts it back out. getInstance parses
 * text, getAttributes flattens values to strings, the array getters turn JSON arrays into lists of
 * string maps or strings, and toJsonString serializes the held data. Failures are logged and
 * reported as null rather than thrown.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPropSet extends XAttributeSet {

	private static final long serialVersionUID = 1L;

	public JsonPropSet(JSONObject json) {
		setData(json);
	}

	public static JsonPropSet getInstance(String jsonText) {
		// Null text, or text shorter than three characters, is not parsed and yields null.
		if (jsonText != null && jsonText.length() >= 3) {
			try {
				JSONObject json = new JSONObject(jsonText);
				return new JsonPropSet(json);
			} catch (JSONException e) {
				XLog.getLog().error("getInstance json error: " + jsonText, e);
			}
		} 
		
		return null;
	}

	public HashMap getAttributes() {
		HashMap list = null;
		// Keys whose getString value is null are left out; with no data at all the result is null,
		// not an empty map.
		if (mData != null) {
			list = new HashMap(mData.size());
			Iterator<String> itr = mData.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = getString(key);
				if (value != null) {
					list.put(key, value);
				}
			}
		}
		
		return list;
	}
	
	public ArrayList getHashMapArray(String name) {
		// The name is lowercased before lookup, so "Items" and "items" read the same entry.
		name = name.toLowerCase();
		Object obj = get(name);
		if (obj == null) {
			return null;
		}

		ArrayList list = null;
		if (obj instanceof JSONArray) {
			try {
				JSONArray jarr = (JSONArray) obj;
				list = new ArrayList(jarr.length());
				for (int i = 0; i < jarr.length(); i++) {
					// Each element must be a JSON object; if any is not, the whole result becomes
					// null.
					HashMap attrs = new JsonPropSet(jarr.getJSONObject(i)).getAttributes();
					list.add(attrs);
				}
			} catch (JSONException e) {
				list = null;
				XLog.getLog().error("JsonPropSet getHashMapArray error:", e);
			}
		}
	
		return list;
	}

	public ArrayList getStringArray(String name) {
		name = name.toLowerCase();
		Object obj = get(name);
		if (obj == null) {
			return null;
		}

		ArrayList list = null;
		if (obj instanceof JSONArray) {
			JSONArray jarr = (JSONArray) obj;
			int len = jarr.length();
			// An empty array yields null, the same as a missing name or a non-array value.
			if (len <= 0) {
				return list;
			}
			
			list = new ArrayList(len);
			try {
				for (int i = 0; i < len; i++) {
					list.add(jarr.getString(i));
				}
			} catch (JSONException e) {
				list = null;
				XLog.getLog().error("JsonPropSet getStringArray error:", e);
			}
		}
	
		return list;
	}
	
	public String toJsonString() {
		if (mData == null) {
			return null;
		}
		
		if (mData.size() <= 0) {
			// An empty set gives an empty string, not "{}".
			return "";
		}

		JSONObject json = new JSONObject(mData);
		return json.toString();
	}
}
