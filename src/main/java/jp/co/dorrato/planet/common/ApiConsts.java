/*
 * Hands the library's constants base class the API base URL, through one shared instance created
 * on first use.
 */
package jp.co.dorrato.planet.common;

import jp.co.dorrato.zzlib.api.core.ZzApiConstsBase;

public class ApiConsts extends ZzApiConstsBase {

    private static ApiConsts mInstance;

    public static ApiConsts getInstance() {
        if (mInstance == null) {
            mInstance = new ApiConsts();
        }
        return mInstance;
    }

    @Override
    public String getApiBaseUrl() {
        return "http://planet-api.example/";
    }
}
