/*
 * Sends a PUT to friend/display-status that changes how one friend is displayed. The caller fills
 * Param with the friend and the new status, and toMap adds friendId and dstate to the base map.
 * Response accepts any successful reply that carries a "data" object and has no fields of its own.
 */
package jp.co.dorrato.planet.api.modules.friend;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONObject;

/**
 * 表示状態の変更
 * 表示状態の変更．
 */
public class ApiDisplayStatusPut extends ApiBaseAuthed
{
    @Override
    public String getRequestEndpoint() { return "friend/display-status"; }

    @Override
    public int getMethod() { return Method.PUT; }

    public static class Param extends PlanetApiParamBase {
        public ApiItemFriend friendInfo;
        public int displayStatus;
        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // friendInfo must be set before toMap runs; only its userId is sent, as a decimal
            // string.
            param.put("friendId", String.valueOf(friendInfo.userId));
            param.put("dstate", String.valueOf(displayStatus));
            return param;
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        @Override
        protected void prepare(){}
        @Override
        protected void parseResponse(JSONObject data)
        {
            super.parseResponse (data);
            // On success a missing "data" object is turned into a Format error; the object's
            // contents are never read.
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if( responseData != null ) {
                } else { errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format; }
            }
        }
    }
}
