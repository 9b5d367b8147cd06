/*
 * Logs level-filtered messages either to a file or to android.util.Log. A shared default instance
 * sits beside named loggers kept in a static map. getLog() uses a per-thread name to choose a
 * named logger, and falls back to the default. Each message goes first to writeToFile, and the
 * system log is used only when that returns false. That happens when no file is open, the write
 * fails, or the app is debuggable. openFile must run before file output starts, and only
 * openFile(Context) sets the debuggable flag.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Log基础实现类
 * <p/>
 * 可基于此类的类型作二次开发。
 * Android平台将使用 <code>android.util.Log</code> 做输出接口。
 * <p/>
 * 需要注册控制权限。
 * 可在Android的Manifest文件中增加以下语句以注册权限：
 * <p>&lt;uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /&gt;</p>
 */
public class XLog {

    /**
     * 内容输出分隔换行符
     */
    final String lineSeparator = "\r\n";

    /**
     * 静态公共对象唯一实例。采用单例模式实现。
     */
    private static XLog instance = null;

    /**
     * 本实例对象运行用子实例对象表
     */
    private static HashMap loggers = null;

    /**
     * 线程ID对映标签
     */
    private static ThreadLocal threadTags = null;

    /**
     * 日志输出等级
     */
    private int level = Log.INFO;

    /**
     * 输出对象
     */
    private PrintStream output = null;

    /**
     * 可重输出时间格式
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * 标识文本
     */
    protected String logTag = "XLog";

    /**
     * 设备可调试标识
     */
    private boolean debuggable = false;

    /**
     * 基础的初始化
     */
    public XLog() {
    }

    /**
     * 获得默认日志输出对象。采用单例模式实现。
     *
     * @return XLog确定的唯一实例对象
     */
    private static XLog getDefaultLog() {
        // Created on first use. newLog copies this instance's level only if it already exists.
        if (instance == null) {
            instance = new XLog();
        }
        return instance;
    }

    /**
     * 向日志输出文件写入内容
     * <p/>
     * 写入内容可包括错误内容和堆栈文本。错误内容添加至文件中需增加该次写入的时间记录和换行符。
     * 写入成功后将刷新以保存内容至储存介质。
     *
     * @param s 预备写入文件的内容
     * @param t 预加入文件存储的错误
     * @return 是否无需再输出至系统日志
     * <code>true</code> 成功写入且设备不可调试，不需继续输出至系统日志
     * <code>false</code> 未写入成功或设备可调试，需继续输出至系统日志
     */
    private synchronized boolean writeToFile(String s, Throwable t) {
        // With no open file this returns false, so callers fall back to the system log.
        if (output != null) {

            // 以UTF8输出时避免文件内容乱码
            try {

                // Each entry is a "MM-dd HH:mm:ss.SSS" timestamp, a tab, the message and CRLF,
                // encoded explicitly as UTF-8. The stack trace is printed through the PrintStream
                // in the platform default charset.
                StringBuilder sb = new StringBuilder(128);
                sb.append(dateFormat.format(new Date()));
                sb.append('\t');

                if (s != null)
                    sb.append(s);
                sb.append(lineSeparator);

                output.write(sb.toString().getBytes("UTF-8"));
                output.flush();

                if (t != null) {
                    t.printStackTrace(output);
                    output.flush();
                }
            } catch (Exception e) {
                return false;
            }

            // A debuggable app writes to both the file and the system log.
            return !debuggable;
        }
        return false;
    }

    /**
     * 获得XLog实例对象
     *
     * @return 默认或对应线程标识的XLog实例对象
     */
    public static XLog getLog() {
        // threadTags stays null until setThreadTag runs, and a thread with no tag gets the default
        // logger.
        if (threadTags != null) {
            String s = (String) threadTags.get();
            if (s != null) {
                return getLog(s);
            }
        }
        return getDefaultLog();
    }

    /**
     * 获得指定的日志输出对象
     *
     * @param name 日志输出对象名称
     * @return 指定的或默认的日志输出对象
     */
    public static XLog getLog(String name) {
        // An unknown name falls back to the default logger and is not created. Named loggers exist
        // only after newLog.
        if (loggers != null) {
            XLog log = (XLog) loggers.get(name);
            if (log != null) {
                return log;
            }
        }
        return getDefaultLog();
    }

    /**
     * 创建子日志记录对象
     * <p/>
     * 创建前将检查对象表是否存在，不存在则创建；随后，将检查是否存在指定名称的对象。
     * 不存在指定名称的对象时，则新建对象并返回，存在则返回原对象并继续使用。
     * <p/>
     * 新创建日志记录对象将拷贝默认记录对象的当前等级设置。
     *
     * @param name 日志输出对象名称
     * @return 创建日志记录对象或原对象
     */
    public static XLog newLog(String name) {
        if (loggers == null) {
            loggers = new HashMap(2);
        }
        // An existing logger is returned unchanged and keeps its level. A new one starts at INFO
        // unless the default logger already exists.
        XLog log = (XLog) loggers.get(name);
        if (log == null) {
            log = new XLog();
            log.setTag(name);
            if (instance != null) {
                log.setLevel(instance.level);
            }
            loggers.put(name, log);
        }
        return log;
    }

    /**
     * 设置调用本方法线程的日志输出对象标识
     * <p/>
     * 可用于指定默认记录对象状态，也可用于指定相应名称的记录对象状态。
     * 未指定日志输出对象标识或标识关联的日志输出对象不存在时返回默认日志输出对象。
     *
     * @param name 日志输出对象名称标识
     */
    public static void setThreadTag(String name) {
        if (threadTags == null) {
            // Passing null later makes getLog() on that thread return the default logger again.
            threadTags = new ThreadLocal<String>();
        }
        threadTags.set(name);
    }

    /**
     * 关闭日志输出文件
     */
    public void closeFile() {
        if (output != null) {
            // Writes a closing line before the stream is closed. Clearing output then lets
            // openFile open a file again.
            writeToFile("Close file.", null);
            output.close();
            output = null;
        }
    }

    /**
     * 调试级别日志输出
     *
     * @param msg 输出内容
     */
    public void debug(String msg) {
        // Log levels rise from VERBOSE to ASSERT, so the default INFO level suppresses debug
        // calls.
        if ((level <= Log.DEBUG) && !writeToFile(msg, null)) {
            Log.d(logTag, msg);
        }
    }

    /**
     * 错误级别日志输出
     *
     * @param msg 输出内容
     */
    public void error(final String msg) {
        if (level <= Log.ERROR) {
            if (!writeToFile(msg, null)) {
                Log.e(logTag, msg);
            }
        }
    }

    /**
     * 错误级别日志输出，附带错误对象
     *
     * @param msg 输出内容
     * @param t   错误对象
     */
    public void error(final String msg, Throwable t) {
        // Does nothing when both arguments are null. On the system-log path, a null message is
        // logged as an empty string and the trace goes to standard error.
        if (level <= Log.ERROR && (msg != null || t != null)) {
            if (!writeToFile(msg, t)) {
                Log.e(logTag, msg != null ? msg : "");
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * 获得当前记录对象的日志输出等级
     *
     * @return 当前日志输出等级
     */
    public int getLevel() {
        return level;
    }

    /**
     * 信息级别日志输出
     *
     * @param msg 输出内容
     */
    public void info(final String msg) {
        if (level <= Log.INFO) {
            if (!writeToFile(msg, null)) {
                Log.i(logTag, msg);
            }
        }
    }

    /**
     * 返回设备可调试标识
     *
     * @return 是否可调试
     */
    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * 打开日志输出文件
     *
     * @param context 环境上下文，位获得文件存储路径
     */
    public void openFile(Context context) {
        // A second call while a file is open is ignored, even from a different context.
        if (output != null) {
            return;
        }

        StringBuilder sb = new StringBuilder(256);

        // 外部存储
        File f = Environment.getExternalStorageDirectory();
        // Uses a fixed logs folder under external storage, created if absent, and otherwise the
        // app's private files directory. The file is named after the tag.
        if (f != null) {
            sb.append(f.getAbsolutePath());
            sb.append(File.separator).append("examplesoft");
            sb.append(File.separator).append("logs");

            f = new File(sb.toString());
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            f = context.getFilesDir();
            sb.append(f.getAbsolutePath());
        }

        sb.append(File.separator).append(logTag);
        sb.append(".log.txt");

        f = new File(sb.toString());
        try {
            // Appends while the file is under 1 MiB (1048576 bytes), otherwise it truncates and
            // starts over. A missing file has length 0, so it is appended to. The date line goes
            // through error, so it appears only when the level allows ERROR.
            output = new PrintStream(new FileOutputStream(f, f.length() < 1024 * 1024));
            error(new Date().toString());
        } catch (FileNotFoundException e) {
            output = null;
        }
        // The debuggable flag is read after the opening line, so that line goes to the file only.
        // Once set, the flag is never cleared.
        ApplicationInfo info = context.getApplicationInfo();
        if (ApplicationInfo.FLAG_DEBUGGABLE == (info.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            debuggable = true;
        }
    }

    /**
     * 在指定文件目录或文件打开日志输出文件
     * <p/>
     * 文件绝对路径的指定方式
     *
     * @param name 路径或其认为可接受的文件名
     */
    public void openFile(String name) {
        if (output != null) {
            return;
        }
        File f = new File(name);
        try {
            // Uses the same 1 MiB append rule, but this overload never changes the debuggable
            // flag.
            output = new PrintStream(new FileOutputStream(f, f.length() < 1024 * 1024));
            error(new Date().toString());
        } catch (FileNotFoundException e) {
            output = null;
        }
    }

    /**
     * 设置记录等级
     *
     * @param l 输出等级
     */
    public void setLevel(int l) {
        // Takes any int without checks, and it is compared against the android.util.Log constants.
        level = l;
    }

    /**
     * 设置标识
     *
     * @param s 标识文本
     */
    public void setTag(String s) {
        logTag = s;
    }

}
