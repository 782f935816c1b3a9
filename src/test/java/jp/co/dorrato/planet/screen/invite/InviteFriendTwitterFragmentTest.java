/*
 * Robolectric tests of the Twitter invite screen, reached from the Others tab of MainActivity, run
 * against a stub server with a signed-in user and an active Twitter session for user 9001. setUp
 * installs the server and the session, and tearDown clears the session from the shared session
 * manager. open() must run before row(), shows() or the tests' list checks, because it assigns
 * mList. The remaining helpers read the server's direct messages and invitations while holding the
 * server's lock, and answer the latest confirmation dialog.
 */
package jp.co.dorrato.planet.screen.invite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
public class InviteFriendTwitterFragmentTest {
    /**
     * Stub server from Host.signedIn(); the tests assert on its invitations and directMessages
     * lists.
     */
    private StubServer mServer;
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
        // The session's user id 9001 is the sender the test expects on every direct message.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession("tw-token-9001", 9001, "taro_tw"));
    }

    @After
    public void tearDown() {
        // The session manager comes from the TwitterCore singleton, so the session is reset to
        // null after each test.
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
    }

    /** Opens the invite screen from the Others tab. */
    private void open() {
        mActivity = Host.launch(MainActivity.class, new Intent());
        // Navigation starts only once the friend badge is visible; the assertion fails the test if
        // it never becomes visible.
        assertTrue(Host.runUntil(() -> mActivity.findViewById(R.id.textViewFriendBadge).getVisibility() == View.VISIBLE));
        mActivity.findViewById(R.id.buttonTabOthers).performClick();
        mActivity.findViewById(R.id.layoutInviteFriendWrap).performClick();
        Host.idle();
        // The list is looked up after idling so that it is the one inside whatever fragment now
        // fills layoutOthersWrap.
        mList = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutOthersWrap).getView().findViewById(R.id.listView);
    }

    /** Row of the follower list; followers come in the order 9002, 9003, 9101, 9102, 9103, 9104, 9105, ... */
    private View row(int position) {
        // Passing null as the convertView builds a new row from the adapter's current state, so an
        // invite changes what later calls show.
        return mList.getAdapter().getView(position, null, mList);
    }

    /**
     * Reports whether the view with the given id inside that row is VISIBLE.
     */
    private boolean shows(int position, int id) {
        return row(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Takes the server's lock while reading, the same lock the tests hold when they touch server
     * state.
     */
    private StubServer.DirectMessage directMessage(int index) {
        synchronized (mServer) {
            return mServer.directMessages.get(index);
        }
    }

    /**
     * Returns the code of the first invitation sent to twId, or null if there is none.
     */
    private String inviteCode(long twId) {
        synchronized (mServer) {
            for (StubServer.Invitation i : mServer.invitations) {
                if (i.twId == twId) {
                    return i.code;
                }
            }
        }
        return null;
    }

    @Test
    public void followersArePagedMarkedInvitedAndReinvited() {
        open();
        // The first page holds 200 followers; after buttonMore the count reaches 207, so the
        // second page adds 7 and is the last.
        assertTrue(Host.runUntil(() -> mList.getCount() == 200));
        View more = mActivity.findViewById(R.id.buttonMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Rows 0, 2, 3 and 4 are followers 9002, 9101, 9102 and 9103: an existing user, a follower
        // who can be selected, one already invited, and one invited by an admin.
        assertTrue(shows(0, R.id.imageViewAlreadyUser));
        assertTrue(shows(2, R.id.checkBox));
        assertTrue(shows(3, R.id.buttonReInvite));
        assertTrue(shows(4, R.id.buttonInvitedByAdmin));

        // Nothing selected: a plain alert, no request.
        mActivity.findViewById(R.id.buttonInvite).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded to be sure this is the plain
        // alert.
        assertTrue(alert.isShowing() && !(alert instanceof ProgressDialog));
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The count stays at the 4 invitations held before the click, so no invite request was
        // made.
        assertEquals(4, mServer.invitations.size());

        // Alice and Dave are invited: one direct message each, with the code the server made.
        View alice = row(2);
        alice.findViewById(R.id.checkBox).performClick();
        row(5).findViewById(R.id.checkBox).performClick();
        // The list reuses Alice's checked cell for an unselected follower: the selection stays.
        mList.getAdapter().getView(6, alice, mList);
        mActivity.findViewById(R.id.buttonInvite).performClick();
        answerYes();
        // Waits both for the two messages and for row 5 to change to the re-invite button.
        assertTrue(Host.runUntil(() -> mServer.directMessages.size() == 2 && shows(5, R.id.buttonReInvite)));
        assertTrue(shows(2, R.id.buttonReInvite));
        for (int i = 0; i < 2; i++) {
            StubServer.DirectMessage dm = directMessage(i);
            assertEquals(9001, dm.from);
            assertTrue(dm.to == 9101 || dm.to == 9104);
            assertTrue(dm.text.contains(inviteCode(dm.to)));
        }
        // 4 earlier invitations plus the 2 new ones gives 6.
        assertEquals(6, mServer.invitations.size());

        // Bob gets his earlier invitation again.
        row(3).findViewById(R.id.buttonReInvite).performClick();
        answerYes();
        assertTrue(Host.runUntil(() -> mServer.directMessages.size() == 3));
        assertEquals(9102, directMessage(2).to);
        assertTrue(directMessage(2).text.contains("TWBOB102"));
        assertEquals(6, mServer.invitations.size());

        more.performClick();
        assertTrue(Host.runUntil(() -> mList.getCount() == 207));
        // The button hides once the last page has loaded.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void theTwitterRateLimitShowsAnAlert() {
        // With a limit of 0 the stub refuses the followers request, so the screen loads no rows.
        mServer.twitterRateLimit = 0;
        open();
        // The progress indicator is an AlertDialog too; the alert is the one shown besides it.
        assertTrue(Host.runUntil(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing();
        }));
        // The key is the session user id followed by the API path; a count of 1 means the request
        // was not repeated after the refusal.
        assertEquals(1, (int) mServer.twitterCalls.get("9001 /1.1/followers/list.json"));
        assertEquals(0, mList.getCount());
        assertEquals(View.GONE, mActivity.findViewById(R.id.buttonMore).getVisibility());
    }
}
