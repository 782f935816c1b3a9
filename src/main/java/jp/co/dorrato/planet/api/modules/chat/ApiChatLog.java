/*
 * Builds an authenticated GET request to "chat/log" that fetches a room's chat messages. Param
 * describes the room, an optional from/to range and a message cap, and leaves out any field at its
 * "not set" value. Response turns each object in the top-level "data" array into a ChatMessage, in
 * the order the server sent them.
 */
package jp.co.dorrato.planet.api.modules.chat;

import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiChatLog extends ApiBaseAuthed {

    @Override
    public String getRequestEndpoint() {
        return "chat/log";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    public static class Response extends PlanetApiResponseBase {
        public List<ChatMessage> logs;

        public Response() {
            super();
        }

        public Response(String body) {
            super(body);
        }

        @Override
        protected void prepare() {
            // logs stays empty, not null, when the reply is not OK or has no data array.
            this.logs = new ArrayList<>();
        }

        @Override
        protected void parseResponse(JSONObject root) {
            super.parseResponse(root);

            if (responseIsOK()) {
                // Here "data" is itself the array, not an object wrapping one, so a reply shaped
                // like the other chat calls would yield no logs.
                final JSONArray responseData = root.optJSONArray("data");

                if (responseData != null) {
                    JSONObject messageObj;
                    int cnt = responseData.length();
                    for (int i=0; i < cnt; i++) {
                        messageObj = responseData.optJSONObject(i);
                        // Entries that are not objects are dropped, not turned into empty
                        // messages.
                        if (messageObj != null) {
                            this.logs.add(new ChatMessage(messageObj));
                        }
                    }
                }
            }
        }
    }

    public static class Param extends PlanetApiParamBase {
        public long roomId;
        public String from;
        public String to;
        public long maxNum;

        public Param() {
            super();
            // 0 means "no cap", because toMap leaves maxNum out when it equals 0.
            maxNum = 0;
        }

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // With roomId 12, from "", to "x" and maxNum 50, the map gets room=12, to=x and
            // maxNum=50, and "from" is left out as empty.
            this.putLongToMapWhenNotEqualVal(param, "room", this.roomId, -1L);
            this.putStringToMapWhenNotEmpty(param, "from", this.from);
            this.putStringToMapWhenNotEmpty(param, "to", this.to);
            this.putLongToMapWhenNotEqualVal(param, "maxNum", this.maxNum, 0L);
            return param;
        }
    }
}
