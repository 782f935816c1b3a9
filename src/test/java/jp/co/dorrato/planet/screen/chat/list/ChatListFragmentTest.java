/*
 * Robolectric tests of the chat list under MainActivity's talk tab. Each test signs in through
 * Host.signedIn and may add messages to the returned server's list before the tab opens. It then
 * polls with Host.runUntil until the adapter holds the expected number of rows, and checks the
 * names, their order and what a tapped thumbnail or row opens. Rows are built straight from the
 * adapter, so the checks do not depend on scrolling or layout. The last test hosts the fragment in
 * a bare FragmentActivity and destroys it before the list's answer arrives.
 */
package jp.co.dorrato.planet.screen.chat.list;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.chat.friend.ChatWithFriendFragment;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {
    /**
     * Server object from Host.signedIn; its lists are always touched while holding its own lock,
     * as addMessage does.
     */
    private StubServer mServer;
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
    }

    /**
     * Tests that seed messages call addMessage before this, so the messages already exist when the
     * screen asks for its list.
     */
    private void openTalkTab() {
        mActivity = Host.launch(MainActivity.class, new Intent());
        mActivity.findViewById(R.id.buttonTabTalk).performClick();
        // The lookup is scoped to layoutTalkWrap because other tabs hold a view with the same
        // R.id.listView, such as the friends list.
        mList = mActivity.findViewById(R.id.layoutTalkWrap).findViewById(R.id.listView);
    }

    /**
     * Passing a null convertView makes the adapter build a fresh row each time, detached from the
     * list.
     */
    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    /**
     * Returns an empty list while the adapter is still null, so it can be polled before the screen
     * has data.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; mList.getAdapter() != null && i < mList.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    /**
     * The profile overlay is expected as the last child of the activity's content view; anything
     * else there yields null, which is how the close checks detect that it has gone.
     */
    private ProfileView profile() {
        ViewGroup content = mActivity.getContentView();
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof ProfileView ? (ProfileView) last : null;
    }

    /**
     * Type 1 is the plain text message type, as ChatModuleTest parses it. The date uses the
     * "yyyy-MM-dd HH:mm:ss" form the list sorts on.
     */
    private void addMessage(long room, long from, String date) {
        StubServer.Message m = new StubServer.Message();
        m.room = room;
        m.from = from;
        m.type = 1;
        m.body = "later";
        m.date = date;
        synchronized (mServer) {
            mServer.messages.add(m);
        }
    }

    @Test
    public void chattedChatsNewestFirstOpenTheirChatAndProfile() {
        openTalkTab();
        // Three chats are expected, newest last message first, and the top row shows its latest
        // text.
        assertTrue(Host.runUntil(() -> names().size() == 3));
        assertEquals("[Book Club, Hanako, Staff]", names().toString());
        assertEquals("Meeting on Friday.", ((TextView) row(0).findViewById(R.id.textViewMessage)).getText().toString());

        // Row 2 is a friend, so its profile shows the normal layout; row 0 is a group and shows
        // the group layout.
        row(2).findViewById(R.id.imageViewThumbnail).performClick();
        assertEquals("Staff", ((TextView) profile().findViewById(R.id.textViewNickname)).getText().toString());
        assertEquals(View.VISIBLE, profile().findViewById(R.id.layoutNormal).getVisibility());
        profile().findViewById(R.id.buttonClose).performClick();
        // Waiting for the overlay to go keeps profile() from returning the old overlay when the
        // next one is opened.
        assertTrue(Host.runUntil(() -> profile() == null));

        row(0).findViewById(R.id.imageViewThumbnail).performClick();
        assertEquals("Book Club", ((TextView) profile().findViewById(R.id.textViewNickname)).getText().toString());
        assertEquals(View.VISIBLE, profile().findViewById(R.id.layoutGroup).getVisibility());
        profile().findViewById(R.id.buttonClose).performClick();
        assertTrue(Host.runUntil(() -> profile() == null));

        // Host.idle lets the fragment transaction started by the click run before findFragmentById
        // looks it up.
        mList.performItemClick(row(1), 1, 1);
        Host.idle();
        Fragment chat = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutChatWrap);
        assertTrue(chat instanceof ChatWithFriendFragment);
        assertEquals(1002, ((ApiItemFriend) chat.getArguments().getSerializable("friend")).userId);
        ListView log = chat.getView().findViewById(R.id.listView);
        // The chat's own log list fills only after its messages are fetched, so it is polled.
        assertTrue(Host.runUntil(() -> log.getCount() > 0));
    }

    @Test
    public void orderIsByTheLastMessageDateNewestFirst() {
        // Three seeded last messages, dated 05-04, 05-03 and 05-02, bring the list to five rooms
        // sorted by each room's last message date, descending.
        addMessage(2003, 1006, "2024-05-04 00:00:00");
        addMessage(2004, 1004, "2024-05-03 09:15:01");
        addMessage(4002, 1002, "2024-05-02 11:04:59");
        openTalkTab();
        assertTrue(Host.runUntil(() -> names().size() == 5));
        assertEquals("[Saburo, Staff, Book Club, Hanako, Help Desk]", names().toString());
    }

    @Test
    public void chatsWhoseLastMessagesShareADateAreAllListed() {
        // Two rooms get exactly the same last date. Waiting for at least 3 rows and then requiring
        // exactly 4 catches a list that merges chats on equal keys. The order of the tied pair is
        // not fixed, so only their presence is checked, while the two older chats must follow in
        // places 2 and 3.
        addMessage(2003, 1006, "2024-05-04 00:00:00");
        addMessage(2004, 1004, "2024-05-04 00:00:00");
        openTalkTab();
        assertTrue(Host.runUntil(() -> names().size() >= 3));
        assertEquals(4, names().size());
        assertEquals("[Book Club, Hanako]", names().subList(2, 4).toString());
        assertTrue(names().containsAll(Arrays.asList("Saburo", "Staff")));
    }

    @Test
    public void aListThatArrivesAfterTheScreenClosedIsLeftUnshown() {
        // Clearing "me" makes its reappearance the signal that the list request has completed.
        SharedData.getInstance().setMe(null);
        // A plain FragmentActivity is used, and commitNow attaches the fragment synchronously
        // before the activity is paused, stopped and destroyed.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatListFragment()).commitNow();
        host.pause().stop().destroy();
        // The chat list's answer (it sets "me") comes in after the screen has gone.
        assertTrue(Host.runUntil(() -> SharedData.getInstance().getMe() != null));
        // Runs whatever the late answer posted; the test passes only if none of that throws on the
        // dead screen.
        Host.idle();
    }
}
