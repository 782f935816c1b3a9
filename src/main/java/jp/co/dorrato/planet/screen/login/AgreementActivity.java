/*
 * Terms-of-use screen, opened from LoginActivity, that shows the rules page in a WebView and
 * starts the invite-code flow inherited from InputInviteCodeAndReadQrActivity once the user
 * agrees. Agreeing needs storage and camera permission. The choice dialog opens at once when both
 * are already held, or from onRequestPermissionsResult after they are granted. However the code
 * arrives, typed or scanned, it goes to RegisterActivity.
 */
package jp.co.dorrato.planet.screen.login;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class AgreementActivity extends InputInviteCodeAndReadQrActivity {

    @ViewUtils.Outlet(R.id.webView)
    private WebView mWebView;

    // **********************************************************************************************
    // ライフサイクル
    // **********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_agreement);
    }

    @Override
    protected void onFixedLayout() {
        mViewHeader.setTitle(this.getString(R.string.header_title_agreement));

        mWebView.loadUrl("http://contents.example/Planet/app/rule.html");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 20482 is the request code onTappedAgreeButton passes when asking for permissions. If any
        // permission is denied, nothing is shown and the user has to tap agree again.
        if (requestCode == 20482) {
            if (Utility.hasAllPermissionsGranted(grantResults)) {
                this.showActionSelectDialog();
            }
        }
    }

    @ViewUtils.OnClick(R.id.buttonAgreement)
    protected void onTappedAgreeButton(View v) {
        // パーミッション許可の場合アクション選択ダイアログを表示する
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        // Both permissions must already be granted to skip the request.
        if (Utility.checkPermissions(this, permissions)) {
            this.showActionSelectDialog();
        } else {
            Utility.requestPermissions(this, permissions, 20482);
        }
    }

    /**
     * 招待コード入力完了後イベント
     *
     * @param inviteCode
     */
    @Override
    protected void onInputtedInviteCode(String inviteCode) {
        this.showRegisterScreen(inviteCode);
    }

    /**
     * QR読み込み完了後イベント
     *
     * @param inviteCode
     */
    @Override
    protected void onReadQR(String inviteCode) {
        this.showRegisterScreen(inviteCode);
    }

    /**
     * The code travels as the string extra "inviteCode". This activity is not finished, so back
     * from registration returns here.
     */
    protected void showRegisterScreen(String inviteCode) {
        Intent i = new Intent(App.getInstance(), RegisterActivity.class);
        i.putExtra("inviteCode", inviteCode);
        this.startActivity(i);
    }

}
