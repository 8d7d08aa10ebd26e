/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it gathers the app
 * version and Build fields into a map, writes them with the stack traces to a log file on external
 * storage, reports the error to MobclickAgent, waits three seconds and kills the process. Nothing
 * happens until register runs. The single instance keeps the handler it replaced and passes a
 * crash on to it only when handleException declines, which in the shown code happens only for a
 * null throwable.
 */
package com.elmevan.exsd.common.util;

import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.common.storage.AppStorage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Built eagerly; the private constructor keeps this the only instance.
     */
    private static CrashHandler instance = new CrashHandler();

    /**
     * The handler that was in place before register, or null if there was none.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Map<String, String> deviceInfo = new HashMap<String, String>();

    /**
     * Gives file names a local-time stamp made only of digits and hyphens, so it stays valid
     * inside a file name.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // Starts a separate thread that prepares a Looper and loops on it indefinitely, while the
        // crashing thread goes on to write the log below.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Looper.loop();
            }
        }.start();

        collectDeviceInfo();
        writeCrashLog(ex);
        return true;
    }

    /**
     * Returns the log file name, or null when writing threw. When external storage isn't mounted
     * nothing is written, yet the name is still returned.
     */
    private String writeCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the top-level trace, each cause's trace is printed again on its own, following
        // getCause until it returns null.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        String filename = null;
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The name is "Crash-", the formatted time, the epoch milliseconds and ".log", so two
            // crashes within the same second still get different names.
            filename = "Crash" + "-" + time + "-" + timestamp + ".log";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = AppStorage.getCrashDir();
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The crash directory string is joined directly to the file name with no separator
                // added here. The bytes use the platform default charset.
                FileOutputStream fos = new FileOutputStream(path + filename);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        } catch (Exception e) {
            Logger.error("CrashHandler", "an error occured while writing file...", e);
            filename = null;
        }

        return filename;
    }

    public void register() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void collectDeviceInfo() {
        deviceInfo.put("versionName", DeviceUtil.getVersionName());
        deviceInfo.put("versionCode", StringUtil.toStr(DeviceUtil.getVersionCode()));
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Reading a non-static field with a null target, or calling toString on a null
                // value, throws. Each exception is caught per field, so one failure does not stop
                // the rest. Repeated calls overwrite the same keys in the map.
                deviceInfo.put(field.getName(), field.get(null).toString());
                Logger.info("CrashHandler", field.getName() + ":" + field.get(null));
            } catch (Exception e) {
                Logger.error("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Delegates only when handling was declined and a previous handler exists. Every other
        // case, including a null throwable with no previous handler, falls through to the
        // report-and-kill path.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Reports the throwable, pauses three seconds, then kills this process and exits with
            // status 1.
            MobclickAgent.reportError(MyApplication.getInstance(), ex);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Logger.error("CrashHandler", "error:", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

}
