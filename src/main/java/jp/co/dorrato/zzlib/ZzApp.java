/*
 * Acts as the Android application class and keeps process-wide Volley objects in static fields.
 * The constructor records the instance, and onCreate builds the request queue, the bitmap cache
 * and the image loader in that order. The loader is made from the other two fields, so they must
 * already be set. Subclasses can override each create method to swap one piece.
 */
package jp.co.dorrato.zzlib;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import jp.co.dorrato.zzlib.util.StringUtil;

public class ZzApp extends Application {

    /**
     * Set by the constructor, so it is null only before the system constructs the application.
     */
    protected static ZzApp mApplication;
    public static ZzApp getInstance() {
        return mApplication;
    }
    public ZzApp() {
        super();
        mApplication = this;
    }

    protected static RequestQueue mRequestQueue;
    protected static ZzImageCache mImageCache;
    protected static ImageLoader mImageLoader;

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
    public static ZzImageCache getImageCache() {
        return mImageCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mRequestQueue = createRequestQueue();
        mImageCache = createImageCache();
        mImageLoader = createImageLoader();
    }

    protected RequestQueue createRequestQueue() {
        return Volley.newRequestQueue(this);
    }
    protected ZzImageCache createImageCache() {
        return new ZzImageCache(new ZzImageCache.ImageCacheKeyCreator() {
            @Override
            public String create(String url) {
                // Strips the query so URLs that differ only in parameters share one key;
                // "a/b.png?v=2" and "a/b.png" both hash "a/b.png".
                String urlWithoutQuery = "";
                int queryStart = url.indexOf("?");
                if (queryStart >= 0) {
                    urlWithoutQuery = url.substring(0, queryStart);
                } else {
                    urlWithoutQuery = url;
                }

                return StringUtil.md5(urlWithoutQuery);
            }
        });
    }
    protected ImageLoader createImageLoader() {
        return new ImageLoader(mRequestQueue, mImageCache);
    }
}
