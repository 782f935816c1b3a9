/*
 * Builds an authenticated GET request to "chat/list" that loads the user's chat overview: their
 * own item, friends, groups and two invitation counters. Param only chooses whether data that is
 * not displayed is included. parseResponse fills the fields once the base class reports an OK
 * status. The two getters then filter the stored lists by each item's chatted flag. An OK reply
 * without a "data" object is downgraded to a format error.
 */
package jp.co.dorrato.planet.api.modules.chatlist;

import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemGroup;
import jp.co.dorrato.planet.api.item.ApiItemMe;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiChatList extends ApiBaseAuthed {

    @Override
    public String getRequestEndpoint() {
        return "chat/list";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    public static class Response extends PlanetApiResponseBase {
        public ApiItemMe me;
        // my friend
        public List<ApiItemFriend> friends;
        public List<ApiItemGroup> groups;
        /**
         * Both counters fall back to 0 when their key is missing.
         */
        public int numOfWaittingApproval;
        public int numOfInvitationMax;

        public Response() {
            super();
        }

        public Response(String body) {
            super(body);
        }

        @Override
        protected void prepare() {
            // Empty lists make the chatted getters return empty results, rather than fail, when no
            // data was parsed.
            this.friends = new ArrayList<>();
            this.groups = new ArrayList<>();
        }

        @Override
        protected void parseResponse(JSONObject root) {
            super.parseResponse(root);

            if (responseIsOK()) {
                final JSONObject responseData = root.optJSONObject("data");

                if (responseData != null) {
                    // Cleared before refilling so the lists hold only this reply's items.
                    this.friends.clear();
                    this.groups.clear();

                    // Unlike the arrays, "me" has no null check: optJSONObject returns null when
                    // the key is absent, and that value goes straight into ApiItemMe.
                    this.me = new ApiItemMe(responseData.optJSONObject("me"));

                    final JSONArray friendAry = responseData.optJSONArray("friends");
                    if (friendAry != null) {
                        int cnt = friendAry.length();
                        for (int i=0; i < cnt; i++) {
                            // Entries are not filtered here, so a non-object element is passed to
                            // ApiItemFriend as null; the group loop below does the same.
                            this.friends.add(new ApiItemFriend(friendAry.optJSONObject(i)));
                        }
                    }

                    final JSONArray groupAry = responseData.optJSONArray("groups");
                    if (groupAry != null) {
                        int cnt = groupAry.length();
                        for (int i=0; i < cnt; i++) {
                            this.groups.add(new ApiItemGroup(groupAry.optJSONObject(i)));
                        }
                    }

                    this.numOfWaittingApproval = responseData.optInt("numOfWaittingApproval", 0);
                    this.numOfInvitationMax = responseData.optInt("numOfInvitationMax", 0);

                } else {
                    // An OK status with no data object is turned into a format error, so callers
                    // can tell an empty reply from a broken one.
                    this.errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format;
                }
            }
        }

        /**
         * Returns a new list on each call with only friends whose chatted flag is set, in server
         * order; changing it does not touch friends.
         */
        public List<ApiItemFriend> getChattedFriends() {
            List<ApiItemFriend> friends = new ArrayList<>();
            for (ApiItemFriend friend : this.friends) {
                if (friend.chatted) {
                    friends.add(friend);
                }
            }
            return friends;
        }

        /**
         * Same filter as getChattedFriends, applied to groups.
         */
        public List<ApiItemGroup> getChattedGroups() {
            List<ApiItemGroup> groups = new ArrayList<>();
            for (ApiItemGroup group : this.groups) {
                if (group.chatted) {
                    groups.add(group);
                }
            }
            return groups;
        }
    }

    public static class Param extends PlanetApiParamBase {
        public boolean includingNonDisplayedData;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // Always sent, as "1" or "0", unlike the other chat params, which leave fields out.
            param.put("includingNonDisplayedData", includingNonDisplayedData ? "1" : "0");
            return param;
        }
    }
}
