// Stand-in for Twitter Kit's TwitterApiClient: builds the caller's Retrofit service interfaces on
// the base URL from the system property "twitter.apiBaseUrl" (default https://api.twitter.com/),
// sending the session's token as Authorization: OAuth oauth_token="<token>". Callbacks run on the
// main thread, as in the real library.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        final String token = session.getAuthToken();
        OkHttpClient client = BASE_CLIENT.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .header("Authorization", "OAuth oauth_token=\"" + token + "\"")
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        this.retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("twitter.apiBaseUrl", "https://api.twitter.com/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }
}
