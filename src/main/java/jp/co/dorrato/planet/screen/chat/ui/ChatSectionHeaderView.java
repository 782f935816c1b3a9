/*
 * Shows a date row in the chat list. The two-argument constructor inflates the header layout and
 * binds mTextViewDate through its @ViewUtils.Outlet annotation, and setDate writes the formatted
 * date into it.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * セクションヘッドのView
 *
 */
public class ChatSectionHeaderView extends RelativeLayout {

    /**
     * Filled by ViewUtils.assignOutlets in the two-argument constructor, in the layout editor too;
     * the other constructors inflate nothing and leave it unset.
     */
    @ViewUtils.Outlet(R.id.textViewDate)
    protected TextView mTextViewDate;

    protected ChatSendViewDelegate mDelegate;
    public void setDelegate(ChatSendViewDelegate delegate) {
        mDelegate = delegate;
    }

    public interface ChatSendViewDelegate {
        // 送信押下の
        // return true で入力ボックスを空にする
        // return false 送信したけど、空にさせない場合
        boolean onTappedSendButton(String message);
    }

    public ChatSectionHeaderView(Context context) {
        super(context);
    }

    public ChatSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 配置するViewをxmlから読み込む
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_chat_section_header, this);
        ViewUtils.assignOutlets(this, layout);
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, layout);
        }
    }

    public ChatSectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the UTC string, the "M/d" pattern and the device's default time zone to DateUtil, so
     * the label follows the local zone.
     */
    public void setDate(String utcDateString) {
        mTextViewDate.setText(DateUtil.convertUtcDateStringToFormat(utcDateString, "M/d", TimeZone.getDefault()));
    }
}
