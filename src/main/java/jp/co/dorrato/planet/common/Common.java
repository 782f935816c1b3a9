/*
 * Every accessor opens the same private "planet" preferences file through App.getInstance(), so
 * the App must exist before any call. Saves use apply(), which writes to disk asynchronously but
 * updates the in-memory values at once, so a load right after a save sees the new value. The
 * indicator is a single static ProgressDialog that later show and hide calls replace or clear.
 */
package jp.co.dorrato.planet.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Login state kept in SharedPreferences, the progress indicator and asset reading.
 */
public class Common {
    private static final String PREF_NAME = "planet";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_COMPLETED_PROFILE_SETTING = "completedProfileSetting";

    private static ProgressDialog mIndicator;

    private static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Map<String, String> getCommonAuthHeader() {
        Map<String, String> header = new HashMap<String, String>();
        // Reads the stored token on every call, so a header built after saveAuthToken carries the
        // new token.
        header.put("Authorization", "Bearer " + loadAuthToken());
        return header;
    }

    public static boolean isAuthenticated() {
        // The default "" counts as empty, so this is true only after a non-empty token has been
        // saved.
        return !TextUtils.isEmpty(loadAuthToken());
    }

    public static void saveAuthToken(String token) {
        getPreferences().edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    public static String loadAuthToken() {
        return getPreferences().getString(KEY_AUTH_TOKEN, "");
    }

    public static void saveUserId(long userId) {
        getPreferences().edit().putLong(KEY_USER_ID, userId).apply();
    }

    public static long loadUserId() {
        // Returns 0 when no user id has been saved.
        return getPreferences().getLong(KEY_USER_ID, 0L);
    }

    public static boolean isCompletedProfileSetting() {
        return getPreferences().getBoolean(KEY_COMPLETED_PROFILE_SETTING, false);
    }

    public static void saveCompleteProfileSetting(boolean completed) {
        getPreferences().edit().putBoolean(KEY_COMPLETED_PROFILE_SETTING, completed).apply();
    }

    public static void showIndicator(Activity activity) {
        // Dismisses any previous dialog first; otherwise it would stay on screen with no reference
        // left to dismiss it.
        hideIndicator();
        mIndicator = new ProgressDialog(activity);
        // A back press cannot dismiss it, so only hideIndicator() closes it.
        mIndicator.setCancelable(false);
        mIndicator.show();
    }

    public static void hideIndicator() {
        if (mIndicator != null) {
            mIndicator.dismiss();
            mIndicator = null;
        }
    }

    public static void hideIndicator(long delayMsec) {
        // Posts to the main looper whatever thread calls it. After the delay it hides whichever
        // dialog is current, which may be one shown after this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
            }
        }, delayMsec);
    }

    public static JSONObject jsonObjectFromAssetFolder(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays intact.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Closes the asset stream also when reading fails or the JSON parse throws.
            in.close();
        }
    }
}
