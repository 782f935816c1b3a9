/*
 * Static device and app helpers: network state, API level, model, version name, and a device id
 * that stays the same across runs. The id lives in its own "zzlib" preferences file, apart from
 * the app's own settings.
 */
package jp.co.dorrato.zzlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

public class AppUtil {
    private static final String PREF_NAME = "zzlib";
    private static final String KEY_DEVICE_UID = "deviceUid";

    public static boolean canReachNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getApiLevelString() {
        return String.valueOf(getApiLevel());
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A random id made on first use and kept in SharedPreferences across runs.
     */
    public static String getDeviceUid(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null result means the first call, and only that call creates and stores a new id.
        String uid = pref.getString(KEY_DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once, so later calls return this same
            // id even before the disk write ends.
            pref.edit().putString(KEY_DEVICE_UID, uid).apply();
        }
        return uid;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
