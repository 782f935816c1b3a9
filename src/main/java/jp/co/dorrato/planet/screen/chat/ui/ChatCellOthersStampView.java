/*
 * Chat row for another member's stamp, with the name and profile picture inherited from
 * ChatCellOthersView. setData maps the message's stamp id to a drawable resource id through the
 * StampManager singleton, shows it, and writes the time as HH:mm in the device's default zone. It
 * has no read indicator and no tap handling on the stamp.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.chat.module.StampManager;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellOthersStampView extends ChatCellOthersView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.imageViewStamp) AsyncLoadImageView mImageViewStamp;

    public ChatCellOthersStampView(final Context context) {
        super(context);
    }

    public ChatCellOthersStampView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatCellOthersStampView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_others_stamp;
    }

    @Override
    public void setData(ChatMessage data) {

        // No URL is built for stamps; the image comes from the resource id that StampManager
        // returns.
        mImageViewStamp.setImageResourceId(StampManager.getInstance().getStampImageResourceIdForImageId(data.attr.stamp));
        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );
    }
}
