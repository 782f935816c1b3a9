/*
 * Supplies default API constants through a lazily created singleton: the user agent format, the
 * base URL, and status codes 200 for OK and 0 for NG. The base URL is empty, so getApiUrl returns
 * the endpoint unchanged.
 */
package jp.co.dorrato.zzlib.api.core;

public class ZzApiConstsBase {

    private static ZzApiConstsBase mInstance;

    public static ZzApiConstsBase getInstance() {
        if (mInstance == null) {
            mInstance = new ZzApiConstsBase();
        }
        return mInstance;
    }

    public String getUserAgentFormat() {
        return "ZzApi/%VERSION% (Android/%MODEL%/%OSVERSION%)";
    }

    public String getApiUrl(String endPoint) {
        return getApiBaseUrl() + endPoint;
    }

    public String getApiBaseUrl() { return ""; }

    public int getApiResponseCodeOk() { return 200; }
    public int getApiResponseCodeNg() { return 0; }
}
