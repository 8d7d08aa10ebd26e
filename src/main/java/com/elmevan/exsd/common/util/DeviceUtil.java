/*
 * Wraps platform calls into static helpers for network state, permissions, pixel sizes, picking
 * and installing files, version info, the keyboard and opening QQ chats. Methods without a context
 * argument get one from MyApplication.getInstance(), so the application must exist first.
 */
package com.elmevan.exsd.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elmevan.exsd.application.MyApplication;

import java.io.File;

/**
 * Device and app facts, and small device actions.
 */
public class DeviceUtil {

    // ---------------------------------------------------------------- network
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network reads as offline, and a network that is still
        // connecting also counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- permissions
    public static boolean hasPermission(Context context, String permission) {
        // Checks this app, or the calling process during an IPC call.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- sizes
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // ---------------------------------------------------------------- files and pictures
    /** A local path as the file URI the image loader takes. */
    public static String toFileUri(String path) {
        return "file://" + path;
    }

    /** Starts the gallery; the picked image's content URI comes back in onActivityResult. */
    public static void openAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type marks the file as an APK to install, and NEW_TASK lets a non-Activity
        // context start the intent.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- app
    private static PackageInfo packageInfo() {
        // Reads the running app's own package, so callers need not pass a context.
        Context context = MyApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo gives versionCode 0 and versionName null.
            return new PackageInfo();
        }
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    /** The app's own folder name on external storage. */
    public static String getAppDirName() {
        // The package name doubles as the folder name.
        return MyApplication.getInstance().getPackageName();
    }

    // ---------------------------------------------------------------- keyboard and other apps
    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is done without a focused view, because the hide call needs that view's window
        // token.
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Opens a chat with the given QQ number in the QQ app, when it is installed. */
    public static void startQqChat(Context context, String qq) {
        // The QQ number goes straight into the query. startActivity throws when no app handles
        // this scheme, and that is caught and only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("DeviceUtil", e.toString());
        }
    }
}
