/*
 * Wraps android.util.Log behind a bit mask. Each of the four level methods writes only when its
 * flag bit is set in LOG_FLAG. That mask starts at zero, so nothing is logged until setLogFlag is
 * called. The single-argument overloads use the shared LOG_TAG.
 */
package jp.co.dorrato.zzlib;

import android.util.Log;

public class ZzLog {

    public static String LOG_TAG = "ZzLog";

    public static final int LOG_FLAG_INFO = 0x0001;
    public static final int LOG_FLAG_DEBUG = 0x0002;
    public static final int LOG_FLAG_WARNING = 0x0004;
    public static final int LOG_FLAG_ERROR = 0x0008;

    public static final int LOG_ALL = 0xFFFF;

    /**
     * Combine flags with OR; LOG_FLAG_ERROR | LOG_FLAG_WARNING is 0x000C and enables e and w only,
     * while LOG_ALL enables all four.
     */
    public static int LOG_FLAG = 0x00000000;

    public static void setLogFlag(int flag) {
        LOG_FLAG = flag;
    }
    public static int getLogFlag() {
        return LOG_FLAG;
    }

    public static void setLogTag(String tag) {
        LOG_TAG = tag;
    }

    public static void e(String text) {
        e(LOG_TAG, text);
    }
    public static void e(String tag, String text) {
        if ((getLogFlag() & LOG_FLAG_ERROR) == LOG_FLAG_ERROR) {
            Log.e(tag, text);
        }
    }

    public static void w(String text) {
        w(LOG_TAG, text);
    }
    public static void w(String tag, String text) {
        if ((getLogFlag() & LOG_FLAG_WARNING) == LOG_FLAG_WARNING) {
            Log.w(tag, text);
        }
    }

    public static void d(String text) { d(LOG_TAG, text); }
    public static void d(String tag, String text) {
        if ((getLogFlag() & LOG_FLAG_DEBUG) == LOG_FLAG_DEBUG) {
            Log.d(tag, text);
        }
    }

    public static void i(String text) {
        i(LOG_TAG, text);
    }
    public static void i(String tag, String text) {
        if ((getLogFlag() & LOG_FLAG_INFO) == LOG_FLAG_INFO) {
            Log.i(tag, text);
        }
    }
}
