/*
 * Hosts four tab containers. The first three fragments are added at layout time, and the settings
 * fragment is added on demand. selectTab switches the container visibility and the fragment
 * show/hide state together. Local broadcasts open a friend's or a group's chat in a separate
 * container, on the back stack, while the tab area and tab bar are hidden. Another broadcast
 * restores those two views. Other screens register Observers here and receive QR scan and photo
 * results from onActivityResult.
 */
package jp.co.dorrato.planet.screen.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Observer;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.chat.friend.ChatWithFriendFragment;
import jp.co.dorrato.planet.screen.chat.group.ChatWithGroupFragment;
import jp.co.dorrato.planet.screen.chat.list.ChatListFragment;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.planet.screen.friend.FriendListFragment;
import jp.co.dorrato.planet.screen.setting.SettingFragment;
import jp.co.dorrato.planet.screen.timeline.TimelineFragment;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * Main screen: four tabs, each fragment in its own container, and chats opened over them.
 */
public class MainActivity extends PlanetBaseActivity {
    /**
     * The array order is the tab index: 0 timeline, 1 talk, 2 friends, 3 others. selectTab and the
     * tab buttons rely on this order.
     */
    private static final int[] TAB_CONTAINER_IDS = {
            R.id.layoutTimelineWrap, R.id.layoutTalkWrap, R.id.layoutFriendsWrap, R.id.layoutOthersWrap
    };

    @ViewUtils.Outlet(R.id.layoutTabContentsWrap)
    protected ViewGroup mLayoutTabContentsWrap;

    @ViewUtils.Outlet(R.id.layoutTabBar)
    protected ViewGroup mLayoutTabBar;

    @ViewUtils.Outlet(R.id.textViewFriendBadge)
    protected TextView mTextViewFriendBadge;

    @ViewUtils.Outlet(R.id.buttonCloseChat)
    protected View mButtonCloseChat;

    private Observer mOnReadQrObserver;
    private Observer mOnSelectedPhotoObserver;
    private Observer mOnTakedPhotoObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The receiver fields are initialized when the activity is constructed, before onCreate,
        // so both are non-null here.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getInstance());
        IntentFilter chatFilter = new IntentFilter("NOTIFICATION_NAME_CHAT_WITH_FRIEND");
        chatFilter.addAction("NOTIFICATION_NAME_CHAT_WITH_GROUP");
        // A single receiver handles both chat actions and tells them apart by the action.
        manager.registerReceiver(mChatReceiver, chatFilter);
        manager.registerReceiver(mRequestShowTabReceiver, new IntentFilter("NOTIFICATION_NAME_REQUEST_SHOW_TAB"));
    }

    @Override
    protected void onFixedLayout() {
        // The settings tab reads the chat list's result, so it is made on its first selection.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layoutTimelineWrap, new TimelineFragment())
                .add(R.id.layoutTalkWrap, new ChatListFragment())
                .add(R.id.layoutFriendsWrap, new FriendListFragment())
                .commitNow();
        // Runs after commitNow, so the three fragments already exist when selectTab looks them up
        // by container.
        selectTab(0);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getInstance());
        // Unregistering pairs with the registration in onCreate. The manager is process-wide, so a
        // receiver left registered would keep this activity reachable.
        manager.unregisterReceiver(mChatReceiver);
        manager.unregisterReceiver(mRequestShowTabReceiver);
        super.onDestroy();
    }

    /**
     * Shows the tab's container and fragment and hides the others, so each fragment gets
     * onHiddenChanged.
     */
    protected void selectTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        // The settings fragment is created only on the first selection of tab 3; once added, later
        // selections skip this block.
        if (index == 3 && manager.findFragmentById(R.id.layoutOthersWrap) == null) {
            if (SharedData.getInstance().getMe() == null) {
                // With no user in SharedData, nothing changes, and the previously shown tab stays
                // visible.
                return;
            }
            manager.beginTransaction().add(R.id.layoutOthersWrap, new SettingFragment()).commitNow();
        }

        // All show and hide calls go in one transaction, so each fragment's hidden state changes
        // in a single step.
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TAB_CONTAINER_IDS.length; i++) {
            findViewById(TAB_CONTAINER_IDS[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
            // The others container has no fragment until tab 3 is first selected, so a null result
            // is skipped.
            Fragment fragment = manager.findFragmentById(TAB_CONTAINER_IDS[i]);
            if (fragment != null) {
                if (i == index) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
            }
        }
        // Committing synchronously makes the new state visible before this method returns.
        transaction.commitNow();
    }

    @ViewUtils.OnClick(R.id.buttonTabTimeline)
    protected void onTappedTimelineTab(View view) {
        selectTab(0);
    }

    @ViewUtils.OnClick(R.id.buttonTabTalk)
    protected void onTappedTalkTab(View view) {
        selectTab(1);
    }

    @ViewUtils.OnClick(R.id.buttonTabFriends)
    protected void onTappedFriendsTab(View view) {
        selectTab(2);
    }

    @ViewUtils.OnClick(R.id.buttonTabOthers)
    protected void onTappedOthersTab(View view) {
        selectTab(3);
    }

    @ViewUtils.OnClick(R.id.buttonCloseChat)
    protected void onTappedCloseChatButton(View view) {
        // Pops the chat transaction from the back stack, which removes the chat fragment.
        onBackPressed();
    }

    /**
     * Opens a friend's or a group's chat over the tabs, which show again when it closes.
     */
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only the two chat actions, so anything other than the friend action
            // is the group action.
            boolean withFriend = "NOTIFICATION_NAME_CHAT_WITH_FRIEND".equals(intent.getAction());
            String key = withFriend ? "friend" : "group";
            Bundle args = new Bundle();
            // The extra is passed on under the same key, "friend" or "group", that the chosen
            // fragment reads.
            args.putSerializable(key, intent.getSerializableExtra(key));
            Fragment fragment = withFriend ? new ChatWithFriendFragment() : new ChatWithGroupFragment();
            fragment.setArguments(args);

            // Hidden here and made visible again only by mRequestShowTabReceiver.
            mLayoutTabContentsWrap.setVisibility(View.GONE);
            mLayoutTabBar.setVisibility(View.GONE);
            // replace swaps out any chat already open, and each call adds one back stack entry.
            // commit is used because commitNow does not allow addToBackStack.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layoutChatWrap, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * Undoes the two visibility changes that mChatReceiver makes.
     */
    private BroadcastReceiver mRequestShowTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLayoutTabContentsWrap.setVisibility(View.VISIBLE);
            mLayoutTabBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * An empty text hides the badge.
     */
    public void setFriendTabBadge(String text) {
        mTextViewFriendBadge.setText(text);
        // TextUtils.isEmpty treats null like "", so both hide the badge.
        mTextViewFriendBadge.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setRightButtonHidden(boolean hidden) {
        // Shows or hides the close-chat button.
        mButtonCloseChat.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setOnReadQrObserver(Observer observer) {
        // Each setter keeps a single observer: a new call replaces the previous one, and null
        // stops delivery.
        mOnReadQrObserver = observer;
    }

    public void setOnSelectedPhotoObserver(Observer observer) {
        mOnSelectedPhotoObserver = observer;
    }

    public void setOnTakedPhotoObserver(Observer observer) {
        mOnTakedPhotoObserver = observer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan has no contents and reaches no observer.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // parseActivityResult gives null for results that are not from the scanner, so only
            // the scanner's own request enters this branch.
            if (scanResult.getContents() != null && mOnReadQrObserver != null) {
                mOnReadQrObserver.update(null, scanResult.getContents());
            }
        } else if (requestCode == 20481 && resultCode == RESULT_OK && mOnSelectedPhotoObserver != null) {
            // Request code 20481 with RESULT_OK passes the unchanged result Intent to the
            // selected-photo observer.
            mOnSelectedPhotoObserver.update(null, data);
        } else if (requestCode == 20480 && resultCode == RESULT_OK && mOnTakedPhotoObserver != null) {
            // Request code 20480 with RESULT_OK passes the unchanged result Intent to the
            // taken-photo observer.
            mOnTakedPhotoObserver.update(null, data);
        }
    }
}
