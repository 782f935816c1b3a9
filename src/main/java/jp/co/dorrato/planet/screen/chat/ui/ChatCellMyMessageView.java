/*
 * Chat row for a text message in a right-pointing balloon, with its time and a read mark or read
 * count beside it. setData picks the balloon style from the message's balloon number, then fills
 * in the body and the HH:mm time. It calls the base class's fixDateTextPos last, passing the date
 * view, that number and the balloon's direction. The two read-state methods each hide the other's
 * indicator.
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
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellMyMessageView extends ChatCellMessageView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.viewMessage) protected ChatMessageBalloonView mViewMessage;
    @ViewUtils.Outlet(R.id.imageViewRead) protected ImageView mImageViewRead;
    @ViewUtils.Outlet(R.id.textViewAlreadyRead) protected TextView mTextViewAlreadyRead;

    public ChatCellMyMessageView(final Context context) {
        super(context);
    }

    public ChatCellMyMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The balloon points right only for cells made through this constructor. The other
        // constructors leave the balloon's default direction, which getDirection later reports to
        // fixDateTextPos.
        mViewMessage.setDirection(ChatMessageBalloonView.BalloonDirection.Right);
    }

    public ChatCellMyMessageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_my_message;
    }

    @Override
    public void setData(ChatMessage data) {

        // An unknown balloon number gives BalloonType.None.
        mViewMessage.setType(ChatMessageBalloonView.BalloonType.valueOf(data.attr.balloonType));
        mViewMessage.setText(data.body);
        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );

        // This passes the raw balloon number, not the mapped BalloonType, so an unknown number
        // reaches fixDateTextPos unchanged even though the balloon shows None.
        fixDateTextPos(mTextViewDate, data.attr.balloonType, mViewMessage.getDirection());
    }

    @Override
    public void setAlreadyRead(boolean flg) {
        // Clears any count text from setAlreadyReadNum; with flg false no read indicator remains.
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
