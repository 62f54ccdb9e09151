/*
 * Small static helpers: whether MainActivity currently exists, and the installed version name.
 */
package com.quaderio.riderteam.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quaderio.riderteam.MainActivity;

public class CommonUtil {

    /**
     * MainActivity是否存活：创建后、销毁前其WebView不为null
     */
    public static boolean isMainActivityAlive(Context context) {
        // The context is not used. The answer rests entirely on MainActivity setting its static
        // webView in onCreate and clearing it in onDestroy.
        return MainActivity.webView != null;
    }

    /**
     * 获取App的版本名
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package lookup fails.
            return "";
        }
    }
}
