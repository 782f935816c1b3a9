/*
 * Tests where SplashActivity sends the user, based on saved sign-in state and the stub server's
 * answers. Host.follow(splash) gives the activity that the splash started. The first test runs
 * four launches in sequence, and because saved values persist between them, each case builds on
 * the state left by the one before. The second test checks that a maintenance message from the
 * server is shown as an alert.
 */
package jp.co.dorrato.planet.screen.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.screen.login.LoginActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = Host.server();
    }

    private void signIn() {
        // These are the three saved values the routing depends on: token, user id and the
        // finished-profile flag.
        Common.saveAuthToken("token-taro");
        Common.saveUserId(1001);
        Common.saveCompleteProfileSetting(true);
    }

    @Test
    public void launchOpensLoginOrMainByTheSavedState() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // With nothing saved, the splash goes to login.
        assertEquals(LoginActivity.class, Host.follow(splash).getClass());

        // A token without a finished profile still goes to login.
        Common.saveAuthToken("token-taro");
        splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, Host.follow(splash).getClass());

        signIn();
        splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // With all three values saved and a token the stub accepts, the splash goes to the main
        // screen.
        assertEquals(MainActivity.class, Host.follow(splash).getClass());

        // A token the server refuses goes back to login.
        Common.saveAuthToken("token-unknown");
        // The id and profile flag are still saved from signIn, so only the server refusing the
        // token changes the route here.
        splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, Host.follow(splash).getClass());
    }

    @Test
    public void maintenanceShowsTheServersMessage() {
        signIn();
        // The stub answers with this maintenance text, and the alert must show it unchanged.
        mServer.setMaintenance("under maintenance until noon");
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The check runs with a valid sign-in, so the alert comes from the server's maintenance
        // answer rather than from a login failure.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("under maintenance until noon",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
