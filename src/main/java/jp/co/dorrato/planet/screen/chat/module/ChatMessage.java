/*
 * Models one chat frame: the constructors parse JSON into public fields, giving each missing key a
 * default, and toJSONObject writes them back under the same keys. The numeric type maps to
 * MessageType through a linear search, and any unknown or missing value becomes None. isOwnMessage
 * compares the sender with the stored user id.
 */
package jp.co.dorrato.planet.screen.chat.module;

import java.io.Serializable;

import jp.co.dorrato.planet.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Serializable {
	/*
	 * エンムクラス
	 */
    public enum MessageType {
    	Message(1),			// メッセージ
        Stamp(10),			// スタンプ
        AssetImage(20),     // アセット画像

        // システム回り
    	Member(50),			// メンバー
    	ReadState(51),		// 既読ステータス
    	AskReadState(52),	// 既読ステータスの取得依頼
        Ping(99),           // ping(別に無視する)

    	None(999);			// Noneタイプ
        private final int val;

        MessageType(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Returns the constant 2, not the number of declared constants.
         */
        public static int size() {
            return 2;
        }

        /**
         * For example, 10 gives Stamp, while a code not in the list, such as 3, gives None instead
         * of throwing.
         */
        public static MessageType valueOf(int type) {
            MessageType[] types = MessageType.values();
            for (int i=0; i<types.length; i++) {
                if (types[i].getVal() == type) return types[i];
            }
            return MessageType.None;
        }
    }


    /**
     * メンバ変数
     */
	public MessageType type;
	public long room;
	public long from;
	public long to;
	public String body;
	public String date;
	public ChatMessageAttr attr;

	
	public ChatMessage(JSONObject data) {
		this.setData(data);
	}
	
	public ChatMessage(String messageStr) {
		try {
			JSONObject data = new JSONObject(messageStr);
			this.setData(data);
		} catch (JSONException e) {
			// JSONでない場合は空のメッセージ(Noneタイプ)にする
			this.setData(new JSONObject());
		}
	}

	/**
	 * メンバ変数にデータをセットします
	 * @param data JSONObjectとしてのパラメータ
	 */
	protected void setData(JSONObject data) {
		// has() picks the default for absent keys, and the opt accessors also return 0 or an empty
		// value for present keys of the wrong kind, so a non-numeric type becomes valueOf(0),
		// which is None.
		this.type = data.has("type") ? MessageType.valueOf(data.optInt("type")) : MessageType.None;
		this.room = data.has("room") ? data.optLong("room") : 0;
		this.from = data.has("from") ? data.optLong("from") : 0;
		this.to = data.has("to") ? data.optLong("to") : 0;
		this.body = data.has("body") ? data.optString("body") : "";
		this.date = data.has("date") ? data.optString("date") : "";
		// Without attr the message gets an empty ChatMessageAttr whose members list and strings
		// stay null.
		this.attr = data.has("attr") ? new ChatMessageAttr(data.optJSONObject("attr")) : new ChatMessageAttr();
	}
	
	/**
	 * メンバ変数をJSONObjectにして返します
	 * @return JSONObjectにしたメンバ変数たち
	 */
	public JSONObject toJSONObject() {
		JSONObject data = new JSONObject();
		try {
			data.put("type", this.type.getVal());
			data.put("room", this.room);
			data.put("from", this.from);
			data.put("to", this.to);
			data.put("body", this.body);
			data.put("date", this.date);
			data.put("attr", this.attr);
		} catch (JSONException e) { }
		return data;
	}

	/**
	 * 自分が送ったメッセージかどうかを判断します
	 *
	 * @return 自分が送ったメッセージの場合はtrue
	 */
	public boolean isOwnMessage() {
		// A frame parsed without from has 0 here, so it counts as own only if the stored user id
		// is 0.
		return from == Common.loadUserId();
	}
}
