/*
 * Overlay panel of photo and posting buttons for the chat screen. show adds it to a parent view at
 * the parent's current size, optionally fading in; hide removes it, optionally after a fade-out.
 * Each button is tied by a ViewUtils.OnClick annotation to a handler that forwards to the
 * delegate. The panel never hides itself, so the delegate must call hide from onClose for the
 * close button to take effect.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatMediaView extends RelativeLayout {
    public interface ChatMediaViewDelegate {
        void onTappedTakePhotoButton();
        void onTappedSelectPhotoButton();
        void onTappedNekoButton();
        void onTappedTwitterButton();
        void onClose();
    }

    /**
     * May be null; every handler below checks it, so taps without a delegate are ignored.
     */
    protected ChatMediaViewDelegate mDelegate;

    public void setDelegate(ChatMediaViewDelegate d) {
        this.mDelegate = d;
    }

    public ChatMediaView(Context context) {
        super(context);
    }

    public ChatMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this two-argument constructor inflates the layout; the others leave the panel
        // empty. With this as the root, inflate attaches the layout's views to this view and
        // returns it, so rootView is the panel itself.
        RelativeLayout rootView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_chat_media, this);

        // setup views
        ViewUtils.assignOutlets(this, rootView);
        // isInEditMode is true in a layout editor preview. There, click wiring is skipped but
        // outlets are still assigned.
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, rootView);
        }
    }

    public ChatMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show(ViewGroup parentView, boolean animated) {
        // Width and height are taken from the parent at this moment; if the parent has not been
        // laid out yet, both are 0.
        parentView.addView(this, parentView.getWidth(), parentView.getHeight());
        if (animated) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(true);
            // A new AlphaAnimation starts on its first frame, so the fade begins when the added
            // view is first drawn. Fill-after holds it at full opacity.
            setAnimation(alphaAnimation);
        }
    }

    public void hide(boolean animated) {

        // When the panel is not attached, as before show or after a non-animated hide, this does
        // nothing.
        if (getParent() == null) return;

        // Stops a fade-in that may still be running, so it does not overlap the fade-out.
        clearAnimation();
        if (animated) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // The panel stays attached for the 300 ms fade and is removed from its parent only
                // when the fade ends.
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup) getParent()).removeView(ChatMediaView.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            setAnimation(alphaAnimation);
        } else {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * buttonReshootPhoto maps to the take-photo callback.
     */
    @ViewUtils.OnClick(R.id.buttonReshootPhoto)
    protected void onTappedTakePhotoButton(View v) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedTakePhotoButton();
        }
    }

    @ViewUtils.OnClick(R.id.buttonSelectPhoto)
    protected void onTappedSelectPhotoButton(View v) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedSelectPhotoButton();
        }
    }

    /**
     * The handler for buttonPostNeko forwards to onTappedNekoButton.
     */
    @ViewUtils.OnClick(R.id.buttonPostNeko)
    protected void onTappedCatCapButton(View v) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedNekoButton();
        }
    }

    @ViewUtils.OnClick(R.id.buttonPostTwitter)
    protected void onTappedTwitterButton(View v) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedTwitterButton();
        }
    }


    /**
     * Only notifies the delegate; the panel stays shown until hide is called.
     */
    @ViewUtils.OnClick(R.id.buttonCloseMediaView)
    protected void onTappedCloseButton(View v) {
        if (this.mDelegate != null) {
            this.mDelegate.onClose();
        }
    }
}
