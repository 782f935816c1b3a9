/*
 * Builds and sends one Volley string request per execute call from values that subclasses supply:
 * method, endpoint, constants, timeout, caching and optional auth headers. execute stores the
 * parameter object first, because createRequest reads it at once to build the GET query string.
 * Body parameters and headers are read later, when Volley sends the request. Results reach a
 * CompleteHandler through StringRequestEx rather than Volley listeners. Requests go to the
 * caller's queue or, if none is given, to the application's shared queue.
 */
package jp.co.dorrato.zzlib.api.core;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import jp.co.dorrato.zzlib.ZzApp;
import jp.co.dorrato.zzlib.util.AppUtil;

//
// TODO: Http の METHOD とか POST と PUT の違いとか調べてない。調べよ。
//

public abstract class ZzApiBase {

    /**
     * Static, so all API objects share it; it is filled lazily from ZzApp on first use.
     */
    protected static RequestQueue mDefaultQueue;

    protected Context mContext;
    protected ZzApiParamBase mRequestParam;

    public ZzApiBase() {
        super();
        mContext = ZzApp.getInstance();
    }
    public ZzApiBase(Context context) {
        mContext = context;
    }

    public RequestQueue getDefaultQueue() {
        if (mDefaultQueue == null) {
            mDefaultQueue = ZzApp.getRequestQueue();
        }

        return mDefaultQueue;
    }

    /**
     * Creates a new queue on every call rather than reusing one.
     */
    public static RequestQueue getQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    public void execute(
        RequestQueue queue
        , ZzApiParamBase requestParam
        , CompleteHandler handler) {

        mRequestParam = requestParam;

        Request<?> request = createRequest(handler);
        // Volley response caching stays off unless a subclass overrides onSetShouldCache.
        request.setShouldCache(onSetShouldCache());

        if (queue == null) {
            getDefaultQueue().add(request);
        } else {
            queue.add(request);
        }
    }

    public Request<?> createRequest(CompleteHandler handler) {
        // HTTP のヘッダやパラメータのセットはこのクラスがやるので StringRequestEx を使う。
        // TODO: パラメータ等のセットが整理したら単純に String Request 使っても OK な気もする。

        StringRequestEx request = new StringRequestEx(getMethod(), getRequestUrl(), null, null) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map is built on each call, so auth entries added below never carry into
                // later requests, and putAll lets auth entries replace app headers of the same
                // name.
                HashMap<String, String> headers = ZzApiBase.this.getHttpHeader();

                if (isNeededAuthData()) {
                    headers.putAll(onSetAuthData());
                }

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Read when Volley builds the body, so it reflects mRequestParam at send time, not
                // at creation.
                return mRequestParam == null ? null : mRequestParam.toMap();
            }
        };
        request.setOnCompleteHandler(handler);
        request.setRetryPolicy(getRetryPolicy());

        return request;
    }

    /**
     * RetryPolicy
     * タイムアウトとリトライ回数を指定したポリシーを返す。
     * @return
     */
    public RetryPolicy getRetryPolicy() {
        // With the defaults, the first attempt times out after 30000 ms and one retry is allowed,
        // its timeout grown by the default backoff multiplier.
        return new DefaultRetryPolicy(
            getTimeoutMs()
            , getMaxNumRetries()
            , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
    protected int getTimeoutMs() { return onSetTimeoutInterval(); }
    /**
     * Counts retries after the first attempt, so up to two attempts are made.
     */
    protected int getMaxNumRetries() { return 1; }

    public abstract ZzApiConstsBase getConsts();

    // override 推奨メソッド
    // ======================================
    public abstract int getMethod();
    public abstract String getRequestEndpoint();
    public int onSetTimeoutInterval() { return 30000; }
    public boolean onSetShouldCache() { return false; }

    public String getUserAgent() {
        // %VERSION%, %MODEL%, %OSVERSION% などのキーワードを差し替えたもの
        String userAgentFormat = getConsts().getUserAgentFormat();

        // With the default format and values "1.2", "X" and "21", this yields "ZzApi/1.2
        // (Android/X/21)".
        userAgentFormat = userAgentFormat.replace("%VERSION%", AppUtil.getAppVersionName(mContext));
        userAgentFormat = userAgentFormat.replace("%MODEL%", AppUtil.getModel());
        userAgentFormat = userAgentFormat.replace("%OSVERSION%", AppUtil.getApiLevelString());

        return userAgentFormat;
    }

    public String getRequestUrl() {
        String url = makeUrl();

        // Method が GET の場合は QueryString へのパラメータの付け替えをしなくちゃいけないので
        // GET の場合のみここでパラメータを付け替える
        //
        if (getMethod() == Request.Method.GET && mRequestParam != null) {
            // Keys and values are URL encoded and joined in map iteration order. For example,
            // {a=1, b=x y} gives "?a=1&b=x%20y". A null or empty map still appends a bare "?".
            StringBuilder sb = new StringBuilder();

            Map<String, String> params = mRequestParam.toMap();
            if (params != null) {
                for(Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() != 0) sb.append("&");
                    sb.append(String.format("%s=%s", Uri.encode(e.getKey()), Uri.encode(e.getValue())));
                }
            }

            // makeUrl's result is expected to carry no query of its own, since this branch adds a
            // "?" in every case.
            sb.insert(0, "?");

            url = url + sb.toString();
        }

        return url;
    }

    public String makeUrl() {
        return getConsts().getApiUrl(getRequestEndpoint());
    }

    /**
     * アプリ独自に使うヘッダ。
     * @return
     */
    public HashMap<String, String> getHttpHeader() {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The device id comes from the application instance, not from mContext.
        headers.put("X-UUID", AppUtil.getDeviceUid(ZzApp.getInstance()));
        headers.put("USER-AGENT", getUserAgent());
        headers.put("Accept-Language", "ja");
        headers.put("Content-type", "application/x-www-form-urlencoded");
        return headers;
    }

    // 認証ヘッダが必要な時。
    public boolean isNeededAuthData() { return false; }
    public Map<String, String> onSetAuthData() {
        Map<String, String> authData = new HashMap<String, String>();
        // Empty by default, so enabling isNeededAuthData alone adds no headers.
        return authData;
    }
    // ======================================

    public interface CompleteHandler {
        public void onSucceeded(NetworkResponse response, String responseString);
        public void onFailed(NetworkResponse response, VolleyError error);
    }
    public interface ApiOnCompleteHandler { public void onComplete(boolean isOk); }
    public interface ApiOnCompleteWithResponseHandler { public void onComplete(boolean isOk, ZzApiResponseBase response); }

    /**
     * Keeps the raw NetworkResponse from parsing so success callbacks receive the status and
     * headers along with the body string; a handler must be set before delivery, as createRequest
     * does.
     */
    public class StringRequestEx extends StringRequest {
        private NetworkResponse mNetworkResponse;
        private CompleteHandler mCompleteHandler;
        public void setOnCompleteHandler(CompleteHandler handler) {
            mCompleteHandler = handler;
        }
        public NetworkResponse getResponse() {
            return mNetworkResponse;
        }

        public StringRequestEx(
            int method
            , String url
            , Response.Listener<String> listener
            , Response.ErrorListener errorListener) {

            super(method, url, listener, errorListener);
        }

        protected void deliverResponse(String response) {
            mCompleteHandler.onSucceeded(mNetworkResponse, response);
        }

        @Override
        public void deliverError(VolleyError error) {
            // error.networkResponse is null when no response arrived, such as on a timeout or a
            // lost connection.
            mCompleteHandler.onFailed(error.networkResponse, error);
        }

        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Volley calls this on a worker thread before deliverResponse, which is how the stored
            // response is available there.
            mNetworkResponse = response;
            return super.parseNetworkResponse(response);
        }
    }
}
