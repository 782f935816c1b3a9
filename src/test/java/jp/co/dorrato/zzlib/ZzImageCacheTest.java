/*
 * Tests the app-wide image cache and Volley's ImageLoader on top of it. ZzImageCache keeps bitmaps
 * in memory and as files under the cache directory's images folder, each named by the MD5 of the
 * whole URL including its query. A getBitmap that misses memory is shown to fall back to that
 * file. Because the cache and its files are shared across tests, each URL gets a System.nanoTime()
 * suffix so that entries from earlier runs cannot match.
 */
package jp.co.dorrato.zzlib;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import javax.imageio.ImageIO;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.zzlib.util.BitmapUtil;
import jp.co.dorrato.zzlib.util.StringUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZzImageCacheTest {

    @Test
    public void bitmapsAreKeptInMemoryAndOnDiskByTheWholeUrl() throws Exception {
        ZzImageCache cache = App.getImageCache();
        String url = "http://images.example/img/user/1001.png?tm=" + System.nanoTime();
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        cache.putBitmap(url, bitmap);
        // A memory hit returns the very same Bitmap instance that was put in.
        assertSame(bitmap, cache.getBitmap(url));
        // The disk file name is the MD5 of the full URL, query included, and the saved image keeps
        // the 20-pixel width.
        File file = new File(App.getInstance().getCacheDir(), "images/" + StringUtil.md5(url));
        assertEquals(20, ImageIO.read(file).getWidth());
        // Another query is another entry.
        assertNull(cache.getBitmap(url + "1"));

        // Not in memory: read from the disk.
        String onDisk = url + "2";
        // Writing a file straight to the MD5 name of a new URL creates an entry that exists only
        // on disk.
        BitmapUtil.save(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG,
                new File(file.getParent(), StringUtil.md5(onDisk)).getPath());
        assertEquals(40, cache.getBitmap(onDisk).getHeight());

        // Memory keeps an eighth of the memory class (16 MB here): three 1 MB bitmaps drop the
        // oldest, which is then read from the disk.
        Bitmap first = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // Each bitmap is 512 × 512 × 4 bytes, which is 1 048 576 bytes. With the small entries
        // already present, the third large put goes over the 2 MB limit and evicts the least
        // recently used entry, big0.
        cache.putBitmap(url + "big0", first);
        for (int i = 1; i < 3; i++) {
            cache.putBitmap(url + "big" + i, Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        }
        Bitmap again = cache.getBitmap(url + "big0");
        // A different instance with the same width shows that big0 was decoded again from its
        // file.
        assertNotSame(first, again);
        assertEquals(512, again.getWidth());
    }

    @Test
    public void aNewTmQueryMakesTheImageLoaderFetchAgain() {
        Host.server();
        int[] requests = new int[1];
        RequestQueue queue = App.getRequestQueue();
        // Counts every request that finishes on the app's queue, so a cache hit shows up as no
        // increase.
        queue.addRequestFinishedListener(r -> requests[0]++);
        String url = "http://images.example/img/user/1002.png?tm=" + System.nanoTime();

        assertEquals(64, load(url).getWidth());
        assertEquals(1, requests[0]);
        // Passing 0 and 0 for the sizes matches the key that get(url, listener) uses, which has no
        // size limits.
        assertTrue(App.getImageLoader().isCached(url, 0, 0));
        load(url);
        assertEquals(1, requests[0]);
        // A different query string is a different cache key, so the loader makes a new request.
        load(url + "1");
        assertEquals(2, requests[0]);
    }

    private static Bitmap load(String url) {
        Bitmap[] bitmap = new Bitmap[1];
        App.getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader can answer at once with a null bitmap before the download completes.
                // Only a non-null bitmap is kept, so the wait goes on until the real one arrives.
                if (response.getBitmap() != null) bitmap[0] = response.getBitmap();
            }
            // Errors are ignored here; a failed load shows up as the runUntil assertion failing.
            @Override public void onErrorResponse(VolleyError error) { }
        });
        assertTrue(Host.runUntil(() -> bitmap[0] != null));
        return bitmap[0];
    }
}
