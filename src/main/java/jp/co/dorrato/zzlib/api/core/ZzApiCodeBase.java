/*
 * Wraps an integer API code and compares it with raw ints through equal.
 */
package jp.co.dorrato.zzlib.api.core;

public class ZzApiCodeBase {
    protected int mVal;

    public ZzApiCodeBase(int val) {
        mVal = val;
    }

    public boolean equal(int val) {
        return mVal == val;
    }

    public int getVal() {
        return mVal;
    }
}
