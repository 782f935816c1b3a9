/*
 * Chat screen for a one-to-one chat with the friend passed in the arguments under "friend". It
 * supplies that friend's room id, treats the friend as the sender of every other-party message and
 * hides name labels. Once connected it applies the friend's read date, and it opens a read-only
 * profile after the keyboard is hidden.
 */
package jp.co.dorrato.planet.screen.chat.friend;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.chat.ui.ChatBaseFragment;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;

public class ChatWithFriendFragment extends ChatBaseFragment {

    // 選択された友達
    protected ApiItemFriend mFriend;

    // ReentrantLock
    // プロフィール表示処理用のロック。 生成の時に fair=true にする
    final ReentrantLock mLock = new ReentrantLock(true);


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 友達選択
        mFriend = (ApiItemFriend) getArguments().getSerializable("friend");
        // getArguments() must hold an ApiItemFriend under "friend"; the header shows its name.
        setHeaderTitle(mFriend.name);
    }


    // FragmentのLayout
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_chat_with_friend;
    }

    // 現在のチャットのroomId取得
    @Override
    protected Long getRoomId() {
        return mFriend.roomId;
    }

    // 現在のチャットの相手取得
    @Override
    protected Object getOthersData(long userId) {
        // userId is ignored because in a one-to-one room every other party is the single friend.
        return mFriend;
    }

    // 名前ラベルの表示/非表示
    @Override
    protected int getNameVisibility(long userId) {
        // 個別チャットの場合、アイコンの横の名前ラベルは非表示
        return View.GONE;
    }



    @Override
    public void onConnectionSucceeded() {
        super.onConnectionSucceeded();

        // 相手の既読情報を反映
        mChatManager.fixAlreadyReadDate(Arrays.asList(mFriend));
    }


    @Override
    protected void onShowProfile(long userId) {
        // The lock is taken here and released only inside the delayed runnable, so one tap's
        // profile setup completes before another thread can take it. The 300 ms delay gives the
        // keyboard time to close before the profile is laid over the content view. userId is not
        // used; the profile always shows mFriend.
        mLock.lock();

        // キーボードをたたむ
        Utility.hideKeyboard(getActivity());

        // 少し待ってからプロフィールを表示
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup contentView = ((MainActivity)getActivity()).getContentView();
                mProfileView.show(contentView, true);
                mProfileView.setMode(ProfileView.ProfileViewModeShowOnly);
                mProfileView.setFriendData(mFriend);

                // ロック解除
                mLock.unlock();
            }
        }, 300);
    }

}
