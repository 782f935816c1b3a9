/*
 * Shows a web timeline in a WebView, with a reload button in the header and a loading indicator
 * while pages load. Links using the app's save-img scheme are caught by the WebViewClient instead
 * of being navigated to. saveImage turns the link's path into an absolute address on the timeline
 * site and fetches it through Volley's shared ImageLoader. saveToGallery then writes the bitmap as
 * a JPEG file on external storage and asks the media scanner to index it, after which an alert
 * reports the outcome.
 */
package jp.co.dorrato.planet.screen.timeline;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.screen.common.HeaderView;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.zzlib.util.BitmapUtil;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class TimelineFragment extends PlanetBaseFragment {

    @ViewUtils.Outlet(R.id.webView)
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHeaderTitle(getString(R.string.header_title_timeline));
        // Shows the header's right button as a reload button. A tap reaches
        // onTappedHeaderRightButton, which reloads the current page.
        mViewHeader.setHideRightButton(false);
        mViewHeader.setRightButtonType(HeaderView.RightButtonTypeReload);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.loadUrl("http://timeline.example/");
    }

    @Override
    protected void onTappedHeaderRightButton() {
        mWebView.reload();
    }

    /**
     * イベントを監視する
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from trying to load the custom scheme itself. Every
            // other URL returns false and loads normally.
            if (url.startsWith("planet-chat-app://save-img/?path=")) {
                saveImage(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Common.showIndicator(getActivity());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Common.hideIndicator();
        }
    };

    /**
     * 画像を保存する.
     *
     * @param url スキーム画像
     */
    protected void saveImage(String url) {
        // String.replace removes every occurrence of the prefix, not only the leading one. Each
        // branch then strips a leading "./" or "/" so that exactly one slash joins base and path:
        // "./img/a.png", "/img/a.png" and "img/a.png" all give the base address plus "img/a.png".
        String path = url.replace("planet-chat-app://save-img/?path=", "");
        String imgUrl;
        if (path.startsWith("./")) {
            imgUrl = "http://timeline.example/" + path.substring(2);
        } else if (path.startsWith("/")) {
            imgUrl = "http://timeline.example/" + path.substring(1);
        } else {
            imgUrl = "http://timeline.example/" + path;
        }

        ImageLoader imageLoader = App.getImageLoader();
        imageLoader.get(imgUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                final Bitmap bmp = response.getBitmap();
                // Volley's ImageLoader can call onResponse first with isImmediate true and a null
                // bitmap when the image is not cached, then again with the bitmap. The null check
                // skips that first call.
                if (bmp != null) {
                    if (saveToGallery(bmp)) {
                        AlertUtil.showAlert(getActivity(), "画像を保存しました");
                    } else {
                        AlertUtil.showAlert(getActivity(), "画像を保存できませんでした");
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                AlertUtil.showAlert(getActivity(), "画像が保存できませんでした");
            }
        });
    }

    /**
     * ギャラリーに保存する.
     *
     * @param bmp ビットマップ
     * @return true:成功, false:失敗
     */
    protected boolean saveToGallery(Bitmap bmp) {
        File imageDir = new File(Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName() + "/timeline-images");
        // mkdirs creates any missing parent folders. If the folder already exists it returns
        // false, and saving still goes on.
        imageDir.mkdirs();
        // A random UUID as the file name keeps each save from overwriting an earlier image.
        String uid = UUID.randomUUID().toString();
        String saveFilePath = String.format("%s/%s", imageDir.getAbsolutePath(), uid + ".jpg");
        try {
            BitmapUtil.save(bmp, saveFilePath);
            File savedFile = new File(saveFilePath);
            // scanFile runs asynchronously, so true is returned once the file is written, before
            // the gallery has indexed it.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{savedFile.getAbsolutePath()}, new String[]{"image/jpg"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (IOException e) {
            return false;
        }
        return true;
    }

}
