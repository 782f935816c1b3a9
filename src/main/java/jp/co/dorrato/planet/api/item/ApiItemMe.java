/*
 * Reads the current user's name, image path and invitation flag from a JSON entry, with empty or
 * false defaults.
 */
package jp.co.dorrato.planet.api.item;

import java.io.Serializable;

import jp.co.dorrato.zzlib.api.core.ZzApiItemBase;

import org.json.JSONObject;

public class ApiItemMe extends ZzApiItemBase implements Serializable {

    public String name;
    public String imagePath;
    public boolean invitation;

    public ApiItemMe(JSONObject data) {
        super(data);
        name = data.has("name") ? data.optString("name") : "";
        imagePath = data.has("image") ? data.optString("image") : "";
        // Read as a JSON boolean, unlike the 1/0 flags of the other items.
        invitation = data.has("invitation") ? data.optBoolean("invitation") : false;
    }
}
