/*
 * Chat row for a stamp. setData asks the StampManager singleton for the drawable resource id of
 * the message's stamp id, shows it, and writes the time as HH:mm in the device's default time
 * zone. Unlike the asset cells, it builds no URL and adds no tap or long-press handling.
 * setAlreadyRead shows a single read mark and setAlreadyReadNum a count; each hides the other, so
 * the last call wins.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.chat.module.StampManager;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellMyStampView extends ChatCellMessageView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.imageViewStamp) protected AsyncLoadImageView mImageViewStamp;
    @ViewUtils.Outlet(R.id.imageViewRead) protected ImageView mImageViewRead;
    @ViewUtils.Outlet(R.id.textViewAlreadyRead) protected TextView mTextViewAlreadyRead;

    public ChatCellMyStampView(final Context context) {
        super(context);
    }

    public ChatCellMyStampView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatCellMyStampView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_my_stamp;
    }

    @Override
    public void setData(ChatMessage data) {

        // The stamp is shown from a resource id, not a URL, so no request address is built here.
        mImageViewStamp.setImageResourceId(StampManager.getInstance().getStampImageResourceIdForImageId(data.attr.stamp));
        // With TimeZone.getDefault(), the same message shows different times on devices set to
        // different zones.
        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );
    }

    @Override
    public void setAlreadyRead(boolean flg) {
        // Clears any count text from setAlreadyReadNum; with flg false nothing is shown.
        mTextViewAlreadyRead.setVisibility(View.GONE);
        mImageViewRead.setVisibility(flg ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAlreadyReadNum(int num, int max) {
        // Shows the count text instead of the single read mark, e.g. "3/5" for 3 of 5.
        mImageViewRead.setVisibility(View.GONE);

        mTextViewAlreadyRead.setText(String.format("%d/%d", num, max));
        mTextViewAlreadyRead.setVisibility(View.VISIBLE);
    }
}
