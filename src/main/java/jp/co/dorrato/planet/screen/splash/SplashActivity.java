/*
 * Shows the splash layout, waits one second after layout, then routes to the main screen or the
 * login screen. A stored session that is authenticated and has a completed profile is rechecked
 * through ApiTokenCheck. Only an OK reply leads to MainActivity; a non-OK reply, a network failure
 * or no session leads to LoginActivity. For its whole life the activity listens for a local
 * maintenance broadcast and shows that broadcast's message as an alert.
 */
package jp.co.dorrato.planet.screen.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.modules.auth.ApiTokenCheck;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.planet.screen.login.LoginActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;

public class SplashActivity extends PlanetBaseActivity {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // ライフサイクル
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // メンテナンス中ブロードキャストを監視する
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(mUnderMaintenanceBroadcastReceiver, new IntentFilter("NOTIFICATION_NAME_UNDER_MAINTENANCE"));
    }

    @Override
    protected void onFixedLayout() {
        // A Handler created on the main thread posts to the main looper, so showNextScreen runs on
        // the UI thread 1000 ms after layout is fixed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showNextScreen();
            }

        }, 1000);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 画面遷移
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 次の画面を表示する.
     */
    protected void showNextScreen() {
        // アプリケーション認証を確認する
        if (Common.isAuthenticated() && Common.isCompletedProfileSetting()) {
            final ApiTokenCheck api = new ApiTokenCheck();
            api.execute(null, new ApiTokenCheck.Param(), new ZzApiBase.CompleteHandler() {
                @Override
                public void onSucceeded(NetworkResponse response, String body) {
                    final ApiTokenCheck.Response result = new ApiTokenCheck.Response(body);
                    if (result.responseIsOK()) {
                        // The refreshed token is stored only when the returned user id equals the
                        // saved one. MainActivity opens in both cases.
                        if (result.userId == Common.loadUserId()) {
                            Common.saveAuthToken(result.authToken);
                        }
                        showScreen(MainActivity.class);
                    } else {
                        showScreen(LoginActivity.class);
                    }
                }

                @Override
                public void onFailed(NetworkResponse response, VolleyError error) {
                    showScreen(LoginActivity.class);
                }
            });
        } else {
            showScreen(LoginActivity.class);
        }
    }

    /**
     * 指定された画面を開く.
     *
     * @param clazz 画面定義
     */
    protected void showScreen(Class<?> clazz) {
        // Calling finish() after starting the next screen removes the splash from the back stack,
        // so Back does not return to it.
        final Intent intent  = new Intent(getApplicationContext(), clazz);
        startActivity(intent);
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 通信
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * メンテナンス中ブロードキャストレシーバ.
     */
    protected BroadcastReceiver mUnderMaintenanceBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            // TextUtils.isEmpty is true for both null and empty strings, so a broadcast without a
            // message shows nothing.
            if (!TextUtils.isEmpty(message)) {
                AlertUtil.showAlert(SplashActivity.this, message);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(mUnderMaintenanceBroadcastReceiver);
    }
}
