/*
 * Builds an authenticated GET request to "chat/group-members" that fetches the members of one chat
 * room. Param turns the room id into the request parameters. Response lets the base class read the
 * status first, then turns the "data.members" array into friend items.
 */
package jp.co.dorrato.planet.api.modules.chat;

import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiChatGroupMembers extends ApiBaseAuthed {
    @Override
    public String getRequestEndpoint() {
        return "chat/group-members";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    public static class Response extends PlanetApiResponseBase {
        public List<ApiItemFriend> members;

        public Response() {
            super();
        }

        public Response(String body) {
            super(body);
        }

        @Override
        protected void prepare() {
            // Starts members as an empty list, so a reply that is not OK, or has no data object or
            // members array, leaves it empty.
            members = new ArrayList<>();
        }

        @Override
        protected void parseResponse(JSONObject root) {
            super.parseResponse(root);

            if (responseIsOK()) {
                final JSONObject responseData = root.optJSONObject("data");

                if (responseData != null) {
                    final JSONArray members = responseData.optJSONArray("members");

                    if (members != null) {
                        int cnt = members.length();
                        for (int i = 0; i < cnt; i++) {
                            JSONObject friend = members.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, so [{...}, 3, {...}]
                            // yields two members.
                            if (friend != null) {
                                this.members.add(new ApiItemFriend(friend));
                            }
                        }
                    }
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        public long roomId;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // The room id goes out as "room" unless it is -1. A new Param holds Java's default 0,
            // so 0 is sent unless the caller sets an id or -1.
            this.putLongToMapWhenNotEqualVal(param, "room", this.roomId, -1L);
            return param;
        }
    }
}
