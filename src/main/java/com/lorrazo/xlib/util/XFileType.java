package com.lorrazo.xlib.util;

import java.util.HashMap;

/**
 * 文件类型分析类。
 * 
 * <p>根据扩展名称匹配出预定类型的媒体类型，采用单例模式实现。</p>
 * <p>例如，<code>getInstance().getMediaType(".mp3")</code>将返回“audio”，未找到将返回<code>null</code></p>
 */
public class XFileType {

	/**
	 * 唯一实例对象
	 */
	private static XFileType instance = null;

	/**
	 * 存储类型和扩展名对应关系
	 */
	private HashMap typesByExtension;

	/**
	 * 初始化时，初始化缺省类型对应关系
	 */
	private XFileType() {
		// Plain categories like "video" have no slash, while document types are stored as full
		// MIME strings. getMimeType relies on that difference.
		typesByExtension = new HashMap(16);
		typesByExtension.put(".mp4", "video");
		typesByExtension.put(".3gp", "video");
		typesByExtension.put(".wmv", "video");
		typesByExtension.put(".mov", "video");
		typesByExtension.put(".flv", "video");

		typesByExtension.put(".mp3", "audio");
		typesByExtension.put(".mid", "audio");
		typesByExtension.put(".wma", "audio");
		typesByExtension.put(".wav", "audio");

		typesByExtension.put(".pdf", "application/pdf");
		typesByExtension.put(".doc", "application/msword");
		typesByExtension.put(".docx", "application/msword");
		typesByExtension.put(".xls", "application/vnd.ms-excel");
		typesByExtension.put(".xlsx", "application/vnd.ms-excel");
		typesByExtension.put(".ppt", "application/vnd.ms-powerpoint");
		typesByExtension.put(".pptx", "application/vnd.ms-powerpoint");
	}

	/**
	 * 获得对象实例。采用单例模式实现。
	 * 
	 * @return XFileType确定的唯一实例对象
	 */
	public static XFileType getInstance() {
		if (instance == null) {
			instance = new XFileType();
		}
		return instance;
	}

	/**
	 * 根据扩展名称获得对应的媒体类型
	 * 
	 * @param extension 包括扩展名称分隔点（如“.”）在内的文件扩展名称
	 * @return 对应该扩展名的媒体类型
	 */
	public String getMediaType(String extension) {
		// Returns null for an unlisted extension or a null argument.
		return (String) typesByExtension.get(extension);
	}

	/**
	 * 根据扩展名称获得对应的网络媒体类型（MIME Type）
	 * 
	 * <p>接口兼容：如对应的媒体类型“audio”，将返回“audio/*”</p>
	 * 
	 * @param extension 包括扩展名称分隔点（如“.”）在内的文件扩展名称
	 * @return 对应该扩展名的网络媒体类型（MIME Type）
	 */
	public String getMimeType(String extension) {
		String s = (String) typesByExtension.get(extension);
		if (s != null) {
			if (s.indexOf('/') < 0) {
				s = new StringBuilder(s).append("/*").toString();
			}
		} else {
			s = "*/*";
		}
		return s;
	}
}
