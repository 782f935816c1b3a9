package jp.co.dorrato.zzlib;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrato.zzlib.util.BitmapUtil;

public class ZzImageCache implements ImageLoader.ImageCache {

    public interface ImageCacheKeyCreator {
        public String create(String url);
    }

    /**
     * Static and shared by every instance. Only the first constructor creates it, and entries are
     * never removed.
     */
    private static Map<String, Bitmap> mCache;
    private ImageCacheKeyCreator mCacheKeyCreator;

    public ZzImageCache(ImageCacheKeyCreator keyCreator) {
        if (mCache == null) {
            // 本格的にするんだったら LruCache だなー。
            mCache = new HashMap<String, Bitmap>();
        }
        mCacheKeyCreator = keyCreator;
    }

    @Override
    public Bitmap getBitmap(String url) {
        String key = mCacheKeyCreator.create(url);
        // On a memory miss the bitmap is read from disk, but the result is not put back into
        // mCache.
        return mCache.containsKey(key) ? mCache.get(key) : loadImage(key);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = mCacheKeyCreator.create(url);
        // The PNG is written to disk before the memory put. A failed save is only logged, and the
        // bitmap still goes into memory.
        saveImage(key, bitmap);
        mCache.put(key, bitmap);
    }

    protected void saveImage(String key, Bitmap bitmap) {
        try {
            BitmapUtil.save(bitmap, Bitmap.CompressFormat.PNG, getImageSavePath(key));
        } catch (IOException e) {
            ZzLog.e("failed to save the cache image.");
        }
    }
    protected Bitmap loadImage(String key) {
        return BitmapUtil.load(getImageSavePath(key), true);
    }

    /**
     * 画像ファイル全て内部ストレージに置いておく。
     * @param key
     */
    protected String getImageSavePath(String key) {
        ZzApp app = ZzApp.getInstance();
        File cacheDir = app.getCacheDir();
        // Needs ZzApp.getInstance() to be set. The folder is created on every call if it is
        // absent.
        File imageDir = new File(cacheDir.getAbsoluteFile() + "/images");
        imageDir.mkdirs();

        // The key becomes the file name, so the key creator must return file-name-safe strings.
        return String.format("%s/%s", imageDir.getAbsolutePath(), key);
    }
}
