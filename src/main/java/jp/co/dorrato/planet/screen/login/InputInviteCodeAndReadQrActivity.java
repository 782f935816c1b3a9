/*
 * Base screen that gets an invite code either by scanning a QR code or by typing it. It hands the
 * code to subclasses through onReadQR or onInputtedInviteCode, which do nothing here.
 * showActionSelectDialog offers both routes. Scanning goes through IntentIntegrator and comes back
 * in onActivityResult, where the code is cut out of the scanned text. Typing goes through
 * DialogUtil's text dialog. Empty typed input and unrecognised QR contents raise an alert instead
 * of reaching the hooks.
 */
package jp.co.dorrato.planet.screen.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.DialogUtil;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;

public class InputInviteCodeAndReadQrActivity extends PlanetBaseActivity {

    // **********************************************************************************************
    // アクション
    // **********************************************************************************************
    protected void showActionSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] items = new CharSequence[] {
                "QRコード読み取り",
                "招待コード入力"
        };


        // Item indexes follow the items array: 0 starts a scan and 1 opens the text dialog.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(InputInviteCodeAndReadQrActivity.this);
                    // Uses the CaptureActivityAnyOrientation subclass with the orientation lock
                    // turned off, so the scanner follows device rotation; its result comes back
                    // through onActivityResult.
                    intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                    intentIntegrator.setOrientationLocked(false);
                    intentIntegrator.initiateScan();
                } else if (i == 1) {
                    InputInviteCodeAndReadQrActivity.this.showInputInviteCodeDialog();
                }
            }
        });

        builder.setNegativeButton("キャンセル", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void showInputInviteCodeDialog() {
        String message = "";

        DialogUtil.InputTextDialogOnSetupDelegate setupDelegate= new DialogUtil.InputTextDialogOnSetupDelegate() {
            @Override
            public void onSetup(View dialogView, EditText editText) {
                // Caps typed input at 12 characters and asks for an email-address style keyboard.
                InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(12) };
                editText.setFilters(filters);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        };

        DialogUtil.InputTextDialogOnCompleteInputDelegate completeInputDelegate = new DialogUtil.InputTextDialogOnCompleteInputDelegate() {
            @Override
            public void onCompletedInputText(boolean cancelled, String text) {
                // A cancelled dialog does nothing, while confirming an empty field shows an alert
                // instead of calling the hook.
                if (cancelled == false) {
                    if (!TextUtils.isEmpty(text)) {
                        InputInviteCodeAndReadQrActivity.this.onInputtedInviteCode(text);
                    } else {
                        AlertUtil.showAlert(InputInviteCodeAndReadQrActivity.this,
                                "招待コードを入力してください");
                    }
                }
            }
        };

        DialogUtil.showInputTextDialog(this, message, setupDelegate, completeInputDelegate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from a scan request, so those
        // are ignored. Null contents, as from a cancelled scan, are ignored too.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String resultData = scanResult.getContents();
            if (resultData != null) {
                String inviteCode = "";
                String regex = "planet-chat-app://invitation=(.+)";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(resultData);
                if (m.find()) {
                    inviteCode = m.group(1);
                }

                if (inviteCode.length() != 0) {
                    this.onReadQR(inviteCode);
                } else {
                    AlertUtil.showAlert(this, "認識できないQRコードです");
                }
            }
        }
    }

    // **********************************************************************************************
    // デリゲート
    // **********************************************************************************************
    protected void onInputtedInviteCode(String inviteCode) {
        // サブクラスで実装
    }

    /**
     * Both hooks receive only non-empty codes, since onActivityResult and the text dialog check
     * before calling them.
     */
    protected void onReadQR(String inviteCode) {
        // サブクラスで実装
    }
}
