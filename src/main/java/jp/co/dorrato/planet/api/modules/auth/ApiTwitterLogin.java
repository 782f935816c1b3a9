/*
 * Describes the POST "login/tw" call. Param sends a Twitter user id and an invite code, and
 * Response takes the token and the nested "user" object from "data". The app's own user id is then
 * read from that object's "id".
 */
package jp.co.dorrato.planet.api.modules.auth;

import com.android.volley.Request;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiBase;
import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;

import org.json.JSONObject;

public class ApiTwitterLogin extends PlanetApiBase {
    @Override
    public String getRequestEndpoint() {
        return "login/tw";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    public static class Response extends PlanetApiResponseBase {
        public String authToken;
        public long planetUserId;
        public JSONObject userInfo;

        public Response() {
            super();
        }

        public Response(String jsonString) {
            super(jsonString);
        }

        @Override
        protected void prepare() {
            authToken = "";
            planetUserId = 0L;
            // null means the reply had no "user" object.
            userInfo = null;
        }

        @Override
        protected void parseResponse(JSONObject response) {
            super.parseResponse(response);

            if (this.responseIsOK()) {
                JSONObject data = response.optJSONObject("data");

                if (data != null) {
                    // Unlike the other login replies, the user id here does not come from "data"
                    // directly but from data.user.id.
                    authToken = data.optString("token", "");
                    userInfo = data.optJSONObject("user");
                    if(userInfo != null) {
                        // If "user" is missing, planetUserId keeps its prepared 0.
                        planetUserId = userInfo.optLong("id", 0L);
                    }
                } else {
                    this.errorCode = ApiResponseErrorCode.Format;
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        public String inviteCode = "";
        public long twitterUserId = 0L;

        @Override
        public Map<String, String> toMap() {
            final Map<String, String> param = super.toMap();
            // The long id is sent as text: 12345 becomes "12345", and an unset id sends "0".
            param.put("id", String.valueOf(twitterUserId));
            param.put("code", inviteCode);
            return param;
        }
    }
}
