/*
 * Authorizes with Twitter and passes the Twitter user id, together with the "inviteCode" extra
 * from the launching intent, to ApiTwitterLogin. On an OK answer it stores the auth token and user
 * id through Common, then replaces itself with ProfileSettingActivity. Every failure ends in an
 * alert, and the screen stays open.
 */
package jp.co.dorrato.planet.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.modules.auth.ApiTwitterLogin;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * Registration: Twitter sign-in, then login/tw with the invite code, then the profile setting.
 */
public class RegisterActivity extends PlanetBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);
    }

    @ViewUtils.OnClick(R.id.buttonTwitterLogin)
    protected void onTappedTwitterLoginButton(View v) {
        // The callback reports back on this activity, and success passes only the Twitter user id
        // on to login().
        new TwitterAuthClient().authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                login(result.data.getUserId());
            }

            @Override
            public void failure(TwitterException e) {
                AlertUtil.showAlert(RegisterActivity.this, "Twitterでのログインに失敗しました");
            }
        });
    }

    protected void login(long twitterUserId) {
        ApiTwitterLogin.Param param = new ApiTwitterLogin.Param();
        // Null when the launching intent carries no "inviteCode" extra.
        param.inviteCode = getIntent().getStringExtra("inviteCode");
        param.twitterUserId = twitterUserId;

        // Both completion paths hide this indicator before doing anything else.
        Common.showIndicator(this);
        new ApiTwitterLogin().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String body) {
                Common.hideIndicator();
                ApiTwitterLogin.Response result = new ApiTwitterLogin.Response(body);
                if (result.responseIsOK()) {
                    // Saved before the next screen starts, so isAuthenticated() is already true
                    // there.
                    Common.saveAuthToken(result.authToken);
                    Common.saveUserId(result.planetUserId);
                    startActivity(new Intent(App.getInstance(), ProfileSettingActivity.class));
                    // Finishing removes this screen from the back stack, so back does not return
                    // to registration.
                    finish();
                } else {
                    // The server's own message is shown when the answer is not OK.
                    AlertUtil.showAlert(RegisterActivity.this, result.message);
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                Common.hideIndicator();
                // The failure path shows only a generic text.
                AlertUtil.showAlert(RegisterActivity.this, "Error");
            }
        });
    }
}
