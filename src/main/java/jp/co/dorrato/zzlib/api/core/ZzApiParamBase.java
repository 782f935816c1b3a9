package jp.co.dorrato.zzlib.api.core;

import android.text.TextUtils;

import java.util.Map;

public abstract class ZzApiParamBase {

    public void putLongToMapWhenNotEqualVal(Map<String,String> map, String key, Long val, Long compareVal) {
        // Puts the value only when it differs from compareVal, so default values are left out of
        // the request. A null value has nothing to put and is left out too.
        if (val != null && !val.equals(compareVal)) map.put(key, Long.toString(val));
    }

    public void putIntToMapWhenNotEqualVal(Map<String,String> map, String key, int val, int compareVal) {
        if (val != compareVal) map.put(key, Integer.toString(val));
    }

    public void putDoubleToMapWhenNotEqualVal(Map<String,String> map, String key, double val, double compareVal) {
        // Compares exactly, so NaN always differs from compareVal and is always put.
        if (val != compareVal) map.put(key, Double.toString(val));
    }

    public void putCodeToMapWhenNotEqualVal(Map<String, String> map, String key, ZzApiCodeBase val, int compareVal) {
        // val must not be null.
        if (!val.equal(compareVal)) map.put(key, String.valueOf(val.getVal()));
    }

    public void putStringToMapWhenNotEmpty(Map<String,String> map, String key, String val) {
        // Both null and "" are skipped.
        if (!TextUtils.isEmpty(val)) {
            map.put(key, val);
        }
    }

    /**
     * ZzApiBase.mRequestParam にセットするパラメータのデータを Map<String, String> に変換する。
     * @return
     */
    public abstract Map<String, String> toMap();
}
