/*
 * Uploads chat images through the image upload flow to "assets/upload". It adds the room id as a
 * text part beside the files, and reads the new asset's id from "data.aid".
 */
package jp.co.dorrato.planet.api.modules.chat;

import java.util.HashMap;

import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.fileupload.ApiImageUpload;

import org.json.JSONObject;

public class ApiChatUploadImage extends ApiImageUpload {
    @Override
    public String getRequestEndpoint() {
        return "assets/upload";
    }

    @Override
    protected HashMap<String, String> getStringParts() {
        HashMap<String, String> parts = super.getStringParts();
        // mRequestParam must be this class's Param, or the cast fails. The room is always sent,
        // including 0 or -1.
        parts.put("room", String.valueOf(((Param)mRequestParam).roomId));
        return parts;
    }

    public static class Param extends ApiImageUpload.Param {
        public long roomId;
    }

    public static class Response extends PlanetApiResponseBase {
        public String assetId;

        public Response() {
            super();
        }

        public Response(String body) {
            super(body);
        }

        @Override
        protected void parseResponse(JSONObject root) {
            super.parseResponse(root);

            if (responseIsOK()) {
                final JSONObject responseData = root.optJSONObject("data");

                if (responseData != null) {
                    // optString without a default gives "" for a missing "aid". assetId stays null
                    // when the reply is not OK or has no data object, since there is no prepare
                    // that sets it.
                    this.assetId = responseData.optString("aid");
                }
            }
        }
    }
}
