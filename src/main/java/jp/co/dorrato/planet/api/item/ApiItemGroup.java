/*
 * Maps one group entry of a JSON reply onto public fields. Each field defaults to an empty string,
 * 0 or false when its key is absent.
 */
package jp.co.dorrato.planet.api.item;

import java.io.Serializable;

import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.zzlib.api.core.ZzApiItemBase;

import org.json.JSONObject;

public class ApiItemGroup extends ZzApiItemBase implements Serializable {

    public String name;
    public long groupId;
    public long roomId;
    public long numOfMember;
    public String imagePath;
    public String message;
    public ChatMessage msg;
    public boolean chatted;

    public ApiItemGroup(JSONObject data) {
        super(data);
        name = data.has("name") ? data.optString("name") : "";
        imagePath = data.has("image") ? data.optString("image") : "";
        message = data.has("message") ? data.optString("message") : "";
        groupId = data.has("groupId") ? data.optLong("groupId") : 0;
        roomId = data.has("roomId") ? data.optLong("roomId") : 0;
        numOfMember = data.has("numOfMember") ? data.optLong("numOfMember") : 0;
        // True only for the value 1.
        chatted = data.has("chatted") ? data.optInt("chatted") == 1 : false;
        // As in the friend item, msg is never null: an absent "msg" gives a ChatMessage built from
        // an empty JSONObject.
        msg = data.has("msg") ? new ChatMessage(data.optString("msg")) : new ChatMessage(new JSONObject());
    }
}
