/*
 * Image button that tints itself with a colour filter while pressed or while flagged as
 * highlighted. The tint colour comes from the HighlightButton XML attribute, or a semi-transparent
 * black default. setHighlight stores a lasting highlight flag. onTouchEvent re-applies the filter
 * on each touch step, so releasing the press falls back to whatever the flag says.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import jp.co.dorrato.planet.R;

public class HighlightImageButton extends ImageButton {
    /**
     * Alpha 128 of 255 gives black at about half opacity, used when the layout sets no colour.
     */
    static final int mDefaultHighlightColor = Color.argb(128, 0, 0, 0);
    private boolean mHighlight = false;
    private PorterDuffColorFilter mHighlightColor;

    public HighlightImageButton(Context context) {
        super(context);
    }

    public HighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HighlightButton);
        // Index 0 is the first attribute of the HighlightButton styleable.
        int highlightColor = array.getColor(0, mDefaultHighlightColor);
        array.recycle();
        // SRC_ATOP paints the colour only over the image's non-transparent pixels, so the button's
        // shape is kept.
        mHighlightColor = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
    }

    public HighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlight(boolean flg) {
        mHighlight = flg;
        if (mHighlight) {
            setColorFilter(mHighlightColor);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull  MotionEvent event) {
        // Runs first so the pressed state reflects this event before the filter is chosen below.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Tints while pressed, and otherwise keeps the tint only if highlighted; a null
                // filter removes any tint.
                setColorFilter(isPressed() ? mHighlightColor : mHighlight ? mHighlightColor : null);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the press tint is dropped, and only the highlight flag
                // decides.
                if (mHighlight) {
                    setColorFilter(mHighlightColor);
                } else {
                    clearColorFilter();
                }
                break;

        }
        return result;
    }
}
