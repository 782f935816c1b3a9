/*
 * Tests the friends tab list and the profile overlay it opens. The list has section titles
 * followed by rows, and a row can be marked hidden or waiting for approval. Taps change the
 * server's friend records, read through dstate, and the list and its badge must follow. Friends
 * are also added by feeding a scanned QR text back as the scanner activity's result. Each test
 * waits for the initial nine rows before acting.
 */
package jp.co.dorrato.planet.screen.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.screen.chat.friend.ChatWithFriendFragment;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.login.CaptureActivityAnyOrientation;
import jp.co.dorrato.planet.screen.login.ProfileSettingActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendListFragmentTest {
    private StubServer mServer;
    private MainActivity mActivity;
    private View mFriends;
    /**
     * The menu dialog from the last scan; later checks compare against it to tell a newly shown
     * alert from the menu.
     */
    private AlertDialog mMenu;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
        mActivity = Host.launch(MainActivity.class, new Intent());
        mActivity.findViewById(R.id.buttonTabFriends).performClick();
        mFriends = mActivity.findViewById(R.id.layoutFriendsWrap);
    }

    /** Each row as the list shows it: a section title or a name, marked when hidden or waiting. */
    private List<String> rows() {
        ListView list = mFriends.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.textViewName);
            String text = ((TextView) (name != null ? name : row.findViewById(R.id.textViewTitle))).getText().toString();
            if (name != null && row.findViewById(R.id.layoutNonDisplayingWrap).getVisibility() == View.VISIBLE) text += " (hidden)";
            if (name != null && row.findViewById(R.id.layoutWaitingForApprovalWrap).getVisibility() == View.VISIBLE) text += " (waiting)";
            rows.add(text);
        }
        return rows;
    }

    private void tapRow(String text) {
        ListView list = mFriends.findViewById(R.id.listView);
        // The text must match a rendered row exactly, including any mark.
        int position = rows().indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    private ProfileView profile() {
        ViewGroup content = mActivity.getContentView();
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof ProfileView ? (ProfileView) last : null;
    }

    private String profileName() {
        return ((TextView) profile().findViewById(R.id.textViewNickname)).getText().toString();
    }

    private boolean shown(int id) {
        return profile().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int dstate(long friend) {
        synchronized (mServer) {
            // The record of user 1001 for the given friend. Integer.MIN_VALUE means no record. The
            // tests expect -1 after hiding and 1 when shown.
            StubServer.Friend f = mServer.friends.stream().filter(x -> x.owner == 1001 && x.friend == friend).findFirst().orElse(null);
            return f == null ? Integer.MIN_VALUE : f.dstate;
        }
    }

    /**
     * Menu item 1 starts the scanner for a result. The scanned text is returned in the SCAN_RESULT
     * extra, the way ZXing's scanner returns it.
     */
    private void scan(String text) {
        mFriends.findViewById(R.id.buttonRight).performClick();
        mMenu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(mMenu).clickOnItem(1);
        Intent scanner = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scanner.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void sectionsOpenTheProfileTheGroupAndTheirTalk() {
        // Nine rows: three section titles, the user, two groups and three friends, one of whom is
        // awaiting approval.
        assertTrue(Host.runUntil(() -> rows().size() == 9));
        assertEquals("[Profile, Taro, Groups, Book Club, Help Desk, Friends, Hanako, Saburo (waiting), Staff]",
                rows().toString());

        tapRow("Taro");
        // Tapping the user's own row opens profile settings in edit mode rather than a profile
        // overlay.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProfileSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("editMode", false));

        tapRow("Book Club");
        assertEquals("Book Club", profileName());
        assertTrue(shown(R.id.layoutGroup));
        assertFalse(shown(R.id.layoutNormal));
        tapRow("Staff");
        assertEquals("Staff", profileName());
        assertTrue(shown(R.id.layoutNormal));
        // The talk button opens the chat with user 1004 and closes the overlay.
        profile().findViewById(R.id.buttonTalk).performClick();
        Host.idle();
        Fragment chat = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutChatWrap);
        assertTrue(chat instanceof ChatWithFriendFragment);
        assertEquals(1004, ((ApiItemFriend) chat.getArguments().getSerializable("friend")).userId);
        assertTrue(Host.runUntil(() -> profile() == null));
    }

    @Test
    public void hideApproveAndShowAgainInEditMode() {
        assertTrue(Host.runUntil(() -> rows().size() == 9));
        TextView badge = mActivity.findViewById(R.id.textViewFriendBadge);
        // The badge is visible while a friend is waiting for approval.
        assertEquals(View.VISIBLE, badge.getVisibility());

        tapRow("Hanako");
        // Hiding Hanako removes her row and sets her record to -1.
        profile().findViewById(R.id.buttonChangeDispStatus).performClick();
        assertTrue(Host.runUntil(() -> !rows().contains("Hanako")));
        assertEquals(-1, dstate(1002));

        tapRow("Saburo (waiting)");
        assertTrue(shown(R.id.layoutNormal));
        // Approving Saburo sets his record to 1, removes the waiting mark and clears the badge,
        // since no one is waiting any more.
        profile().findViewById(R.id.buttonChangeDispStatus).performClick();
        assertTrue(Host.runUntil(() -> rows().contains("Saburo")));
        assertEquals(1, dstate(1006));
        assertEquals(View.GONE, badge.getVisibility());

        // Edit mode lists the hidden friends too; one is shown again.
        mFriends.findViewById(R.id.buttonEdit).performClick();
        assertTrue(Host.runUntil(() -> rows().contains("Jiro (hidden)") && rows().contains("Hanako (hidden)")));
        tapRow("Jiro (hidden)");
        assertEquals("Jiro", profileName());
        profile().findViewById(R.id.buttonChangeDispStatus).performClick();
        assertTrue(Host.runUntil(() -> rows().contains("Jiro")));
        assertEquals(1, dstate(1003));

        // Leaving edit mode drops the hidden rows again, while Jiro stays listed.
        mFriends.findViewById(R.id.buttonEdit).performClick();
        assertTrue(Host.runUntil(() -> !rows().contains("Hanako (hidden)")));
        assertTrue(rows().contains("Jiro"));
    }

    @Test
    public void addAFriendByQrCode() {
        assertTrue(Host.runUntil(() -> rows().size() == 9));
        scan("planet-chat-app://friend?uid=u1007yuki&code=QR1007YUKI");
        assertTrue(Host.runUntil(() -> profile() != null));
        assertEquals("Yuki", profileName());
        assertTrue(shown(R.id.layoutAddFriend));
        // The scanned user has no record yet; only confirming the add dialog creates one with
        // state 1.
        assertEquals(Integer.MIN_VALUE, dstate(1007));

        profile().findViewById(R.id.buttonAddFriend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> rows().contains("Yuki")));
        assertEquals(1, dstate(1007));
    }

    @Test
    public void qrCodesThatAddNobody() {
        assertTrue(Host.runUntil(() -> rows().size() == 9));
        scan("hello world");
        // Text that is not a friend link shows an alert of its own, different from the menu, and
        // no profile.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != mMenu && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(profile());

        // The right form with a wrong code: the server refuses and an alert follows.
        scan("planet-chat-app://friend?uid=u1007yuki&code=WRONG");
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != mMenu));
        assertNull(profile());

        // A friend's code shows the profile without the add button.
        scan("planet-chat-app://friend?uid=u1002hanako&code=QR1002HANA");
        assertTrue(Host.runUntil(() -> profile() != null));
        assertEquals("Hanako", profileName());
        assertTrue(shown(R.id.layoutAlreadyFriend));
        assertFalse(shown(R.id.layoutAddFriend));
    }
}
