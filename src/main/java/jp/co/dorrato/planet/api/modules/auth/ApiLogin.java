/*
 * Describes the POST "login" call. Param sends an id and a token, and Response reads a token and a
 * user id from the "data" object once the base parse reports success. It extends PlanetApiBase
 * directly, not ApiBaseAuthed.
 */
package jp.co.dorrato.planet.api.modules.auth;

import com.android.volley.Request;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiBase;
import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;

import org.json.JSONObject;

public class ApiLogin extends PlanetApiBase {
    @Override
    public String getRequestEndpoint() {
        return "login";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    public static class Response extends PlanetApiResponseBase {
        public String authToken;
        public long userId;

        public Response() {
            super();
        }

        public Response(String jsonString) {
            super(jsonString);
        }

        @Override
        protected void prepare() {
            // These values are kept when the reply is not OK or has no data.
            authToken = "";
            userId = 0L;
        }

        @Override
        protected void parseResponse(JSONObject response) {
            // Runs first so that status is set before responseIsOK is checked.
            super.parseResponse(response);

            if (this.responseIsOK()) {
                JSONObject data = response.optJSONObject("data");

                if (data != null) {
                    authToken = data.has("token") ? data.optString("token") : "";
                    userId = data.has("uid") ? data.optLong("uid") : 0L;
                } else {
                    // An OK reply with no "data" object is marked as a format error.
                    this.errorCode = ApiResponseErrorCode.Format;
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        public String loginToken = "";
        public String userId = "";

        @Override
        public Map<String, String> toMap() {
            final Map<String, String> param = super.toMap();
            // Example: userId "42" and loginToken "abc" give {id=42, token=abc}; fields left unset
            // send empty strings.
            param.put("id", userId);
            param.put("token", loginToken);
            return param;
        }
    }
}
