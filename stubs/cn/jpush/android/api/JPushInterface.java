/*
 * Stand-in for the JPush Android SDK's JPushInterface: no registry reached here serves the SDK, and its push server
 * can't be had. It keeps what it is given in the app's preferences file "jpush" so that a run can read it back.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /** Registers the device once, with a registration ID made here and kept. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("registrationId")) {
            prefs.edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    /** "" until init has registered the device. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    /**
     * The sequence is ignored here, while the SDK hands it back with the alias result.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).commit();
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").commit();
    }

    public static void setBadgeNumber(Context context, int num) {
        prefs(context).edit().putInt("badgeNumber", num).commit();
    }
}
