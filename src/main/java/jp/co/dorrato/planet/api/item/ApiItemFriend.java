/*
 * Maps one friend entry of a JSON reply onto public fields. Each field defaults to an empty
 * string, 0 or false when its key is absent.
 */
package jp.co.dorrato.planet.api.item;

import java.io.Serializable;

import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.zzlib.api.core.ZzApiItemBase;

import org.json.JSONObject;

public class ApiItemFriend extends ZzApiItemBase implements Serializable {
    public String name;
    public String message;
    public String imagePath;
    public long roomId;
    public long userId;
    public String twId;
    public String uid;
    public boolean isStaff;
    public boolean chatted;
    public ChatMessage msg;
    public int displayStatus;

    public int numOfInvited;

    public ApiItemFriend(JSONObject data) {
        super(data);
        name = data.has("name") ? data.optString("name") : "";
        message = data.has("message") ? data.optString("message") : "";
        imagePath = data.has("image") ? data.optString("image") : "";
        roomId = data.has("roomId") ? data.optLong("roomId") : 0;
        userId = data.has("userId") ? data.optLong("userId") : 0;
        twId = data.has("twId") ? data.optString("twId") : "";
        uid = data.has("uid") ? data.optString("uid") : "";
        // These flags are true only when the value is exactly 1, so 0, 2 or a missing key all give
        // false.
        isStaff = data.has("staff") ? data.optInt("staff") == 1 : false;
        chatted = data.has("chatted") ? data.optInt("chatted") == 1 : false;
        // Read from the "dstate" key.
        displayStatus = data.has("dstate") ? data.optInt("dstate") : 0;
        // This key is snake_case, unlike the other keys.
        numOfInvited = data.has("num_of_invited") ? data.optInt("num_of_invited") : 0;
        // msg is never null. With no "msg" key, a ChatMessage is built from an empty JSONObject;
        // otherwise it is built from the string form of the value.
        msg = data.has("msg") ? new ChatMessage(data.optString("msg")) : new ChatMessage(new JSONObject());
    };
}
