/*
 * Collects device facts for the app: model, OS version, screen size in portrait order, a hardware
 * id, two MD5 device ids, and the carrier and network type. Callers pass a Context to init first
 * and then call loadDeviceInfo. Otherwise the id getters load lazily through readDeviceInfo using
 * that stored context. readDeviceInfo fills every field and asks buildHardwareId for the raw id,
 * and the MD5 ids are derived from it. Plain getters such as getDeviceName or getNetworkType only
 * return what the last load stored, so they read null or 0 before any load.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

/**
 * XDevice - 设备信息。采用单例模式实现
 * 仅能运行于Android平台
 */
public class XDevice {
    /**
     * 信息读取所需环境
     */
    private Context context;

    /**
     * 对应的网络运营商
     */
    private String networkOperator;

    /**
     * 当前绑定端的网络类型
     */
    private int networkType;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 操作系统名称
     */
    private String osName = "Android";

    /**
     * 操作系统版本
     */
    private String osVersion;
    /**
     * Filled by readDeviceInfo so that width is always the shorter side and height the longer.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * 硬件设备识别码
     */
    private String hardwareId;

    /**
     * 设备MD5识别码
     */
    private String deviceId;

    /**
     * 加上程序包名后的设备MD5识别码
     */
    private String deviceIdWithApp;
    /**
     * 本类的实例，必须静态对象。采用单例模式。
     */
    private static XDevice instance;

    /**
     * 生成硬件设备识别码
     * <p>
     * 生成优先级：IMEI - 序列号 - 设备mac地址 - Android ID
     */
    private String buildHardwareId(Context context) {

        // Holds the candidate from each source in turn, and is returned as soon as one passes its
        // length check.
        String hid = null;

        if (context == null) {
            return null;
        }
        // The one-pass loop lets each accepted source break straight to the return, which skips
        // the later fallbacks.
        do {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // Without the phone-state permission this throws, and the code falls through
                    // to the serial-number step.
                    hid = tm.getDeviceId();
                } catch (SecurityException e) {
                }
            }
            if (hid != null && hid.length() > 5) {
                // Each accepted source gets its own short prefix, so ids from different sources
                // never collide.
                hid = "i." + hid;
                break;
            }
            try {
                // SystemProperties is not in the public SDK, so get(key, default) is reached
                // through reflection. Any failure there moves on to the Wi-Fi step.
                Class<?> sysProp = Class.forName("android.os.SystemProperties");
                Method getter = sysProp.getMethod("get", String.class, String.class);
                // The default "none" has only 4 characters, so a missing property fails the length
                // checks below.
                hid = (String) getter.invoke(sysProp, "ril.serialnumber", "none");
                if (hid == null || hid.length() < 8) {
                    hid = (String) getter.invoke(sysProp, "ro.serialno", "none");
                }
                if (hid != null && hid.length() > 7) {
                    hid = "s." + hid;
                    break;
                }
            } catch (Exception e1) {
            }
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    // The MAC string must be longer than 8 characters to count. An unconnected or
                    // blank result falls through to ANDROID_ID.
                    hid = wi.getMacAddress();
                }
                if (hid != null && hid.length() > 8) {
                    hid = "m." + hid;
                    break;
                }
            }
            // This is the last fallback. If the value is 8 characters or fewer it is returned
            // without a prefix, and it can be null.
            hid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (hid != null && hid.length() > 8) {
                hid = "a." + hid;
            }
        } while (false);

        return hid;
    }

    /**
     * Reads everything in one pass. The return value only reports whether the telephony fields
     * were read. Screen and id fields are already set before either false return.
     */
    private boolean readDeviceInfo(Context context) {
        deviceName = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            // Orients the size as portrait. For example, a landscape 1920x1080 display stores
            // width 1080 and height 1920.
            if (dm.widthPixels < dm.heightPixels) {
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
            } else {
                screenWidth = dm.heightPixels;
                screenHeight = dm.widthPixels;
            }
        }

        // When no hardware id is found, all three id fields keep their earlier values, which are
        // null on a first load.
        String hid = buildHardwareId(context);
        if (hid != null) {
            hardwareId = hid;
            StringBuilder sb = new StringBuilder(64);
            sb.append("xId");
            sb.append(hid);
            // Hashes "xId" followed by the raw id. For example, an id of "a.123456789" hashes
            // "xIda.123456789".
            deviceId = XCoder.getInstance().getMD5(sb.toString());
            sb.delete(0, sb.length());
            // Adds the package name and a dash, so the same device gives a different id in each
            // app.
            sb.append("xId").append(context.getPackageName()).append('-').append(hid);
            deviceIdWithApp = XCoder.getInstance().getMD5(sb.toString());
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }

        try {
            String s = tm.getDeviceSoftwareVersion();
            // Replaces the release string when the release is empty, when the software version has
            // a dot after its first character, or when the release has no dot. For example,
            // release "10" with software version "01" becomes "01".
            if (s != null && s.length() > 0 && (osVersion == null || osVersion.length() <= 0 || (s.indexOf('.') > 0 || osVersion.indexOf('.') < 0))) {
                osVersion = s;
            }
            networkOperator = tm.getNetworkOperator();
            networkType = tm.getNetworkType();
        } catch (SecurityException e) {
            // Without the phone-state permission the telephony fields stay unread.
            return false;
        }
        return true;
    }

    /**
     * 获得本类的实例
     */
    public static XDevice getInstance() {
        // Creates the shared instance on first use. init must still be called before any lazy
        // getter, because those pass the stored context on.
        if (instance == null) {
            instance = new XDevice();
        }
        return instance;
    }

    /**
     * 获得MD5后的设备识别码，用以客户端识别。
     */
    public String getDeviceId() {
        // Triggers a full load on the first call, and later calls return the cached hash.
        if (deviceId == null) {
            readDeviceInfo(this.context);
        }
        return deviceId;
    }

    /**
     * 获取加了程序包名后MD5的设备识别码，适合服务器长度的唯一识别码。
     */
    public String getDeviceIdWithApp() {
        // Loads on demand by testing deviceId, which readDeviceInfo sets together with
        // deviceIdWithApp.
        if (deviceId == null) {
            readDeviceInfo(this.context);
        }
        return deviceIdWithApp;
    }

    /**
     * 获得当前客户端的设备名
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 返回生成的硬件设备识别码
     */
    public String getHardwareId() {
        if (hardwareId == null) {
            readDeviceInfo(this.context);
        }
        return hardwareId;
    }

    /**
     * 获得本机网络运营商代码。
     */
    public String getNetworkOperator() {
        return networkOperator;
    }

    /**
     * 获得客户端当前绑定网络的网络类型代码
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * 获得当前客户端的操作系统名称
     */
    public String getOsName() {
        return osName;
    }

    /**
     * 获得当前客户端的操作系统版本
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * 获得高度像素数
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 获得当前设备的屏幕尺寸 - 宽度x高度
     */
    public String getScreenSize() {
        // For example, width 1080 and height 1920 give "1080x1920".
        return new StringBuilder(String.valueOf(screenWidth)).append('x').append(screenHeight).toString();
    }

    /**
     * 获得宽度像素数
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 初始化设备信息
     */
    public void init(Context context) {
        // Only stores the context, and nothing is read until a load or lazy getter runs.
        this.context = context;
    }

    /**
     * 检测WiFi网络是否可用
     */
    public boolean isWiFiAvailable() {
        boolean flag = false;
        // Uses the context stored by init, so init must run first.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] ni = cm.getAllNetworkInfo();
        if (ni == null) {
            return false;
        }
        for (int i = 0; i < ni.length; i++) {
            // Scans every network and returns true at the first one whose type name is "WIFI" and
            // is connected.
            if ("WIFI".equals(ni[i].getTypeName()) && ni[i].isConnected()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 加载设备的相关信息。
     * 需要在初始化后调用。
     * 无法取得电话服务时返回 <code>false</code>。
     *
     * @return 是否成功从电话服务中读取信息
     */
    public boolean loadDeviceInfo() {
        return readDeviceInfo(context);
    }

    /**
     * 加载设备的相关信息。
     * 无法取得电话服务时返回 <code>false</code>。
     *
     * @param context 相应的上下文对象引用
     * @return 是否成功从电话服务中读取信息
     */
    public boolean loadDeviceInfo(Context context) {
        return readDeviceInfo(context);
    }

    /**
     * 设定操作系统名称
     */
    public void setOsName(String name) {
        // A null or empty name restores the default "Android".
        osName = (name != null) && (name.length() > 0) ? name : "Android";
    }
}
