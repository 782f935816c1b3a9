/*
 * Posts to friend/add to put a user into the caller's circle. Param sends both the numeric userId
 * and the string uid on top of the base parameters, and Response records whether the user was
 * already in the circle.
 */
package jp.co.dorrato.planet.api.modules.friend;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;

import org.json.JSONObject;

/**
 * ユーザをサークルに追加
 * ユーザをサークルに追加する．
 * uid	String	ユーザID
 * isFriend	Boolean	元々サークルに入っていたかどうか
 */
public class ApiFriendAdd extends ApiBaseAuthed {

    @Override
    public String getRequestEndpoint() { return "friend/add"; }

    @Override
    public int getMethod() { return Method.POST; }

    public static class Param extends PlanetApiParamBase {
        /**
         * Sent as a decimal string, so an unset field goes out as "0".
         */
        public long userId;
        public String uid;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            param.put("userId", String.valueOf(userId));
            param.put("uid", uid);
            return param;
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        public boolean isFriend;
        @Override
        protected void prepare(){}
        @Override
        protected void parseResponse(JSONObject data) {
            // Base parsing runs first; unlike most responses in this package, no Format error is
            // set when "data" is missing.
            super.parseResponse (data);
            // isFriend is read from success and error responses alike. It stays false when "data"
            // or the flag is absent.
            JSONObject responseData = data.optJSONObject("data");
            if(responseData != null) {
                isFriend = responseData.optBoolean("isFriend", false);
            }
        }
    }
}
