/*
 * Entry screen with two buttons. One opens the About screen and the other opens the agreement
 * screen that leads to registration. Neither button finishes this activity, so back returns here.
 */
package jp.co.dorrato.planet.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class LoginActivity extends PlanetBaseActivity {

    // **********************************************************************************************
    // ライフサイクル
    // **********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
    }

    // **********************************************************************************************
    // タップイベント
    // **********************************************************************************************
    /**
     * Aboutボタン押下
     *
     * @param v
     */
    @ViewUtils.OnClick(R.id.buttonAbout)
    protected void onTappedAboutButton(View v) {
        // The intent is built on the application context but started from this activity, so no
        // new-task flag is needed.
        Intent i = new Intent(App.getInstance(), AboutActivity.class);
        this.startActivity(i);
    }

    /**
     * 登録/ログインボタン押下
     *
     * @param v
     */
    @ViewUtils.OnClick(R.id.buttonRegisterOrLogin)
    protected void onTappedRegisterOrLoginButton(View v) {
        // Leads to AgreementActivity, where agreement, permissions and an invite code come before
        // RegisterActivity.
        Intent i = new Intent(App.getInstance(), AgreementActivity.class);
        this.startActivity(i);
    }
}
