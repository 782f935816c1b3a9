/*
 * Builds the shared chat room screen: subclasses supply the layout, room id, member data and name
 * visibility, and this class wires the list, send bar, media panel and profile view around one
 * ChatManager. Each resume schedules a delayed connect that creates the manager once.
 * onConnectionSucceeded then loads the newest log. Incoming messages, pull to refresh, text,
 * stamps and uploaded images all go through that manager and redraw the list via update. The
 * adapter reads rows back through mChatAdapterDelegate, so the list and the manager's log manager
 * share one data source. mChatManager is null until the delayed connect has run, and onDestroy
 * disconnects it and clears the field again.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.modules.chat.ApiChatUploadImage;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.chat.module.ChatLogManager;
import jp.co.dorrato.planet.screen.chat.module.ChatManager;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

import org.json.JSONObject;

/**
 * Concrete screens implement getLayoutResourceId, getRoomId, getNameVisibility and getOthersData.
 * They may override the read-count, profile and add-friend hooks, which here return -1 or do
 * nothing.
 */
public abstract class ChatBaseFragment extends PlanetBaseFragment implements ChatManager.ChatManagerDelegate {

    /**
     * Bound by id through the Outlet annotation; onViewCreated uses them right after the
     * superclass call, so they must be bound by then.
     */
    @ViewUtils.Outlet(R.id.listView) protected ListView mListView;
    @ViewUtils.Outlet(R.id.viewSend) protected ChatSendView mViewSend;
    @ViewUtils.Outlet(R.id.layoutSwipeRefresh) protected SwipeRefreshLayout mLayoutSwipeRefresh;

    protected ChatManager mChatManager;
    /**
     * Member ids from the latest Member-type message; replaced whole on each one and null until
     * the first arrives.
     */
    protected List<Long> mActiveMembers;
    protected ChatMediaView mChatMediaView;
    protected ProfileView mProfileView;
    /**
     * Handler for the thread that creates the fragment; handed to the ChatManager along with the
     * delegate, and also used for the delayed smooth scroll.
     */
    protected Handler mHandler = new Handler();
    /**
     * Zero-based balloon index chosen in the balloon dialog. It is sent as index + 1 with the next
     * text message and then reset to 0, so a choice applies to one message only.
     */
    protected int mSelectedBalloon = 0;

    /**
     * Empty by default. update attaches it only when it first creates the adapter, so a subclass
     * must replace it before that.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    /**
     * Pull to refresh fetches the page of log older than the oldest message held.
     */
    protected SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadLog();
        }
    };
    /**
     * File returned by Utility.takePicture; the take-photo observer reads its path for the upload.
     */
    protected File mCapturedImageFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the subclass; attachToRoot is false because the fragment system
        // adds the returned view itself.
        return inflater.inflate(getLayoutResourceId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewSend.setDelegate(mChatSendViewDelegate);

        mLayoutSwipeRefresh.setOnRefreshListener(mOnRefreshListener);
        mLayoutSwipeRefresh.setColorSchemeResources(
                R.color.refresh1, R.color.refresh2, R.color.refresh3,
                R.color.refresh4, R.color.refresh5);

        // The media panel and profile view are built in code and not attached here; the media
        // panel is later shown inside the activity's content view.
        mChatMediaView = new ChatMediaView(getActivity(), null);
        ViewUtils.fixRecursive(App.getInstance(), mChatMediaView);
        mChatMediaView.setDelegate(mChatMediaViewDelegate);

        mProfileView = new ProfileView(getActivity(), null);
        mProfileView.setDelegate(mProfileViewDelegate);
        ViewUtils.fixRecursive(App.getInstance(), mProfileView);

        ((MainActivity) getActivity()).setRightButtonHidden(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume asks for a connection; the null check inside connectToChatServer keeps a
        // second resume from making a second manager.
        connectToChatServer();
    }

    @Override
    public void onDestroy() {

        // Sends the local broadcast named for showing the tab, and hides the right button again
        // after onViewCreated showed it.
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(
                new Intent("NOTIFICATION_NAME_REQUEST_SHOW_TAB"));
        ((MainActivity) getActivity()).setRightButtonHidden(true);

        // The manager is made 100 ms after the first resume, so it may not exist yet.
        if (mChatManager != null) {
            mChatManager.disconnect();
        }
        // Cleared so that later null checks treat the chat as not connected.
        mChatManager = null;
        // Hidden with false here, while the user-driven closes elsewhere pass true.
        mChatMediaView.hide(false);

        super.onDestroy();
    }

    /**
     * Layout inflated in onCreateView; it must contain the list, send view and swipe refresh ids
     * bound above.
     */
    protected abstract int getLayoutResourceId();

    protected void connectToChatServer() {
        // 未接続の場合のみ、少し遅らせて接続する（閉じられた画面では接続しない）
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mChatManager == null && isAdded()) {
                    mChatManager = new ChatManager();
                    // The delegate is set before connect so the connection callbacks below can
                    // reach this fragment.
                    mChatManager.setDelegate(ChatBaseFragment.this, mHandler);
                    mChatManager.connect(getRoomId());
                }
            }
        }, 100);
    }

    /**
     * Boxed Long; the value goes both to connect and into the image upload parameters.
     */
    protected abstract Long getRoomId();

    /**
     * The first call builds the adapter from the log manager's whole log and attaches the item
     * click listener. Later calls swap in the current log and notify. mChatManager must already
     * exist.
     */
    protected void update() {
        ChatAdapter adapter = (ChatAdapter) mListView.getAdapter();
        if (adapter == null) {
            adapter = new ChatAdapter(getActivity(), mChatManager.getLogManager().getAllLog());
            adapter.setDelegate(mChatAdapterDelegate);

            mListView.setOnItemClickListener(onItemClickListener);
            mListView.setAdapter(adapter);
        } else {
            adapter.setDataSource(mChatManager.getLogManager().getAllLog());
            adapter.notifyDataSetChanged();
        }
    }

    protected void updateAndScrollToBottom(boolean animated) {
        update();

        // Index of the last row: 25 rows give 24, and an empty list gives -1.
        final int pos = mListView.getAdapter().getCount() - 1;
        if (animated) {
            // pos is captured before the 100 ms delay, so rows added during the wait are not
            // scrolled to.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition(pos);
                }
            }, 100);
        } else {
            mListView.setSelection(pos);
        }
    }

    /**
     * Follows new messages only when the reader is already at the bottom; otherwise it refreshes
     * in place so the rows being read stay put.
     */
    protected void updateAndScrollToBottomWhenLastCellVisible(boolean animated) {
        // Builds the adapter first so getCount below has one to read.
        if (mListView.getAdapter() == null) {
            update();
        }

        int lastPos = mListView.getAdapter().getCount() - 1;
        // With rows 0..19 and rows 12..19 on screen, lastPos 19 is visible and the list scrolls.
        // With rows 5..12 on screen it only refreshes.
        boolean lastCellVisible = (mListView.getFirstVisiblePosition() <= lastPos && lastPos <= mListView.getLastVisiblePosition());

        if (lastCellVisible) {
            updateAndScrollToBottom(animated);
        } else {
            update();
        }
    }

    /**
     * Loads log older than the oldest held message, or older than now if nothing is held yet. It
     * then keeps the view on the same messages by selecting the row just above the old first row.
     */
    protected void loadLog() {
        ChatMessage oldestMessage = mChatManager.getLogManager().getOldestLog();
        Date dt;

        if (oldestMessage == null) {
            dt = new Date();
        } else {
            // The oldest message's date string is parsed as UTC to give the starting point of the
            // load.
            dt = DateUtil.getDateFromUtcDateString(oldestMessage.date);
        }

        mChatManager.getLogManager().load(dt, null, true, new ChatLogManager.ChatLogManagerGetLogCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean isSucceeded, List<ChatMessage> logs) {
                // The spinner stops on every completion, failures included.
                mLayoutSwipeRefresh.setRefreshing(false);

                if (isSucceeded) {
                    if (logs.size() > 0) {

                        // Counts before and after update give the number of rows added at the top.
                        // For example, 20 before and 35 after selects row 14, the last new row,
                        // with the old first row just below it. max keeps the index at 0 when
                        // nothing was added.
                        int itemCntBefore = mListView.getCount();

                        update();

                        int itemCntAfter = mListView.getCount();

                        // 追加された件数に合わせて表示位置を調整する
                        int pos = Math.max((itemCntAfter - itemCntBefore) - 1, 0);
                        mListView.setSelection(pos);

                    } else {

                        // A successful but empty page disables pull to refresh, since there is
                        // nothing older to fetch. A failed load leaves it enabled.
                        mLayoutSwipeRefresh.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * -1 when the subclass does not track read counts; the adapter gets this and getAlreadyReadNum
     * through its delegate.
     */
    protected int getReadMaxNum() {
        return -1;
    }

    protected int getAlreadyReadNum(ChatMessage message) {
        return -1;
    }

    protected abstract int getNameVisibility(long memberId);

    /**
     * May return null; the adapter delegate then substitutes a placeholder user.
     */
    protected abstract Object getOthersData(long memberId);

    /**
     * Receives the sender id of the message whose profile image was tapped; empty here.
     */
    protected void onShowProfile(long userId) {
    }

    @Override
    public void onConnectionSucceeded() {
        // Loads the newest log (no start date) while the indicator shows. If any messages came
        // back, it reports them read and jumps to the bottom without animation.
        mChatManager.getLogManager().load(null, null, true, new ChatLogManager.ChatLogManagerGetLogCallback() {
            @Override
            public void onStart() {
                Common.showIndicator(getActivity());
            }

            @Override
            public void onComplete(boolean isSucceeded, List<ChatMessage> logs) {

                if (logs.size() > 0) {
                    mChatManager.sendReadDate();

                    updateAndScrollToBottom(false);
                }

                // The indicator is hidden after 300 ms whether or not any log came back.
                Common.hideIndicator(300);
            }
        });
    }

    @Override
    public void onConnectionFailed() {
        // Only an alert is shown. mChatManager stays set, so a later resume does not create a new
        // connection.
        AlertUtil.showAlert(getActivity(), "チャットサーバーに接続できませんでした。");
    }

    @Override
    public void onConnectionClosed() {
        ZzLog.w("onConnectionClosed");
    }

    @Override
    public void onReceiveError(String message) {
    }

    @Override
    public void onReceiveMessage(ChatMessage message) {
        // Member messages carry the active member list, not chat content. The list is stored, the
        // rows are redrawn if an adapter exists, and nothing scrolls.
        if (message.type.getVal() == ChatMessage.MessageType.Member.getVal()) {
            mActiveMembers = message.attr.members;
            if (mListView == null || mListView.getAdapter() == null)
                return;
            ((ChatAdapter) mListView.getAdapter()).notifyDataSetChanged();
            return;
        }

        // Own messages always scroll to the bottom; other people's messages scroll only when the
        // last row was in view.
        if (message.isOwnMessage()) {
            updateAndScrollToBottom(true);
        } else {
            updateAndScrollToBottomWhenLastCellVisible(true);
        }
    }

    protected void onTappedSelectPhotoButtonInMediaView() {
        mChatMediaView.hide(true);
        ((MainActivity) getActivity()).setOnSelectedPhotoObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null) {
                    Intent returnedIntent = (Intent) data;
                    Uri imageUri = returnedIntent.getData();

                    final String imagePath = Utility.getFilePathFromGalleryImage(App.getInstance(), imageUri);

                    // An image with no file path behind it is not uploaded.
                    if (imagePath != null) {
                        uploadImage(imagePath);
                    }
                }
            }
        });
        Utility.selectPictureFromGallery(getActivity(), 20481);
    }

    protected void onTappedTakePhotoButtonInMediaView() {
        mChatMediaView.hide(true);
        ((MainActivity) getActivity()).setOnTakedPhotoObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                String imagePath = mCapturedImageFile.getPath();

                uploadImage(imagePath);
            }
        });
        mCapturedImageFile = Utility.takePicture(getActivity(), 20480);
    }

    /**
     * Uploads one file for this room, with width 1080 and height 1920 in the request, and then
     * sends the returned asset id as an image message through the chat manager.
     */
    protected void uploadImage(final String imagePath) {
        Common.showIndicator(getActivity());

        ApiChatUploadImage.Param param = new ApiChatUploadImage.Param();
        param.roomId = getRoomId();
        param.width = 1080;
        param.height = 1920;
        // Cleared first so that only this one path is sent.
        param.files.clear();
        param.files.add(imagePath);

        new ApiChatUploadImage().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String responseText) {
                ApiChatUploadImage.Response responseObj = new ApiChatUploadImage.Response(responseText);
                // On success the indicator hides after 300 ms. Every failure hides it at once
                // before the alert.
                if (responseObj.responseIsOK()) {
                    Common.hideIndicator(300);

                    mChatManager.sendImage(responseObj.assetId);

                } else {
                    Common.hideIndicator();

                    // The server message "restricted." gets the retry-later alert; any other
                    // refusal gets a generic Error.
                    if (responseObj.message != null && responseObj.message.equals("restricted.")) {
                        AlertUtil.showAlert(getActivity(), "画像がアップロードできませんでした。しばらく時間をおいてから再度実行してください");
                    } else {
                        AlertUtil.showAlert(getActivity(), "Error");
                    }
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                Common.hideIndicator();

                AlertUtil.showAlert(getActivity(), "Error");
            }
        });
    }

    /**
     * Rows are addressed by section and row. section indexes the log manager's date keys and row
     * indexes the messages under that key, so section 1, row 3 is the fourth message of the second
     * date key.
     */
    protected ChatAdapter.ChatAdapterDelegate mChatAdapterDelegate = new ChatAdapter.ChatAdapterDelegate() {
        @Override
        public Object getData(int section, int row) {
            String logDateKey = mChatManager.getLogManager().getLogDateKeys().get(section);
            return mChatManager.getLogManager().getLog(logDateKey, row);
        }

        @Override
        public Object getOthersData(long userId) {
            Object obj = ChatBaseFragment.this.getOthersData(userId);
            // Unknown members get a placeholder friend with id 0 and the name "Unknown user", so
            // the adapter always receives an object.
            if (obj == null) {
                ApiItemFriend user = new ApiItemFriend(new JSONObject());
                user.userId = 0L;
                user.name = "Unknown user";
                obj = user;
            }

            return obj;
        }

        @Override
        public int getNameVisibility(long memberId) {
            return ChatBaseFragment.this.getNameVisibility(memberId);
        }

        @Override
        public int getReadMaxNum() {
            return ChatBaseFragment.this.getReadMaxNum();
        }

        @Override
        public int getAlreadyReadNum(ChatMessage message) {
            return ChatBaseFragment.this.getAlreadyReadNum(message);
        }

        @Override
        public boolean getAlreadyRead(ChatMessage message) {
            return mChatManager.getAlreadyReadFlg(message);
        }

        @Override
        public void onTappedProfileImage(ChatMessage message) {
            onShowProfile(message.from);
        }
    };

    protected ChatSendView.ChatSendViewDelegate mChatSendViewDelegate = new ChatSendView.ChatSendViewDelegate() {
        private SelectStampDialogFragment mSelectStampDialogFragment;
        private SelectBalloonDialogFragment mSelectBalloonDialogFragment;

        @Override
        public void onTappedMediaButton() {
            ViewGroup viewGroup = ((MainActivity)getActivity()).getContentView();
            mChatMediaView.show(viewGroup, true);
        }

        @Override
        public void onTappedSelectStampButton() {
            // The tag lookup on the activity's fragment manager makes a second tap do nothing
            // while the stamp dialog is still shown.
            if (ChatBaseFragment.this.getActivity().getFragmentManager().findFragmentByTag("SelectStamp") == null) {
                mSelectStampDialogFragment = SelectStampDialogFragment.newInstance();
                mSelectStampDialogFragment.setDelegate(new SelectStampDialogFragment.delegate() {
                    @Override
                    public void onSelected(String stampIdWithGroup) {
                        // The selected stamp is sent immediately and does not use or reset
                        // mSelectedBalloon.
                        mChatManager.sendStamp(stampIdWithGroup);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                mSelectStampDialogFragment.show(ChatBaseFragment.this.getActivity().getFragmentManager(), "SelectStamp");
            }
        }

        @Override
        public void onTappedSelectBalloonButton() {
            // Same single-dialog guard as the stamp picker. A choice only changes mSelectedBalloon
            // for the next text message.
            if (ChatBaseFragment.this.getActivity().getFragmentManager().findFragmentByTag("SelectBalloon") == null) {
                mSelectBalloonDialogFragment = SelectBalloonDialogFragment.newInstance();
                mSelectBalloonDialogFragment.setDelegate(new SelectBalloonDialogFragment.delegate() {
                    @Override
                    public void onSelected(int selectedBalloon) {
                        mSelectedBalloon = selectedBalloon;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                mSelectBalloonDialogFragment.show(ChatBaseFragment.this.getActivity().getFragmentManager(), "SelectBalloon");
            }
        }

        @Override
        public boolean onTappedSendButton(String sendText) {
            // Empty text and text over 10000 characters are refused, and false tells the send view
            // nothing was sent. Balloon index 2 goes out as 3.
            if (0 < sendText.length() && sendText.length() <= 10000) {
                mChatManager.sendMessage(sendText, mSelectedBalloon + 1);
                mSelectedBalloon = 0;
                return true;
            }

            return false;
        }
    };

    /**
     * Every action in the media panel hides it first; the two link buttons open an external page
     * through ACTION_VIEW.
     */
    protected ChatMediaView.ChatMediaViewDelegate mChatMediaViewDelegate = new ChatMediaView.ChatMediaViewDelegate() {
        @Override
        public void onClose() {
            mChatMediaView.hide(true);
        }

        @Override
        public void onTappedSelectPhotoButton() {
            onTappedSelectPhotoButtonInMediaView();
        }

        @Override
        public void onTappedTakePhotoButton() {
            onTappedTakePhotoButtonInMediaView();
        }

        @Override
        public void onTappedNekoButton() {
            mChatMediaView.hide(true);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.catcap"));
            startActivity(i);
        }

        @Override
        public void onTappedTwitterButton() {
            mChatMediaView.hide(true);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount"));
            startActivity(i);
        }
    };

    /**
     * Display-status changes are ignored here; add-friend is passed on to the overridable
     * onAddFriend.
     */
    protected ProfileView.ProfileViewDelegate mProfileViewDelegate = new ProfileView.ProfileViewDelegate() {
        @Override
        public void onClose() {
            mProfileView.hide();
        }

        @Override
        public void onChangeDisplayStatusButton(Object friendOrGroup) {
        }

        @Override
        public void onAddFriend(Object user) {
            ChatBaseFragment.this.onAddFriend(user);
        }
    };

    /**
     * Receives the user object from the profile view; empty here.
     */
    protected void onAddFriend(Object user) {
    }
}
