/*
 * Tests the group chat screen for room 4001 inside MainActivity against the StubServer. setUp adds
 * user 1007, who is not the signed-in user's friend, to the first group along with one message
 * from that user. It then launches the activity, waits until the friend list has loaded, opens the
 * group by broadcast and waits for 7 rows. row finds a message by type and sender and builds its
 * view fresh from the adapter, and text reads a TextView's text, so both tests work on rendered
 * rows.
 */
package jp.co.dorrato.planet.screen.chat.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatWithGroupFragmentTest {
    private StubServer mServer;
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mServer = Host.signedIn();
        // Yuki, not Taro's friend, joins "Book Club" (room 4001) and writes there.
        synchronized (mServer) {
            mServer.groups.get(0).members.add(1007L);
            StubServer.Message m = new StubServer.Message();
            m.room = 4001;
            m.from = 1007;
            m.type = 1;
            m.balloon = 1;
            m.body = "Hello, club!";
            // The date is UTC text in the form DateUtil reads.
            m.date = "2024-05-03 10:00:00";
            mServer.messages.add(m);
        }
        mActivity = Host.launch(MainActivity.class, new Intent());
        // The chat list has loaded the friends.
        assertTrue(Host.runUntil(() -> mActivity.findViewById(R.id.textViewFriendBadge).getVisibility() == View.VISIBLE));
        Intent intent = new Intent("NOTIFICATION_NAME_CHAT_WITH_GROUP");
        // Only groupId, roomId and name are given; the test does not need the rest of the group's
        // data.
        intent.putExtra("group", new ApiItemGroup(new JSONObject("{\"groupId\":3001,\"roomId\":4001,\"name\":\"Book Club\"}")));
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        Host.idle();
        mList = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutChatWrap).getView().findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> mList.getCount() == 7));
    }

    private View row(ChatMessage.MessageType type, long from) {
        for (int i = 0; i < mList.getCount(); i++) {
            Object item = mList.getAdapter().getItem(i);
            if (item instanceof ListViewRow.Cell) {
                ChatMessage m = (ChatMessage) ((ListViewRow.Cell) item).getData();
                if (m.type == type && m.from == from) {
                    return mList.getAdapter().getView(i, null, mList);
                }
            }
        }
        // Returns null when no row matches, so callers then fail with a NullPointerException.
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void membersNamesReadCountsAndAddingAMemberAsFriend() {
        // Group rows show each sender's name, here for member 1003.
        assertEquals("Jiro", text(row(ChatMessage.MessageType.Message, 1003), R.id.textViewName));
        // Own stamp of 09:00: Hanako read it at 09:15, Jiro and Yuki not: 1 of the 3 others.
        assertTrue(Host.runUntil(() -> "1/3".equals(text(row(ChatMessage.MessageType.Stamp, 1001), R.id.textViewAlreadyRead))));

        // Tapping the avatar of a non-friend adds a ProfileView as the last child of the content
        // view, with the add-friend section visible.
        row(ChatMessage.MessageType.Message, 1007).findViewById(R.id.imageViewProfile).performClick();
        ViewGroup content = mActivity.getContentView();
        assertTrue(Host.runUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof ProfileView));
        ProfileView profile = (ProfileView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Yuki", text(profile, R.id.textViewNickname));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutAddFriend).getVisibility());
        assertFalse(SharedData.getInstance().isFriend(1007));

        profile.findViewById(R.id.buttonAddFriend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the add makes 1007 a friend in SharedData and creates a server row owned by
        // 1001 with dstate 1.
        assertTrue(Host.runUntil(() -> SharedData.getInstance().isFriend(1007)));
        boolean added = false;
        synchronized (mServer) {
            for (StubServer.Friend f : mServer.friends) {
                added |= f.owner == 1001 && f.friend == 1007 && f.dstate == 1;
            }
        }
        assertTrue(added);
    }

    @Test
    public void photoButtonsOnlyShowTheNotInGroupsAlert() {
        mActivity.findViewById(R.id.buttonMedia).performClick();
        // Both photo buttons are checked in turn, and each must raise a new alert rather than
        // leave the previous one showing, hence assertNotSame.
        for (int button : new int[] {R.id.buttonSelectPhoto, R.id.buttonReshootPhoto}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            mActivity.findViewById(button).performClick();
            Host.idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(before, alert);
            // The alert text is compared as one fixed string.
            assertEquals("グループチャットでは画像投稿できません", shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // No picker or camera activity is started, and nothing is uploaded.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(mServer.uploads.isEmpty());
    }
}
