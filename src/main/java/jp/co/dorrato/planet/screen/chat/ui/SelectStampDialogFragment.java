/*
 * Shows a stamp picker in an AlertDialog and reports the result to a delegate. onCreateDialog
 * builds a SelectStampView as the dialog body. When the dialog is shown, it selects the first
 * stamp type, which also builds that type's image grid. OK passes the chosen stamp image id to the
 * delegate, and Cancel calls onCancel. Both button listeners skip a null delegate, so setDelegate
 * must be called for either button to report anything.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class SelectStampDialogFragment extends DialogFragment {

    protected SelectStampView mView;

    /**
     * OK handler: getSelectedStampImageId returns null until an image cell has been tapped,
     * because the image index starts at -1 and is reset on every type change. Pressing OK with
     * nothing picked therefore closes the dialog without calling the delegate.
     */
    protected DialogInterface.OnClickListener mOnClickOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
            if (mDelegate != null) {
                String stampImageId = mView.getSelectedStampImageId();
                if (stampImageId != null) {
                    mDelegate.onSelected(mView.getSelectedStampImageId());
                }
            }
        }
    };

    protected DialogInterface.OnClickListener mOnClickCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
            if (mDelegate != null) {
                mDelegate.onCancel();
            }
        }
    };


    /**
     * Callback contract for the host; onSelected is only reached after the id was checked to be
     * non-null.
     */
    public interface delegate {
        void onSelected(String stampImageId);
        void onCancel();
    }

    protected delegate mDelegate;
    public void setDelegate(delegate d) {
        mDelegate = d;
    }

    public static SelectStampDialogFragment newInstance() {
        return new SelectStampDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // リソースからViewを生成
        mView = new SelectStampView(getActivity(), null);
        ViewUtils.fixRecursive(getActivity(), mView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Stamp")
                .setView(mView)
                .setPositiveButton("OK", mOnClickOkListener)
                .setNegativeButton("Cancel", mOnClickCancelListener);
        Dialog dialog = builder.create();

        // Type 0 is selected in onShow, not here. Each time the dialog appears, the first tab is
        // highlighted and the grid is rebuilt with no image selected.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mView.setSelectedTypeIndex(0, true);
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ZzLog.d("onAttach");
    }

    public void onDetach() {
        super.onDetach();
    }

}
