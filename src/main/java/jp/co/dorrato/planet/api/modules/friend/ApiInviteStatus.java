/*
 * Posts a list of Twitter user IDs to friend/invite-status and reads back two lists: users already
 * in the caller's circle and users the caller has invited. Param serializes the IDs as one JSON
 * array string under "ids". On success Response fills users from "users" as ApiItemFriend and
 * invited from "invited" as ApiItemInvitedUser, in the order the server sends them.
 */
package jp.co.dorrato.planet.api.modules.friend;

import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.item.ApiItemInvitedUser;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 招待状態の取得
 * 招待している／招待されているユーザの取得．自分がサークルに招待しているユーザと，自分のサークルに入っているユーザが返ってくる．
 */
public class ApiInviteStatus extends ApiBaseAuthed
{
    @Override
    public String getRequestEndpoint() { return "friend/invite-status"; }

    @Override
    public int getMethod() { return Method.POST; }

    public static class Param extends PlanetApiParamBase {
        public List<String> twUserIds;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // The whole list travels as one JSON text value, so IDs 123 and 456 become the single
            // string ["123","456"].
            param.put("ids", new JSONArray(twUserIds).toString());
            return param;
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        /**
         * Null until a successful response with "data" is parsed; after that it is a list, empty
         * if "users" is absent.
         */
        public List<ApiItemFriend> users;
        public List<ApiItemInvitedUser> invited;
        @Override
        protected void prepare(){}
        @Override
        protected void parseResponse(JSONObject data) {
            super.parseResponse(data);
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if( responseData != null ) {
                    // Both lists are created before either array is read, so a missing array gives
                    // an empty list rather than null.
                    users = new ArrayList<>();
                    invited = new ArrayList<>();

                    JSONArray usersAry = responseData.optJSONArray("users");
                    if( usersAry!=null ) {
                        int cnt = usersAry.length();
                        for(int i=0;i<cnt;i++) {
                            // An element that is not a JSON object is passed to the constructor as
                            // null.
                            users.add(new ApiItemFriend(usersAry.optJSONObject(i)));
                        }
                    }

                    JSONArray invitedAry = responseData.optJSONArray("invited");
                    if( invitedAry!=null ) {
                        int cnt = invitedAry.length();
                        for(int i=0;i<cnt;i++) {
                            invited.add(new ApiItemInvitedUser(invitedAry.optJSONObject(i)));
                        }
                    }
                } else { errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format; }
            }
        }
    }
}
