/*
 * Runs one live chat session over a WebSocket and holds the room state that arrives through it.
 * connect first asks ApiChatRoom for the chat server, builds a ws URL and opens the socket with
 * the common auth headers. onConnect then marks the session connected, starts a ping every 50
 * seconds and reports success. Socket callbacks post their work to the handler given in
 * setDelegate, so the log, member list and read dates change on that thread before the delegate is
 * told. The send methods write small JSON frames straight to the socket, and mClosed makes late
 * responses and queued callbacks do nothing once disconnect has run.
 */
package jp.co.dorrato.planet.screen.chat.module;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.modules.chat.ApiChatRoom;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    // 定数
    // 60秒 Timeout
    private static final int CONNECTION_TIMEOUT_SEC = 60;

    // メッセージ内のキー名定義
    private static final String ChatDataKeyMessageType = "type";
    private static final String ChatDataKeyFrom = "from";
    private static final String ChatDataKeyTo = "to";
    private static final String ChatDataKeyBody = "body";
    private static final String ChatDataKeyAttr = "attr";
    private static final String ChatDataKeyBalloon = "balloon";
    private static final String ChatDataKeyStamp = "stamp";
    private static final String ChatDataKeyAssetId = "aid";


    // メンバ変数
    protected WebSocketClient mWebSocketClient;
    private Handler mUiThreadHandler;
    private boolean mConnected = false;
    /**
     * volatile because connect and disconnect write it on the caller's thread, while the API,
     * socket and handler threads read it.
     */
    private volatile boolean mClosed = false;           // disconnect済み（以後は接続も通知もしない）
    private Timer mPingTimer;
    /**
     * Replaced as a whole by each Member frame, never merged; it starts empty and neither connect
     * nor disconnect clears it.
     */
    private List<Long> mActiveMembers = new ArrayList<Long>();  // 現在のくらすめの中のID
    /**
     * Maps a user id to the latest read time that user reported. connect creates a new map, so the
     * read-state methods need connect to have been called first.
     */
    private Map<Long, Date> mAlreadyReadDates;          // 他人の既読日時
    private ChatManagerDelegate mDelegate;
    private ChatLogManager mLogManager;


    // メソッド
    public void connect(final Long roomId) {
        // The guard checks mConnected, which only onConnect sets, so it has no effect while the
        // room request or the handshake is still pending.
        if (! mConnected) {
            // Cleared so that the mClosed checks in the callbacks below accept this new attempt
            // after an earlier disconnect.
            mClosed = false;
            // Each attempt starts with a fresh log and read-date map, so getLogManager afterwards
            // returns a manager that has none of the earlier messages.
            mLogManager = new ChatLogManager(roomId);
            mAlreadyReadDates = new HashMap<Long, Date>();

            // パラメーター
            ApiChatRoom.Param param = new ApiChatRoom.Param();
            param.roomId = roomId;

            // 実行
            ApiChatRoom api = new ApiChatRoom();
            api.execute(null, param, new ZzApiBase.CompleteHandler() {
                @Override
                public void onSucceeded(NetworkResponse response, String data) {
                    // 切断後の応答では接続しない
                    if (mClosed) {
                        return;
                    }
                    ApiChatRoom.Response res = new ApiChatRoom.Response(data);
                    if (res.responseIsOK()) {
                        String url = "ws://{server}:5000?room={roomId}".replace("{server}", res.url);
                        url = url.replace("{roomId}", String.valueOf(roomId));

                        // ロギング
                        ZzLog.d("access to chat server. URL = " + url);

                        try {
                            // The listener field below receives all socket events; connect() on
                            // the client only starts the handshake, and onConnect reports when it
                            // completes.
                            mWebSocketClient = new WebSocketClient(new URI(url), mWebSocketClientListener, getAuthHeaders());
                            mWebSocketClient.connect();
                        } catch (URISyntaxException e) {
                            // Unlike the socket callbacks, this failure and the ones below reach
                            // the delegate directly rather than through mUiThreadHandler.
                            mDelegate.onConnectionFailed();
                        }
                    } else {
                        // 失敗通知
                        mDelegate.onConnectionFailed();
                    }
                }

                @Override
                public void onFailed(NetworkResponse response, VolleyError error) {
                    // 失敗通知（切断後はしない）
                    if (!mClosed) {
                        mDelegate.onConnectionFailed();
                    }
                }
            });
        }
    }

    public void disconnect() {
        // Set first so that a room response, handshake or queued message runnable arriving later
        // returns without touching state.
        mClosed = true;
        if (mPingTimer != null) {
            // A cancelled Timer cannot be reused; startPingTimer creates a new one on the next
            // onConnect.
            mPingTimer.cancel();
        }
        if(mWebSocketClient != null) {
            // The client object is kept after this; a later connect replaces it once its room
            // request succeeds.
            mWebSocketClient.disconnect();
        }
        mConnected = false;
    }

    /**
     * 接続されているかどうかのフラグを返します
     *
     * @return 接続されているか否か（true: 接続中, false: 切断中）
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * メッセージを送信します
     *
     * @param msg   メッセージ
     */
    public void sendMessage(String msg, int balloonType) {
        // Builds a frame like {"type":1,"body":msg,"attr":{"balloon":balloonType}}; a
        // JSONException is only logged, and nothing is sent.
        try {
            JSONObject data = new JSONObject();
            JSONObject attr = new JSONObject();
            attr.put(ChatDataKeyBalloon, balloonType);

            data.put(ChatDataKeyMessageType, ChatMessage.MessageType.Message.getVal());
            data.put(ChatDataKeyBody, msg);
            data.put(ChatDataKeyAttr, attr);

            // 送信
            sendData(data);
        } catch (JSONException e) {
            ZzLog.e("sendMessage failed.");
        }
    }

    /**
     * スタンプを送信します
     *
     * @param stampId   スタンプID
     */
    public void sendStamp(String stampId) {
        try {
            // メッセージの作成
            JSONObject data = new JSONObject();
            JSONObject attr = new JSONObject();
            // A stamp frame has no body, only type 10 and the stamp id under attr.
            attr.put(ChatDataKeyStamp, stampId);

            data.put(ChatDataKeyMessageType, ChatMessage.MessageType.Stamp.getVal());
            data.put(ChatDataKeyAttr, attr);

            // 送信
            sendData(data);
        } catch (JSONException e) {
            ZzLog.e("sendStamp failed.");
        }
    }

    /**
     * データを送信します
     *
     * @param data データ本体
     */
    public void sendData(JSONObject data) {
        // mWebSocketClient exists only after connect's room request has succeeded, so every send
        // method, including the timer's ping, needs that to have happened.
        mWebSocketClient.send(data.toString());
    }

    /**
     * Pingを送信します.
     */
    public void sendPing() {
        try {
            JSONObject json = new JSONObject();
            // A ping frame carries only type 99.
            json.put(ChatDataKeyMessageType, ChatMessage.MessageType.Ping.getVal());
            sendData(json);
        } catch (JSONException e) {
            ZzLog.e("sendPing failed.");
        }
    }

    /**
     * 既読タイムスタンプの取得依頼を送信する.
     *
     * @param userId    他人のユーザID
     */
    public void sendAskReadDate(long userId) {
        try {
            JSONObject json = new JSONObject();
            json.put(ChatDataKeyMessageType, ChatMessage.MessageType.AskReadState.getVal());
            // The target user id goes out as a string under to; the answer comes back as a
            // ReadState frame, which onMessage handles.
            json.put(ChatDataKeyTo, String.valueOf(userId));
            sendData(json);
        } catch (JSONException e) {
            ZzLog.e("sendAskReadDate failed.");
        }
    }

    /**
     * 既読タイムスタンプを送信します
     */
    public void sendReadDate() {
        try {
            JSONObject json = new JSONObject();
            // Carries only type 51 and no date of its own; onMessage sends one after each message
            // it stores.
            json.put(ChatDataKeyMessageType, ChatMessage.MessageType.ReadState.getVal());
            sendData(json);
        } catch (JSONException e) {
            ZzLog.e("sendReadDate failed.");
        }
    }

    public void sendImage(String assetId) {
        try {
            JSONObject attr = new JSONObject();
            // The image is referenced by its asset id under aid, with type 20.
            attr.put(ChatDataKeyAssetId, assetId);

            JSONObject json = new JSONObject();
            json.put(ChatDataKeyMessageType, ChatMessage.MessageType.AssetImage.getVal());
            json.put(ChatDataKeyAttr, attr);
            sendData(json);
        } catch (JSONException e) {
            ZzLog.e("sendAskReadDate failed.");
        }
    }

    /**
     * 既読タイムスタンプを解析します
     *
     * @param chatMessage   チャットメッセージ
     * @return  読まれた場合はtrue
     */
    public boolean getAlreadyReadFlg(ChatMessage chatMessage) {
        // 自分のIDは除外
        long userId = Common.loadUserId();

        // 既読の場合はtrue
        for (Map.Entry<Long, Date> e : mAlreadyReadDates.entrySet()) {
            // Entries for the signed-in user are skipped, so only other members' read times count.
            if (e.getKey() == userId) continue;

            Date readDate = e.getValue();
            Date msgDate = DateUtil.getDateFromUtcDateString(chatMessage.date);
            // Read means the message time is strictly before that member's read time, and equal
            // times do not count; one such member is enough to return true.
            if (msgDate.compareTo(readDate) == -1) return true;
        }

        // 既読情報がなければ、自分以外のアクティブメンバーがいる場合は現在時刻で既読扱いにする
        for (Long id: mActiveMembers) {
            if (id == userId) continue;
            // Fallback when no read time is later than the message: the first active member other
            // than the user gets the current time stored, and the message counts as read. With
            // read dates {5: T}, a message after T and active members [self, 7], the first loop
            // finds nothing, member 7 is recorded with now and true is returned. Later calls then
            // see 7 as having read up to that moment.
            mAlreadyReadDates.put(id, new Date());
            return true;
        }
        return false;
    }

    /**
     * Counts other members whose read time is strictly after the message time, without the
     * active-member fallback and without changing the map; with read times {5: T1, 7: T2} and T1 <
     * message < T2, the result is 1.
     */
    public int getAlreadyReadMemberCount(ChatMessage chatMessage) {
        // 自分のIDは除外
        long userId = Common.loadUserId();

        // 既読カウント
        int count = 0;
        Date msgDate = DateUtil.getDateFromUtcDateString(chatMessage.date);
        for (Map.Entry<Long, Date> e : mAlreadyReadDates.entrySet()) {
            if (e.getKey() == userId) continue;

            Date readDate = e.getValue();
            if (msgDate.compareTo(readDate) == -1) count++;
        }
        return count;
    }

    /**
     * 他人の既読情報を取得します.
     *
     * @param members    メンバーの情報一覧
     */
    public void fixAlreadyReadDate(List<ApiItemFriend> members) {
        // Sends one read-date request per listed member, including the user if listed; the map
        // fills in later as ReadState replies arrive.
        for (ApiItemFriend friendInfo: members) {
            sendAskReadDate(friendInfo.userId);
        }
    }

    /**
     * ログを取得します
     *
     * @return ログマネージャー
     */
    public ChatLogManager getLogManager() {
        return this.mLogManager;
    }


    // 各種セッター
    public void setDelegate(ChatManagerDelegate delegate, Handler uiThreadHandler) {
        // Both must be set before connect, since the socket callbacks post to this handler and
        // call this delegate.
        this.mDelegate = delegate;
        this.mUiThreadHandler = uiThreadHandler;
    }


    // ヘルパーメソッド
    protected List<BasicNameValuePair> getAuthHeaders() {
        // Turns the common auth header map into the name-value pair list that the WebSocketClient
        // constructor takes, in the map's iteration order.
        Map<String, String> ret = Common.getCommonAuthHeader();

        List<BasicNameValuePair> arr_ret = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> e: ret.entrySet()) {
            arr_ret.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return arr_ret;
    }

    private void startPingTimer() {
        // A new Timer is made each time because disconnect cancels the previous one.
        mPingTimer = new Timer();
        long interval = 1000 * (CONNECTION_TIMEOUT_SEC - 10);       // 10秒前に送信
        // The first ping goes out after one interval and then every interval, on the Timer's own
        // thread, which calls sendData directly instead of posting to the handler.
        mPingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing();

                // ロギング
                ZzLog.i("chat send ping.");
            }
        }, interval, interval);
    }


    /**
     * Callbacks arrive on the socket library's threads; each one that reports to the delegate
     * posts that work to mUiThreadHandler.
     */
    private WebSocketClient.Listener mWebSocketClientListener = new WebSocketClient.Listener() {
        @Override
        public void onConnect() {
            // 切断後に開いた接続は使わない
            if (mClosed) {
                return;
            }
            // Set on the socket thread, so isConnected can turn true shortly before
            // onConnectionSucceeded runs on the handler.
            mConnected = true;

            startPingTimer();

            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onConnectionSucceeded();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            ZzLog.d("onMessage : " + message);
            // Parsing happens off the handler thread; text that is not JSON becomes a None-type
            // message, which still reaches the delegate.
            final ChatMessage msg = new ChatMessage(message);

            // ログ・既読情報はUIスレッドで読むので、更新もUIスレッドで行う（切断後は何もしない）
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because messages queued before disconnect may
                    // run after it.
                    if (mClosed) {
                        return;
                    }
                    // Only Message, AssetImage and Stamp frames are logged, the same types
                    // ChatLogManager.load stores, and each stored one triggers a ReadState frame
                    // from this client.
                    if (msg.type.getVal() == ChatMessage.MessageType.Message.getVal() ||
                            msg.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ||
                            msg.type.getVal() == ChatMessage.MessageType.Stamp.getVal()) {
                        mLogManager.addLog(msg);

                        // 既読タイムスタンプを送信する
                        sendReadDate();
                    } else if (msg.type == ChatMessage.MessageType.Member) {
                        // The member list is taken from attr.members as it is; a Member frame
                        // without attr leaves this null.
                        mActiveMembers = msg.attr.members;
                    } else if (msg.type == ChatMessage.MessageType.ReadState && !TextUtils.isEmpty(msg.date)) {
                        // ReadState frames without a date are skipped; otherwise the sender's read
                        // time replaces any earlier one.
                        mAlreadyReadDates.put(msg.from, DateUtil.getDateFromUtcDateString(msg.date));
                    }

                    // delegateで見せるだけ
                    mDelegate.onReceiveMessage(msg);
                }
            });
        }

        @Override
        public void onMessage(byte[] bytes) {
            // Binary frames are only logged and never parsed or forwarded.
            ZzLog.d("onMessage2");
        }

        @Override
        public void onDisconnect(int code, final String reason) {
            ZzLog.d(String.format("onDisconnect : code = %d, reason = %s", code, reason));
            // Posted even after disconnect, since this path has no mClosed check; mConnected and
            // the ping timer are left for disconnect to reset.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onConnectionClosed();
                }
            });
        }

        @Override
        public void onError(final Exception e) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the exception's message text is passed on, and that text may be null.
                    mDelegate.onReceiveError(e.getMessage());
                }
            });
        }
    };


    // インターフェース
    /**
     * ChatManager 用のコールバック.
     */
    public interface ChatManagerDelegate {

        /**
         * 接続が成功したタイミングでよばれる
         */
        void onConnectionSucceeded();

        /**
         * 接続が何らかの理由で失敗したら呼ばれる.
         */
        void onConnectionFailed();

        /**
         * メッセージを受信するごとに呼ばれる.
         *
         * @param chatMsg 受信したチャットメッセージ
         */
        void onReceiveMessage(ChatMessage chatMsg);


        /**
         * 何らかのエラーを受信したら呼ばれる.
         *
         * @param errorMessage エラーメッセージ.
         */
        void onReceiveError(String errorMessage);

        /**
         * 通信が中断されたら呼ばれる.
         */
        void onConnectionClosed();
    }
}
