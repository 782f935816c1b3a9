/*
 * Base response parser that reads the "code" and "message" fields common to every API reply and
 * records when parsing ran. Subclasses call this parse first and then read their own "data"
 * payload.
 */
package jp.co.dorrato.planet.api;

import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.zzlib.api.core.ZzApiConstsBase;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanetApiResponseBase extends ZzApiResponseBase {
    protected long mTimestamp;

    public PlanetApiResponseBase() {
        super();
    }

    public PlanetApiResponseBase(String jsonString){
        super(jsonString);
    }

    @Override
    public ZzApiConstsBase getConsts() {
        return ApiConsts.getInstance();
    }

    @Override
    protected void parseResponse(JSONObject response) {
        // This is the device clock at parse time, not a time sent by the server.
        mTimestamp = System.currentTimeMillis();

        try {
            // A missing or non-integer "code" becomes the NG code from ApiConsts, so such replies
            // count as failures.
            status = response.has("code") ? response.getInt("code") : getConsts().getApiResponseCodeNg();
        } catch (JSONException e) {
            status = getConsts().getApiResponseCodeNg();
        }

        try {
            message = response.has("message") ? response.getString("message") : "";
        } catch (JSONException e) {
            message = "";
        }
    }

    public Long getTimestamp() {
        return mTimestamp;
    }
}
