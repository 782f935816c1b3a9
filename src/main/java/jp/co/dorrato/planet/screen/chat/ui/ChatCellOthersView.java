/*
 * Base for chat rows that carry a sender name and a round profile picture; each subclass still
 * supplies its own layout and setData. A tap on the picture goes through
 * mImageViewProfileOnClickListener to the delegate, which receives this cell so it can tell which
 * row was tapped. Callers fill the header with setName, setNameVisibility, setIsStaff and
 * setProfileImage, separately from setData.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

abstract public class ChatCellOthersView extends ChatCellMessageView {
    public interface ChatCellOthersViewDelegate {
        void onTappedProfileImage(ChatCellOthersView view);
    }

    /**
     * May stay null; taps on the profile picture are then ignored.
     */
    private ChatCellOthersViewDelegate mDelegate;

    public void setDelegate(ChatCellOthersViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    @ViewUtils.Outlet(R.id.textViewName) protected TextView mTextViewName;
    @ViewUtils.Outlet(R.id.imageViewProfile) protected AsyncLoadImageView mImageViewProfile;

    public ChatCellOthersView(final Context context) {
        super(context);
    }

    /**
     * Because this is a field initializer, the listener already exists when the two-argument
     * constructor attaches it below.
     */
    protected View.OnClickListener mImageViewProfileOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null) {
                mDelegate.onTappedProfileImage(ChatCellOthersView.this);
            }
        }
    };

    public ChatCellOthersView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mImageViewProfile.setCircleMode(true);
        // Round cropping and the tap listener are set only on cells created through this
        // constructor.
        mImageViewProfile.setOnClickListener(mImageViewProfileOnClickListener);
    }

    public ChatCellOthersView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setName(String v) {
        mTextViewName.setText(v);
    }

    public void setNameVisibility(int v) {
        mTextViewName.setVisibility(v);
    }

    public void setIsStaff(boolean flg) {
        // Staff names get one fixed colour and everyone else another; calling again with the other
        // flag switches it back.
        mTextViewName.setTextColor(Color.parseColor( flg ? "#a85b6b" : "#191919"));
    }


    public void setProfileImage(String path) {
        // An empty path clears any picture left from an earlier use of the cell. A null path
        // throws NullPointerException at length().
        if (path.length()>0) {
            mImageViewProfile.load(path, 0);
        } else {
            mImageViewProfile.clearImage();
        }
    }

    @Override
    abstract public void setData(ChatMessage data);
}
