/*
 * Builds and shows AlertDialogs on the given Context. One form has a single OK button with no
 * callback. The other forms take a ShowAlertDelegate, which supplies both button titles and is
 * called back on the main thread when either button is tapped.
 */
package jp.co.dorrato.planet.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertUtil {

    public interface ShowAlertDelegate {
        void onTappedPositiveButton();
        void onTappedNegativeButton();
        String getPositiveButtonTitle();
        String getNegativeButtonTitle();
    }

    public static void showAlert(Context context, String message) {
        // The null listener means tapping OK only dismisses the dialog, and nothing is called
        // back.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showAlert(Context context, String message, ShowAlertDelegate delegate) {
        // Always non-cancelable, so a back press leaves the dialog open and only the two buttons
        // close it.
        showAlert(context, message, false, delegate);
    }

    /**
     * Shows both buttons with the delegate's titles; cancelable lets a back press close it.
     */
    public static void showAlert(Context context, String message, boolean cancelable, final ShowAlertDelegate delegate) {
        // The delegate must be non-null, and its titles are read once, when the dialog is built;
        // later changes to the titles do not show.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(delegate.getPositiveButtonTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onTappedPositiveButton();
                    }
                })
                .setNegativeButton(delegate.getNegativeButtonTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onTappedNegativeButton();
                    }
                })
                .show();
    }
}
