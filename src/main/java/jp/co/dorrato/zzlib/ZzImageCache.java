/*
 * Serves bitmaps to Volley's ImageLoader from two levels: a shared in-memory LRU map, then PNG
 * files in an images folder under the app cache directory. Both levels use the same key from the
 * injected key creator, and writes go to disk first, then to memory. The ZzApp instance must exist
 * before construction.
 */
package jp.co.dorrato.zzlib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;

import jp.co.dorrato.zzlib.util.BitmapUtil;

public class ZzImageCache implements ImageLoader.ImageCache {

    /**
     * Turns a URL into the key used both in the memory map and as the file name, so its output
     * must be valid as a file name.
     */
    public interface ImageCacheKeyCreator {
        public String create(String url);
    }

    /**
     * Static and shared by every instance. Only the first constructor creates it; it holds up to
     * an eighth of the app's memory class and drops the least recently used bitmaps beyond that.
     */
    private static LruCache<String, Bitmap> mCache;
    private ImageCacheKeyCreator mCacheKeyCreator;

    public ZzImageCache(ImageCacheKeyCreator keyCreator) {
        if (mCache == null) {
            int memoryClass = ((ActivityManager) ZzApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The limit is in bytes because sizeOf returns each bitmap's byte count; a memory
            // class of 64 gives 1024*1024*64/8 = 8388608 bytes.
            mCache = new LruCache<String, Bitmap>(1024 * 1024 * memoryClass / 8) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
        mCacheKeyCreator = keyCreator;
    }

    @Override
    public Bitmap getBitmap(String url) {
        String key = mCacheKeyCreator.create(url);
        Bitmap bitmap = mCache.get(key);
        // On a memory miss it reads the file for that key, and the bitmap read back is not added
        // to mCache.
        return bitmap != null ? bitmap : loadImage(key);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = mCacheKeyCreator.create(url);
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
        File imageDir = new File(cacheDir.getAbsoluteFile() + "/images");
        imageDir.mkdirs();

        return String.format("%s/%s", imageDir.getAbsolutePath(), key);
    }
}
