/*
 * Builds this app's Volley requests on top of ZzApiBase. Subclasses give the endpoint and HTTP
 * method, and createRequest wraps them in a StringRequestEx that reads headers and parameters only
 * when Volley asks for them. A 503 reply flagged as maintenance becomes a local broadcast instead
 * of a normal error.
 */
package jp.co.dorrato.planet.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.api.core.ZzApiConstsBase;

public class PlanetApiBase extends ZzApiBase {

    public PlanetApiBase() {
        super();
    }

    public PlanetApiBase(Context context) {
        super(context);
    }

    @Override
    public String getRequestEndpoint() {
        // Concrete APIs override this with their own path, such as "login" or "token/check".
        return null;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public ZzApiConstsBase getConsts() {
        return ApiConsts.getInstance();
    }

    @Override
    public Request<?> createRequest(final CompleteHandler handler) {
        StringRequestEx request = new StringRequestEx(
                getMethod(),
                getRequestUrl(),
                null,
                null) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Auth headers are added after the common ones, so a key present in both takes the
                // auth value.
                HashMap<String, String> headers = getHttpHeader();

                if (isNeededAuthData()) {
                    headers.putAll(onSetAuthData());
                }

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // When no param object is set, no parameters are sent.
                return (mRequestParam == null) ? null : mRequestParam.toMap();
            }


            @Override
            public void deliverError(VolleyError error) {
                // 503エラーかどうかで　メンテナンス状態をチェック
                if (error.networkResponse != null &&
                        error.networkResponse.statusCode == 503 &&
                        error.networkResponse.headers.get("X-UnderMaintenance") != null) {
                    String body = new String(error.networkResponse.data);
                    // The body is parsed with the base response type only to read its message
                    // field for the broadcast.
                    PlanetApiResponseBase response = new PlanetApiResponseBase(body);

                    // Receivers must listen for this exact action on App's LocalBroadcastManager
                    // and read the text from the "message" extra. In this branch
                    // super.deliverError is not called.
                    Intent statusIntent = new Intent("NOTIFICATION_NAME_UNDER_MAINTENANCE");
                    statusIntent.putExtra("message", response.message);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(statusIntent);
                } else {
                    super.deliverError(error);
                }
            }

        };

        // Every request built here gets the caller's handler and the retry policy.
        request.setOnCompleteHandler(handler);
        request.setRetryPolicy(getRetryPolicy());

        return request;
    }

    /**
     * Adds a session-expired callback on top of CompleteHandler.
     */
    public interface PlanetApiCompleteHandler extends CompleteHandler {
        public abstract void onSessionExpired();
    }
}
