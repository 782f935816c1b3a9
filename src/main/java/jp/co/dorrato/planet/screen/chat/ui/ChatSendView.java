/*
 * An input bar with a text box and four buttons whose taps are passed to a ChatSendViewDelegate.
 * The @ViewUtils.OnClick methods are wired by ViewUtils.setupOnClicks in the two-argument
 * constructor, outside edit mode only. With no delegate set, each tap is ignored and the typed
 * text stays.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * 送信ボックス
 *
 */
public class ChatSendView extends RelativeLayout {
    @ViewUtils.Outlet(R.id.editTextMessage)
    protected EditText mEditTextMessage;

    protected ChatSendViewDelegate mDelegate;
    public void setDelegate(ChatSendViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Only the send callback returns a value, and it decides whether the box is cleared; the other
     * three just report the tap.
     */
    public interface ChatSendViewDelegate {
        // 送信押下の
        // return true で入力ボックスを空にする
        // return false 送信したけど、空にさせない場合
        boolean onTappedSendButton(String message);

        // スタンプボタンタップ
        void onTappedSelectStampButton();

        // 吹き出し選択ボタンタップ
        void onTappedSelectBalloonButton();

        // メディア選択ボタンタップ
        void onTappedMediaButton();
    }

    public ChatSendView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and binds mEditTextMessage; the one- and
     * three-argument constructors leave the view empty.
     */
    public ChatSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 配置するViewをxmlから読み込む
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_chat_send, this);
        ViewUtils.assignOutlets(this, layout);
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, layout);
        }
    }

    public ChatSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sends the text as typed, even when empty; the box is cleared only when the delegate returns
     * true, so returning false leaves the text in place.
     */
    @ViewUtils.OnClick(R.id.buttonSend)
    protected void onTappedSendButton(View button) {
        if (mDelegate != null) {
            if (mDelegate.onTappedSendButton(mEditTextMessage.getText().toString())) {
                // クリアするのが普通
                mEditTextMessage.setText("");
            }
        }
    }

    @ViewUtils.OnClick(R.id.buttonMedia)
    protected void onTappedMediaButton(View button) {
        if (mDelegate != null) {
            mDelegate.onTappedMediaButton();
        }
    }
    @ViewUtils.OnClick(R.id.buttonStamp)
    protected void onTappedSelectStampButton(View button) {
        if (mDelegate != null) {
            mDelegate.onTappedSelectStampButton();
        }
    }

    @ViewUtils.OnClick(R.id.buttonBalloon)
    protected void onTappedSelectBalloonButton(View button) {
        if (mDelegate != null) {
            mDelegate.onTappedSelectBalloonButton();
        }
    }


}
