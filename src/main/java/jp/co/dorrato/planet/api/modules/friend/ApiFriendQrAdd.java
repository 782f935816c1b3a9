/*
 * Calls friend/add-qr with an access code taken from a QR code, either to look it up or to add its
 * user to the circle. The check flag on Param chooses GET or POST while the endpoint stays the
 * same, so the request must already hold this class's Param before either getter runs. On success
 * Response builds the added user's ApiItemFriend from "friend" and records whether that user was
 * already a member.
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
 * サークル追加（QRコード）
 * QRコードを利用したサークル追加。
 * code	String	アクセスコード
 * friend	Dict	サークル追加したユーザの情報
 * isFriend	Boolean	元々サークルに入っていたかどうか
 */
public class ApiFriendQrAdd extends ApiBaseAuthed
{
    @Override
    public String getRequestEndpoint() {
        if( ((Param)mRequestParam).check ) {
        }
        return "friend/add-qr";
    }

    @Override
    public int getMethod() {
        // mRequestParam must be this class's Param, or the cast throws. With check set the method
        // is GET, otherwise POST.
        if( ((Param)mRequestParam).check ) {
            return Method.GET;
        }
        return Method.POST;
    }

    public static class Param extends PlanetApiParamBase {
        public String code;
        public String uid;
        /**
         * Only selects the HTTP method; it is not put into the parameter map.
         */
        public boolean check;

        @Override
        public Map<String, String> toMap() {
            Map<String, String> param = super.toMap();
            param.put("uid", uid);
            param.put("code", code);
            return param;
        }
    }

    public static class Response extends PlanetApiResponseBase
    {
        public Response () { super(); }
        public Response (String response) { super(response); }
        public ApiItemFriend friendInfo;
        public boolean isFriend;
        @Override
        protected void prepare(){}
        @Override
        protected void parseResponse(JSONObject data) {
            super.parseResponse (data);
            if( responseIsOK() ) {
                JSONObject responseData = data.optJSONObject("data");
                if( responseData != null ) {
                    // An absent "friend" object is passed to ApiItemFriend as null.
                    friendInfo = new ApiItemFriend(responseData.optJSONObject("friend"));
                    // A missing isFriend reads as false.
                    isFriend = responseData.optBoolean("isFriend", false);
                } else { errorCode = ZzApiResponseBase.ApiResponseErrorCode.Format; }
            }
        }
    }
}
