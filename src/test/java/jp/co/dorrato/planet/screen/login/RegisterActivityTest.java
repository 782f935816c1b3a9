/*
 * Robolectric tests for the invite-code registration screen. signInWith launches RegisterActivity
 * with an "inviteCode" extra and taps the Twitter login button. The signed-in account comes from
 * the "twitter.account" system property, which tearDown clears. After each sign-in the tests wait
 * with Host.runUntil for either a started ProfileSettingActivity or an alert. They then read the
 * stub server's users and invitations, and the credentials saved through Common, to check what the
 * sign-in changed.
 */
package jp.co.dorrato.planet.screen.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.Common;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Stub server from Host.server(); its users and invitations lists are read after a sign-in to
     * see which user was created and whether a code was marked used.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = Host.server();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing here keeps an account set by one test from
        // reaching the next one.
        System.clearProperty("twitter.account");
    }

    private RegisterActivity signInWith(String inviteCode) {
        // The button can only be found and clicked once the activity has been launched, which is
        // why the steps run in this order.
        RegisterActivity activity = Host.launch(RegisterActivity.class, new Intent().putExtra("inviteCode", inviteCode));
        activity.findViewById(R.id.buttonTwitterLogin).performClick();
        return activity;
    }

    private StubServer.Invitation invitation(String code) {
        // Linear search by exact code; returns null for a code the stub lacks, so a caller reading
        // usedBy would then throw NullPointerException.
        for (StubServer.Invitation i : mServer.invitations) {
            if (i.code.equals(code)) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void twitterSignInWithACodeRegistersAndOpensProfileSetting() {
        // The number before the colon is the Twitter id that the loop below matches against twId
        // 9101.
        System.setProperty("twitter.account", "9101:alice_tw");
        RegisterActivity activity = signInWith("WELCOME1");
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it captured on the pass where
        // the condition became true.
        assertTrue(Host.runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(ProfileSettingActivity.class.getName(), next[0].getComponent().getClassName());

        StubServer.User alice = null;
        // There is no break, so if several users shared twId 9101 the last one would be checked.
        for (StubServer.User u : mServer.users) {
            if (u.twId == 9101) {
                alice = u;
            }
        }
        assertNotNull(alice);
        // The invitation records the new user's id, and the token and id the app saved must match
        // the server's record for that user.
        assertEquals(alice.id, invitation("WELCOME1").usedBy);
        assertEquals(alice.token, Common.loadAuthToken());
        assertEquals(alice.id, Common.loadUserId());
        // The register screen finishes after a successful sign-in, so going back does not return
        // to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCodeOrAFailedSignInGivesAnAlertAndStays() {
        System.setProperty("twitter.account", "9101:alice_tw");
        RegisterActivity activity = signInWith("USEDCODE");
        assertTrue(Host.runUntil(() -> shownAlert() != null));
        assertEquals("this invite code has already been used",
                ((TextView) shownAlert().findViewById(android.R.id.message)).getText().toString());
        shownAlert().dismiss();
        // A refused code must leave the screen in place, with no next activity and no saved
        // credentials.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Common.isAuthenticated());

        // No Twitter account: the sign-in fails before any request.
        System.clearProperty("twitter.account");
        // WELCOME1 is still unused here, since the first sign-in in this test was refused.
        activity = signInWith("WELCOME1");
        assertTrue(Host.runUntil(() -> shownAlert() != null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A usedBy of 0 shows that the failed sign-in never reached the server's invitation
        // record.
        assertEquals(0, invitation("WELCOME1").usedBy);
        assertFalse(Common.isAuthenticated());
    }

    /** The shown alert (not the progress indicator), or null. */
    private static AlertDialog shownAlert() {
        // ProgressDialog extends AlertDialog, so the latest dialog may be the progress spinner.
        // Filtering it out keeps the spinner from passing for the alert.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }
}
