/*
 * Button that tints its background while pressed. The two-argument constructor reads a highlight
 * color from the HighlightButton styleable, defaulting to half-transparent black, and wraps it in
 * a SRC_ATOP color filter. onTouchEvent lets Button handle each event first, so isPressed is up to
 * date. It then applies the filter on down and move and clears it on up and cancel.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import jp.co.dorrato.planet.R;

/*
 * A button that highlights itself when pressed.
 */
public class HighlightButton extends Button {
    static final int mDefaultHighlightColor = Color.argb(128,0,0,0);
    private PorterDuffColorFilter mHighlightColor;

    public HighlightButton(Context context) {
        super(context);
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.HighlightButton);
        // Index 0 is the first attribute of the HighlightButton styleable.
        int color = styledAttrs.getColor(0, mDefaultHighlightColor);
        styledAttrs.recycle();

        mHighlightColor = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public HighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean ret = super.onTouchEvent(event);

        Drawable background = getBackground();
        if (background != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Sliding the finger off the button clears the pressed state, so the filter
                    // becomes null there and comes back when the finger returns.
                    background.setColorFilter(isPressed() ? mHighlightColor : null);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    background.clearColorFilter();
                    break;

            }
        }
        return ret;
    }
}
