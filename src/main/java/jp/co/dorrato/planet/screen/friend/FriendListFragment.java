/*
 * Shows the signed-in user, their groups and their friends as one sectioned list loaded from the
 * chat-list API, and opens a shared profile overlay when a row is tapped. updateList fetches the
 * data asynchronously, including hidden friends when edit mode is on, keeps the response and
 * publishes the user and friends to SharedData. makeList then splits the response into three
 * sections in the order me, groups, friends, and showList flattens them into header and cell rows
 * whose delegates read items back from mListData by section and row index. The header's right
 * button offers showing your own QR code, scanning one, and inviting. A scanned friend code is
 * checked with the server and previewed in the profile overlay, whose delegate can add the friend
 * or toggle their display status and then reloads the list.
 */
package jp.co.dorrato.planet.screen.friend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.api.item.ApiItemMe;
import jp.co.dorrato.planet.api.modules.chatlist.ApiChatList;
import jp.co.dorrato.planet.api.modules.friend.ApiDisplayStatusPut;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendQrAdd;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.planet.screen.common.MyQRCodeFragment;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.planet.screen.common.PlanetListAdapter;
import jp.co.dorrato.planet.screen.common.PlanetListCellView;
import jp.co.dorrato.planet.screen.common.PlanetListHeaderView;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.invite.InviteFriendTwitterFragment;
import jp.co.dorrato.planet.screen.login.CaptureActivityAnyOrientation;
import jp.co.dorrato.planet.screen.login.ProfileSettingActivity;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class FriendListFragment extends PlanetBaseFragment {
    private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_friend_list;
    private static final int LIST_CELL_LAYOUT_RESOURCE_ID = R.layout.view_friend_list_cell;
    private static final int LIST_HEADER_LAYOUT_RESOURCE_ID = R.layout.view_friend_list_header;

    /**
     * Section header row; the title it shows depends only on the section index passed to setTitle.
     */
    private static class ListHeaderView extends PlanetListHeaderView {
        @ViewUtils.Outlet(R.id.textViewTitle)
        protected TextView mTextViewTitle;

        public ListHeaderView(Context context, AttributeSet attrs) {
            super(context ,attrs);
            ViewUtils.fixRecursive(context, this);
        }

        @Override
        protected int getLayoutResourceId() {
            return LIST_HEADER_LAYOUT_RESOURCE_ID;
        }

        /**
         * Maps section 0, 1, 2 to Profile, Groups, Friends, the same order makeList adds sections.
         * Because buildRowData keeps the real section index even when it skips an empty section,
         * the friends header still reads "Friends" when there are no groups. An index of 3 or more
         * leaves the previous text in place.
         */
        public void setTitle(int section) {
            String[] titles = {"Profile", "Groups", "Friends"};
            if (section < titles.length) {
                mTextViewTitle.setText(titles[section]);
            }
        }
    }

    /**
     * List row for any of the three item types; setData picks what to show by the runtime type of
     * the item.
     */
    private static class ListCellView extends PlanetListCellView {
        @ViewUtils.Outlet(R.id.layoutNonDisplayingWrap)
        protected ViewGroup mLayoutNonDisplayingWrap;
        @ViewUtils.Outlet(R.id.layoutWaitingForApprovalWrap)
        protected ViewGroup mLayoutWaitingForApprovalWrap;
        @ViewUtils.Outlet(R.id.imageViewThumbnail)
        protected AsyncLoadImageView mImageView;
        @ViewUtils.Outlet(R.id.textViewName)
        protected TextView mTextViewName;
        @ViewUtils.Outlet(R.id.textViewDate)
        protected TextView mTextViewDate;
        @ViewUtils.Outlet(R.id.textViewMessage)
        protected TextView mTextViewMessage;

        public ListCellView(Context context, AttributeSet attrs) {
            super(context ,attrs);
            // The outlets are already in use here, before fixRecursive runs, so they must be set
            // by the time the superclass constructor returns.
            mImageView.setFitMode(AsyncLoadImageView.FitMode.FitToParent);
            mImageView.setCircleMode(true);
            mTextViewName.setText("");
            mTextViewDate.setVisibility(View.GONE);
            mTextViewMessage.setText("");
            ViewUtils.fixRecursive(context, this);
        }
        @Override
        protected int getLayoutResourceId() {
            return LIST_CELL_LAYOUT_RESOURCE_ID;
        }

        /**
         * Badges and name colour are reset before the type checks because a cell view is reused
         * through updateView and would otherwise keep the state of the item it showed before. An
         * object of any other type keeps its old name and gets the placeholder image, since
         * imagePath stays empty.
         */
        public void setData(Object object) {
            String imagePath = "";
            mLayoutNonDisplayingWrap.setVisibility(View.GONE);
            mLayoutWaitingForApprovalWrap.setVisibility(View.GONE);
            mTextViewName.setTextColor( Color.parseColor("#839A61") );
            if (object instanceof  ApiItemMe) {
                ApiItemMe me = (ApiItemMe) object;
                mTextViewName.setText(me.name);
                imagePath = me.imagePath;
            } else if (object instanceof ApiItemFriend) {
                ApiItemFriend friend = (ApiItemFriend) object;
                mTextViewName.setText(friend.name);
                if (friend.isStaff) {
                    mTextViewName.setTextColor( Color.parseColor("#a85b6b") );
                }
                imagePath = friend.imagePath;

                // A displayStatus of -1 shows the non-displaying overlay and 0 shows
                // waiting-for-approval; any other value, such as 1, shows neither.
                if (friend.displayStatus == -1) {
                    mLayoutNonDisplayingWrap.setVisibility(View.VISIBLE);
                } else if (friend.displayStatus == 0) {
                    mLayoutWaitingForApprovalWrap.setVisibility(View.VISIBLE);
                }
            } else if (object instanceof ApiItemGroup) {
                ApiItemGroup group = (ApiItemGroup) object;
                mTextViewName.setText(String.format("%s", group.name));
                imagePath = group.imagePath;
            }

            // A non-empty path is treated as relative and appended to the fixed image host; an
            // empty path shows the bundled noimage drawable.
            if (imagePath.length() > 0) {
                mImageView.load("http://planet-api.example/" + imagePath, 0);
            } else {
                mImageView.setImageResourceId(R.drawable.noimage);
            }
        }
    }

    /**
     * Adds nothing to PlanetListAdapter; rows render themselves through their header and cell
     * delegates.
     */
    private static class FriendListAdapter extends PlanetListAdapter {

        public FriendListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }
    }

    /**
     * Receives the scanned text from MainActivity after the scan started from the header menu, and
     * resolves it to a friend preview.
     */
    protected Observer onReadQrCode = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ((MainActivity)(getActivity())).setOnReadQrObserver(null);
            String pattern = "planet-chat-app://friend\\?uid=(.+)&code=(.+)";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher((String)data);
            String uid;
            String code;
            if (m.find()) {
                uid = m.group(1);
                code = m.group(2);

                // Kept in a field so onAddFriend can reuse the same uid and code later, with check
                // switched from true to false.
                mFriendQrAddParam = new ApiFriendQrAdd.Param();
                mFriendQrAddParam.check = true;
                mFriendQrAddParam.code = code;
                mFriendQrAddParam.uid = uid;

                new ApiFriendQrAdd().execute(null, mFriendQrAddParam, new ZzApiBase.CompleteHandler() {
                    @Override
                    public void onSucceeded(NetworkResponse networkResponse, String responseText) {
                        ApiFriendQrAdd.Response response = new ApiFriendQrAdd.Response(responseText);
                        if (response.responseIsOK()) {
                            // The server's isFriend flag chooses between the already-a-friend
                            // preview and the add preview.
                            showFriendProfile(response.friendInfo, response.isFriend ? ProfileView.ProfileViewModeFriendAddPreviewAlreadyFriend : ProfileView.ProfileViewModeFriendAddPreview);
                        } else {
                            AlertUtil.showAlert(getActivity(), "認識できないQRコードです");
                        }

                    }

                    @Override
                    public void onFailed(NetworkResponse networkResponse, VolleyError volleyError) {
                        AlertUtil.showAlert(getActivity(), "Error");
                    }
                });

            } else {
                AlertUtil.showAlert(getActivity(), "認識できないQRコードです");
            }
        }
    };

    @ViewUtils.Outlet(R.id.listView)
    protected ListView mListView;

    /**
     * Single overlay reused for the user's friends, groups and QR previews; it is created in
     * onViewCreated.
     */
    protected ProfileView mProfileView;
    /**
     * When true, updateList asks for non-displayed friends too, and the header shows the edit
     * title.
     */
    protected boolean mEditMode;

    /**
     * Set only by a successful QR pattern match; onAddFriend does nothing while it is null.
     */
    protected ApiFriendQrAdd.Param mFriendQrAddParam;

    /**
     * Outer list has exactly three sections in makeList's order, and row indexes in ListViewRow
     * cells point into it.
     */
    protected List<List<Object>> mListData;
    /**
     * Last successful chat-list response. It also drives the invite menu entry and the
     * reload-on-show freshness check.
     */
    protected ApiChatList.Response mChatListResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_RESOURCE_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(getString(R.string.header_title_friends));
        mViewHeader.setHideRightButton(false);
        mViewHeader.setHideEditButton(false);

        // Created per view and wired to mProfileViewDelegate before any row can be tapped.
        mProfileView = new ProfileView(getActivity(), null);
        mProfileView.setDelegate(mProfileViewDelegate);
        ViewUtils.fixRecursive(App.getInstance(), mProfileView);
        mEditMode = false;
        updateList();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads when the fragment becomes visible if nothing has loaded yet or the last load is
        // older than 3000 ms. A return after 2 seconds reuses the list, while a return after 4
        // seconds refetches it.
        if (!hidden && (mChatListResponse == null || System.currentTimeMillis() - mChatListResponse.getTimestamp() > 3000L)) {
            updateList();
        }
    }


    @Override
    protected void onTappedHeaderRightButton() {
        synchronized (this) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            CharSequence items[] = {"MyQRコード", "QRコード読み取り", "友達を招待"};
            CharSequence items2[] = {"MyQRコード", "QRコード読み取り"};
            // The invite entry is only offered when the list has loaded and invitations are allowed
            builder.setItems(mChatListResponse != null && mChatListResponse.me.invitation?items:items2, new DialogInterface.OnClickListener (){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes whichever array was shown, so 2 can only arrive when the
                    // invite entry was offered.
                    if (which == 0) {
                        showFragment(MyQRCodeFragment.class, new Bundle());
                    } else if (which == 1) {
                        ((MainActivity)(getActivity())).setOnReadQrObserver(onReadQrCode);
                        // The observer registered just above receives the scan result through
                        // MainActivity. The custom capture activity with orientation unlocked lets
                        // the scanner run in any orientation.
                        IntentIntegrator integrator = new IntentIntegrator(getActivity());
                        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    } else if (which == 2) {
                        showFragment(InviteFriendTwitterFragment.class, new Bundle());
                    }
                }
            });
            builder.setNegativeButton("キャンセル", null);
            builder.create().show();
        }
    }

    @Override
    protected void onTappedHeaderEditButton() {
        // Each toggle refetches, because edit mode changes which friends the server returns.
        mEditMode = !mEditMode;
        if (mEditMode) {
            setHeaderTitle(getString(R.string.header_title_friends_edit));
        } else {
            setHeaderTitle(getString(R.string.header_title_friends));
        }
        mViewHeader.setEditButtonSelected(mEditMode);
        updateList();
    }

    /**
     * Asynchronous. On success it replaces mChatListResponse and rebuilds the list. On an error
     * response or network failure it only shows a toast, so the previous list stays on screen.
     */
    protected void updateList() {
        ApiChatList.Param param = new ApiChatList.Param();
        param.includingNonDisplayedData = mEditMode;
        new ApiChatList().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse networkResponse, String responseText) {
                ApiChatList.Response response = new ApiChatList.Response(responseText);
                if (response.responseIsOK()) {
                    mChatListResponse = response;
                    SharedData.getInstance().setMe(mChatListResponse.me);
                    SharedData.getInstance().setFriends(mChatListResponse.friends);
                    SharedData.getInstance().setNumOfInvitationMax(mChatListResponse.numOfInvitationMax);

                    // The friend tab badge shows the pending approval count as text, for example 3
                    // becomes "3", and an empty string clears it when the count is 0.
                    if (mChatListResponse.numOfWaittingApproval > 0)
                    {
                        ((MainActivity)(getActivity())).setFriendTabBadge(String.valueOf(mChatListResponse.numOfWaittingApproval));
                    } else {
                        ((MainActivity)(getActivity())).setFriendTabBadge("");
                    }

                    makeList();
                    showList();
                } else {
                    Toast.makeText(getActivity(), "友だち情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(NetworkResponse networkResponse, VolleyError volleyError) {
                Toast.makeText(getActivity(), "友だち情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing without a response, leaving mListData as it was. The me section always holds
     * exactly one item, while groups or friends may be empty.
     */
    protected void makeList() {
        if (mChatListResponse != null) {
            mListData = new ArrayList<List<Object>>();

            List<Object> listMe = new ArrayList<>();
            List<Object> listFriends = new ArrayList<>();
            List<Object> listGroups = new ArrayList<>();

            listMe.add(mChatListResponse.me);

            for (ApiItemFriend obj: mChatListResponse.friends) {
                listFriends.add(obj);
            }

            for (ApiItemGroup obj: mChatListResponse.groups) {
                listGroups.add(obj);
            }

            mListData.add(listMe);
            mListData.add(listGroups);
            mListData.add(listFriends);
        }
    }

    /**
     * A new adapter is built on every refresh instead of updating the existing one.
     */
    protected void showList() {
        List<ListViewRow.Row> dataList = buildRowData();

        FriendListAdapter adapter = new FriendListAdapter(getActivity(), 0, dataList);

        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setAdapter(adapter);
    }

    /**
     * Flattens sections into list positions: each non-empty section adds a header, then one cell
     * per item, keeping the original section index. For one user, no groups and two friends this
     * gives H(0), C(0,0), H(2), C(2,0), C(2,1), which is five rows.
     */
    protected List<ListViewRow.Row> buildRowData() {
        List<ListViewRow.Row> dataList = new ArrayList<>();

        for (int sectionIndex = 0; sectionIndex < mListData.size(); sectionIndex++) {
            List<Object> list = mListData.get(sectionIndex);
            if (list.size() > 0) {
                ListViewRow.Header header = new ListViewRow.Header(sectionIndex, 0);
                header.setDelegate(headerDelegate);
                dataList.add(header);
                for (int rowIndex = 0; rowIndex < list.size(); rowIndex++) {
                    ListViewRow.Cell cell = new ListViewRow.Cell(sectionIndex, rowIndex);
                    cell.setDelegate(cellDelegate);
                    dataList.add(cell);
                }
            }
        }
        return dataList;
    }

    /**
     * Header rows are ignored. A cell's section and row locate the item in mListData, and the
     * item's type decides where the tap leads.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListViewRow.Row rowData = (ListViewRow.Row)mListView.getItemAtPosition(position);

            if (rowData instanceof ListViewRow.Cell) {
                Object object = mListData.get(rowData.sectionIndex).get(rowData.rowIndex);
                if (object instanceof  ApiItemMe) {
                    // Tapping your own row opens profile settings with editMode set to true
                    // instead of the overlay.
                    Intent intent = new Intent(App.getInstance(), ProfileSettingActivity.class);
                    intent.putExtra("editMode", true);
                    startActivity(intent);
                } else if (object instanceof ApiItemFriend) {
                    showFriendProfile((ApiItemFriend) object);
                } else if (object instanceof ApiItemGroup) {
                    showGroupInfo((ApiItemGroup) object);
                }
            }
        }
    };

    /**
     * Headers need no data item, since the title comes from the section index alone, so getData
     * returns a placeholder object.
     */
    protected ListViewRow.Header.HeaderDelegate headerDelegate = new ListViewRow.Header.HeaderDelegate() {
        @Override
        public Object getData(int section) {
            return new Object();
        }

        @Override
        public View getView(ListViewRow.Header header, Object object) {
            View view = new ListHeaderView(getActivity(), null);
            showData(header, (ListHeaderView)view, object);
            return view;
        }

        @Override
        public void updateView(ListViewRow.Header header, View view, Object object) {
            showData(header, (ListHeaderView)view, object);
        }

        protected void showData (ListViewRow.Header header, ListHeaderView view, Object object) {
            view.setTitle(header.sectionIndex);
        }
    };

    /**
     * Cells fetch their item from mListData at render time, so they show whatever the latest
     * makeList stored at that section and row.
     */
    protected ListViewRow.Cell.CellDelegate cellDelegate = new ListViewRow.Cell.CellDelegate() {

        @Override
        public Object getData(int section, int row) {
            return mListData.get(section).get(row);
        }

        @Override
        public View getView(ListViewRow.Cell cell, Object object) {
            View view = new ListCellView(getActivity(), null);
            showData(cell, (ListCellView)view, object);
            return view;
        }

        @Override
        public void updateView(ListViewRow.Cell cell, View view, Object object) {
            showData(cell, (ListCellView)view, object);
        }

        protected void showData(ListViewRow.Cell cell, ListCellView view, Object object) {
            view.setData(object);
        }
    };

    /**
     * A displayStatus of 0 opens the waiting-approval mode; every other value, including -1, opens
     * the normal mode.
     */
    protected void showFriendProfile(ApiItemFriend friend) {
        showFriendProfile(friend, friend.displayStatus == 0 ? ProfileView.ProfileViewModeWaittingApproval : ProfileView.ProfileViewModeNormal);
    }

    /**
     * Attaches the overlay to MainActivity's content view, then applies the mode before the friend
     * data.
     */
    protected void showFriendProfile(ApiItemFriend friend, int profileMode) {
        ViewGroup contentView = ((MainActivity)(getActivity())).getContentView();
        mProfileView.show(contentView, true);
        mProfileView.setMode(profileMode);
        mProfileView.setFriendData(friend);
    }

    /**
     * Same overlay as for friends, switched to group mode and filled with the group.
     */
    protected void showGroupInfo(ApiItemGroup group) {
        ViewGroup contentView = ((MainActivity)(getActivity())).getContentView();
        mProfileView.show(contentView, true);
        mProfileView.setMode(ProfileView.ProfileViewModeGroup);
        mProfileView.setGroupData(group);
    }

    /**
     * Handles the overlay's callbacks. After a change that succeeds, it hides the overlay and
     * reloads the list so the rows match the server.
     */
    protected ProfileView.ProfileViewDelegate mProfileViewDelegate = new ProfileView.ProfileViewDelegate() {
        @Override
        public void onClose() {
            mProfileView.hide();
        }

        @Override
        public void onChangeDisplayStatusButton(Object object) {
            if (object instanceof ApiItemFriend) {
                Common.showIndicator(getActivity());

                ApiDisplayStatusPut.Param param = new ApiDisplayStatusPut.Param();
                param.friendInfo = (ApiItemFriend)object;
                // Toggles the status: 1 becomes 0, and any other value, 0 or -1, becomes 1.
                param.displayStatus = (((ApiItemFriend) object).displayStatus == 1) ? 0: 1;
                new ApiDisplayStatusPut().execute(null, param, new ZzApiBase.CompleteHandler() {
                    @Override
                    public void onSucceeded(NetworkResponse networkResponse, String responseText) {
                        Common.hideIndicator(300L);
                        ApiDisplayStatusPut.Response response = new ApiDisplayStatusPut.Response(responseText);

                        if (response.responseIsOK()) {
                            // 友達一覧を作成する
                            mProfileView.hide();
                            // Reloads with the current edit mode, so the changed row reappears
                            // with its new status or is hidden.
                            updateList();
                        } else {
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

        @Override
        public void onAddFriend(Object object) {
            // Only acts after a QR scan has filled mFriendQrAddParam. The field stays set
            // afterwards, so a later add reuses the last scanned uid and code. Setting check to
            // false marks this call as the real add, not the lookup the scan made.
            if (mFriendQrAddParam != null) {
                mFriendQrAddParam.check = false;
                mProfileView.addFriendWithConfirm(getActivity(), mFriendQrAddParam, new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        mProfileView.hide();
                        updateList();
                    }
                });
            }
        }
    };
}
