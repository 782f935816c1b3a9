/*
 * Holds the attr part of a chat frame, filling balloon, stamp, members and aid from JSON with 0 or
 * empty defaults.
 */
package jp.co.dorrato.planet.screen.chat.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageAttr implements Serializable {
    public int balloonType;
    public List<Long> members;
    public String stamp;
    public String aid;

    /**
     * Used for frames without attr, so members, stamp and aid stay null.
     */
    public ChatMessageAttr() {};

    public ChatMessageAttr(JSONObject data) {
        this.balloonType = data.has("balloon") ? data.optInt("balloon") : 0;
        this.stamp = data.has("stamp") ? data.optString("stamp") : "";

        this.members = new ArrayList<Long>();
        // A missing or non-array members value leaves an empty list; entries that are not numbers
        // become 0.
        if (data.optJSONArray("members") != null) {
            JSONArray arrMembers = data.optJSONArray("members");
            for (int i = 0, cnt = arrMembers.length(); i < cnt; i++) {
                members.add(arrMembers.optLong(i));
            }
        }

        this.aid = data.has("aid") ? data.optString("aid") : "";
    }
}
