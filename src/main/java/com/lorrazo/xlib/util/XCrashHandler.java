/*
 * Installs one shared instance as the process-wide handler for uncaught exceptions. On a crash it
 * gathers package, build and memory details, plus any values added through addInfo, and writes
 * them with the stack trace to a timestamped file on external storage. It also logs them in
 * debuggable builds, then kills the process after three seconds. init must run first, since the
 * crash path reads the context it stores.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XCrashHandler implements Thread.UncaughtExceptionHandler {
     public static final String TAG = "XCrashHandler";
 
     // 系统默认的UncaughtException处理类 
     private Thread.UncaughtExceptionHandler defaultHandler;
     // CrashHandler实例
     private static XCrashHandler instance = new XCrashHandler();
     // 程序的Context对象
     Context context;
     // 用来存储设备信息和异常信息
     private Map<String,String> deviceInfo = new HashMap<String,String>();
 
     // 用于格式化日期,作为日志文件名的一部分
     private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
 
     /** 保证只有一个CrashHandler实例 */
     private XCrashHandler() {
     }
 
     /** 获取CrashHandler实例 ,单例模式 */
     public static XCrashHandler getInstance() {
         return instance;
     }
 
    /**
     * Entries share the map that collectDeviceInfo fills at crash time, so a name such as
     * versionCode or a Build field name is overwritten then; a null value removes the entry.
     */
    public void addInfo(String name, String value){
        if(null == value){
            this.deviceInfo.remove(name);
        }else{
            this.deviceInfo.put(name, value);
        }
    }
    
     /**
      * 初始化
      * 
      * @param context
      */
     public void init(Context context) {
         this.context = context;
         // The previous handler is kept so uncaughtException can pass the crash on when
         // handleException returns false.
         defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
         Thread.setDefaultUncaughtExceptionHandler(this);
     }
 
     /**
      * 当UncaughtException发生时会转入该函数来处理
      */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true on every path shown, so the crash is handled here and the
        // previous handler is not reached.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // 等待后结束进程
            try {
                // Waits three seconds before ending the process; other threads, such as the one
                // started in handleException, keep running meanwhile.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs only if killProcess returns, and ends the JVM with status 1.
            System.exit(1);
        }
    }
    
 
     private boolean handleException(Throwable ex) {
         if (ex == null) {
             // A null throwable writes nothing but is still reported as handled.
             return true;
         }
         // Started before the report is built, so it runs alongside the collection and the write.
         new CrashHandlerThread(this).start();
         // 收集设备参数信息 
         collectDeviceInfo(context);
         // 保存日志文件 
         saveCrashLog(ex);
         return true;
     }

     /**
      * 保存错误信息到文件中
      * 
      * @param ex
      * @return 返回文件名称
      */
     private String saveCrashLog(Throwable ex) {
          
         // 收集信息        
         StringBuffer sb = new StringBuffer();
         for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
             String key = entry.getKey();
             String value = entry.getValue();
             // One key=value line per entry, in HashMap order, ahead of the stack traces.
             sb.append(key + "=" + value + "\n");
         }
 
         StringWriter writer = new StringWriter();
         PrintWriter pw = new PrintWriter(writer);
         
         ex.printStackTrace(pw);
         Throwable cause = ex.getCause();
         // 循环着把所有的异常信息写入writer中
         while (cause != null) {
             // The trace of ex comes first, then the trace of each cause down the chain in order.
             cause.printStackTrace(pw);
             cause = cause.getCause(); 
         }
         pw.close();// 记得关闭
         String result = writer.toString();
         sb.append(result);
         
         String fileName = null;
         // 保存日志信息到文件
         try {
             long timestamp = System.currentTimeMillis();
             String time = dateFormat.format(new Date());
             // The second-resolution date plus the millisecond timestamp keeps apart two crashes
             // within the same second.
             fileName = "crash-" + time + "-" + timestamp + ".log";
             // Without mounted external storage no file is written, yet the name is still
             // returned.
             if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                 String path = "/sdcard/examplevendor/crash/";
                 File dir = new File(path);
                 if (!dir.exists()) {
                     dir.mkdirs();
                 }
                 FileOutputStream fos = new FileOutputStream(new StringBuilder(path).append(fileName).toString());
                 fos.write(sb.toString().getBytes());
                 fos.flush();
                 fos.close();
             }
             // The full report also goes to logcat, but only when the app's flags mark it
             // debuggable.
             if(ApplicationInfo.FLAG_DEBUGGABLE == (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)){
                 Log.e(TAG, sb.toString());
             }
         } catch (Exception e) {
             Log.e(TAG, "an error occured while writing file...", e);
             // Any failure while writing is logged and reported as a null name.
             fileName = null;
         }
         return fileName;
     }
 
     /**
      * 收集设备参数信息
      * @param ctx
      */
     private void collectDeviceInfo(Context ctx) {
         try {
             PackageManager pm = ctx.getPackageManager();
             PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
             if (pi != null) {
                 // A missing versionName is stored as the text "null".
                 String versionName = pi.versionName == null ? "null" : pi.versionName;
                 String versionCode = pi.versionCode + "";
                 deviceInfo.put("package", pi.packageName);
                 deviceInfo.put("versionName", versionName);
                 deviceInfo.put("versionCode", versionCode);
             }
         } catch (PackageManager.NameNotFoundException e) {
             Log.e(TAG, "an error occured when collect package info", e);
         }
         // Every declared field of Build is read reflectively as a static; a field whose value is
         // null or cannot be read throws, and is logged and skipped while the rest continue.
         Field[] fields = Build.class.getDeclaredFields();
         for (Field field : fields) {
             try {
                 field.setAccessible(true);
                 deviceInfo.put(field.getName(), field.get(null).toString());
                 Log.d(TAG, field.getName() + " : " + field.get(null));
             } catch (Exception e) {
                 Log.e(TAG, "an error occured when collect crash info", e);
             }
         }
         Runtime rt = Runtime.getRuntime();
         deviceInfo.put("TotalMemory", String.valueOf(rt.totalMemory()));
         deviceInfo.put("FreeMemory", String.valueOf(rt.freeMemory()));
         // Heap totals come from Runtime, and the VM's minimum heap size from dalvik's VMRuntime.
         deviceInfo.put("MinimumHeapSize", String.valueOf(VMRuntime.getRuntime().getMinimumHeapSize()));
     }
}
