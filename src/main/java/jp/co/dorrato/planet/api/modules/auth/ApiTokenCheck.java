/*
 * Describes the authenticated GET "token/check" call, which sends the common auth headers and no
 * parameters. Its Response reads "token" and "uid" from "data" in the same way as the login reply,
 * so a successful check yields a token and a user id.
 */
package jp.co.dorrato.planet.api.modules.auth;

import com.android.volley.Request;

import java.util.Collections;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;

import org.json.JSONObject;

public class ApiTokenCheck extends ApiBaseAuthed {

    @Override
    public String getRequestEndpoint() {
        return "token/check";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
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
            authToken = "";
            userId = 0L;
        }

        @Override
        protected void parseResponse(JSONObject response) {
            super.parseResponse(response);

            // The fields stay at their prepare values when the reply is not OK.
            if (this.responseIsOK()) {
                JSONObject data = response.optJSONObject("data");

                if (data != null) {
                    authToken = data.has("token") ? data.optString("token") : "";
                    userId = data.has("uid") ? data.optLong("uid") : 0L;
                } else {
                    // An OK reply without a "data" object is a format error.
                    this.errorCode = ApiResponseErrorCode.Format;
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        @Override
        public Map<String, String> toMap() {
            // This map is immutable, so a subclass that calls super.toMap() and then puts keys
            // gets UnsupportedOperationException.
            return Collections.emptyMap();
        }
    }
}
