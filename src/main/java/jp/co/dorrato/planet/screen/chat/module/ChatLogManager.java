/*
 * Keeps one chat room's messages in memory, grouped by local calendar day and kept in time order,
 * and fetches past messages through ApiChatLog. addLog files each message under a yyyyMMdd day key
 * in the device time zone. It then re-sorts that day's list and rebuilds a sorted list of day
 * keys, which every read method uses to find the oldest and newest day. load sends the room id and
 * an optional UTC range to the API and, when asked, feeds the returned messages through addLog
 * before calling the callback.
 */
package jp.co.dorrato.planet.screen.chat.module;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.dorrato.planet.api.modules.chat.ApiChatLog;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;

public class ChatLogManager {
    /**
     * Sorted snapshot of mLog's keys, rebuilt as a new list on each addLog; it is null until the
     * first message is added.
     */
    protected List<String> mDateKeysCache;
    /**
     * Every list in this map holds at least one message, because addLog creates a list only right
     * before adding to it; getOldestLog and getLatestLog rely on that.
     */
    protected Map<String, List<ChatMessage>> mLog = new HashMap<String, List<ChatMessage>>();
    protected long mRoomId = 0;

    public ChatLogManager(long roomId) {
        this.mRoomId = roomId;
    }

    /**
     * チャットのログを追加します.
     *
     * @param msg ログメッセージ
     */
    public void addLog(ChatMessage msg) {
        // The key is the message's UTC timestamp turned into a local yyyyMMdd day, so a message
        // near midnight UTC lands on the viewer's own day. Fixed-width digits make plain string
        // order equal calendar order, which the key sort below depends on.
        final String dateStr = DateUtil.convertUtcDateStringToFormat(msg.date, "yyyyMMdd", TimeZone.getDefault());
        if (mLog.get(dateStr) == null) {
            mLog.put(dateStr, new ArrayList<ChatMessage>());
        }
        List<ChatMessage> logs = mLog.get(dateStr);
        logs.add(msg);
        // The whole day list is re-sorted on every add by comparing the raw date strings. Messages
        // may therefore arrive in any order, for example older ones from load after live ones, and
        // index 0 stays the earliest.
        Collections.sort(logs, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                return lhs.date.compareTo(rhs.date);
            }
        });

        // キーキャッシュの更新
        this.mDateKeysCache = new ArrayList<String>(this.mLog.keySet());
        Collections.sort(this.mDateKeysCache, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * 現時点で溜まっているログを返します.
     *
     * @return マップ(key: 日付, value: 当日のログを時系列に並べたオブジェクト
     */
    public Map<String, List<ChatMessage>> getAllLog() {
        // HashMap.clone copies only the map: callers may add or remove keys freely, but the day
        // lists inside are the same objects this manager keeps adding to and sorting.
        return (HashMap<String, List<ChatMessage>>) ((HashMap) this.mLog).clone();
    }

    /**
     * 指定したメッセージを返します
     *
     * @param dateStr   日付
     * @param position  日付内でのインデックス
     * @return 指定したメッセージ（時系列は、インデックスが前の方が古い）
     */
    public ChatMessage getLog(String dateStr, int position) {
        // dateStr must be an existing key and position must lie between 0 and getLogCount(dateStr)
        // minus one; for an unknown day mLog.get returns null and the call throws.
        return this.mLog.get(dateStr).get(position);
    }

    /**
     * 日付の数を返します.
     *
     * @return 日付の数
     */
    public int getLogDateCount() {
        return getLogDateKeys().size();
    }

    /**
     * ログの数を返します.
     *
     * @param dateStr   日付
     * @return ログの数
     */
    public int getLogCount(String dateStr) {
        List<ChatMessage> msgs = this.mLog.get(dateStr);
        return msgs != null ? msgs.size() : 0;
    }

    /**
     * 日付のキーを返します.
     *
     * @return 日付を時系列に並べたリスト
     */
    public List<String> getLogDateKeys() {
        // Once a cache exists this returns that list itself, not a copy, so callers should not
        // modify it.
        return this.mDateKeysCache == null ? new ArrayList<String>() : this.mDateKeysCache;
    }

    /**
     * 最新のログがある日付を返します.
     *
     * @return 日付
     */
    public String getLatestDateKey() {
        List<String> keys = getLogDateKeys();
        return keys.size() > 0 ? keys.get(keys.size() - 1) : null;
    }

    /**
     * 最も古いログがある日付を返します.
     *
     * @return 日付
     */
    public String getOldestDateKey() {
        List<String> keys = getLogDateKeys();
        return keys.size() > 0 ? keys.get(0) : null;
    }

    /**
     * 時系列で最も古いログを取得します.
     *
     * @return 最も古いログ
     */
    public ChatMessage getOldestLog() {
        String dateKey = getOldestDateKey();
        // A day key present in the cache always has a non-empty list, so index 0 is the earliest
        // message of the earliest day.
        return dateKey != null ? this.mLog.get(dateKey).get(0) : null;
    }

    /**
     * 時系列で最も新しいログを取得します.
     *
     * @return 最も新しいログ
     */
    public ChatMessage getLatestLog() {
        String dateKey = getLatestDateKey();
        // Reads the last index of the newest day; for a day holding three messages this is index
        // 2.
        return dateKey != null ? this.mLog.get(dateKey).get(getLogCount(getLatestDateKey()) - 1) : null;
    }


    /**
     * ログの取得.
     *
     * @param from          取得対象の開始時間. nullの場合は指定なし.
     * @param to            取得対象の終了時間. nullの場合は指定なし.
     * @param parseLogFlg   パースフラグ. falseの場合は内部ログに追加しない.
     * @param callback      完了時コールバック
     */
    public void load(final Date from, final Date to, final boolean parseLogFlg, final ChatLogManagerGetLogCallback callback) {
        // 開始通知
        callback.onStart();

        // 通信処理
        ApiChatLog.Param param = new ApiChatLog.Param();
        // onStart has already been called synchronously at this point, so it runs even when the
        // request later fails.
        param.roomId = mRoomId;
        // A missing bound is sent as an empty string rather than left out.
        param.from = (from != null) ? DateUtil.getUtcDateStringFromDate(from) : "";
        param.to = (to != null) ? DateUtil.getUtcDateStringFromDate(to) : "";
        ApiChatLog api = new ApiChatLog();
        api.execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String data) {
                ApiChatLog.Response res = new ApiChatLog.Response(data);
                // A response that parses but is not OK ends in the same onComplete(false, null) as
                // a network failure, so callers cannot tell the two apart.
                if (res.responseIsOK()) {
                    // ログの格納
                    if (parseLogFlg) {
                        // Only Message, AssetImage and Stamp types are stored. Other types in the
                        // response are skipped here but still reach the callback, since onComplete
                        // receives the whole res.logs list.
                        for (ChatMessage msg: res.logs) {
                            if (msg.type.getVal() == ChatMessage.MessageType.Message.getVal() ||
                                    msg.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ||
                                    msg.type.getVal() == ChatMessage.MessageType.Stamp.getVal()) {
                                addLog(msg);
                            }
                        }
                    }
                    // 完了通知
                    callback.onComplete(true, res.logs);
                } else {
                    // 完了通知
                    callback.onComplete(false, null);
                }
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                // 完了通知
                callback.onComplete(false, null);
            }
        });
    }


    // インターフェース

    /**
     * ChatLogManager 用のコールバック.
     */
    public interface ChatLogManagerGetLogCallback {

        /**
         * データの取得を開始する際に呼び出す.
         */
        void onStart();

        /**
         * データの取得が完了した際に呼ばれる.
         * @param result            結果. trueなら成功, falseなら何かしらのエラー.
         * @param chatMessageLogArr 結果のチャットメッセージ配列.
         */
        void onComplete(boolean result, List<ChatMessage> chatMessageLogArr);
    }

}
