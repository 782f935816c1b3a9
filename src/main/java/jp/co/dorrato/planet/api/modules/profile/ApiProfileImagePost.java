/*
 * Uploads a new profile image to profile/image-update, taking the HTTP method and upload
 * parameters from ApiImageUpload and replacing only the endpoint.
 */
package jp.co.dorrato.planet.api.modules.profile;

import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.fileupload.ApiImageUpload;

import org.json.JSONObject;

/**
 * 自身のプロフィール画像の変更
 * 自身のプロフィール画像の変更または挿入．
 */
public class ApiProfileImagePost extends ApiImageUpload
{
    @Override
    public String getRequestEndpoint(){ return "profile/image-update"; }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        @Override
        protected void parseResponse(JSONObject data) {
            super.parseResponse (data);
            // A successful reply is accepted with or without a "data" object; nothing from it is
            // stored and no Format error is set.
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if (responseData != null) {
                }
            }
        }
    }
}
