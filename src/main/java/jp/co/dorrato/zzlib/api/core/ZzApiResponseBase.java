/*
 * Parses an API JSON reply into common fields. The String constructor logs the raw text, builds a
 * JSONObject, and then calls prepare and parseResponse, which subclasses extend. Missing keys fall
 * back to the NG status, empty strings or zero. Unparseable text leaves the common fields at their
 * defaults, with message and version null.
 */
package jp.co.dorrato.zzlib.api.core;

import android.util.Log;

import jp.co.dorrato.zzlib.ZzLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ZzApiResponseBase {

    public ZzApiResponseBase() { }
    public ZzApiResponseBase(String response) {

        ZzLog.d("ApiResponseBase : " + response);

        try {
            JSONObject json = new JSONObject(response);

            // These run inside the superclass constructor, so subclass field initializers run
            // afterwards and can overwrite what parseResponse set.
            prepare();
            parseResponse(json);
        } catch (JSONException e) {
            // Logs through android.util.Log directly, so it appears regardless of the ZzLog flags.
            Log.d(ZzLog.LOG_TAG, "api response parse error.");
        }
    }
    protected void prepare() { }
    protected void parseResponse(JSONObject data) {
        try {
            status = data.has("status") ? data.getInt("status") : getConsts().getApiResponseCodeNg();
        } catch (JSONException e) {
            status = getConsts().getApiResponseCodeNg();
        }

        try {
            message = data.has("msg") ? data.getString("msg") : "";
        } catch (JSONException e) {
            message = "";
        }

        try {
            version = data.has("version") ? data.getString("version") : "";
        } catch (JSONException e) {
            version = "";
        }

        try {
            error = data.has("error") ? data.getInt("error") : 0;
        } catch (JSONException e) {
            error = 0;
        }
    }

    public ApiResponseErrorCode errorCode = ApiResponseErrorCode.NoError;
    public enum ApiResponseErrorCode {
        NoError,
        ResponseNG,
        Format
    }

    public abstract ZzApiConstsBase getConsts();

    public boolean responseIsOK() {
        // With the default constants, {"status":200} gives true, and a reply without status gets
        // the NG code 0 and gives false.
        return status == getConsts().getApiResponseCodeOk();
    }

    /**
     * レスポンスステータス
     * 200 -> OK
     * 0   -> NG
     */
    public int status;
    /**
     * レスポンスメッセージ
     */
    public String message;
    /**
     * バージョン
     */
    public String version;
    /**
     * エラーコード
     */
    public int error;
}
