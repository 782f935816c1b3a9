/*
 * Chat row for another member's text message: a left-pointing balloon plus the name and profile
 * picture from ChatCellOthersView. setData sets the balloon style from the message's balloon
 * number, then the body and the HH:mm time. It calls fixDateTextPos last, with that number and the
 * balloon's direction.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellOthersMessageView extends ChatCellOthersView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.viewMessage) protected ChatMessageBalloonView mViewMessage;

    public ChatCellOthersMessageView(final Context context) {
        super(context);
    }

    public ChatCellOthersMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the Left direction that setData later reads back through
        // getDirection.
        mViewMessage.setDirection(ChatMessageBalloonView.BalloonDirection.Left);
    }

    public ChatCellOthersMessageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_others_message;
    }

    @Override
    public void setData(ChatMessage data) {

        // An unknown balloon number gives BalloonType.None.
        mViewMessage.setType(ChatMessageBalloonView.BalloonType.valueOf(data.attr.balloonType));
        mViewMessage.setText(data.body);
        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );

        // The raw balloon number is passed, so an unknown value reaches fixDateTextPos unchanged
        // while the balloon itself shows None.
        fixDateTextPos(mTextViewDate, data.attr.balloonType, mViewMessage.getDirection());
    }
}
