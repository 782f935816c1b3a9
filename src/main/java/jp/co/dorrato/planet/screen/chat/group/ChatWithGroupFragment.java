/*
 * Chat screen for a group passed in the arguments under "group". Before connecting it fetches the
 * room's members and only calls the base connection after a successful response, so mRoomMembers
 * is filled before the read counts, sender lookup and read-date fix that use it. Profiles open in
 * show-only mode for existing friends and in an add-friend preview otherwise. Adding a friend
 * records them in SharedData so that later profiles show read-only. Photo posting is refused with
 * an alert.
 */
package jp.co.dorrato.planet.screen.chat.group;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.api.modules.chat.ApiChatGroupMembers;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendAdd;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.chat.ui.ChatBaseFragment;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;

public class ChatWithGroupFragment extends ChatBaseFragment {

    // 選択されたグループ
    protected ApiItemGroup mGroup;

    // グループに所属しているユーザー情報
    protected List<ApiItemFriend> mRoomMembers;

    // ReentrantLock
    // プロフィール表示処理用のロック。 生成の時に fair=true にする
    final ReentrantLock mLock = new ReentrantLock(true);


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // グループ選択
        mGroup = (ApiItemGroup) getArguments().getSerializable("group");
        setHeaderTitle(String.format("%s", mGroup.name));
    }

    // 既存のチャットルームへの接続
    @Override
    protected void connectToChatServer() {
        // Runs only while no chat manager exists. A failed request or a non-OK response shows an
        // alert and leaves the screen unconnected.
        if (mChatManager == null) {
            // グループメンバー情報取得
            ApiChatGroupMembers.Param groupMembersParam = new ApiChatGroupMembers.Param();
            groupMembersParam.roomId = getRoomId();
            new ApiChatGroupMembers().execute(null, groupMembersParam, new ZzApiBase.CompleteHandler() {
                @Override
                public void onSucceeded(NetworkResponse networkResponse, String responseRawString) {
                    // レスポンス作成
                    ApiChatGroupMembers.Response response = new ApiChatGroupMembers.Response(responseRawString);

                    // 返答OK
                    if (response.responseIsOK()) {
                        // 参加メンバーの格納
                        mRoomMembers = response.members;

                        // チャットサーバーへ接続
                        ChatWithGroupFragment.super.connectToChatServer();
                    } else {
                        // エラー
                        AlertUtil.showAlert(getActivity(), "グループメンバー情報の取得に失敗しました。");
                    }
                }

                @Override
                public void onFailed(NetworkResponse networkResponse, VolleyError volleyError) {
                    // エラー
                    AlertUtil.showAlert(getActivity(), "グループメンバー情報の取得に失敗しました。");
                }
            });
        }
    }


    // FragmentのLayout
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_chat_with_group;
    }

    // 現在のチェットのroomId取得
    @Override
    protected Long getRoomId() {
        return mGroup.roomId;
    }

    // 現在のチャットの相手取得
    @Override
    protected Object getOthersData(long userId) {
        // Linear match against the fetched members; returns null for a userId that is not among
        // them.
        for (ApiItemFriend roomMember : mRoomMembers) {
            if (roomMember.userId == userId) {
                return roomMember;
            }
        }

        return null;
    }

    // 名前ラベルの表示/非表示
    @Override
    protected int getNameVisibility(long userId) {
        return View.VISIBLE;
    }

    /**
     * Counts the fetched members minus the current user, so 5 members give 4 possible readers; the
     * member list includes the user.
     */
    @Override
    protected int getReadMaxNum() {
        // 自分以外の人数
        return mRoomMembers.size() - 1;
    }

    @Override
    protected int getAlreadyReadNum(ChatMessage message) {
        // The read count for each message comes from the chat manager, whose read dates are set
        // from the members in onConnectionSucceeded.
        return mChatManager.getAlreadyReadMemberCount(message);
    }

    @Override
    public void onConnectionSucceeded() {
        // The base handling runs first, then read dates are recomputed over every fetched member.
        super.onConnectionSucceeded();

        // グループメンバーで既読数再計算
        mChatManager.fixAlreadyReadDate(mRoomMembers);
    }

    @Override
    protected void onShowProfile(long userId) {
        // Locked here and unlocked in the delayed runnable, after the 300 ms wait lets the
        // keyboard close.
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

                // The loop does not stop at a match. If no member has this userId, the profile
                // view is shown with its previous mode and data.
                for (ApiItemFriend roomMember : mRoomMembers) {
                    if (roomMember.userId == userId) {
                        // このユーザーが友達かどうかで表示モードを切り替え
                        boolean isFriend = SharedData.getInstance().isFriend(userId);
                        mProfileView.setMode(isFriend ? ProfileView.ProfileViewModeShowOnly : ProfileView.ProfileViewModeFriendAddPreview);
                        mProfileView.setFriendData(roomMember);
                    }
                }

                // ロック解除
                mLock.unlock();
            }
        }, 300);
    }

    // 友達登録
    @Override
    protected void onAddFriend(Object friendOrGroup) {
        // friendOrGroup is cast to ApiItemFriend, so only member data may be passed here. The
        // observer casts its argument to ApiFriendAdd.Response.
        ApiFriendAdd.Param param = new ApiFriendAdd.Param();
        param.userId = ((ApiItemFriend)friendOrGroup).userId;
        param.uid = ((ApiItemFriend)friendOrGroup).uid;
        mProfileView.addFriendWithConfirm(getActivity(), param, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                ApiFriendAdd.Response response = (ApiFriendAdd.Response) arg;
                // On success the profile closes and the member is added to SharedData, so their
                // next profile opens in show-only mode. A non-OK response with isFriend set
                // reports an existing friendship, and any other response shows a generic error.
                if (response.responseIsOK()) {
                    // 友達成功
                    mProfileView.hide();
                    SharedData.getInstance().addFriend((ApiItemFriend)friendOrGroup);
                    AlertUtil.showAlert(getActivity(), "友達を登録しました");
                } else if(response.isFriend){
                    AlertUtil.showAlert(getActivity(), "このユーザーとは既に友達になっています");
                } else {
                    AlertUtil.showAlert(getActivity(), "Error");
                }
            }
        });
    }

    // [Events in MediaView] グループチャットでは画像投稿NG
    @Override
    protected void onTappedSelectPhotoButtonInMediaView() {
        AlertUtil.showAlert(getActivity(), "グループチャットでは画像投稿できません");
    }

    // [Events in MediaView] グループチャットでは画像投稿NG
    @Override
    protected void onTappedTakePhotoButtonInMediaView() {
        AlertUtil.showAlert(getActivity(), "グループチャットでは画像投稿できません");
    }

}
