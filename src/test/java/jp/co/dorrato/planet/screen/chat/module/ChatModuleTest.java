/*
 * Tests the chat module. ChatMessage is parsed from JSON frames, and ChatLogManager groups
 * messages by local day and loads them from the server. ChatManager keeps a room's websocket and
 * counts who has read a message. StampManager resolves stamp sets to drawables. Server-backed
 * tests sign in through Host.signedIn and poll delegate or callback results with Host.runUntil,
 * because answers arrive asynchronously. One test opens a second websocket as another member to
 * change who is in the room.
 */
package jp.co.dorrato.planet.screen.chat.module;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.common.DateUtil;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatModuleTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
    }

    /**
     * Builds a text message (type 1) from user 1002. The body and date are spliced into the JSON
     * unescaped, so they must not contain quotes.
     */
    private static ChatMessage text(String date, String body) {
        return new ChatMessage("{\"type\":1,\"from\":1002,\"body\":\"" + body + "\",\"date\":\"" + date + "\"}");
    }

    /**
     * Counts received frames of one type; the polls use it to wait for the Member and ReadState
     * frames.
     */
    private static long count(List<ChatMessage> messages, ChatMessage.MessageType type) {
        return messages.stream().filter(m -> m.type == type).count();
    }

    @Test
    public void messagesParseTheirTypeBodyAndAttributes() {
        // The sender 1001 is the signed-in user, so isOwnMessage is true; "to" and the balloon
        // number are read from the frame and its attr object.
        ChatMessage text = new ChatMessage("{\"type\":1,\"room\":2001,\"from\":1001,\"to\":1002,\"body\":\"Hi\","
                + "\"date\":\"2024-05-01 00:10:00\",\"attr\":{\"balloon\":3}}");
        assertEquals(ChatMessage.MessageType.Message, text.type);
        assertEquals(2001, text.room);
        assertEquals(1002, text.to);
        assertEquals("Hi", text.body);
        assertEquals("2024-05-01 00:10:00", text.date);
        assertEquals(3, text.attr.balloonType);
        assertTrue(text.isOwnMessage());

        // A stamp frame without a body yields "" rather than null, and from 1002 makes it someone
        // else's.
        ChatMessage stamp = new ChatMessage("{\"type\":10,\"from\":1002,\"attr\":{\"stamp\":\"circles:red\"}}");
        assertEquals(ChatMessage.MessageType.Stamp, stamp.type);
        assertEquals("circles:red", stamp.attr.stamp);
        assertEquals("", stamp.body);
        assertFalse(stamp.isOwnMessage());

        ChatMessage image = new ChatMessage("{\"type\":20,\"attr\":{\"aid\":\"a10001\"}}");
        assertEquals(ChatMessage.MessageType.AssetImage, image.type);
        assertEquals("a10001", image.attr.aid);

        // Member frames carry the room's user ids as longs in attr.members.
        ChatMessage members = new ChatMessage("{\"type\":50,\"attr\":{\"members\":[1001,1002]}}");
        assertEquals(ChatMessage.MessageType.Member, members.type);
        assertEquals(Arrays.asList(1001L, 1002L), members.attr.members);

        assertEquals(ChatMessage.MessageType.ReadState, new ChatMessage("{\"type\":51}").type);
        // An unknown type number, or no type at all, maps to None. Missing attr fields default to
        // 0, "" and an empty list.
        assertEquals(ChatMessage.MessageType.None, new ChatMessage("{\"type\":77}").type);
        ChatMessage bare = new ChatMessage("{}");
        assertEquals(ChatMessage.MessageType.None, bare.type);
        assertEquals(0, bare.attr.balloonType);
        ChatMessageAttr empty = new ChatMessage("{\"attr\":{}}").attr;
        assertEquals("", empty.stamp);
        assertEquals("", empty.aid);
        assertTrue(empty.members.isEmpty());

        // A frame that is not JSON is a message of no type, not one with no fields.
        ChatMessage junk = new ChatMessage("not json");
        assertEquals(ChatMessage.MessageType.None, junk.type);
        // Serialized back, a None message writes type 999.
        assertEquals(999, junk.toJSONObject().optInt("type"));
    }

    @Test
    public void theLogGroupsByLocalDayInTimeOrder() {
        TimeZone saved = TimeZone.getDefault();
        // Day keys follow the default time zone, so it is pinned to Tokyo (UTC+9) and restored in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ChatLogManager log = new ChatLogManager(2001);
            // An empty log has neither an oldest entry nor a latest day key.
            assertNull(log.getOldestLog());
            assertNull(log.getLatestDateKey());
            // Messages are added out of order, and the log sorts them. 00:10, 00:12 and 15:30 UTC
            // on 05-01 become 09:10, 09:12 and 00:30 the next day in Tokyo. Day 20240501 therefore
            // holds a and b (2), and 20240502 holds c, c2 and d (3).
            log.addLog(text("2024-05-02 11:05:00", "d"));
            log.addLog(text("2024-05-01 15:30:00", "c"));
            log.addLog(text("2024-05-01 00:10:00", "a"));
            log.addLog(text("2024-05-02 11:00:00", "c2"));
            log.addLog(text("2024-05-01 00:12:00", "b"));

            // 15:30 UTC is already the next day in Tokyo.
            assertEquals(Arrays.asList("20240501", "20240502"), log.getLogDateKeys());
            assertEquals(2, log.getLogCount("20240501"));
            assertEquals(3, log.getLogCount("20240502"));
            assertEquals(0, log.getLogCount("20240503"));
            // Indexes within a day follow time order, so index 1 on 05-01 is b and index 0 on
            // 05-02 is c at 00:30 local.
            assertEquals("b", log.getLog("20240501", 1).body);
            assertEquals("c", log.getLog("20240502", 0).body);
            assertEquals("a", log.getOldestLog().body);
            assertEquals("d", log.getLatestLog().body);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theLogLoadsMessagesBeforeADateAndKeepsOnlyChatMessages() {
        // A Member frame (type 50) is placed among room 2001's messages to show that loading drops
        // frames that are not chat messages.
        synchronized (mServer) {
            StubServer.Message member = new StubServer.Message();
            member.room = 2001;
            member.type = 50;
            member.date = "2024-05-01 00:11:00";
            mServer.messages.add(member);
        }
        ChatLogManager log = new ChatLogManager(2001);
        List<Object[]> results = new ArrayList<>();
        ChatLogManager.ChatLogManagerGetLogCallback callback = new ChatLogManager.ChatLogManagerGetLogCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(boolean result, List<ChatMessage> logs) {
                results.add(new Object[] {result, logs});
            }
        };
        // The date string is read as UTC, so this is midnight UTC at the start of 05-02.
        Date secondDay = DateUtil.getDateFromUtcDateString("2024-05-02 00:00:00");
        log.load(secondDay, null, true, callback);
        assertTrue(Host.runUntil(() -> results.size() == 1));
        assertEquals(true, results.get(0)[0]);
        // Four messages come back; the member frame at 00:11 is not among them, and the newest is
        // at 00:13.
        assertEquals(4, ((List<?>) results.get(0)[1]).size());
        assertEquals("Good morning!", log.getOldestLog().body);
        assertEquals("2024-05-01 00:13:00", log.getLatestLog().date);

        // A second load with no date reports six messages, while the log's newest entry stays at
        // 00:13.
        log.load(null, null, false, callback);
        assertTrue(Host.runUntil(() -> results.size() == 2));
        assertEquals(6, ((List<?>) results.get(1)[1]).size());
        assertEquals("2024-05-01 00:13:00", log.getLatestLog().date);

        // Room 9999 is not the signed-in user's, so the load reports false.
        new ChatLogManager(9999).load(null, null, true, callback);
        assertTrue(Host.runUntil(() -> results.size() == 3));
        assertEquals(false, results.get(2)[0]);
    }

    @Test
    public void readCountsComeFromOthersReadDatesAndWhoIsInTheRoom() throws Exception {
        List<ChatMessage> received = new ArrayList<>();
        boolean[] connected = {false};
        // The delegate's callbacks are delivered through a Handler on the main looper.
        ChatManager manager = new ChatManager();
        manager.setDelegate(new ChatManager.ChatManagerDelegate() {
            @Override
            public void onConnectionSucceeded() {
                connected[0] = true;
            }

            @Override
            public void onConnectionFailed() {
            }

            @Override
            public void onReceiveMessage(ChatMessage chatMsg) {
                received.add(chatMsg);
            }

            @Override
            public void onReceiveError(String errorMessage) {
            }

            @Override
            public void onConnectionClosed() {
            }
        }, new Handler(Looper.getMainLooper()));
        manager.connect(4001L);
        // Before any member list has come, no one else is in the room.
        assertFalse(manager.getAlreadyReadFlg(text("2024-05-03 09:30:00", "l")));
        // Connecting yields the success callback and one Member frame listing who is in the room.
        assertTrue(Host.runUntil(() -> connected[0] && count(received, ChatMessage.MessageType.Member) == 1));
        assertTrue(manager.isConnected());

        // Book Club: Hanako read up to 05-03 09:15, Jiro up to 04-29 12:30.
        manager.fixAlreadyReadDate(Arrays.asList(new ApiItemFriend(new JSONObject("{\"userId\":1002}")),
                new ApiItemFriend(new JSONObject("{\"userId\":1003}"))));
        assertTrue(Host.runUntil(() -> count(received, ChatMessage.MessageType.ReadState) == 2));
        ChatMessage early = text("2024-04-29 12:00:00", "e");
        ChatMessage stamp = text("2024-05-03 09:00:00", "s");
        ChatMessage late = text("2024-05-03 09:30:00", "l");
        // With Hanako at 05-03 09:15 and Jiro at 04-29 12:30: 04-29 12:00 precedes both (2), 05-03
        // 09:00 precedes only Hanako's (1), and 05-03 09:30 precedes neither (0). One reader is
        // enough for the read flag.
        assertEquals(2, manager.getAlreadyReadMemberCount(early));
        assertEquals(1, manager.getAlreadyReadMemberCount(stamp));
        assertEquals(0, manager.getAlreadyReadMemberCount(late));
        assertTrue(manager.getAlreadyReadFlg(stamp));

        // The user's own read date never counts.
        manager.sendReadDate();
        manager.sendAskReadDate(1001);
        assertTrue(Host.runUntil(() -> count(received, ChatMessage.MessageType.ReadState) == 3));
        assertEquals(0, manager.getAlreadyReadMemberCount(late));

        // Alone in the room the late message is unread; once Hanako is in, it is read from now on.
        assertFalse(manager.getAlreadyReadFlg(late));
        // A second socket joins room 4001 as Hanako using her token, which makes the manager
        // receive a second Member frame.
        WebSocket hanako = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://localhost:5000?room=4001")
                .header("Authorization", "Bearer token-hanako").build(), new WebSocketListener() { });
        assertTrue(Host.runUntil(() -> count(received, ChatMessage.MessageType.Member) == 2));
        // Once Hanako is in the room she counts as a reader of the late message, so its count goes
        // from 0 to 1.
        assertTrue(manager.getAlreadyReadFlg(late));
        assertEquals(1, manager.getAlreadyReadMemberCount(late));

        // A message in the room goes into the log.
        hanako.send("{\"type\":1,\"body\":\"Hi all\"}");
        assertTrue(Host.runUntil(() -> manager.getLogManager().getLatestLog() != null));
        assertEquals("Hi all", manager.getLogManager().getLatestLog().body);
        assertEquals(1002, manager.getLogManager().getLatestLog().from);
        // Close code 1000 is the normal websocket closure; the manager then reports itself
        // disconnected.
        hanako.close(1000, null);
        manager.disconnect();
        assertFalse(manager.isConnected());
    }

    @Test
    public void aRoomTheServerRefusesReportsAFailedConnection() {
        boolean[] failed = {false};
        ChatManager manager = new ChatManager();
        manager.setDelegate(new ChatManager.ChatManagerDelegate() {
            @Override
            public void onConnectionSucceeded() {
            }

            @Override
            public void onConnectionFailed() {
                failed[0] = true;
            }

            @Override
            public void onReceiveMessage(ChatMessage chatMsg) {
            }

            @Override
            public void onReceiveError(String errorMessage) {
            }

            @Override
            public void onConnectionClosed() {
            }
        }, new Handler(Looper.getMainLooper()));
        // Room 9999 is not Taro's: chat/room answers with an error status.
        manager.connect(9999L);
        // Only onConnectionFailed sets the flag, so the poll proves that the refused room reached
        // that callback.
        assertTrue(Host.runUntil(() -> failed[0]));
    }

    @Test
    public void stampsAreLookedUpBySetAndImageId() {
        // Stamp image ids take the form "set:name". Index 2 of the four "squares" images is
        // "squares:teal", and index 4 is past the end and gives "". Unknown sets, and names a set
        // lacks such as "circles:teal", resolve to resource 0.
        StampManager stamps = StampManager.getInstance();
        assertEquals(Arrays.asList("circles", "squares"), stamps.getStampIds());
        assertEquals(2, stamps.getTypeCount());
        assertEquals(4, stamps.getImageCountForId("squares"));
        assertEquals(0, stamps.getImageCountForId("nope"));
        assertEquals("squares:teal", stamps.getStampImageIdForId("squares", 2));
        assertEquals("", stamps.getStampImageIdForId("squares", 4));
        assertEquals(R.drawable.stamp_circles_icon, stamps.getStampIconResourceIdForId("circles"));
        assertEquals(R.drawable.stamp_circles_red, stamps.getStampImageResourceIdForImageId("circles:red"));
        assertEquals(R.drawable.stamp_squares_teal, stamps.getStampImageResourceIdForImageId("squares:teal"));
        assertEquals(0, stamps.getStampImageResourceIdForImageId("circles:teal"));
        assertEquals(0, stamps.getStampImageResourceIdForImageId("nope:red"));
        assertEquals(R.drawable.stamp_circles_green_thumb, stamps.getStampThumbImageResourceIdForId("circles", 1));
        assertEquals(0, stamps.getStampImageResourceIdForId("circles", 4));
    }
}
