/*
 * Builds and shows a modal text-input dialog from an inflated layout. A setup callback may adjust
 * the view first, a clear button empties the field, and the OK and Cancel buttons report back
 * through a completion callback. The keyboard is raised once the dialog is shown.
 */
package jp.co.dorrato.planet.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class DialogUtil {


    /**
     * Called once, after inflation and font fixing but before the default text is applied, so any
     * text set here is replaced when defaultText is non-null.
     */
    public interface InputTextDialogOnSetupDelegate {
        void onSetup(View dialogView, EditText editText);
    }

    /**
     * For Cancel, isCanceled is true and inputText is null. For OK, isCanceled is false and
     * inputText is the field's current text, which may be empty.
     */
    public interface InputTextDialogOnCompleteInputDelegate {
        void onCompletedInputText(boolean isCanceled, String inputText);
    }

    /**
     * onCompleteInputDelegate may be null, in which case button taps just close the dialog.
     * Closing it without a button, such as by back press, runs neither button listener, so the
     * delegate is not called then.
     */
    public static void showInputTextDialog(final Activity activity, String defaultText, final InputTextDialogOnSetupDelegate onSetupDelegate, final InputTextDialogOnCompleteInputDelegate onCompleteInputDelegate) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.view_input_text_dialog, null);

        // このViewを中心にフォントリサイズをするよう指定
        ViewUtils.fixRecursive(activity, view);

        // EditText
        final EditText editText = view.findViewById(R.id.editText);
        onSetupDelegate.onSetup(view, editText);

        // デフォルトテキスト
        if (defaultText != null) {
            editText.setText(defaultText);
        }

        // テキストクリアボタン
        ImageButton buttonRemove = view.findViewById(R.id.buttonRemove);
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        // DialogBuilder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        // OKボタン
        builder.setPositiveButton(activity.getString(R.string.common_input_text_dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onCompleteInputDelegate != null) {
                    onCompleteInputDelegate.onCompletedInputText(false, editText.getText().toString());
                }
            }
        });

        // Cancel
        builder.setNegativeButton(activity.getString(R.string.common_input_text_dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onCompleteInputDelegate != null) {
                    onCompleteInputDelegate.onCompletedInputText(true, null);
                }
            }
        });

        // ダイアログ
        AlertDialog dialog = builder.create();
        // The keyboard request waits for the show event so that the EditText is already in a
        // visible window when showSoftInput is called.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // キーボード出す
                Utility.showKeyboard(activity, editText);
            }
        });
        dialog.show();
    }
}
