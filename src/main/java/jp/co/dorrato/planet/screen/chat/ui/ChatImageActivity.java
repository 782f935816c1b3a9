/*
 * Screen that shows one chat image scaled to fit its content area. It reads the "imagePath" extra
 * set by the asset chat cells and starts loading that URL once the base activity reports its
 * layout as fixed. In the load callback it resizes the image view to the largest size that keeps
 * the aspect ratio inside mLayoutContentsWrap, and only then reveals it.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatImageActivity extends PlanetBaseActivity {
    @ViewUtils.Outlet(R.id.imageViewChat) AsyncLoadImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chat_image);
        // INVISIBLE keeps the view out of sight until onLoadedImage has sized it and set it
        // VISIBLE.
        findViewById(R.id.imageViewChat).setVisibility(View.INVISIBLE);
    }

    protected AsyncLoadImageView.AsyncLoadImageViewDelegate asyncLoadImageViewDelegate = new AsyncLoadImageView.AsyncLoadImageViewDelegate() {

        @Override
        public void onLoadedImage(AsyncLoadImageView view) {
            Bitmap bmp = mImageView.getImageBitmap();
            int w = bmp.getWidth();
            int h = bmp.getHeight();

            int sw = mLayoutContentsWrap.getWidth();
            int sh = mLayoutContentsWrap.getHeight();

            // Fits the whole image in the area: the smaller of the two scales. An 800x600 image in
            // a 1080x1600 area scales by 1.35 to 1080x810.
            double scale = Math.min((double) sw / w, (double) sh / h);

            // The casts truncate. A 1000x333 image in a 1080x1600 area scales by 1.08 to 1080 by
            // 359.64, which is stored as 359.
            int dstW = (int)(w * scale);
            int dstH = (int)(h * scale);

            mImageView.getLayoutParams().width = dstW;
            mImageView.getLayoutParams().height = dstH;
            mImageView.setSize(dstW, dstH);
            mImageView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onFixedLayout() {
        Intent i = getIntent();
        String imagePath = i.getStringExtra("imagePath");
        if (imagePath != null) {
            // With no extra nothing is loaded, and the view stays invisible.
            mImageView.load(imagePath, 0, asyncLoadImageViewDelegate);
        }
    }
}
