/*
 * Base for parsed API items. Flag holds a tri-state value of ON, OFF or NoChange, and the JSON
 * constructor reads nothing from its argument.
 */
package jp.co.dorrato.zzlib.api.core;

import org.json.JSONObject;

public class ZzApiItemBase {
    public static class Flag {
        public static final int ON = 1;
        public static final int OFF = 0;
        public static final int NoChange = -1;

        private int mFlag;

        public Flag(int flag) {
            mFlag = flag;
        }

        public boolean equal(int val) {
            return mFlag == val;
        }
    }

    public ZzApiItemBase() { }
    public ZzApiItemBase(JSONObject json) { }
}
