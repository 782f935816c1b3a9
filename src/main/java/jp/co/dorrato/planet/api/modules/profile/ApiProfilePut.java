/*
 * Updates the caller's nickname and comment with a PUT to profile. Param adds both strings to the
 * base map, and Response only confirms that a successful reply carries a "data" object.
 */
package jp.co.dorrato.planet.api.modules.profile;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONObject;

/**
 * プロフィールの変更
 * ニックネームとコメントを送信する
 */
public class ApiProfilePut extends ApiBaseAuthed
{
    /**
     * Same endpoint as ApiProfileGet; the method (PUT against GET) and the parameters differ.
     */
    @Override
    public String getRequestEndpoint() { return "profile"; }

    @Override
    public int getMethod() { return Method.PUT; }

    public static class Param extends PlanetApiParamBase
    {
        public String nickname;
        public String message;
        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            // Both keys are always added, so the caller must set both fields even when only one of
            // them changes.
            param.put("nickname", nickname);
            param.put("message", message);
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
        protected void parseResponse(JSONObject data) {
            super.parseResponse (data);
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                // The reply's contents are ignored; on success only a missing "data" object counts
                // as a Format error.
                if( responseData==null ) {
                    errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format;
                }
            }
        }
    }
}
