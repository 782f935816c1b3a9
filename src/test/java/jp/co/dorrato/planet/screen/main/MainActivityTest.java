/*
 * Tests the main screen's tab bar and the chat view that opens over it, for a user made signed in
 * by Host.signedIn before each launch. fragmentIn reads whatever fragment the fragment manager
 * currently holds in a container, so each assertion sees the live state after a click.
 * Host.runUntil waits for data arriving from the stub, and Host.idle lets pending UI work run
 * before and after the list tap.
 */
package jp.co.dorrato.planet.screen.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.chat.ui.ChatBaseFragment;
import jp.co.dorrato.planet.screen.chat.list.ChatListFragment;
import jp.co.dorrato.planet.screen.setting.SettingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        Host.signedIn();
        // A fresh MainActivity is launched for each test, so tab state does not carry over.
        mActivity = Host.launch(MainActivity.class, new Intent());
    }

    private Fragment fragmentIn(int containerId) {
        // Returns null for an empty container, in which case the assertions below would throw
        // NullPointerException.
        return mActivity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void tabsSwitchAndTheFriendBadgeShowsTheWaitingCount() {
        TextView badge = mActivity.findViewById(R.id.textViewFriendBadge);
        // The badge becomes visible only once the waiting count has arrived asynchronously; the
        // stub's count gives "1".
        assertTrue(Host.runUntil(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", badge.getText().toString());

        // Before any tab click the talk fragment is already attached but hidden.
        assertTrue(fragmentIn(R.id.layoutTalkWrap).isHidden());
        mActivity.findViewById(R.id.buttonTabTalk).performClick();
        assertTrue(fragmentIn(R.id.layoutTalkWrap).isVisible());
        // Switching tabs shows one container's fragment and hides the others.
        assertTrue(fragmentIn(R.id.layoutTimelineWrap).isHidden());

        mActivity.findViewById(R.id.buttonTabOthers).performClick();
        // The others container holds the settings screen, and moving there hides the talk tab
        // again.
        assertTrue(fragmentIn(R.id.layoutOthersWrap) instanceof SettingFragment);
        assertTrue(fragmentIn(R.id.layoutTalkWrap).isHidden());
    }

    @Test
    public void aChatOpensFromTheChatListAndClosingItShowsTheTabs() {
        mActivity.findViewById(R.id.buttonTabTalk).performClick();
        ListView list = fragmentIn(R.id.layoutTalkWrap).getView().findViewById(R.id.listView);
        // The list fills asynchronously, so the tap waits for at least one row to be present.
        assertTrue(Host.runUntil(() -> list.getCount() > 0));
        Host.idle();
        // The first child view is passed as the clicked row, with position 0 and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();

        assertTrue(fragmentIn(R.id.layoutChatWrap) instanceof ChatBaseFragment);
        // While a chat is open the tab bar is gone and the close button is shown instead.
        assertEquals(View.GONE, mActivity.findViewById(R.id.layoutTabBar).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.buttonCloseChat).getVisibility());
        ListView chatLog = fragmentIn(R.id.layoutChatWrap).getView().findViewById(R.id.listView);
        // The opened chat loads its log asynchronously into its own list view.
        assertTrue(Host.runUntil(() -> chatLog.getCount() > 0));

        mActivity.findViewById(R.id.buttonCloseChat).performClick();
        // Restoring the tab bar after closing is awaited rather than checked at once.
        assertTrue(Host.runUntil(() -> mActivity.findViewById(R.id.layoutTabBar).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, mActivity.findViewById(R.id.buttonCloseChat).getVisibility());
        // After closing, the talk container holds the chat list again.
        assertTrue(fragmentIn(R.id.layoutTalkWrap) instanceof ChatListFragment);
    }
}
