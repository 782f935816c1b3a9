package jp.co.dorrato.zzlib.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void md5GivesLowerCaseHexOfUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5("abc"));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", StringUtil.md5("The quick brown fox jumps over the lazy dog"));
        // UTF-8 bytes c3 a9, not the Latin-1 byte e9.
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", StringUtil.md5("\u00e9"));
    }

    private static Bitmap size(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void bitmapsAreCreatedResizedAndTrimmedToFit() throws Exception {
        File file = File.createTempFile("src", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        // Decoded at the largest power-of-two step that keeps the tighter side at the request.
        Bitmap sampled = BitmapUtil.create(file.getPath(), 90, 60);
        assertEquals(100, sampled.getWidth());
        assertEquals(75, sampled.getHeight());
        assertEquals(400, BitmapUtil.create(file.getPath(), 500, 60).getWidth());

        Bitmap big = size(2000, 1000);
        Bitmap resized = BitmapUtil.resize(big, 500, 500);
        assertEquals(500, resized.getWidth());
        assertEquals(250, resized.getHeight());
        assertTrue(big.isRecycled());
        Bitmap rotated = BitmapUtil.resize(size(400, 300), 100, 100, 90);
        assertEquals(75, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        Bitmap small = size(50, 50);
        assertSame(small, BitmapUtil.resize(small, 100, 100));
        assertNull(BitmapUtil.resize(null, 100, 100));

        Bitmap trimmed = BitmapUtil.trimming(size(400, 200), 100, 100, 0);
        assertEquals(100, trimmed.getWidth());
        assertEquals(100, trimmed.getHeight());
        // Too narrow: scaled to the height, not padded.
        assertEquals(50, BitmapUtil.trimming(size(100, 200), 100, 100, 0).getWidth());
    }

    @Test
    public void bitmapsAreSavedAndLoaded() throws Exception {
        File file = File.createTempFile("saved", ".jpg");
        BitmapUtil.save(size(30, 20), file.getPath());
        assertEquals(30, ImageIO.read(file).getWidth());
        assertEquals(20, BitmapUtil.load(file.getPath()).getHeight());
        assertEquals(0, BitmapUtil.getRotateDegree(file.getPath()));

        String missing = file.getPath() + ".missing";
        assertNull(BitmapUtil.load(missing, true));
        assertEquals(100, BitmapUtil.load(missing).getWidth());
        assertEquals(-1, BitmapUtil.getRotateDegree(missing));
    }

    @Test
    public void fixScalesSizesMarginsPaddingAndTextByTheScreenWidth() {
        Application context = RuntimeEnvironment.getApplication();
        double scale = ViewUtils.getScreenWidthScale(context);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels / 640.0, scale, 1e-9);

        LinearLayout parent = new LinearLayout(context);
        parent.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        TextView text = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 20, 30, 40);
        text.setLayoutParams(params);
        text.setPadding(8, 8, 8, 8);
        text.setMinimumWidth(100);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        parent.addView(text);
        View plain = new View(context);
        plain.setPadding(6, 6, 6, 6);
        parent.addView(plain);

        ViewUtils.fixRecursive(context, parent);

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, parent.getLayoutParams().width);
        assertEquals((int) (400 * scale), parent.getLayoutParams().height);
        ViewGroup.MarginLayoutParams fixed = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        assertEquals((int) (200 * scale), fixed.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, fixed.height);
        assertEquals((int) (10 * scale), fixed.leftMargin);
        assertEquals((int) (40 * scale), fixed.bottomMargin);
        assertEquals((int) (8 * scale), text.getPaddingLeft());
        assertEquals((int) (100 * scale), text.getMinimumWidth());
        assertEquals(28 * scale, text.getTextSize(), 0.01);
        // LinearLayout gives its children MarginLayoutParams, so the plain view is scaled too.
        assertEquals((int) (6 * scale), plain.getPaddingTop());

        // Without MarginLayoutParams only the text changes.
        TextView loose = new TextView(context);
        loose.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        loose.setPadding(8, 8, 8, 8);
        loose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        ViewUtils.fix(context, loose);
        assertEquals(200, loose.getLayoutParams().width);
        assertEquals(8, loose.getPaddingLeft());
        assertEquals(20 * scale, loose.getTextSize(), 0.01);
    }

    static class Base {
        @ViewUtils.Outlet(101) View baseView;
    }

    static class Screen extends Base {
        @ViewUtils.Outlet(102) TextView title;
        @ViewUtils.Outlet(109) View absent;
        View clicked;

        @ViewUtils.OnClick(102) void onTitle(View v) { clicked = v; }
        @ViewUtils.OnClick(109) void onAbsent(View v) { clicked = v; }
    }

    @Test
    public void outletsAndOnClicksAreBoundById() {
        Application context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        View base = new View(context);
        base.setId(101);
        TextView title = new TextView(context);
        title.setId(102);
        root.addView(base);
        root.addView(title);

        Screen screen = new Screen();
        assertTrue(ViewUtils.assignOutlets(screen, root));
        assertSame(title, screen.title);
        assertNull(screen.absent);
        assertNull(screen.baseView);
        ViewUtils.assignOutlets(screen, root, 1);
        assertSame(base, screen.baseView);

        assertTrue(ViewUtils.setupOnClicks(screen, root));
        title.performClick();
        assertSame(title, screen.clicked);
    }
}
