/*
 * Holds an invited user's twId, and whether the "byAdmin" value equals 1, read from a JSON entry.
 */
package jp.co.dorrato.planet.api.item;

import java.io.Serializable;

import jp.co.dorrato.zzlib.api.core.ZzApiItemBase;

import org.json.JSONObject;

public class ApiItemInvitedUser extends ZzApiItemBase implements Serializable {
    public String twId;
    public boolean invitedByAdmin;

    /**
     * Leaves twId null and invitedByAdmin false.
     */
    public ApiItemInvitedUser() {}

    public ApiItemInvitedUser(JSONObject data) {
        super(data);
        this.twId = data.has("twId") ? data.optString("twId") : "";
        this.invitedByAdmin = data.has("byAdmin") ? data.optInt("byAdmin") == 1 : false;
    }
}
