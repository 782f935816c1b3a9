/*
 * Tests the timeline tab's WebView: the page it loads, the reload button, and how its
 * WebViewClient handles links. tapLink calls shouldOverrideUrlLoading directly; true means the app
 * took the link itself and false lets the WebView load it. Links of the save-img form start a
 * download that writes the image into a folder on external storage. savedFiles counts that folder,
 * and Host.runUntil waits for it to grow.
 */
package jp.co.dorrato.planet.screen.timeline;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {
    private MainActivity mActivity;
    private WebView mWebView;
    private File mFolder;

    @Before
    public void setUp() {
        Host.signedIn();
        mActivity = Host.launch(MainActivity.class, new Intent());
        mWebView = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutTimelineWrap)
                .getView().findViewById(R.id.webView);
        // The folder where saved timeline images are expected to appear.
        mFolder = new File(Environment.getExternalStorageDirectory(), "jp.co.dorrato.planet/timeline-images");
    }

    private int savedFiles() {
        String[] names = mFolder.list();
        // File.list returns null when the folder does not exist yet, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    /** Hands a link to the page's WebViewClient as the WebView does when the user taps it. */
    private boolean tapLink(String url) {
        return shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
    }

    @Test
    public void pageReloadAndSavingAnImageFromItsLink() throws Exception {
        ShadowWebView webView = shadowOf(mWebView);
        assertEquals("http://timeline.example/", webView.getLastLoadedUrl());
        mActivity.findViewById(R.id.layoutTimelineWrap).findViewById(R.id.buttonRight).performClick();
        // A single click of the right header button triggers exactly one reload.
        assertEquals(1, webView.getReloadInvocations());

        // The link as the served page holds it.
        String page;
        // The page is read from the stub over the network, so the test uses the same link the
        // served page contains.
        try (InputStream in = new URL("http://timeline.example/").openStream()) {
            // The "\A" delimiter matches only the start of input, so next() returns the whole
            // stream as one token.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The group captures the href value up to its closing quote, starting at the custom
        // save-image scheme.
        Matcher link = Pattern.compile("href=\"(planet-chat-app://save-img/\\?path=[^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // An ordinary http link is not intercepted, so the WebView loads it itself.
        assertFalse(tapLink("http://timeline.example/other.html"));
        assertTrue(tapLink(link.group(1)));

        assertTrue(Host.runUntil(() -> savedFiles() == 1));
        // With exactly one saved file, index 0 is that image.
        BufferedImage saved = ImageIO.read(mFolder.listFiles()[0]);
        assertEquals(64, saved.getWidth());
        int rgb = saved.getRGB(32, 32);
        // The centre pixel of the 64-pixel image is checked by its red channel (bits 16–23) being
        // above 0xe0 and its blue channel (bits 0–7) being below 0x30.
        assertTrue("orange image from img/tl/1.png", ((rgb >> 16) & 0xff) > 0xe0 && (rgb & 0xff) < 0x30);
        // After a successful save an alert is left showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void imagePathFormsAndAMissingImage() {
        // Paths with a leading slash and without one must each save one image.
        assertTrue(tapLink("planet-chat-app://save-img/?path=/img/tl/2.png"));
        assertTrue(Host.runUntil(() -> savedFiles() == 1));
        assertTrue(tapLink("planet-chat-app://save-img/?path=img/tl/1.png"));
        assertTrue(Host.runUntil(() -> savedFiles() == 2));

        // An image the server does not have: an alert, and nothing saved.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tapLink("planet-chat-app://save-img/?path=./img/tl/none.png"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The failed download leaves the count at the two images saved before.
        assertEquals(2, savedFiles());
    }
}
