/*
 * Stores named attribute values in a map with lowercased keys and reads them back as boolean, int,
 * colour, pixel size or string, with defaults for missing values. A name such as "a/b/c" walks
 * nested subsets: get splits at the last slash and getSubset resolves each earlier segment. Each
 * level may be a HashMap, a JSONObject, or a string naming a sibling entry that holds the map.
 * Subsets are new sets built from copies of the nested maps.
 */
package com.lorrazo.xlib.util;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class XAttributeSet implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Stays null after the no-argument constructor until setData runs; while null, reads find
     * nothing, size is 0 and setAttribute does nothing.
     */
    protected HashMap mData;
    
    public XAttributeSet(){
    	
    }
    
    public XAttributeSet(int defSize){
    	this.mData = new HashMap(defSize);
    }
    
    protected Object get(String name){
        Object ret = null;
        if(null != name){
            name = name.toLowerCase();
            int pos = name.lastIndexOf('/');
            // "style/font/size" reads key "size" from subset "style/font"; a slash at index 0
            // stays part of a plain key.
            if(pos > 0){
                XAttributeSet valSet = this.getSubset(name.substring(0, pos));
                if(null != valSet){
                    ret = valSet.get(name.substring(pos + 1));
                }
            }else if(null != this.mData){
                ret = this.mData.get(name);
            }
        }
        return ret;
    }
    
    public boolean getBoolean(String name){
        Object val = this.get(name);
        if(null == val){
            return false;
        }else if(val instanceof String){
            // Only "1" or "true" in any case count as true, and any other string is false; a value
            // that is not a string must be a Boolean.
            return "1".equals(val) || "true".equalsIgnoreCase(val.toString());
        }else{
            return (Boolean)val;
        }
    }

    public boolean getBoolean(String name, boolean defVal){
        Object val = this.get(name.toLowerCase());
        if(null != val){
            if(val instanceof String){
               defVal = "1".equals(val) || "true".equalsIgnoreCase(val.toString());
            }else{
               defVal = (Boolean)val; 
            }
        }
        return defVal;
    }

    public int getColor(String name, int defVal){
    	Object val = this.get(name);
        // A missing value or an empty string gives defVal; anything else goes as text through
        // XCoder's stringToColor.
        return (null != val && (!(val instanceof String) || ((String)val).length() > 0))?XCoder.getInstance().stringToColor(val.toString()):defVal;
    }

    /**
     * get raw data
     * @return
     */
    public HashMap getData(){
    	// The live map rather than a copy: changes made through it change this set, and keys put
    	// there must be lowercase to be found.
    	return this.mData;
    }
    
    public int getDipToPx(Context context, String name, int defVal){
        Object val = this.get(name.toLowerCase());
        if(null != val){
            if(val instanceof String){
                String num = val.toString();
                if(num.length() > 0){
                    // A string that is not a number makes parseInt throw NumberFormatException.
                    defVal = Integer.parseInt(num);
                }else{
                    // An empty string returns defVal without scaling.
                    return defVal;
                }
            }else{
                defVal = ((Number)val).intValue();
            }
            // Only positive values are scaled, rounding half up: 10 with scaledDensity 1.75 gives
            // 17.5 + 0.5, so 18; zero and negatives pass through unscaled.
            if(defVal > 0){
            	defVal = (int)(defVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5);
            }
        }
        return defVal;
    }
    
    public int getInt(String name){
    	return this.getInt(name, 0);
    }
    
    public int getInt(String name, int defVal){
        Object val = this.get(name.toLowerCase());
        if(null != val){
            if(val instanceof String){
                String num = val.toString();
                // An empty string keeps defVal; a value that is not a string must be a Number.
                if(num.length() > 0){
                    defVal = Integer.parseInt(num);
                }
            }else{
                defVal = ((Number)val).intValue();
            }
        }
        return defVal;
    }
    
    public String getString(String name){
        Object val = this.get(name.toLowerCase());
        return null == val ? null : val.toString();
    }
    
    public XAttributeSet getSubset(String name){
        if(null == name || null == this.mData){
            return null;
        }
        XAttributeSet ret = null;
        int pos = name.indexOf('/');
        // Each segment before the last is resolved in turn, and any missing step returns null.
        if(pos > 0){
            XAttributeSet obj = this;
            name = name.toLowerCase();
            int npos = name.indexOf('/');
            while(npos > 0){
                obj = obj.getSubset(name.substring(0, npos));
                if(null == obj){
                    return null;
                }
                name = name.substring(npos + 1);
                npos = name.indexOf('/');
            }
            return obj.getSubset(name);
        }
        Object val = this.mData.get(name.toLowerCase());
        if(null == val){
            return null;
        }else if(val instanceof HashMap){
            // setData copies into a new map, so later setAttribute calls on the subset do not
            // reach this set.
            ret = new XAttributeSet();
            ret.setData((HashMap)val);
        }else if(val instanceof JSONObject){
            ret = new XAttributeSet();
            ret.setData((JSONObject)val);
        }else if(val instanceof String){
            // the value may name another entry that holds the subset
            val = this.mData.get(val.toString().toLowerCase());
            // This indirection accepts only a HashMap, not a JSONObject; values of any other type
            // leave ret null.
            if(null == val || !(val instanceof HashMap)){
                return null;
            }
            ret = new XAttributeSet();
            ret.setData((HashMap)val);
        }
        return ret;
    }
    
    public boolean hasAttribute(String name){
        Object val = this.get(name);
        if(null == val){
            return false;
        }
        if(val instanceof String){
            // An empty string counts as absent.
            return ((String)val).length() > 0;
        }
        return true;
    }
    
    /**
     * 设置属性
     * @param name
     * @param val null remove the value
     */
    public void setAttribute(String name, Object val){
        if(null != this.mData){
            if(null == val){
                this.mData.remove(name.toLowerCase());
            }else{
                this.mData.put(name.toLowerCase(), val);
            }
        }
    }
    
    public void setData(HashMap data){
        if(null != this.mData){
            // Clearing first makes this a replacement, not a merge.
            this.mData.clear();
        }
        if(null != data){
            if(null == this.mData){
            	this.mData = new HashMap(data.size());
            }
            String key;
            Object val;
            Set set = data.keySet();
            Iterator it = set.iterator();
            while(it.hasNext()){
                // Keys must be Strings; null values are dropped, and keys that differ only in case
                // merge into one entry, keeping whichever the iteration reaches last.
                key = (String)it.next();
                val = data.get(key);
                if(null != val){
                	this.mData.put(key.toLowerCase(), val);
                }
            }
        }
    }
    
    public void setData(JSONObject data){
        if(null != this.mData){
            this.mData.clear();
        }
        if(null != data){
            try{
                if(null == this.mData){
                	this.mData = new HashMap(data.length());
                }
                String key;
                Object val;
                Iterator it = data.keys();
                while(it.hasNext()){
                    key = (String)it.next();
                    val = data.get(key);
                    // JSONObject.NULL is dropped like null; nested JSONObjects are kept as they
                    // are and become subsets when asked for.
                    if(null != val && val != JSONObject.NULL){
                    	this.mData.put(key.toLowerCase(), val);
                    }
                }
            }catch(JSONException ex){
                // Entries copied before the error stay in the map.
                XLog.getLog().error("XAttributeSet json error:", ex);
            }
        }
    }
    
    public int size(){
        return null == this.mData ? 0 : this.mData.size();
    }

}
