/*
 * Shows an image from a resource, a bitmap or a URL, with a progress bar while a URL loads. URLs
 * go through the app's Volley ImageLoader and image cache. load records the requested path, and
 * any callback whose path no longer matches is ignored, so only the latest request paints. A 302
 * response is followed through its Location header up to four times, and the final bitmap is also
 * cached under the first URL. Successful results pass through onLoadedImage, which may resize the
 * inner image view or this view according to mFitMode, and the delegate is told 100 ms later.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.net.HttpURLConnection;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * 非同期でImageViewに画像を読み込むためのViewです。
 *
 * Scalingモードと、ハンドラなど設定できます。
 *
 * ProgressBar、キャッシュについてもサポートします。
 *
 */
public class AsyncLoadImageView extends RelativeLayout {

    @ViewUtils.Outlet(R.id.imageView)
    private RoundedImageView mImageView;

    @ViewUtils.Outlet(R.id.progressBar)
    private ProgressBar mProgressBar;

    protected String mLoadingImagePath;
    /**
     * First URL of a redirect chain, used as the cache key for the final bitmap.
     */
    protected String mOriginalImagePath;

    /**
     * With None, onLoadedImage changes no sizes and only sets the bitmap.
     */
    protected FitMode mFitMode = FitMode.None;

    public enum FitMode {
        FitToImage,
        FitToParent,
        FitToParentWidth,
        FitToParentHeight,
        WrapImage,  // 縦横比を保ったまま元のサイズ内に収め、View自体も画像サイズに合わせる。
        None,
    }

    public interface AsyncLoadImageViewDelegate {
        void onLoadedImage(AsyncLoadImageView view);
    }

    protected int mRedirectCnt = 0; // リダイレクト数（無限ループ防止）。

    /**
     * Bounds the WrapImage mode fits into, taken from this view's layout params on first use; 0
     * means not yet captured.
     */
    protected int mDefaultWidth = 0;
    protected int mDefaultHeight = 0;

    public AsyncLoadImageView(Context context) {
        super(context);
    }

    public AsyncLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_asyncloadimage, this);
        if (!isInEditMode()) {
            ViewUtils.assignOutlets(this, layout);
            ViewUtils.setupOnClicks(this, layout);
        }
    }

    public AsyncLoadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    public void setImageBitmap(Bitmap bm) {
        mLoadingImagePath = null;
        mProgressBar.setVisibility(INVISIBLE);
        mImageView.setImageBitmap(bm);
    }
    /**
     * Only works while the image view holds a BitmapDrawable, as after setImageBitmap or a
     * completed load.
     */
    public Bitmap getImageBitmap() { return ((BitmapDrawable)mImageView.getDrawable()).getBitmap(); }
    public void setImageResourceId(int resourceId) {
        mLoadingImagePath = null;
        mProgressBar.setVisibility(INVISIBLE);
        mImageView.setImageResource(resourceId);
    }
    /**
     * Unlike the two setters above, this leaves the progress bar's visibility as it is.
     */
    public void clearImage() {
        mLoadingImagePath = null;
        mImageView.setImageBitmap(null);
    }



    /**
     * load
     *
     * Load image from URL and view it.
     */
    public void load(final String imagePath, final int substituteImageResourceId, final AsyncLoadImageViewDelegate delegate) {
        clearImage();
        // Records the latest requested path. Results for any other path are ignored, so an older
        // request finishing late cannot replace a newer image; setting an image directly clears it.
        mLoadingImagePath = imagePath;

        mProgressBar.setVisibility(INVISIBLE);

        // The substitute is shown at once only for an empty path with a positive resource id. An
        // empty path with no substitute still goes to the loader.
        if (TextUtils.isEmpty(imagePath) && substituteImageResourceId > 0) {
            mImageView.setImageResource(substituteImageResourceId);
        }
        else {
            // The spinner is shown only when Volley has no full-size (0, 0) cached entry for the
            // path.
            if (!App.getImageLoader().isCached(imagePath, 0, 0)) {
                mProgressBar.setVisibility(VISIBLE);
            }

            // The app cache is also read directly by raw path, which finds a bitmap stored under
            // the first URL of a redirect chain. On a hit the view paints synchronously and the
            // loader is skipped.
            if (App.getImageCache().getBitmap(imagePath) != null) {
                mProgressBar.setVisibility(GONE);
                onLoadedImage(App.getImageCache().getBitmap(imagePath));
                notifyOnLoadedImage(delegate);
            }
            else {
                App.getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!TextUtils.equals(mLoadingImagePath, imagePath)) {
                            return;
                        }
                        // Only HTTP 302 is followed. Other errors, and a 302 without a Location
                        // header or past the limit, fall through to the substitute image.
                        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            if (mRedirectCnt == 0) {
                                // （１つ目の）リダイレクトの場合、もと画像パスを記録しておく。
                                mOriginalImagePath = mLoadingImagePath;
                            }
                            mRedirectCnt++;

                            // リダイレクト数が上限未満の場合のみ、Locationヘッダのリダイレクト先を再ロードする。
                            if (mRedirectCnt < 5) {
                                // リダイレクト処理
                                String redirectUrl = null;
                                if (error.networkResponse.headers != null) {
                                    redirectUrl = error.networkResponse.headers.get("Location");
                                }
                                if (redirectUrl != null) {
                                    // The recursive call makes the redirect URL the current path,
                                    // while mRedirectCnt and mOriginalImagePath carry over. For
                                    // example, A → 302 → B → 302 → C leaves the count at 2, and
                                    // C's bitmap is cached under A.
                                    load(redirectUrl, substituteImageResourceId, delegate);
                                    return;
                                }
                            }
                        }
                        // The chain ends here, so the next load starts a new count.
                        mRedirectCnt = 0;
                        // With no substitute the view stays empty, because clearImage ran at the
                        // start of load.
                        if (substituteImageResourceId > 0) {
                            mImageView.setImageResource(substituteImageResourceId);
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Every call, including Volley's immediate one for an uncached URL (which
                        // has a null bitmap), schedules hiding the spinner 600 ms later. The bmp
                        // check below waits for the real image.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                mProgressBar.setVisibility(INVISIBLE);
                            }
                        }, 600);
                        if (TextUtils.equals(mLoadingImagePath, imagePath)) {
                            Bitmap bmp = response.getBitmap();
                            if (bmp != null) {
                                onLoadedImage(bmp);

                                // キャッシュを保存（リダイレクトがあった場合、最終的な画像をもとのキーに保存しキャッシュを再利用する。）
                                if (mRedirectCnt > 0) {
                                    mRedirectCnt = 0;
                                    App.getImageCache().putBitmap(mOriginalImagePath, bmp);
                                }
                                notifyOnLoadedImage(delegate);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Each resize branch needs MarginLayoutParams on the inner image view; otherwise only the
     * bitmap is set. FitToImage uses the bitmap's pixel size. FitToParent copies the parent's
     * layout width and height, which may be MATCH_PARENT or WRAP_CONTENT constants instead of
     * pixels. FitToParentWidth, FitToParentHeight and None change no sizes.
     */
    protected void onLoadedImage(Bitmap bmp) {
        if (mImageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            if (mFitMode == FitMode.FitToImage) {
                if (bmp != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)(mImageView.getLayoutParams());
                    lp.width = bmp.getWidth();
                    lp.height = bmp.getHeight();
                    mImageView.setLayoutParams(lp);
                }
            } else if (mFitMode == FitMode.FitToParent) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (mImageView.getLayoutParams());
                lp.width = ((ViewGroup)this.getParent()).getLayoutParams().width;
                lp.height = ((ViewGroup)this.getParent()).getLayoutParams().height;
                mImageView.setLayoutParams(lp);
            } else if (mFitMode == FitMode.WrapImage) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (mImageView.getLayoutParams());

                // The bounds are captured once, so later loads fit into the original box and not
                // into the size a previous image shrank it to.
                if (mDefaultWidth == 0 || mDefaultHeight == 0) {
                    mDefaultWidth = layoutParams.width;
                    mDefaultHeight = layoutParams.height;
                }

                // Uses the smaller ratio so the image fits both bounds, enlarging it when the
                // ratio exceeds 1. For example, a 200x100 box and a 400x100 bitmap give wscale 0.5
                // and hscale 1.0, so the scale is 0.5 and the result is 200x50.
                float wscale = (float)mDefaultWidth / (float)bmp.getWidth();
                float hscale = (float)mDefaultHeight / (float)bmp.getHeight();
                float scale = (hscale < wscale) ? hscale : wscale;

                int imgw = (int)(bmp.getWidth() * scale);
                int imgh = (int)(bmp.getHeight() * scale);

                lp.width = imgw;
                layoutParams.width = imgw;
                lp.height = imgh;
                layoutParams.height = imgh;
                mImageView.setLayoutParams(lp);
                this.setLayoutParams(layoutParams);
            }
        }

        mImageView.setImageBitmap(bmp);
    }

    /**
     * The delegate runs 100 ms later as a message on this thread's looper, not inside the load
     * call. A null delegate is ignored at that point.
     */
    protected void notifyOnLoadedImage(final AsyncLoadImageViewDelegate delegate) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (delegate != null) {
                    delegate.onLoadedImage(AsyncLoadImageView.this);
                }
            }
        }, 100);
    }


    public void load(final String imagePath, final int substituteImageResourceId) {
        this.load(imagePath, substituteImageResourceId, null);
    }

    /**
     * Sets only the inner image view's params; a later load in FitToImage, FitToParent or
     * WrapImage mode overrides them.
     */
    public void setSize(int width, int height) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (mImageView.getLayoutParams());
        lp.width = width;
        lp.height = height;
        mImageView.setLayoutParams(lp);
    }

    /**
     * Returns measured sizes, which are 0 before the first layout pass.
     */
    public Integer[] getSize() {
        return new Integer[] { mImageView.getWidth(), mImageView.getHeight() };
    }

    public void setFitMode(FitMode mode){
        mFitMode = mode;
    }

    public void setCircleMode(boolean flg) {
        mImageView.setCircle(flg);
    }


}
