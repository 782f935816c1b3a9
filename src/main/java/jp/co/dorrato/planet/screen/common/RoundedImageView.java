/*
 * Draws the image as a circle when circle mode is on, otherwise it draws like a plain ImageView.
 * The bitmap is scaled to the view's width, centred vertically and composited over a circle mask
 * in an off-screen bitmap, which is then drawn to the canvas. setCircle switches the mode and
 * triggers a redraw.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
    円形モードではマスク画像を使って画像を円形に切り抜いて描画する。
     */
public class RoundedImageView extends ImageView {
    private boolean mCircle = false;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas){
        // Only a bitmap can be masked; other drawables are drawn as they are.
        if (!mCircle || !(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }

        BitmapDrawable d = (BitmapDrawable) getDrawable();

        if (d == null) return;

        Bitmap srcBmp = d.getBitmap();

        if (srcBmp == null) return;

        int width = getWidth();
        int height = getHeight();

        // The height is scaled by the same factor that fits the width, then centred. For example,
        // a 200x200 view with a 100x50 bitmap gives k=2, dstH=100 and dstY=50, so the target
        // rectangle is (0,50)-(200,150).
        float k = (float)width / srcBmp.getWidth();
        int dstX = 0;
        int dstY = (int) ((float)(height - (int)(srcBmp.getHeight() * k)) / 2.0f);
        int dstW = width;
        int dstH = (int)(srcBmp.getHeight() * k);

        // Bitmap.createBitmap rejects zero dimensions, so nothing is drawn before layout gives the
        // view a size.
        if (width == 0 || height == 0) return;

        // 角丸用マスク画像を生成
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasmask = new Canvas(mask);
        // The circle's diameter equals the view width, with the centre at half the width on both
        // axes.
        canvasmask.drawCircle(width/2, width/2, width/2, new Paint(Paint.ANTI_ALIAS_FLAG));

        Canvas canvasRounded = new Canvas(rounded);
        Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvasRounded.drawBitmap(mask, 0, 0, maskedPaint);
        // The mask is drawn first without a transfer mode; SRC_IN then keeps source pixels only
        // where the mask is opaque.
        maskedPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));
        canvasRounded.drawBitmap(srcBmp, new Rect( 0, 0, srcBmp.getWidth(), srcBmp.getHeight() ), new Rect( dstX, dstY, dstX + dstW, dstY + dstH ), maskedPaint);

        canvas.drawBitmap(rounded, new Rect( 0, 0, width, height ), new Rect( 0, 0, getWidth(), getHeight() ), new Paint(Paint.ANTI_ALIAS_FLAG));
        return;
    }

    public boolean isCircle() {
        return mCircle;
    }

    /**
     * invalidate makes the next onDraw use the new mode.
     */
    public void setCircle(boolean c) {
        mCircle = c;
        invalidate();
    }
}
