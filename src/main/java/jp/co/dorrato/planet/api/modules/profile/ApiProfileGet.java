/*
 * Fetches the caller's own profile with a GET to profile. The request sends no parameters, and
 * Response copies name, profileImage and message from "data" into nickname, imagePath and msg.
 */
package jp.co.dorrato.planet.api.modules.profile;

import com.android.volley.Request.Method;

import java.util.Collections;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONObject;

/**
 * 自身のプロフィール情報の取得
 * 自身のプロフィールの取得．
 * name	String	名前
 * profileImage	String	プロフィール画像へのURL
 * message	String	コメント
 */
public class ApiProfileGet extends ApiBaseAuthed
{
    @Override
    public String getRequestEndpoint() { return "profile"; }

    @Override
    public int getMethod() { return Method.GET; }

    public static class Param extends PlanetApiParamBase {
        @Override
        public Map<String, String> toMap() {
            // Returns a fixed, unmodifiable empty map instead of extending super.toMap, so this
            // map carries none of the base class's entries and nothing can be added to it.
            return Collections.emptyMap();
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        public String nickname;
        public String imagePath;
        public String msg;

        @Override
        protected void prepare(){ nickname = ""; imagePath = ""; msg=""; }
        @Override
        protected void parseResponse(JSONObject data) {
            super.parseResponse (data);
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if( responseData!=null ) {
                    nickname = responseData.optString("name", "");
                    imagePath = responseData.optString("profileImage", "");
                    msg = responseData.optString("message", "");
                } else { errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format; }
            }
        }
    }
}
