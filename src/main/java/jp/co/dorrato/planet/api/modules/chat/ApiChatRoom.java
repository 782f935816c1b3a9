/*
 * Builds an authenticated GET request to "chat/room" that asks the server for a room's URL. Param
 * sends the room id, and Response stores the "data.url" string once the base class reports an OK
 * status.
 */
package jp.co.dorrato.planet.api.modules.chat;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;

import org.json.JSONObject;

public class ApiChatRoom extends ApiBaseAuthed {
    @Override
    public String getRequestEndpoint() {
        return "chat/room";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    public static class Response extends PlanetApiResponseBase {
        public String url;

        public Response() {
            super();
        }

        public Response(String body) {
            super(body);
        }

        @Override
        protected void prepare() {
            // url starts as "", so callers test for an empty string rather than null.
            this.url = "";
        }

        @Override
        protected void parseResponse(JSONObject root) {
            super.parseResponse(root);

            if (responseIsOK()) {
                final JSONObject responseData = root.optJSONObject("data");

                if (responseData != null) {
                    // A missing "url" key also gives "", the same as a failed reply.
                    this.url = responseData.optString("url", "");
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        public long roomId;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // This call sends the room id under "id", while the other chat requests use "room". It
            // is left out when the id is -1.
            this.putLongToMapWhenNotEqualVal(param, "id", this.roomId, -1L);
            return param;
        }
    }
}
