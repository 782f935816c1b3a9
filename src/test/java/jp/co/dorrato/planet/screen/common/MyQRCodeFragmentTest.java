/*
 * Tests the user's own QR code screen opened from the friends tab menu. Each test signs in and
 * launches MainActivity, then opens the screen through the menu dialog. The shown code is checked
 * by decoding the displayed bitmap with ZXing against the code the server holds. Pressing the
 * screen's right button again must make the server change the code and the screen show the new
 * one.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyQRCodeFragmentTest {
    private StubServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
        mActivity = Host.launch(MainActivity.class, new Intent());
    }

    /** The text of the QR code the screen shows, or null while none can be read. */
    private String shownCode(View screen) {
        Drawable drawable = ((ImageView) screen.findViewById(R.id.imageViewQr).findViewById(R.id.imageView)).getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first server user is the signed-in one, uid u1001taro, and the code is read under the
     * server's lock.
     */
    private String serverCode() {
        synchronized (mServer) {
            return "planet-chat-app://friend?uid=u1001taro&code=" + mServer.users.get(0).qrCode;
        }
    }

    @Test
    public void myCodeFromTheFriendsMenuAndRefreshingIt() {
        mActivity.findViewById(R.id.buttonTabFriends).performClick();
        View friends = mActivity.findViewById(R.id.layoutFriendsWrap);
        // The friends tab's right button opens a menu dialog, and item 0 replaces
        // layoutFriendsWrap with MyQRCodeFragment.
        friends.findViewById(R.id.buttonRight).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutFriendsWrap) instanceof MyQRCodeFragment);

        assertTrue(Host.runUntil(() -> shownCode(friends) != null));
        assertEquals("planet-chat-app://friend?uid=u1001taro&code=QR1001TARO", shownCode(friends));

        friends.findViewById(R.id.buttonRight).performClick();
        // The poll ends only when the server's code differs from the initial QR1001TARO and the
        // displayed code matches it.
        assertTrue(Host.runUntil(() -> !serverCode().endsWith("QR1001TARO") && serverCode().equals(shownCode(friends))));
    }
}
