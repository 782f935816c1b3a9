/*
 * Posts to friend/invite-twitter-user to invite Twitter users into the caller's circle by their
 * Twitter IDs. Param sends the IDs as a JSON array string together with a resend flag. On success
 * Response keeps the server's "messages" object as raw JSON for the caller to read.
 */
package jp.co.dorrato.planet.api.modules.friend;

import com.android.volley.Request.Method;

import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitterユーザをサークルに招待
 * Twitterユーザをサークルに招待する．idsには招待する相手のTwitter IDのリストを入れる．
 * 招待メッセージ．
 */
public class ApiInviteTwitterUser extends ApiBaseAuthed
{
    @Override
    public String getRequestEndpoint() { return "friend/invite-twitter-user"; }

    @Override
    public int getMethod() { return Method.POST; }

    public static class Param extends PlanetApiParamBase
    {
        public List<String> twUserIds;
        public boolean resend;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            param.put("ids", new JSONArray(twUserIds).toString());
            // The boolean is sent as "1" or "0"; for example resend=true gives resend=1.
            param.put("resend", (resend ? "1" : "0"));
            return param;
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        @Override
        protected void prepare(){}
        /**
         * Kept unparsed; null when the reply failed or "data" has no "messages" object.
         */
        public JSONObject inviteMessages;

        @Override
        protected void parseResponse(JSONObject data) {
            super.parseResponse (data);
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if( responseData!=null ){
                    // A missing "data" object becomes a Format error and leaves inviteMessages
                    // null.
                    inviteMessages = responseData.optJSONObject("messages");
                } else { errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format; }
            }
        }
    }
}
