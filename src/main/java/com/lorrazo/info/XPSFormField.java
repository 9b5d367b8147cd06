/*
 * Describes one field of a form, built from parsed attributes and turned into values ready to
 * submit. setAttributes fills the public fields, maps the "style" text to one of the TYPE_
 * constants and stores any default through setValue. getOptionList lazily turns the JSON in option
 * into a cached list of XItem name/value pairs. getEncodeValue lazily turns a password into an MD5
 * digest, or an image file into Base64 after optionally shrinking it, and caches the result.
 * setValue clears that cache so the next read encodes again.
 */
package com.lorrazo.info;

import android.graphics.Bitmap;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表单项目
 */
public class XPSFormField extends XPSData {
    private static final long serialVersionUID = 1L;
    /**
     * 标签
     */
    public static final int TYPE_LABEL = 7;
    /**
     * 普通文本
     */
    public static final int TYPE_TEXT = 0;
    /**
     * 可编辑的文本块
     */
    public static final int TYPE_CONTENT = 6;

    /**
     * 数字
     */
    public static final int TYPE_NUMBER = 2;
    /**
     * 邮箱
     */
    public static final int TYPE_EMAIL = 4;
    /**
     * URL
     */
    public static final int TYPE_URL = 1;
    /**
     * 电话号码
     */
    public static final int TYPE_PHONE = 3;
    /**
     * 密码
     */
    public static final int TYPE_PASSWORD = 8;
    /**
     * 图片选择
     */
    public static final int TYPE_PHOTO = 5;
    /**
     * 拍照
     */
    public static final int TYPE_CAMERA = 9;
    /**
     * 隐藏
     */
    public static final int TYPE_HIDDEN = 10;
    /**
     * 复选框
     */
    public static final int TYPE_CHECKBOX = 12;
    /**
     * 多选框
     */
    public static final int TYPE_SELECTMUCH = 19;
    /**
     * 单选框
     */
    public static final int TYPE_RADIOBOX = 13;
    /**
     * 切换
     */
    public static final int TYPE_SWITCH = 20;
    /**
     * 下拉框
     */
    public static final int TYPE_SELECT = 14;
    /**
     * 手写签名
     */
    public static final int TYPE_HANDSIGN = 15;
    /**
     * GPS位置
     */
    public static final int TYPE_GPS = 11;
    /**
     * 注册
     */
    public static final int TYPE_REGISTER = 16;
    /**
     * 提交按钮
     */
    public static final int TYPE_SUBMIT = 17;
    /**
     * 日期
     */
    public static final int TYPE_DATE = 18;

    /**
     * Field name in the form XML and the post body; public so setAttributes fills it.
     */
    public String name;
    /**
     * 控件类型
     */
    public int type;
    /**
     * 参数
     * </br>对手写签名/拍照/图片选择，此字段表示图片最大宽度
     */
    public int param;
    /**
     * 字段数据
     */
    public String desc;
    /**
     * 是否有默认值
     */
    public boolean remember;
    /**
     * 是否必须输入
     */
    public boolean required;
    /**
     * 输入值的最大长度
     */
    public int maxLength;
    /**
     * 输入值的最小长度
     */
    public int minLength;

    /**
     * 字段值
     */
    private String value;
    /**
     * 可选范围，JSON数组格式
     */
    public String option;

    /**
     * 分组标记
     */
    public String group;

    /**
     * Built on first call to getOptionList and reused after; stays null while option is null or
     * empty.
     */
    private ArrayList optionList;

    // BASE64/MD5
    private String encodeType;
    /**
     * File name sent with a Base64 value, or an empty string for an MD5 password; set only as a
     * side effect of getEncodeValue.
     */
    private String encodeName;
    /**
     * Cached encoding of value; null means not yet encoded, not encodable, or encoding failed, so
     * the next call tries again.
     */
    private String encodeValue;

    public String getEncodeName() {
        getEncodeValue();// 注意：必须先要调用该函数
        return encodeName;
    }

    public String getEncodeType() {
        getEncodeValue();// 注意：必须先要调用该函数
        return encodeType;
    }

    /**
     * Returns the cached result when there is one; otherwise encodes only for the types accepted
     * by isEncode and only when value is non-empty, else returns null.
     */
    public String getEncodeValue() {
        if (encodeValue != null) return encodeValue;

        if (isEncode() && value != null && value.length() > 0) {
            // Passwords are sent as an MD5 digest with an empty file name; every other encodable
            // type treats value as an image file path.
            if (TYPE_PASSWORD == type) {
                encodeType = "MD5";
                encodeValue = XCoder.getInstance().getMD5(value);
                encodeName = "";
            } else {
                String rePath = null;
                // 压缩图片到合适大小
                if (param > 0) {
                    Bitmap bmp = XBitmapPool.getInstance().loadBitmap(value);
                    // Only images wider than param are shrunk; narrower ones are encoded from the
                    // original file.
                    if (bmp != null && bmp.getWidth() > param) {
                        rePath = XPSService.getInstance().getConfig().getCachePath() + "tmp_form_img.jpg";
                        // On success value is redirected to the shrunk copy, so the encoded bytes
                        // and the file name come from that copy; on failure the original file is
                        // used and there is no temporary file to delete.
                        if (XUIUtil.getInstance().shrinkImage(bmp, param, 0, rePath)) {
                            value = rePath;
                        } else {
                            rePath = null;
                        }
                    }
                    // The decoded bitmap is recycled whether or not it was shrunk, because only
                    // the file on disk is encoded.
                    if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                }

                encodeValue = XCoder.getInstance().base64Encode(new File(value));
                // When encoding returns null, encodeType and encodeName keep their earlier values.
                if (encodeValue != null) {
                    encodeType = "BASE64";
                    // The name is the text after the last '/', for example "/sdcard/a/b.jpg" gives
                    // "b.jpg"; a path without '/' gives idx -1 and keeps the whole string.
                    int idx = value.lastIndexOf('/');
                    encodeName = value.substring(idx + 1);
                }
                // The shrunk copy is needed only while encoding, so it is deleted once its Base64
                // text is held in memory.
                if (rePath != null) {
                    new File(rePath).delete();
                }
            }
        }
        return encodeValue;
    }

    /**
     * The field name serves as the identifier, so two fields with the same name share one id.
     */
    @Override
    public String getGuid() {
        return name;
    }

    /**
     * Each array element becomes one XItem. For example ["a", {"name":"N","value":"V"}, {"k":"v"}]
     * gives (a,a), (N,V) and (k,v). An object holding "name" must also hold "value", or
     * JSONException is thrown.
     */
    public List getOptionList() {
        if (optionList != null) return optionList;

        if (option != null && option.length() > 0) {
            try {
                JSONArray array = new JSONArray(option);
                optionList = new ArrayList(array.length());

                for (int i = 0, c = array.length(); i < c; i++) {
                    Object obj = array.get(i);
                    if (obj != null) {
                        XItem item = new XItem();
                        if (obj instanceof JSONObject) {
                            JSONObject jObj = (JSONObject) obj;
                            if (jObj.has("name")) {
                                item.Name = jObj.getString("name");
                                item.Value = jObj.getString("value");
                            } else {
                                Iterator iterator = jObj.keys();
                                // An object without "name" uses only its first key; an empty
                                // object adds an item with no name or value.
                                if (iterator.hasNext()) {
                                    item.Name = iterator.next().toString();
                                    item.Value = jObj.getString(item.Name);
                                }
                            }
                        } else {
                            item.Name = obj.toString();
                            item.Value = item.Name;
                        }
                        optionList.add(item);
                    }
                }
            } catch (JSONException e) {
                // optionList was created before the loop, so items parsed before the error stay in
                // it and that partial list is cached and returned.
                XLog.getLog().error("XPSFormField.getOptionList error: ", e);
            }
        }

        return optionList;
    }

    @Override
    public int getSeq() {
        return 0;
    }

    public String getValue() {
        return value;
    }

    /**
     * These four types are sent in encoded form; every other type is sent as the plain value.
     */
    public boolean isEncode() {
        return TYPE_PHOTO == type || TYPE_CAMERA == type || TYPE_HANDSIGN == type || TYPE_PASSWORD == type;
    }

    @Override
    public void setAttributes(HashMap attr) {
        // A map holding only "@text" carries just the element's body text, so only desc is set and
        // the other attributes stay as they were.
        if (1 == attr.size() && attr.containsKey("@text")) {
            desc = (String) attr.get("@text");
            if (title == null || title.length() <= 0) title = desc;
        } else {
            super.setAttributes(attr);

            String dft = (String) attr.get("default");
            // A non-empty "default" marks the field as having a default and stores it, which also
            // clears any cached encoding.
            remember = dft != null && dft.length() > 0;
            if (remember) setValue(dft);

            desc = (String) attr.get("@text");
            if (title == null || title.length() <= 0) title = desc;

            // Matching is case-insensitive; a style that matches none of the cases leaves type
            // unchanged.
            String style = ((String) attr.get("style")).toLowerCase(Locale.getDefault());
            if ("text".equals(style)) {
                type = TYPE_TEXT;
            } else if ("content".equals(style)) {
                type = TYPE_CONTENT;
            } else if ("number".equals(style)) {
                type = TYPE_NUMBER;
            } else if ("email".equals(style)) {
                type = TYPE_EMAIL;
            } else if ("url".equals(style)) {
                type = TYPE_URL;
            } else if ("phone".equals(style)) {
                type = TYPE_PHONE;
            } else if ("password".equals(style)) {
                type = TYPE_PASSWORD;
            } else if ("photo".equals(style)) {
                type = TYPE_PHOTO;
            } else if ("camera".equals(style)) {
                type = TYPE_CAMERA;
            } else if ("checkbox".equals(style)) {
                type = TYPE_CHECKBOX;
            } else if ("select".equals(style)) {
                type = TYPE_SELECT;
            } else if ("hide".equals(style)) {
                type = TYPE_HIDDEN;
            } else if ("radiobox".equals(style)) {
                type = TYPE_RADIOBOX;
            } else if ("gps".equals(style)) {
                type = TYPE_GPS;
            } else if ("handsign".equals(style)) {
                type = TYPE_HANDSIGN;
            } else if ("register".equals(style)) {
                type = TYPE_REGISTER;
            } else if ("submit".equals(style)) {
                type = TYPE_SUBMIT;
            } else if ("date".equals(style)) {
                type = TYPE_DATE;
            } else if ("selectmuch".equals(style)) {
                type = TYPE_SELECTMUCH;
            } else if ("switch".equals(style)) {
                type = TYPE_SWITCH;
            } else if ("label".equals(style)) {
                // Labels display text only, so their name is cleared.
                type = TYPE_LABEL;
                name = null;
            }
        }
    }

    /**
     * Also used by setAttributes to store a "default" attribute.
     */
    public void setValue(String value) {
        this.value = value;
        encodeValue = null;// 强制重新编码
    }

    /**
     * Always reports UPDATE_FLAG_NO, whatever data is passed.
     */
    @Override
    public int updateData(IXData data) {
        return UPDATE_FLAG_NO;
    }

}
