/*
 * Loads the stamp catalogue from the stamp.json asset once, orders its stamp sets by their order
 * value and indexes them by id. Callers then look up set icons and images by set id and index, and
 * Resources.getIdentifier turns the JSON names into drawable resource ids. An image id combines
 * set id and image id as set:image, and getStampImageResourceIdForImageId splits such an id back.
 * Most lookups that find nothing return 0, an empty string or null instead of throwing.
 */
package jp.co.dorrato.planet.screen.chat.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampManager {
    /**
     * Created eagerly when the class loads, so App.getInstance() must already be usable by the
     * first access.
     */
    private static StampManager ourInstance = new StampManager();

    public static StampManager getInstance() {
        return ourInstance;
    }

    protected JSONObject mStampData = new JSONObject();
    protected List<String> mStampIds = new ArrayList<String>();
    protected Map<String, JSONObject> mPackedStampData = new HashMap<String, JSONObject>();

    private StampManager() {
        try {
            // Read and parse errors go to the empty catch blocks. The id list and map are filled
            // only after sorting, so an error while reading the array leaves both empty, while a
            // set without an id stops the loop with the earlier sets kept.
            this.mStampData = Common.jsonObjectFromAssetFolder(App.getInstance(), "stamp.json");

            List<JSONObject> stampJsonItems = new ArrayList<JSONObject>();
            for (int i = 0, cnt = this.mStampData.getJSONArray("stamp").length(); i < cnt; i++) {
                stampJsonItems.add(this.mStampData.getJSONArray("stamp").getJSONObject(i));
            }

            // Orderきーでソート
            Collections.sort(stampJsonItems, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int lhsOrder = lhs.optInt("order", 0);
                    int rhsOrder = rhs.optInt("order", 0);
                    // Sets without order count as 0; Collections.sort is stable, so sets with
                    // equal order keep their file order.
                    return lhsOrder < rhsOrder ? -1 : (lhsOrder == rhsOrder ? 0 : 1);
                }
            });

            // ソートされたIDの配列と、IDをキーにしたマップに変換する
            for (JSONObject item : stampJsonItems) {
                this.mStampIds.add(item.getString("id"));
                // mStampIds keeps the sorted order for display and the map gives direct lookup by
                // id; both refer to the same JSON objects.
                this.mPackedStampData.put(item.getString("id"), item);
            }

        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }


    /**
     * スタンプIDの配列を取得します.
     */
    public List<String> getStampIds() {
        // Returns the internal list itself, not a copy.
        return this.mStampIds;
    }

    /**
     * スタンプのタイプ数を取得します.
     */
    public int getTypeCount() {
        return this.mStampIds.size();
    }


    /**
     * 指定したスタンプIDの画像数を取得します.
     *
     * @param stampId   指定するstampId
     *
     * @return  指定したスタンプIDの画像数
     */
    public int getImageCountForId(String stampId) {
        JSONObject item = this.mPackedStampData.get(stampId);
        if (item == null) return 0;
        try {
            // Gives 0 both for an unknown set and for a set without an images array.
            return item.getJSONArray("images").length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * スタンプ：タイトル画像全般
     *
     * @param stampId   指定するstampId
     *
     * @return  指定したスタンプIDのアイコンのリソースID
     */
    public int getStampIconResourceIdForId(String stampId) {
        JSONObject item = this.mPackedStampData.get(stampId);
        if (item == null) return 0;
        // getIdentifier returns 0 when no drawable has that name, including the empty name
        // optString gives for a missing icon.
        return App.getInstance().getResources()
                .getIdentifier(item.optString("icon"), "drawable", App.getInstance().getPackageName());
    }

    /**
     * スタンプ：画像全般
     *
     * @param stampId   指定するstampId
     * @param index     インデックス
     *
     * @return  指定位置のスタンプ画像のリソースID
     */
    public int getStampImageResourceIdForId(String stampId, int index) {
        try {
            JSONArray items = getImagesForStampId(stampId);
            // An index at or past the end returns 0 without reading the array.
            if (items != null && items.length() > index) {
                JSONObject item = items.getJSONObject(index);
                return App.getInstance().getResources()
                        .getIdentifier(item.getString("path"), "drawable", App.getInstance().getPackageName());
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * スタンプ：画像サムネイル
     *
     * @param stampId   指定するstampId
     * @param index     インデックス
     *
     * @return  指定位置のスタンプ画像サムネイルのリソースID
     */
    public int getStampThumbImageResourceIdForId(String stampId, int index) {
        try {
            JSONArray items = getImagesForStampId(stampId);
            if (items != null && items.length() > index) {
                JSONObject item = items.getJSONObject(index);
                return App.getInstance().getResources()
                        .getIdentifier(item.getString("path") + "_thumb", "drawable", App.getInstance().getPackageName());
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * インデックスを指定し、そのスタンプIDを取得する
     *
     * @param stampId   指定するstampId
     * @param index     インデックス
     *
     * @return      指定したスタンプ画像のスタンプId（[stamp]:[stamp-id] の形式）
     */
    public String getStampImageIdForId(String stampId, int index) {
        try {
            JSONArray items = getImagesForStampId(stampId);
            if (items != null && items.length() > index) {
                JSONObject item = items.getJSONObject(index);
                // For set s1 and an image whose id is 3 this returns s1:3; an index past the end
                // gives an empty string.
                return String.format("%s:%s", stampId, item.getString("id"));
            }
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * スタンプID(stamp:hoge)からリソースIDを取得する
     *
     * @param stampImageId  指定するスタンプ画像ID
     *
     * @return      指定した画像のリソースID
     */
    public int getStampImageResourceIdForImageId(String stampImageId) {
        // The id must contain a colon: the part before it names the set and the part after it is
        // the image id.
        String[] ids = stampImageId.split(":");
        JSONArray items = getImagesForStampId(ids[0]);
        if (items == null) return 0;

        try {
            for (int i = 0, cnt = items.length(); i < cnt; i++) {
                // The matching position is passed to getStampImageResourceIdForId, which reads the
                // images array again to get the path.
                if (items.getJSONObject(i).getString("id").equals(ids[1])) {
                    return getStampImageResourceIdForId(ids[0], i);
                }
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * スタンプ画像配列を取得します.
     */
    public JSONArray getImagesForStampId(String stampId) {
        JSONArray ret = null;
        JSONObject item = this.mPackedStampData.get(stampId);
        try {
            // An unknown set id leaves item null, and the resulting NullPointerException is
            // caught, so null comes back for unknown sets as well as for sets without images.
            ret = item.getJSONArray("images");
        } catch (NullPointerException e) {
        } catch (JSONException e) {
        }
        return ret;
    }
}
