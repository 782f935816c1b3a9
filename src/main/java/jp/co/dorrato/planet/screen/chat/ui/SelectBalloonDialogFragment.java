/*
 * Shows a SelectBalloonView inside an AlertDialog titled "Bubbles" and reports the result to a
 * delegate. OK sends the view's selected index through onSelected, and Cancel calls onCancel. The
 * view is created anew in onCreateDialog, so each dialog starts at index 0 and the OK listener
 * reads the current dialog's view.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.dorrato.zzlib.util.ViewUtils;

public class SelectBalloonDialogFragment extends DialogFragment {

    protected SelectBalloonView mView;
    protected delegate mDelegate;
    public void setDelegate(delegate delegate) {
        mDelegate = delegate;
    }

    public static SelectBalloonDialogFragment newInstance() {
        return new SelectBalloonDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Uses the two-argument constructor with null attributes, since only that constructor
        // inflates the balloon buttons.
        mView = new SelectBalloonView(getActivity(), null);
        ViewUtils.fixRecursive(getActivity(), mView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Bubbles")
                .setView(mView)
                .setPositiveButton("OK", mOnClickOkListener)
                .setNegativeButton("Cancel", mOnClickCancelListener)
        ;

        Dialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected DialogInterface.OnClickListener mOnClickOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mDelegate != null) {
                // The index is the chosen button's position in SelectBalloonView's list: 0 for the
                // first balloon through 9 for the tenth.
                mDelegate.onSelected(mView.getSelectedIndex());
            }
        }
    };

    protected DialogInterface.OnClickListener mOnClickCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mDelegate != null) {
                mDelegate.onCancel();
            }
        }
    };


    /**
     * Receives the dialog's result; closing with back or an outside touch runs neither button
     * listener, so neither method is called then.
     */
    public interface delegate {
        void onSelected(int result);
        void onCancel();
    }



}
