/*
 * Lists the signed-in Twitter user's followers a page at a time, marks each one as registered,
 * invited or selectable, and sends invitations as Twitter direct messages. Each page comes from
 * execGetFollowersTwAPI, and its ids then go to the app's invite-status API, which fills the
 * registered and invited maps before the page is appended to mFollowers and the list is rebuilt.
 * Cells read those maps and the shared mSelectedFollowers list to choose their control, and their
 * check boxes edit the selection. Inviting asks the server for per-user message texts, then posts
 * one direct message per returned id; each successful send marks that id invited, and the list is
 * redrawn once every send has answered. All of this needs a Twitter session active when the view
 * is created.
 */
package jp.co.dorrato.planet.screen.invite;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemInvitedUser;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendAdd;
import jp.co.dorrato.planet.api.modules.friend.ApiInviteStatus;
import jp.co.dorrato.planet.api.modules.friend.ApiInviteTwitterUser;
import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.planet.screen.common.PlanetListAdapter;
import jp.co.dorrato.planet.screen.common.PlanetListCellView;
import jp.co.dorrato.planet.screen.common.ProfileView;
import jp.co.dorrato.planet.screen.main.MainActivity;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.ViewUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class InviteFriendTwitterFragment extends PlanetBaseFragment {

    /**
     * Page size passed as the count query of each followers request.
     */
    private static final int           GetFollowersMaxNum = 5000;

    @ViewUtils.Outlet(R.id.listView)
    protected ListView                 mListView;
    @ViewUtils.Outlet(R.id.buttonMore)
    protected Button                   mButtonMore;
    @ViewUtils.Outlet(R.id.textViewNotice)
    protected TextView                 mTextViewNotice;

    /**
     * Every follower fetched so far, in page order; row indices in cells and in the click handler
     * index straight into this list, so it must only grow at the end.
     */
    protected List<JSONObject>         mFollowers;
    /**
     * Entries are the JSONObject instances held in mFollowers, added and removed by the cell check
     * boxes and pruned by id after a successful send.
     */
    protected List<JSONObject>         mSelectedFollowers;
    protected List<ApiItemFriend>      mAlreadyUsers;
    protected List<ApiItemInvitedUser> mInvitedUsers;
    /**
     * Both maps are keyed by Twitter id string and filled from invite-status responses; setData
     * looks each follower's "id" field up here to choose its cell state.
     */
    protected Map<String, ApiItemFriend>      mAlreadyUsersMap;
    protected Map<String, ApiItemInvitedUser> mInvitedUsersMap;

    protected TwitterSession           mTwitterSession;
    protected ProfileView              mProfileView;

    /**
     * Cursor for the next followers request; -1 asks for the first page, and it is set back to -1
     * when a response reports no further page.
     */
    protected Long                     mGetFollowersNextCursor;
    /**
     * Set once a response carries no nonzero next_cursor.
     */
    protected boolean                  mNoMoreFollowers;

    // --------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friend_twitter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHeaderTitle(getString(R.string.header_title_invite_friend_twitter));

        mFollowers = new ArrayList<>();
        mSelectedFollowers = new ArrayList<>();
        mAlreadyUsers = new ArrayList<>();
        mInvitedUsers = new ArrayList<>();
        mAlreadyUsersMap = new HashMap<>();
        mInvitedUsersMap = new HashMap<>();

        // The first request must start at cursor -1; the more button stays hidden until a response
        // reports another page.
        mGetFollowersNextCursor = -1L;
        mNoMoreFollowers = false;
        mButtonMore.setVisibility(View.GONE);

        // Created once and reused for every tap on a registered follower; onDestroy hides it
        // again.
        mProfileView = new ProfileView(getActivity(), null);
        mProfileView.setDelegate(profileViewDelegate);
        ViewUtils.fixRecursive(App.getInstance(), mProfileView);

        // The notice text is formatted with the invitation limit held in SharedData.
        mTextViewNotice.setText(String.format("\u62db\u5f85\u3067\u304d\u308b\u30e6\u30fc\u30b6\u30fc\u306f%d\u4eba\u307e\u3067\u3067\u3059\u3002", SharedData.getInstance().getNumOfInvitationMax()));

        mTwitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // Without an active session no follower request can be built, so only an alert is shown
        // and the list stays empty.
        if (mTwitterSession == null) {
            AlertUtil.showAlert(getActivity(), "Error");
        } else {
            updateList();
        }
    }

    @Override
    public void onDestroy() {
        // The profile view is attached to the activity's content view when shown, so it is hidden
        // here before the fragment goes away.
        mProfileView.hide(false);
        super.onDestroy();
    }

    // --------------------------------------------------

    @ViewUtils.OnClick(R.id.buttonMore)
    protected void onTappedMoreButton(View v) {
        // A fetch runs unless mNoMoreFollowers is set while the cursor still holds a real
        // position; after the last page the cursor is -1, so a tap would start again from the
        // first page, though the button is hidden in that state.
        if (!mNoMoreFollowers || mGetFollowersNextCursor == -1L) {
            updateList();
        }
    }

    @ViewUtils.OnClick(R.id.buttonInvite)
    protected void onTappedInviteButton(View v) {
        // Nothing is sent with an empty selection; otherwise a confirmation dialog appears and
        // only its positive button starts inviteFriends.
        if (mSelectedFollowers.size() == 0) {
            AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u3059\u308b\u30e6\u30fc\u30b6\u30fc\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
        } else {
            AlertUtil.showAlert(
                    getActivity(), "Twitter\u306e\u30c0\u30a4\u30ec\u30af\u30c8\u30e1\u30c3\u30bb\u30fc\u30b8\u3067\u62db\u5f85\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u9001\u4fe1\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
                    new AlertUtil.ShowAlertDelegate() {
                        @Override public String getPositiveButtonTitle() { return "\u306f\u3044";  }
                        @Override public String getNegativeButtonTitle() { return "\u3044\u3044\u3048"; }
                        @Override public void onTappedPositiveButton() {
                            inviteFriends();
                        }
                        @Override public void onTappedNegativeButton() { }
                    }
            );
        }
    }

    protected void inviteFriends() {
        // Ids of all selected followers, in selection order.
        List<String> users = getFolloweIds(mSelectedFollowers);

        ApiInviteTwitterUser.Param param = new ApiInviteTwitterUser.Param();
        param.twUserIds = users;
        // False marks a first invitation; resendInvite sends the same request with true.
        param.resend = false;

        new ApiInviteTwitterUser().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override public void onSucceeded(NetworkResponse response, String data) {
                ApiInviteTwitterUser.Response responseObj = new ApiInviteTwitterUser.Response(data);
                // An OK reply supplies the message texts that sendInviteMessage posts; a 503
                // status gets its own alert and any other outcome, including a network failure,
                // the generic failure alert.
                if (responseObj.responseIsOK()) {
                    sendInviteMessage(responseObj);
                } else if (response.statusCode == 503) {
                    AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u6570\u306e\u4e0a\u9650\u3092\u8d85\u3048\u3066\u3044\u308b\u304b\u3001\u62db\u5f85\u6570\u304c\u4e0a\u9650\u6570\u3092\u8d85\u3048\u308b\u305f\u3081\u62db\u5f85\u60c5\u5831\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3002");
                } else {
                    AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                }
            }
            @Override public void onFailed(NetworkResponse response, VolleyError error) {
                AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
            }
        });

    }

    // --------------------------------------------------

    protected void sendInviteMessage(ApiInviteTwitterUser.Response response) {
        // Each key is a Twitter user id and its value is the text to send to that user.
        JSONObject messages = response.inviteMessages;

        // All keys are collected before any request is queued, so each callback can remove its own
        // id and whichever answers last finds the list empty.
        List<String> sendTargets = new ArrayList<>();

        for (Iterator<String> i = messages.keys(); i.hasNext(); ) {
            sendTargets.add(i.next());
        }

        // One request per key; with keys "11" and "22", two posts are queued and the alert and
        // reload run only after both callbacks have fired, in whatever order they arrive.
        for (Iterator<String> i = messages.keys(); i.hasNext(); ) {
            final String key = i.next();
            String message = messages.optString(key);

            // Newlines become spaces and curly braces are dropped from the text before it is sent.
            message = message.replace("\n", " ");
            message = message.replace("{", "");
            message = message.replace("}", "");

            JSONObject requestJson = new JSONObject();
            try {
                JSONObject target = new JSONObject();
                // The recipient is the key parsed as a long; a non-numeric key makes Long.valueOf
                // throw NumberFormatException, which the JSONException catch below does not take.
                target.put("recipient_id", Long.valueOf(key));

                JSONObject messageData = new JSONObject();
                messageData.put("text", message);

                JSONObject messageCreate = new JSONObject();
                messageCreate.put("target", target);
                messageCreate.put("message_data", messageData);

                JSONObject event = new JSONObject();
                event.put("type", "message_create");
                event.put("message_create", messageCreate);

                requestJson.put("event", event);
            } catch (JSONException e) {
                // After a JSONException the stack trace is printed and whatever requestJson holds
                // is still posted.
                e.printStackTrace();
            }

            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, requestJson.toString());

            // A new client is built for each message, bound to the session read in onViewCreated.
            Call<ResponseBody> call = new SendDirectMessageTwitterApiClient(mTwitterSession).getSendDirectMessageService().send(requestBody);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void success(Result<ResponseBody> result) {
                    // Recording the user as invited, not by admin, makes setData show the
                    // re-invite button for that row instead of the check box.
                    ApiItemInvitedUser invitedUser = new ApiItemInvitedUser();
                    invitedUser.twId = key;
                    invitedUser.invitedByAdmin = false;
                    mInvitedUsers.add(invitedUser);
                    mInvitedUsersMap.put(key, invitedUser);

                    // The follower leaves the selection by matching its "id" string against the
                    // key, so it will not be sent again with the next batch.
                    for (Iterator<JSONObject> it = mSelectedFollowers.iterator(); it.hasNext(); ) {
                        JSONObject u = it.next();
                        if (u.optString("id").equals(key)) {
                            it.remove();
                        }
                    }

                    // Only the last callback to answer, success or failure, shows the alert and
                    // redraws the list.
                    sendTargets.remove(key);
                    if (sendTargets.size() == 0) {
                        AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u9001\u4fe1\u3057\u307e\u3057\u305f");
                        reloadList();
                    }
                }

                @Override
                public void failure(TwitterException e) {
                    // A failed send still counts toward completion and shows the same alert, but
                    // the user is neither recorded as invited nor removed from the selection.
                    sendTargets.remove(key);
                    if (sendTargets.size() == 0) {
                        AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u9001\u4fe1\u3057\u307e\u3057\u305f");
                        reloadList();
                    }
                }
            });
        }

    }

    /**
     * Retrofit service that posts one direct-message event; the body is the JSON built in
     * sendInviteMessage.
     */
    interface SendDirectMessageService {
        @Headers("Content-Type: application/json")
        @POST("/1.1/direct_messages/events/new.json")
        Call<ResponseBody> send(@Body RequestBody body);
    }

    /**
     * Requests made through this client use the session passed in, so messages are sent from the
     * signed-in account.
     */
    public static class SendDirectMessageTwitterApiClient extends TwitterApiClient {

        public SendDirectMessageTwitterApiClient(TwitterSession session) {
            super(session);
        }

        public SendDirectMessageService getSendDirectMessageService() {
            return getService(SendDirectMessageService.class);
        }

    }

    // --------------------------------------------------

    protected void resendInvite(List<String> target) {

        // Same flow as inviteFriends but with resend true and caller-supplied ids; a successful
        // reply also goes through sendInviteMessage, whose pruning of mSelectedFollowers changes
        // nothing for a user who was not selected.
        ApiInviteTwitterUser.Param param = new ApiInviteTwitterUser.Param();
        param.twUserIds = target;
        param.resend = true;

        new ApiInviteTwitterUser().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override public void onSucceeded(NetworkResponse response, String data) {
                ApiInviteTwitterUser.Response responseObj = new ApiInviteTwitterUser.Response(data);
                if (responseObj.responseIsOK()) {
                    sendInviteMessage(responseObj);
                } else if (response.statusCode == 503) {
                    AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u6570\u306e\u4e0a\u9650\u3092\u8d85\u3048\u3066\u3044\u308b\u304b\u3001\u62db\u5f85\u6570\u304c\u4e0a\u9650\u6570\u3092\u8d85\u3048\u308b\u305f\u3081\u62db\u5f85\u60c5\u5831\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3002");
                } else {
                    AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                }
            }
            @Override public void onFailed(NetworkResponse response, VolleyError error) {
                AlertUtil.showAlert(getActivity(), "\u62db\u5f85\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
            }
        });

    }

    // --------------------------------------------------

    protected void updateList() {

        // The indicator covers the whole fetch-then-status chain and is hidden on each path that
        // ends it.
        Common.showIndicator(getActivity());

        execGetFollowersTwAPI(new Observer() {
            @Override public void update(Observable o, final Object arg) {
                // Null means the followers request failed or could not be parsed; the indicator is
                // hidden and nothing is added.
                if (arg != null) {
                    List<JSONObject> followers = (List<JSONObject>) arg;

                    // Status for this page's ids is fetched before rows are built, so cells can
                    // read the maps when they first draw.
                    getTwFollowersInviteStatus(followers, new Observer() {
                        @Override public void update(Observable observable, Object o) {
                            Common.hideIndicator(300);

                            // The page is appended even when the status request failed, since that
                            // observer is also called with null, so those followers then show
                            // check boxes regardless of their status.
                            mFollowers.addAll((List<JSONObject>) arg);
                            // showList rebuilds rows for all of mFollowers and replaces the
                            // adapter, not just the new page.
                            showList();
                        }
                    });
                } else {
                    Common.hideIndicator(300);
                }
            }
        });
    }

    /**
     * Redraws existing cells so changed invite maps and selection show; it casts the current
     * adapter, so showList must have run first.
     */
    protected void reloadList() {
        ((TwitterFollowersListAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    protected void showList() {
        List<ListViewRow.Row>  dataList = buildRowData();
        TwitterFollowersListAdapter adapter = new TwitterFollowersListAdapter(getActivity(), 0, dataList);
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setAdapter(adapter);
    }

    /**
     * One cell per follower in section 0, its row index equal to the follower's position in
     * mFollowers.
     */
    protected List<ListViewRow.Row> buildRowData() {
        final int rowCnt = mFollowers.size();

        List<ListViewRow.Row> dataList = new ArrayList<>();

        for (int row = 0; row < rowCnt; row++) {
            ListViewRow.Cell cell = new ListViewRow.Cell(0, row);
            cell.setDelegate(cellDelegate);
            dataList.add(cell);
        }

        return dataList;
    }

    protected ListViewRow.Cell.CellDelegate cellDelegate = new ListViewRow.Cell.CellDelegate() {

        @Override public Object getData(int section, int row) {
            // The cell's row number is used directly as the index into mFollowers.
            return mFollowers.get(row);
        }

        @Override public View getView(ListViewRow.Cell cell, Object data) {
            // A fresh cell view is built on first display; updateView rebinds an existing one to
            // the row's follower.
            ListCellView view = new ListCellView(getActivity(), null);
            showData(cell, view, data);
            return view;
        }

        @Override public void updateView(ListViewRow.Cell cell, View view, Object data) {
            showData(cell, (ListCellView)view, data);
        }

        protected void showData(ListViewRow.Cell cell, ListCellView view, Object data) {
            view.setData(data);
        }
    };

    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // Only Cell rows are handled; the row's index leads back to the follower JSON.
            ListViewRow.Row row = (ListViewRow.Row) mListView.getItemAtPosition(position);
            if (row instanceof ListViewRow.Cell) {
                JSONObject twUser = mFollowers.get(row.rowIndex);
                // Only followers found in mAlreadyUsersMap open a profile; taps on others do
                // nothing.
                ApiItemFriend user = mAlreadyUsersMap.get(twUser.optString("id"));
                if (user != null) {
                    // The profile view is attached to the host MainActivity's content view.
                    ViewGroup base = ((MainActivity) getActivity()).getContentView();

                    // profile view mode: 3 if already a friend, otherwise 2
                    int mode = ProfileView.ProfileViewModeFriendAddPreview;
                    // The mode changes when the registered user's userId matches any friend held
                    // in SharedData.
                    for (ApiItemFriend friend : SharedData.getInstance().getFriends()) {
                        if (friend.userId == user.userId) {
                            mode = ProfileView.ProfileViewModeFriendAddPreviewAlreadyFriend;
                            break;
                        }
                    }

                    // The mode is set before showing and the friend data after.
                    mProfileView.setMode(mode);
                    mProfileView.show(base, true);
                    mProfileView.setFriendData(user);
                }
            }
        }
    };

    /**
     * Adds nothing to PlanetListAdapter; reloadList casts to this type.
     */
    private static class TwitterFollowersListAdapter extends PlanetListAdapter {

        public TwitterFollowersListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }
    }

    // --------------------------------------------------

    private class ListCellView extends PlanetListCellView {

        @ViewUtils.Outlet(R.id.checkBox)
        protected CheckBox          mCheckBox;
        @ViewUtils.Outlet(R.id.imageViewThumbnail)
        protected AsyncLoadImageView mImageView;
        @ViewUtils.Outlet(R.id.textViewName)
        protected TextView          mTextViewName;
        @ViewUtils.Outlet(R.id.imageViewAlreadyUser)
        protected AsyncLoadImageView mImageViewAlreadyUser;
        @ViewUtils.Outlet(R.id.buttonReInvite)
        protected Button            mButtonReInvite;
        @ViewUtils.Outlet(R.id.buttonInvitedByAdmin)
        protected Button            mButtonInvitedByAdmin;

        /**
         * Follower JSON currently bound; the check box listener and re-invite button read it
         * through getData.
         */
        private Object              mData;

        public ListCellView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // All status widgets start hidden; setData decides which one appears for the bound
            // follower.
            mImageView.setFitMode(AsyncLoadImageView.FitMode.FitToParent);

            mTextViewName.setText("");

            mImageViewAlreadyUser.setVisibility(View.GONE);
            mImageViewAlreadyUser.setImageResourceId(R.drawable.icon);
            mImageViewAlreadyUser.setCircleMode(true);

            mButtonReInvite.setVisibility(View.GONE);
            mButtonInvitedByAdmin.setVisibility(View.GONE);

            ViewUtils.fixRecursive(context, this);

            // Follows the checked flag, so restoring a reused cell's state in setData leaves the
            // selection list as it is.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    JSONObject twUser = (JSONObject)getData();

                    // Unchecking removes the follower; checking adds it only when absent, so
                    // rebinding a checked row never adds a duplicate.
                    if (!isChecked) {
                        mSelectedFollowers.remove(twUser);
                    } else if (!mSelectedFollowers.contains(twUser)) {
                        mSelectedFollowers.add(twUser);
                    }
                }
            });

            mButtonReInvite.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    AlertUtil.showAlert(
                            getActivity(), "Twitter\u306e\u30c0\u30a4\u30ec\u30af\u30c8\u30e1\u30c3\u30bb\u30fc\u30b8\u3067\u62db\u5f85\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u518d\u9001\u4fe1\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
                            new AlertUtil.ShowAlertDelegate() {
                                @Override public String getPositiveButtonTitle() { return "\u306f\u3044";  }
                                @Override public String getNegativeButtonTitle() { return "\u3044\u3044\u3048"; }
                                @Override public void onTappedPositiveButton() {
                                    JSONObject twUser = (JSONObject)getData();
                                    // A one-element list holding this row's follower id.
                                    List<String> resendTarget = Arrays.asList(new String[] {twUser.optString("id")});

                                    resendInvite(resendTarget);
                                }
                                @Override public void onTappedNegativeButton() { }
                            }
                    );

                }
            });

        }

        @Override protected int getLayoutResourceId() {
            return R.layout.view_invite_friend_twitter_cell;
        }


        public void setData(Object data) {
            // mData is assigned first, so the listener fired by setChecked below sees this
            // follower rather than the one the view showed before.
            mData = data;

            // Every status widget is hidden again because a reused view may still show the
            // previous follower's state.
            mImageViewAlreadyUser.setVisibility(View.GONE);
            mButtonReInvite.setVisibility(View.GONE);
            mButtonInvitedByAdmin.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.GONE);

            mTextViewName.setText("");

            JSONObject twUser = (JSONObject)data;

            mTextViewName.setText(twUser.optString("name"));
            // An empty URL is passed when the follower has no profile_image_url_https.
            mImageView.load(twUser.optString("profile_image_url_https", ""), 0);

            ApiItemInvitedUser invitedUser = mInvitedUsersMap.get(twUser.optString("id"));
            ApiItemFriend   alreadyUser    = mAlreadyUsersMap.get(twUser.optString("id"));

            // Invited takes precedence over registered, which takes precedence over selectable; a
            // follower in both maps shows an invite button and no registered icon.
            if (invitedUser != null) {

                // Admin-invited users get their own button and cannot be re-invited from this row.
                if (invitedUser.invitedByAdmin) {
                    mButtonInvitedByAdmin.setVisibility(View.VISIBLE);
                } else {
                    mButtonReInvite.setVisibility(View.VISIBLE);
                }

            } else if (alreadyUser != null) {

                mImageViewAlreadyUser.setVisibility(View.VISIBLE);

            } else {

                mCheckBox.setVisibility(View.VISIBLE);
                // Restores the box from the selection list, so scrolling a row away and back keeps
                // its check.
                mCheckBox.setChecked(mSelectedFollowers.contains(twUser));

            }
        }

        public Object getData() {
            return mData;
        }
    }

    // --------------------------------------------------

    protected ProfileView.ProfileViewDelegate profileViewDelegate = new ProfileView.ProfileViewDelegate() {
        // Nothing happens for this button on this screen.
        @Override public void onChangeDisplayStatusButton(Object data) { }
        @Override public void onClose() {
            mProfileView.hide();
        }
        @Override public void onAddFriend(final Object data) {
            // The tapped registered user's ids are sent to the friend-add API after ProfileView
            // asks for confirmation.
            ApiFriendAdd.Param param = new ApiFriendAdd.Param();
            param.userId = ((ApiItemFriend)data).userId;
            param.uid    = ((ApiItemFriend)data).uid;

            mProfileView.addFriendWithConfirm(getActivity(), param, new Observer() {
                @Override public void update(Observable o, Object arg) {
                    ApiFriendAdd.Response response = (ApiFriendAdd.Response) arg;
                    // On success the user is added to SharedData's friends, so a later tap opens
                    // the profile in already-friend mode; an isFriend reply gets its own alert and
                    // anything else a generic error.
                    if (response.responseIsOK()) {
                        mProfileView.hide();
                        SharedData.getInstance().addFriend((ApiItemFriend)data);
                        AlertUtil.showAlert(getActivity(), "\u53cb\u9054\u3092\u767b\u9332\u3057\u307e\u3057\u305f");
                    } else if (response.isFriend) {
                        AlertUtil.showAlert(getActivity(), "\u3053\u306e\u30e6\u30fc\u30b6\u30fc\u3068\u306f\u65e2\u306b\u53cb\u9054\u306b\u306a\u3063\u3066\u3044\u307e\u3059");
                    } else {
                        AlertUtil.showAlert(getActivity(), "Error");
                    }
                }
            });
        }
    };

    // --------------------------------------------------

    protected void execGetFollowersTwAPI(final Observer observer) {

        // Requests one page of the signed-in user's followers from the current cursor, with
        // stringify_ids and skip_status true and include_user_entities false; the null screen name
        // is left out of the query by Retrofit.
        Call<ResponseBody> call = new GetTwitterFollowersApiClient(mTwitterSession).getFollowersService().followers(mTwitterSession.getUserId(), true, null, mGetFollowersNextCursor, GetFollowersMaxNum, true, false);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void success(Result<ResponseBody> result) {

                // The body is read line by line into sb, dropping line breaks; after an
                // IOException whatever was read is still handed to the parser.
                StringBuilder sb = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.data.byteStream()));
                    String line;
                    while((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    ZzLog.e("GetFollowersTwAPI response error.");
                }

                try {
                    JSONObject resultObj = new JSONObject(sb.toString());
                    // A missing or zero next_cursor ends paging: mNoMoreFollowers becomes true and
                    // the cursor -1; a nonzero value becomes the cursor for the next tap and shows
                    // the more button.
                    if (resultObj.has("next_cursor") && resultObj.optLong("next_cursor") != 0) {
                        mGetFollowersNextCursor = resultObj.getLong("next_cursor");
                        mButtonMore.setVisibility(View.VISIBLE);
                    } else {
                        mNoMoreFollowers = true;
                        mGetFollowersNextCursor = -1L;
                        mButtonMore.setVisibility(View.GONE);
                    }

                    List<JSONObject> followers = new ArrayList<>();
                    // A response without users yields an empty page, still passed on as a non-null
                    // list.
                    if (resultObj.has("users")) {
                        JSONArray users = resultObj.getJSONArray("users");
                        final int cnt = users.length();
                        for (int i = 0; i < cnt; i++) {
                            followers.add(users.getJSONObject(i));
                        }
                    }
                    observer.update(null, followers);
                } catch (JSONException e) {
                    ZzLog.e("GetFollowersTwAPI json parse error.");
                    // A parse error is reported as null, which updateList treats as failure.
                    observer.update(null, null);
                }
            }

            @Override
            public void failure(TwitterException e) {
                ZzLog.e("GetFollowersTwAPI failure.");
                // Only API error code 88 gets an alert; every failure still reports null to the
                // observer.
                if (e instanceof TwitterApiException) {
                    TwitterApiException twe = (TwitterApiException)e;
                    if (twe.getErrorCode() == 88) {
                        AlertUtil.showAlert(getActivity(), "TwitterAPI\u306e\u4f7f\u7528\u5236\u9650\u306e\u4e0a\u9650\u306b\u9054\u3057\u307e\u3057\u305f\u3002\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u304a\u3044\u3066\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                    }
                }
                observer.update(null, null);
            }
        });
    }

    interface FollowersService {
        @GET("/1.1/followers/list.json")
        Call<ResponseBody> followers(@Query("user_id") long userId, @Query("stringify_ids") boolean ids, @Query("screen_name") String screenName, @Query("cursor") Long cursor, @Query("count") Integer cnt, @Query("skip_status") boolean skip, @Query("include_user_entities") boolean entities);
    }

    /**
     * Requests made through this client use the session passed in.
     */
    public static class GetTwitterFollowersApiClient extends TwitterApiClient {

        public GetTwitterFollowersApiClient(TwitterSession session) {
            super(session);
        }

        public FollowersService getFollowersService() {
            return getService(FollowersService.class);
        }
    }

    protected void getTwFollowersInviteStatus(List<JSONObject> followers, final Observer observer) {

        ApiInviteStatus.Param param = new ApiInviteStatus.Param();
        // The page's ids are sent to the app's invite-status API.
        param.twUserIds = getFolloweIds(followers);

        new ApiInviteStatus().execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override public void onSucceeded(NetworkResponse response, String data) {
                ApiInviteStatus.Response responseObj = new ApiInviteStatus.Response(data);
                if (responseObj.responseIsOK()) {
                    // Registered users and invited users are merged into their lists and maps
                    // keyed by twId; a later entry with the same twId replaces the earlier one in
                    // the map.
                    mAlreadyUsers.addAll(responseObj.users);
                    for (ApiItemFriend user : responseObj.users ) {
                        mAlreadyUsersMap.put(user.twId, user);
                    }

                    mInvitedUsers.addAll(responseObj.invited);
                    for (ApiItemInvitedUser user : responseObj.invited ) {
                        mInvitedUsersMap.put(user.twId, user);
                    }

                    // The observer gets TRUE on success and null otherwise; updateList continues
                    // either way.
                    observer.update(null, new Boolean(true));
                } else {
                    observer.update(null, null);
                }
            }
            @Override public void onFailed(NetworkResponse response, VolleyError error) {
                observer.update(null, null);
            }
        });

    }

    /**
     * One id string per follower, in list order, read from each object's "id" field.
     */
    protected List<String> getFolloweIds(List<JSONObject> followers) {
        List<String> ids = new ArrayList<>();
        final int cnt = followers.size();
        for (int i = 0; i < cnt; i++) {
            ids.add(followers.get(i).optString("id"));
        }
        return ids;
    }

}
