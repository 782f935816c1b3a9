/*
 * Tests the grid of entries on the others tab. Before each test, setUp clears the cached own
 * profile and sets an active Twitter session, which tearDown removes. openOthersTab saves a token
 * and a user id, launches MainActivity, waits for the profile to load into SharedData and then
 * taps the others tab. entry, open, back and pageOf all read from the fragment currently in
 * layoutOthersWrap. They therefore act on whichever screen the tab shows, and back also checks
 * that the grid has returned.
 */
package jp.co.dorrato.planet.screen.setting;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.common.MyQRCodeFragment;
import jp.co.dorrato.planet.screen.invite.InviteFriendTwitterFragment;
import jp.co.dorrato.planet.screen.login.ProfileSettingActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * Entries expected to fire an external ACTION_VIEW intent; the test requires each to open a
     * different page, so this array must list distinct links.
     */
    private static final int[] LINKS = {R.id.layoutOfficialSiteWrap, R.id.layoutTwitterWrap, R.id.layoutCatCapWrap,
            R.id.layoutIwaiffWrap, R.id.layoutShopWrap, R.id.layoutMusicWrap, R.id.layoutBookWrap};
    private MainActivity mActivity;

    @Before
    public void setUp() {
        Host.server();
        // Without this reset, a profile left by an earlier test would satisfy the wait in
        // openOthersTab at once.
        SharedData.getInstance().setMe(null);
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession("tw-token-9001", 9001, "taro_tw"));
    }

    @After
    public void tearDown() {
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
    }

    private void openOthersTab(String token, long userId) {
        Common.saveAuthToken(token);
        Common.saveUserId(userId);
        mActivity = Host.launch(MainActivity.class, new Intent());
        // Tapping the tab only after the profile has loaded lets the grid render with the
        // signed-in user's state, such as whether the invite entry is shown.
        assertTrue(Host.runUntil(() -> SharedData.getInstance().getMe() != null));
        mActivity.findViewById(R.id.buttonTabOthers).performClick();
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutOthersWrap);
    }

    private View entry(int id) {
        // Throws NullPointerException if the shown fragment has no view yet.
        return shown().getView().findViewById(id);
    }

    /** Taps the entry and returns the screen it leads to in the tab. */
    private Fragment open(int id) {
        entry(id).performClick();
        // Idling lets the fragment transaction commit before the container is read again.
        Host.idle();
        return shown();
    }

    private void back() {
        mActivity.onBackPressed();
        Host.idle();
        // Every sub-screen must pop back to the settings grid, not to another tab.
        assertTrue(shown() instanceof SettingFragment);
    }

    private String pageOf(Fragment fragment) {
        // The fragment's layout must contain R.id.webView; the URL returned is the last one that
        // WebView was asked to load.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void everyEntryOpensItsScreenOrPage() {
        openOthersTab("token-taro", 1001);
        ViewGroup grid = (ViewGroup) shown().getView();
        int visible = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The header is left out, and only direct children of the grid's root view that are
            // visible are counted.
            if (grid.getChildAt(i) != entry(R.id.viewHeader) && grid.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
        }
        // The count is 12: the profile entry, the 7 links, then the my-code, invite, terms and
        // how-to entries.
        assertEquals(12, visible);

        entry(R.id.layoutProfileWrap).performClick();
        Intent profile = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProfileSettingActivity.class.getName(), profile.getComponent().getClassName());
        // The profile entry opens ProfileSettingActivity in edit mode rather than in first-time
        // setup.
        assertTrue(profile.getBooleanExtra("editMode", false));

        Set<Uri> pages = new HashSet<>();
        for (int id : LINKS) {
            entry(id).performClick();
            Intent link = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // startsWith("http") accepts both http and https links.
            assertTrue(link.getData().getScheme().startsWith("http"));
            pages.add(link.getData());
        }
        // The set drops duplicates, so an equal size shows that no two link entries open the same
        // page.
        assertEquals(LINKS.length, pages.size());

        assertTrue(open(R.id.layoutMyCodeWrap) instanceof MyQRCodeFragment);
        back();
        Fragment invite = open(R.id.layoutInviteFriendWrap);
        assertTrue(invite instanceof InviteFriendTwitterFragment);
        ListView followers = invite.getView().findViewById(R.id.listView);
        // The invite screen loads its follower list asynchronously, so the test waits for a row.
        assertTrue(Host.runUntil(() -> followers.getCount() > 0));
        back();
        Fragment terms = open(R.id.layoutTosWrap);
        // This is an exact class comparison, so a subclass would fail here, unlike the instanceof
        // checks used for the other screens.
        assertEquals(AgreementFragment.class, terms.getClass());
        assertEquals("http://contents.example/Planet/app/rule.html", pageOf(terms));
        back();
        Fragment howTo = open(R.id.layoutHowToUseWrap);
        assertTrue(howTo instanceof HowToUseFragment);
        assertEquals("http://contents.example/Planet/app/howto.html", pageOf(howTo));
    }

    @Test
    public void aUserWhoCannotInviteHasNoInviteEntry() {
        // The stub's user 1003 is one whose profile does not allow inviting.
        openOthersTab("token-jiro", 1003);
        assertEquals(View.GONE, entry(R.id.layoutInviteFriendWrap).getVisibility());
        // The next entry moves up into the third place of the first row.
        ViewGroup.MarginLayoutParams myCode = (ViewGroup.MarginLayoutParams) entry(R.id.layoutMyCodeWrap).getLayoutParams();
        ViewGroup.MarginLayoutParams site = (ViewGroup.MarginLayoutParams) entry(R.id.layoutOfficialSiteWrap).getLayoutParams();
        // The same top margin puts both entries in one row, and the larger left margin places the
        // site link to the right of my code.
        assertEquals(myCode.topMargin, site.topMargin);
        assertTrue(site.leftMargin > myCode.leftMargin);
        assertEquals(View.VISIBLE, entry(R.id.layoutHowToUseWrap).getVisibility());
    }
}
