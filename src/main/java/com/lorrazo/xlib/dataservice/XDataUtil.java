/*
 * Shared helpers for the data service. They name and locate cache files for IXData objects, delete
 * cache folders, and copy values between an IXData object's public fields and a string-keyed
 * attribute map. The copy and date methods work only on the singleton from getInstance, because
 * that is where the date formats and the per-class field cache are built. stringToDate picks one
 * of those formats from the shape of the text. dateToString always writes "yyyy-MM-dd HH:mm:ss",
 * which stringToDate reads back because that text is longer than 10 characters and has no comma,
 * 'T' or '+'.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class XDataUtil {
	public final static int	CACHE_SEQ_ICON = 1;
	public final static int	CACHE_SEQ_CONTENT = 10;
	public final static int	CACHE_SEQ_BANNER_MEDIA = 100;
	public final static int	CACHE_SEQ_ICON_MEDIA = 5;
	public final static int	CACHE_SEQ_CONTENT_MEDIA = 150;
	
	private static XDataUtil instance = null;
	
	private SimpleDateFormat dateTimeFormat = null;
	private SimpleDateFormat dateFormat = null;
	
	private SimpleDateFormat isoFormat = null;
	private SimpleDateFormat rfc1123OffsetFormat = null;
	private SimpleDateFormat rfc1123ZoneNameFormat = null;
	private SimpleDateFormat rfc1123Format = null;
	private SimpleDateFormat ascTimeFormat = null;
	
	/**
	 * Maps a Class to its list from getNonFinalFields. It is created only in getInstance, so the
	 * instance methods must be reached through the singleton.
	 */
	private HashMap fieldCache = null;
	
	/**
	 * Returns the public fields that are not final, inherited ones included as Class.getFields
	 * gives them. The list is computed once per class, and later calls are served from fieldCache.
	 */
	private ArrayList getNonFinalFields(Class clazz){
		ArrayList list = (ArrayList)fieldCache.get(clazz);
		if(list == null){
			list = new ArrayList();
			Field[] fields = clazz.getFields();
			for(int idx= 0; idx < fields.length; idx++){
				if(!fields[idx].getClass().isArray()){
					int modifier = fields[idx].getModifiers();
					if(!Modifier.isFinal(modifier)){
						list.add(fields[idx]);
					}
				}
			}
			fieldCache.put(clazz, list);
			return list;
		} else {
			return list;
		}
	}
	
	/**
	 * Removes every file below path, depth first. Subfolders are emptied before their own delete
	 * because a directory can only be deleted when empty. With deleteCurrent false, path itself is
	 * kept as an empty folder. Delete results are not checked.
	 */
	public static void deleteFolder(File path, boolean deleteCurrent){
		File[] files = path.listFiles();
		for(int idx= 0; idx < files.length; idx++){
			if(files[idx].isDirectory()){
				deleteFolder(files[idx], true);
			} else {
				files[idx].delete();
			}
		}
		if(deleteCurrent){
			path.delete();
		}
	}
	
	/**
	 * Builds the cache folder for data: the configured cache path alone when parentId is 0,
	 * otherwise the cache path, the parent id and a separator, so parent 7 gives cachePath + "7/"
	 * on a '/' system. The cache path is appended as is, so any separator before the id must come
	 * from the configured value.
	 */
	public static String getDataCacheFdr(IXData data){
		StringBuilder b = new StringBuilder(256);
		b.append(XDataService.getInstance().getConfig().getCachePath());
		if(data.getParentId() != 0){
			b.append((String.valueOf(data.getParentId())));
			File path = new File(b.toString());
			if(!path.exists()){
				// mkdir creates only this last level, so the cache root must already exist.
				path.mkdir();
			}
			b.append(File.separatorChar);
		}
		return b.toString();
	}
	
	public static String getDataCacheFileName(IXData data){
		return getDataCacheFileName(data, -1);
	}
	
	/**
	 * The name is the lowercased simple type, '_', the data id, '_', and then the media index when
	 * it is not -1. An object of class a.b.Article with id 42 gives "article_42_" without an index
	 * and "article_42_3" for index 3.
	 */
	public static String getDataCacheFileName(IXData data, int mediaIdx){
		StringBuilder b = new StringBuilder(256);
		b.append(XDataUtil.getDataType(data)).append('_');
		if(-1 != mediaIdx){
			b.append((String.valueOf(data.getDataId()) + "_" + String.valueOf(mediaIdx)));
		} else {
			b.append((String.valueOf(data.getDataId()) + "_"));
		}
		return b.toString();
	}
	
	/**
	 * Calls a public no-argument getIcon by reflection and returns its result as text. It returns
	 * null when the method returns null, when invocation fails, or when there is no such method,
	 * since getMethod throws for a missing method and that exception is swallowed here.
	 */
	public static String getDataIcon(IXData data){
		try {
		Method method = data.getClass().getMethod("getIcon");
		if(method != null){
			Object ic = method.invoke(data);
			if(ic != null){
				return ic.toString();
			}
		}
		} catch(Exception e){
		}
		return null;
	}
	
	/**
	 * Returns the class name without its package, lowercased, so a.b.Article gives "article". A
	 * nested class keeps its '$' form: a.b.Outer$In gives "outer$in".
	 */
	public static String getDataType(Class clazz){
		String className = clazz.getName();
		int pos = className.lastIndexOf('.');
		if(pos > 0){
			return className.substring(pos + 1).toLowerCase();
		} else {
			return className.toLowerCase();
		}
	}
	
	/**
	 * Applies the same rule as the Class overload to obj's runtime class.
	 */
	public static String getDataType(Object obj){
		String className = obj.getClass().getName();
		int pos = className.lastIndexOf('.');
		if(pos > 0){
			return className.substring(pos + 1).toLowerCase();
		} else {
			return className.toLowerCase();
		}
	}
	
	/**
	 * Creates the one instance with all its formatters on the first call. It is synchronized so
	 * two first callers cannot build two instances. The RFC1123 and asctime formats use Locale.US
	 * so English day and month names parse on any device locale.
	 */
	public static synchronized XDataUtil getInstance() {
		if(instance == null){
			instance = new XDataUtil();
			instance.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			instance.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			//ISO date format
			instance.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			//RFC1123 with numeric zone offset: Mon, 12 Dec 2011 10:55:38 +0900
			instance.rfc1123OffsetFormat =  new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			//RFC1123 with zone name: Mon, 4 Nov 2007 06:09:37 GMT
			instance.rfc1123ZoneNameFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			//RFC1123 date sample: Mon, 4 Nov 2007 06:09:37
			instance.rfc1123Format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
			//Standard ASC time format: EEE MMM dd HH:mm:ss Z yyyy
			//sample: "Mon May 16 08:30:36 +0900 2011"
			instance.ascTimeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			instance.fieldCache = new HashMap(4);
		}
		return instance;
	}
	
	/**
	 * Strips the configured cache path prefix, so cachePath + "7/a_1_" becomes "7/a_1_". A name
	 * that equals the prefix, does not start with it, or is null is returned unchanged.
	 */
	public static String getRelativeCachePath(String fileName){
		String cachePath = XDataService.getInstance().getConfig().getCachePath();
		if(fileName != null && fileName.length() > cachePath.length() && fileName.startsWith(cachePath)){
			fileName = fileName.substring(cachePath.length());
		}
		return fileName;
	}
	
	/**
	 * Fills data's public non-final fields from attr, matching each field by its lowercased name.
	 * Keys with no matching field are ignored, and fields with no key keep their values. Values
	 * are expected as strings and converted by field type. A failed conversion is logged and
	 * leaves that field as it was, and the other fields still run.
	 */
	public void attributesToData(HashMap attr, IXData data){
		if(attr != null && attr.size() > 0){
			ArrayList fields = this.getNonFinalFields(data.getClass());
			for(int idx = 0; idx < fields.size(); idx++){
				Field field = (Field)fields.get(idx);
				String fieldName = field.getName().toLowerCase();
				if(attr.containsKey(fieldName)){
					try {
						if(String.class == field.getType()){
							field.set(data, attr.get(fieldName));
						} else if("int".equals(field.getType().getName()) || Integer.class == field.getType()){
							// An empty or null string sets 0. A non-numeric string throws, is
							// logged below, and leaves the field unchanged.
							String intval = (String)attr.get(fieldName);
							if(intval != null && intval.length() > 0){
								field.set(data, Integer.valueOf(intval));
							} else {
								field.set(data, 0);
							}
						} else if(Date.class == field.getType()){
							field.set(data, this.stringToDate((String)attr.get(fieldName)));
						} else if("boolean".equals(field.getType().getName())){
							//0 and "false" (as dataToAttributes writes it) are false, other is true.
							String ret = (String)attr.get(fieldName);
							field.setBoolean(data, (ret != null && !"0".equals(ret) && !"false".equalsIgnoreCase(ret)));
						} else if(JsonPropSet.class == field.getType()){
							JsonPropSet jps = JsonPropSet.getInstance((String)attr.get(fieldName));
							field.set(data, jps);
						} else {
							// Other types get the raw map value, so its runtime type must already
							// match the field.
							field.set(data, attr.get(fieldName));
						}
					} catch(Exception e){
						XLog.getLog().error("XDataUtil attributesToData error on field: " + fieldName, e);
					}
				}
			}
			
			// dataid and parentid go through the setters after the field pass, so they override
			// any fields with those names. A non-numeric value here is not caught and reaches the
			// caller.
			if(attr.containsKey("dataid")){
				data.setDataId(Integer.parseInt((String)attr.get("dataid")));
			}
			if(attr.containsKey("parentid")){
				data.setParentId(Integer.parseInt((String)attr.get("parentid")));
			}
		}
	}
	
	/**
	 * Does the reverse of attributesToData: only keys already in attr are filled, each with its
	 * field's string form, so an empty map gets nothing. Null values are stored as null, except a
	 * null Date, which becomes "".
	 */
	public void dataToAttributes(IXData data, HashMap attr){
		if(attr != null && attr.size() > 0){
			ArrayList fields = this.getNonFinalFields(data.getClass());
			for(int idx = 0; idx < fields.size(); idx++){
				Field field = (Field)fields.get(idx);
				String fieldName = field.getName().toLowerCase();
				if(attr.containsKey(fieldName)){
					try {
						// Only primitive int is matched here. Integer and boolean fields take the
						// toString branch, giving for example "5" and "true", which
						// attributesToData reads back.
						if(int.class == field.getType()){
							attr.put(fieldName, String.valueOf(field.getInt(data)));
						} else if(Date.class == field.getType()){
							attr.put(fieldName, this.dateToString((Date)field.get(data)));
						} else if(JsonPropSet.class == field.getType()){
                            JsonPropSet jps = (JsonPropSet)field.get(data);
                            if(jps != null){
                                attr.put(fieldName, jps.toJsonString());
                            } else {
                                attr.put(fieldName, null);
                            }
						} else {
	                        Object fval = field.get(data);
	                        if(fval != null){
	                            attr.put(fieldName, fval.toString());
	                        } else {
	                            attr.put(fieldName, null);
	                        }
						}
					} catch(Exception e){
						XLog.getLog().error("XDataUtil attributesToData error on field: " + fieldName, e);
					}
				}
			}
			
			if(attr.containsKey("dataid")){
				attr.put("dataid", String.valueOf(data.getDataId()));
			}
			if(attr.containsKey("parentid")){
				attr.put("parentid", String.valueOf(data.getParentId()));
			}
		}
	}
	
	/**
	 * Null becomes the empty string, which stringToDate maps back to null.
	 */
	public String dateToString(Date date){
		return (date == null) ? "" : this.dateTimeFormat.format(date);
	}
	
	/**
	 * Chooses a format from the shape of the text. Returns null for null, empty or unparseable
	 * input, and logs the parse error.
	 */
	public Date stringToDate(String dateString){
		Date date = null;
		if(dateString != null && dateString.length() > 0){
			SimpleDateFormat sdf = null;
			if(dateString.indexOf(',') > 0){
				// The 25-character cut separates the comma forms. A form with a one-digit day and
				// no zone is 24 characters; adding " GMT" makes 28, and " +0900" with a two-digit
				// day makes 31.
				if(dateString.length() > 25){
					// Mon, 12 Dec 2011 10:55:38 +0900 OR: Mon, 4 Nov 2007 06:09:37 GMT
					if(dateString.indexOf("GMT") > 0){
						sdf = rfc1123ZoneNameFormat;
					} else {
						sdf = rfc1123OffsetFormat;
					}
				} else {
					// Mon, 4 Nov 2007 06:09:37
					sdf = rfc1123Format;
				}
			} else if(dateString.indexOf('T') > 0){
				sdf = isoFormat;
				// ISO date format: a trailing "Z" means "+0000"; drop the colon of a trailing "hh:mm"
				// zone offset.
				if(dateString.endsWith("Z")){
					dateString = dateString.substring(0, dateString.length() - 1) + "+0000";
				}
				int pos = dateString.length();
				// For "...10:55:38+09:00" the third character from the end is ':', giving
				// "...10:55:38+0900". After the Z rewrite the tail is "+0000", which has '0'
				// there, so it is left alone.
				if(':' == dateString.charAt(pos - 3)){
					dateString = dateString.substring(0, pos - 3) + dateString.substring(pos - 2);
				}
			} else if(dateString.indexOf('+') > 0 || dateString.indexOf(" -") > 0){
				// Standard ASC time: Mon May 16 08:30:36 +0900 2011, or with a -0500 offset
				sdf = this.ascTimeFormat;
			} else if(dateString.length() > 10){
				// The remaining text is a plain form: over 10 characters is read as "yyyy-MM-dd
				// HH:mm:ss", and 10 or fewer as "yyyy-MM-dd".
				sdf = this.dateTimeFormat;
			} else {
				sdf = this.dateFormat;
			}
				
			try {
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				XLog.getLog().error("XStore.stringToDate error: " + dateString, e);
			}
		}
		return date;
	}
}
