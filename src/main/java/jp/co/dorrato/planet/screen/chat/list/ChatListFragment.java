/*
 * Loads the user's chats from the server, saves parts of the reply into shared data, merges the
 * chatted friends and groups into one ordered list, and shows each as a cell in a ListView.
 * updateList starts a load when the view is created, when the fragment is shown again, and after a
 * display status change succeeds; its success path runs makeList and then showList. showList
 * creates one Cell row per entry of mListData and hands them to a new adapter. Tapping a cell
 * broadcasts a local intent carrying its friend or group, while tapping a cell's thumbnail opens
 * the shared ProfileView over MainActivity's content view.
 */
package jp.co.dorrato.planet.screen.chat.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.api.modules.chatlist.ApiChatList;
import jp.co.dorrato.planet.api.modules.friend.ApiDisplayStatusPut;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.planet.screen.common.PlanetListAdapter;
import jp.co.dorrato.planet.screen.common.PlanetListCellView;
import jp.co.dorrato.planet.screen.common.PlanetListHeaderView;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatListFragment extends PlanetBaseFragment {

    /**
     * One ProfileView is built in onViewCreated and reused for both friend profiles and group
     * info, so showFriendProfile and showGroupInfo need it to exist already.
     */
    protected ProfileView mProfileView;
    /**
     * Holds the last reply whose responseIsOK was true and stays null until then; a failed load
     * leaves the previous reply in place, so its timestamp keeps governing the reload check in
     * onHiddenChanged.
     */
    protected ApiChatList.Response mChatListResponse;

    /**
     * Holds ApiItemFriend and ApiItemGroup entries in display order and is replaced as a whole by
     * makeList. It stays null until makeList has run with a reply, so buildRowData and both
     * delegates depend on that having happened.
     */
    protected List<Object> mListData;

    @ViewUtils.Outlet(R.id.listView) protected ListView mListView;
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The row comes from the adapter; only Cell rows react, and any other row kind is
            // ignored.
            ListViewRow.Row row = (ListViewRow.Row) mListView.getItemAtPosition(position);
            if (row instanceof ListViewRow.Cell) {
                // rowIndex indexes mListData directly, because buildRowData makes exactly one cell
                // per entry, all in section 0.
                Object obj = mListData.get(row.rowIndex);
                if (obj instanceof ApiItemFriend) {
                    {
                        ApiItemFriend friend = (ApiItemFriend) obj;
                        Intent i = new Intent("NOTIFICATION_NAME_CHAT_WITH_FRIEND");
                        i.putExtra("friend", friend);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
                    }
                } else {
                    {
                        // Every entry that is not a friend is cast to a group; makeList only ever
                        // adds friends and groups to mListData.
                        ApiItemGroup group = (ApiItemGroup) obj;
                        Intent i = new Intent("NOTIFICATION_NAME_CHAT_WITH_GROUP");
                        i.putExtra("group", group);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
                    }
                }
            }
        }
    };

    private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_chat_list;

    private static final int LIST_HEADER_LAYOUT_RESOURCE_ID = R.layout.view_friend_list_header;
    private static final int LIST_CELL_LAYOUT_RESOURCE_ID = R.layout.view_friend_list_cell;

    /**
     * buildRowData only creates Cell rows, so this delegate serves only if a Header row is added;
     * showData does nothing, so a header shows its layout as inflated.
     */
    protected ListViewRow.Header.HeaderDelegate headerDelegate
            = new ListViewRow.Header.HeaderDelegate() {

        @Override
        public Object getData(int sectionIndex) {
            return mListData.get(sectionIndex);
        }

        @Override
        public View getView(ListViewRow.Header headerRow, Object sectionData) {
            ListHeaderView view = new ListHeaderView(getActivity(), null);
            showData(headerRow, view, sectionData);
            return view;
        }

        @Override
        public void updateView(ListViewRow.Header headerRow, View view, Object sectionData) {
            showData(headerRow, (ListHeaderView) view, sectionData);
        }

        protected void showData(ListViewRow.Header headerRow, ListHeaderView view, Object sectionData) {
        }
    };

    protected ListViewRow.Cell.CellDelegate cellDelegate
            = new ListViewRow.Cell.CellDelegate() {

        @Override
        public Object getData(int sectionIndex, int rowIndex) {
            // sectionIndex is ignored, which matches buildRowData placing every cell in section 0.
            return mListData.get(rowIndex);
        }

        @Override
        public View getView(ListViewRow.Cell cellRow, Object rowData) {
            ListCellView view = new ListCellView(getActivity(), null);
            showData(cellRow, view, rowData);
            return view;
        }

        @Override
        public void updateView(ListViewRow.Cell cellRow, View view, Object rowData) {
            // The passed view is cast to ListCellView, so it must be one that getView created.
            showData(cellRow, (ListCellView) view, rowData);
        }

        protected void showData(ListViewRow.Cell cellRow, ListCellView view, Object rowData) {
            view.setData(rowData);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(LAYOUT_RESOURCE_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.setHeaderTitle(this.getString(R.string.header_title_talk));

        mProfileView = new ProfileView(getActivity(), null);
        mProfileView.setDelegate(mProfileViewDelegate);
        ViewUtils.fixRecursive(App.getInstance(), mProfileView);

        // The first load runs here rather than in onHiddenChanged, which is called only when
        // visibility changes.
        updateList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Skip reloading if the list was fetched within the last 3 seconds
            if (mChatListResponse == null || (System.currentTimeMillis() - mChatListResponse.getTimestamp() > 3000L)) {
                updateList();
            }
        }
    }

    /**
     * Fetches the chat list and, on success, replaces the shared me, friends and invitation limit,
     * the friend-tab badge and the list. Any failure only shows a toast, so the list on screen
     * stays as it was. A fragment that has left its activity shows neither.
     */
    protected void updateList() {
        (new ApiChatList()).execute(null, new ApiChatList.Param(), new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String responseString) {
                // When responseIsOK is false, the reply is neither stored nor shown, and only the
                // toast appears.
                ApiChatList.Response resp = new ApiChatList.Response(responseString);
                if (resp.responseIsOK()) {
                    mChatListResponse = resp;

                    // These shared values are replaced even after the fragment has left its
                    // activity, since no activity check comes before them.
                    SharedData.getInstance().setMe(resp.me);
                    SharedData.getInstance().setFriends(resp.friends);
                    SharedData.getInstance().setNumOfInvitationMax(resp.numOfInvitationMax);

                    // The badge shows the number waiting for approval, for example 3 shows "3";
                    // zero or a negative count clears it with an empty string. The cast assumes
                    // the host activity is a MainActivity.
                    if (mChatListResponse.numOfWaittingApproval > 0 && getActivity() != null) {
                        ((MainActivity)getActivity()).setFriendTabBadge(String.valueOf(mChatListResponse.numOfWaittingApproval));
                    } else if (getActivity() != null) {
                        ((MainActivity)getActivity()).setFriendTabBadge("");
                    }

                    // makeList must run before showList, because buildRowData sizes the rows from
                    // mListData. Nothing is shown once the fragment has left its activity.
                    makeList();
                    if (getActivity() != null) {
                        showList();
                    }
                }
                else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "友だち情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "友だち情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Chats with a message come first, newest on top; the rest follow ordered by room id, highest first
    protected void makeList() {
        // With no stored reply, mListData keeps whatever it held before.
        if (mChatListResponse != null) {
            // Chats are keyed by their message date string and room id, so two chats with the same
            // date string both stay. Every msg must be non-null.
            Map<String, Object> datedChats = new HashMap<String, Object>();
            Map<Long, Object> undatedChats = new HashMap<Long, Object>();
            // Undated chats are keyed only by room id, so if a friend and a group share a room id,
            // the group, which is put later, replaces the friend.
            List<ApiItemFriend> friends = mChatListResponse.getChattedFriends();
            List<ApiItemGroup> groups = mChatListResponse.getChattedGroups();
            for (ApiItemFriend friend : friends) {
                if (friend.msg.date.length() > 0) {
                    datedChats.put(friend.msg.date + " " + friend.roomId, friend);
                }
                else {
                    undatedChats.put(friend.roomId, friend);
                }
            }
            for (ApiItemGroup group : groups) {
                if (group.msg.date.length() > 0) {
                    datedChats.put(group.msg.date + " " + group.roomId, group);
                }
                else {
                    undatedChats.put(group.roomId, group);
                }
            }
            mListData = new ArrayList<Object>();
            SortedSet<Long> undatedKeys = new TreeSet<Long>(undatedChats.keySet());
            for (Long key : undatedKeys) {
                // Inserting each ascending key at index 0 reverses the order: room ids 5, 9 and 12
                // end up as [12, 9, 5].
                mListData.add(0, undatedChats.get(key));
            }
            // These are inserted after the room-id entries, again at index 0, so every dated chat
            // sits above every undated one. Dates compare as plain strings, not as parsed times; the
            // space before the room id sorts below any date character, so it only breaks ties.
            SortedSet<String> datedKeys = new TreeSet<String>(datedChats.keySet());
            for (String key : datedKeys) {
                // Continuing the example, dated keys k1 < k2 go in after them, so the list ends as
                // [k2, k1, 12, 9, 5].
                mListData.add(0, datedChats.get(key));
            }
        }
    }

    protected void showList() {
        // A new adapter replaces the old one on every call, so the whole list is rebound from
        // mListData each time.
        List<ListViewRow.Row> dataList = buildRowData();
        FriendListAdapter adapter = new FriendListAdapter(getActivity(), 0, dataList);

        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setAdapter(adapter);
    }

    protected List<ListViewRow.Row> buildRowData() {
        int rowCnt = mListData.size();
        List<ListViewRow.Row> dataList = new ArrayList<ListViewRow.Row>();
        for (int cellIndex = 0; cellIndex < rowCnt; cellIndex++) {
            // Section 0 and a cellIndex equal to the entry's position in mListData, which the
            // click listener and cellDelegate rely on.
            ListViewRow.Cell cellRow = new ListViewRow.Cell(0, cellIndex);
            cellRow.setDelegate(cellDelegate);
            dataList.add(cellRow);
        }

        return dataList;
    }

    protected void showFriendProfile(ApiItemFriend friend) {
        // Uses the normal profile mode; the two-argument overload lets a caller choose another
        // mode.
        showFriendProfile(friend, ProfileView.ProfileViewModeNormal);
    }
    protected void showFriendProfile(ApiItemFriend friend, int viewMode) {
        // getActivity must be non-null and a MainActivity here, otherwise the cast or the call
        // fails.
        ViewGroup contentView = ((MainActivity) getActivity()).getContentView();
        mProfileView.show(contentView, true);
        mProfileView.setFriendData(friend);
        mProfileView.setMode(viewMode);
    }

    protected void showGroupInfo(ApiItemGroup group) {
        // Same steps as showFriendProfile, with the group data and the group mode instead.
        ViewGroup contentView = ((MainActivity) getActivity()).getContentView();
        mProfileView.show(contentView, true);
        mProfileView.setGroupData(group);
        mProfileView.setMode(ProfileView.ProfileViewModeGroup);
    }

    protected ProfileView.ProfileViewDelegate mProfileViewDelegate = new ProfileView.ProfileViewDelegate() {
        @Override public void onClose() {
            // Closing only hides the view; it is kept for the next profile.
            mProfileView.hide();
        }

        @Override
        public void onAddFriend(Object user) {
            // noop.
        }

        @Override
        public void onChangeDisplayStatusButton(Object user) {
            // Only friends are handled; for any other object the button does nothing.
            if (user instanceof ApiItemFriend) {
                Common.showIndicator(getActivity());
                ApiDisplayStatusPut.Param param = new ApiDisplayStatusPut.Param();
                param.friendInfo = (ApiItemFriend) user;
                // Toggles the status: 1 becomes 0, and any other value, such as 0 or 2, becomes 1.
                param.displayStatus = (((ApiItemFriend) user).displayStatus == 1 ? 0 : 1);
                (new ApiDisplayStatusPut()).execute(null, param, new ZzApiBase.CompleteHandler() {
                    @Override
                    public void onSucceeded(NetworkResponse networkResponse, String responseString) {
                        // Success hides the indicator with a 300 ms argument, while failure hides
                        // it with no argument.
                        Common.hideIndicator(300L);
                        ApiDisplayStatusPut.Response resp = new ApiDisplayStatusPut.Response(responseString);
                        if (resp.responseIsOK()) {
                            // The profile closes and the list reloads, so the cells reflect the
                            // changed status from the server.
                            mProfileView.hide();
                            updateList();
                        } else {
                            // A reply that is not OK leaves the profile open and the list
                            // unchanged.
                            AlertUtil.showAlert(getActivity(), "Error");
                        }
                    }

                    @Override
                    public void onFailed(NetworkResponse networkResponse, VolleyError volleyError) {
                        Common.hideIndicator();
                        AlertUtil.showAlert(getActivity(), "Error");
                    }
                });
            }
        }
    };

    /**
     * Supplies only the header layout id to the base header view.
     */
    private static class ListHeaderView extends PlanetListHeaderView {

        public ListHeaderView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int getLayoutResourceId() {
            return LIST_HEADER_LAYOUT_RESOURCE_ID;
        }
    }

    private class ListCellView extends PlanetListCellView {

        @ViewUtils.Outlet(R.id.imageViewThumbnail) protected AsyncLoadImageView mImageView;
        @ViewUtils.Outlet(R.id.textViewName) protected TextView mTextViewName;
        @ViewUtils.Outlet(R.id.textViewMessage) protected TextView mTextViewMessage;
        @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
        @ViewUtils.Outlet(R.id.layoutNonDisplayingWrap) protected ViewGroup mLayoutNonDisplayingWrap;
        @ViewUtils.Outlet(R.id.layoutWaitingForApprovalWrap) protected ViewGroup mLayoutWaitingForApprovalWrap;

        private Object mData;

        public ListCellView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Shows the thumbnail as a circle fitted to its parent and clears both text views
            // until setData fills them.
            mImageView.setFitMode(AsyncLoadImageView.FitMode.FitToParent);
            mImageView.setCircleMode(true);
            mTextViewName.setText("");
            mTextViewMessage.setText("");
            ViewUtils.fixRecursive(context, this);

            // mData is read when the click happens, so a reused cell opens whichever entry setData
            // gave it last, and a cell that has had no data ignores the tap.
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mData != null) {
                        if (mData instanceof ApiItemFriend) {
                            showFriendProfile((ApiItemFriend) mData);
                        }
                        else if (mData instanceof ApiItemGroup) {
                            showGroupInfo((ApiItemGroup) mData);
                        }
                    }
                }
            });
        }

        @Override
        protected int getLayoutResourceId() {
            return LIST_CELL_LAYOUT_RESOURCE_ID;
        }

        public void setData(Object data) {
            // The hidden wraps and the name colour are reset on every call, because a reused cell
            // may still carry the previous entry's state.
            mData = data;

            String imagePath = "";

            mLayoutNonDisplayingWrap.setVisibility(View.GONE);
            mLayoutWaitingForApprovalWrap.setVisibility(View.GONE);
            // Dark green is the default name colour; staff friends switch to pink below.
            mTextViewName.setTextColor(Color.parseColor("#839A61")); // dark green

            if (data instanceof ApiItemFriend) {
                ApiItemFriend item = (ApiItemFriend)data;
                mTextViewName.setText(item.name);
                if (item.isStaff) {
                    mTextViewName.setTextColor(Color.parseColor("#a85b6b")); // pink
                }
                mTextViewMessage.setText(item.msg.body);
                // The message time is converted from a UTC date string to HH:mm in the device's
                // default time zone.
                mTextViewDate.setText(DateUtil.convertUtcDateStringToFormat(item.msg.date, "HH:mm", TimeZone.getDefault()));
                imagePath = item.imagePath;
            }
            else if (data instanceof ApiItemGroup) {
                ApiItemGroup item = (ApiItemGroup)data;
                mTextViewName.setText(String.format("%s", item.name));
                mTextViewMessage.setText(item.msg.body);
                mTextViewDate.setText(DateUtil.convertUtcDateStringToFormat(item.msg.date, "HH:mm", TimeZone.getDefault()));
                imagePath = item.imagePath;
            }

            // If the entry leaves imagePath empty, or is neither a friend nor a group, the
            // placeholder drawable is shown instead of loading from the server.
            if (imagePath.length() > 0) {
                mImageView.load("http://images.example/" + imagePath, 0);
            }
            else {
                mImageView.setImageResourceId(R.drawable.noimage);
            }
        }
    }

    /**
     * Adds nothing to PlanetListAdapter; showList passs 0 as the resource argument.
     */
    private static class FriendListAdapter extends PlanetListAdapter {
        public FriendListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }
    }
}
