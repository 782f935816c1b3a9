/*
 * Drives each API module of the app end to end against the StubServer that Host.signedIn returns,
 * sending real requests through the module's execute path and reading each answer with the
 * matching Response class. The call helper blocks in Host.runUntil until either callback has
 * fired, so every test reads its results in straight-line order. Several tests then inspect the
 * server's own lists (friends, users, images, uploads, invitations) to check side effects. Others
 * feed hand-written JSON straight into Response constructors to pin down how missing, wrong-typed
 * or error bodies are parsed.
 */
package jp.co.dorrato.planet.api.modules;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.api.modules.auth.ApiLogin;
import jp.co.dorrato.planet.api.modules.auth.ApiTwitterLogin;
import jp.co.dorrato.planet.api.modules.chat.ApiChatGroupMembers;
import jp.co.dorrato.planet.api.modules.chat.ApiChatLog;
import jp.co.dorrato.planet.api.modules.chat.ApiChatRoom;
import jp.co.dorrato.planet.api.modules.chat.ApiChatUploadImage;
import jp.co.dorrato.planet.api.modules.chatlist.ApiChatList;
import jp.co.dorrato.planet.api.modules.friend.ApiDisplayStatusPut;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendAdd;
import jp.co.dorrato.planet.api.modules.friend.ApiFriendQrAdd;
import jp.co.dorrato.planet.api.modules.friend.ApiInviteStatus;
import jp.co.dorrato.planet.api.modules.friend.ApiInviteTwitterUser;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileGet;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileImagePost;
import jp.co.dorrato.planet.api.modules.profile.ApiProfilePut;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.api.core.ZzApiParamBase;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiModulesTest {
    /**
     * Reassigned from Host.signedIn before each test; tests read its lists directly to see what a
     * request changed on the server side.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
    }

    /** Sends the call through the app's queue and returns the body, or null when it failed. */
    private static String call(ZzApiBase api, ZzApiParamBase param) {
        // One-element arrays let the anonymous handler write results back, since an inner class
        // may only capture effectively final locals.
        final String[] body = new String[1];
        final boolean[] done = new boolean[1];
        // The handler sets done on both success and failure, so the wait below ends either way;
        // only onSucceeded stores a body.
        api.execute(null, param, new ZzApiBase.CompleteHandler() {
            @Override public void onSucceeded(NetworkResponse response, String responseString) {
                body[0] = responseString;
                done[0] = true;
            }
            @Override public void onFailed(NetworkResponse response, VolleyError error) { done[0] = true; }
        });
        // assertTrue fails the test when runUntil returns false, which separates a request that
        // never answered from one that answered with a failure.
        assertTrue(Host.runUntil(() -> done[0]));
        // Still null when onFailed ran, so a failed call hands null to the Response constructor.
        return body[0];
    }

    /**
     * Keeps list order, so assertions on the result check both which friends came back and their
     * order.
     */
    private List<String> names(List<ApiItemFriend> friends) {
        List<String> names = new ArrayList<>();
        for (ApiItemFriend f : friends) names.add(f.name);
        return names;
    }

    @Test
    public void authLogsInWithTheInviteCodeAndTwitterId() {
        ApiTwitterLogin.Param param = new ApiTwitterLogin.Param();
        param.twitterUserId = 9001;
        param.inviteCode = "WELCOME1";
        // A known invite code with Twitter id 9001 returns token-taro and user id 1001 from the
        // server's data.
        ApiTwitterLogin.Response login = new ApiTwitterLogin.Response(call(new ApiTwitterLogin(), param));
        assertTrue(login.responseIsOK());
        assertEquals("token-taro", login.authToken);
        assertEquals(1001L, login.planetUserId);

        // With an unknown invite code the status is 404 and authToken falls back to the empty
        // string, not null.
        param.inviteCode = "NOSUCHCODE";
        login = new ApiTwitterLogin.Response(call(new ApiTwitterLogin(), param));
        assertEquals(404, login.status);
        assertEquals("", login.authToken);

        // A body with a token but no user id parses planetUserId as 0, so a missing number
        // defaults to zero.
        login = new ApiTwitterLogin.Response("{\"code\":200,\"data\":{\"token\":\"t\"}}");
        assertEquals("t", login.authToken);
        assertEquals(0L, login.planetUserId);
        // A fresh ApiLogin.Param maps its two fields to empty strings, and ApiLogin.Response reads
        // the user id from the uid key.
        assertEquals(Arrays.asList("", ""), new ArrayList<>(new ApiLogin.Param().toMap().values()));
        assertEquals(5L, new ApiLogin.Response("{\"code\":200,\"data\":{\"token\":\"t\",\"uid\":5}}").userId);
    }

    @Test
    public void chatFindsTheRoomMembersAndAPageOfTheLog() {
        ApiChatRoom.Param room = new ApiChatRoom.Param();
        room.roomId = 2001;
        // Room 2001's connection url comes back as localhost.
        assertEquals("localhost", new ApiChatRoom.Response(call(new ApiChatRoom(), room)).url);
        // A negative room id produces an empty parameter map, so no room field is sent at all.
        room.roomId = -1;
        assertTrue(room.toMap().isEmpty());

        ApiChatGroupMembers.Param group = new ApiChatGroupMembers.Param();
        group.roomId = 4001;
        ApiChatGroupMembers.Response members = new ApiChatGroupMembers.Response(call(new ApiChatGroupMembers(), group));
        // Members come back in the server's order, including the signed-in user 1001's own entry
        // as Taro.
        assertEquals(Arrays.asList("Taro", "Hanako", "Jiro"), names(members.members));

        // Messages before "from", the newest maxNum of them, oldest first.
        ApiChatLog.Param log = new ApiChatLog.Param();
        log.roomId = 2001;
        // The cursor is UTC text in yyyy-MM-dd HH:mm:ss form, the same form DateUtil reads and
        // writes.
        log.from = "2024-05-02 00:00:00";
        // With maxNum 2, only the two newest messages before the cursor come back: the text
        // message first, then the stamp.
        log.maxNum = 2;
        List<ChatMessage> logs = new ApiChatLog.Response(call(new ApiChatLog(), log)).logs;
        assertEquals(2, logs.size());
        assertEquals("Morning. Lunch today?", logs.get(0).body);
        assertEquals(ChatMessage.MessageType.Stamp, logs.get(1).type);
        // Stamp messages carry their stamp id in attr.stamp rather than in body.
        assertEquals("circles:red", logs.get(1).attr.stamp);

        // The bare 5 in data is not an object and is skipped, so exactly one entry of the two
        // survives.
        logs = new ApiChatLog.Response("{\"code\":200,\"data\":[{\"type\":1,\"body\":\"a\"},5]}").logs;
        assertEquals(1, logs.size());
        // A 403 body with no data gives an empty list rather than null, so callers can iterate
        // without a check.
        assertTrue(new ApiChatLog.Response("{\"code\":403}").logs.isEmpty());
    }

    @Test
    public void chatListReadsMeFriendsGroupsAndCounters() {
        ApiChatList.Param param = new ApiChatList.Param();
        ApiChatList.Response list = new ApiChatList.Response(call(new ApiChatList(), param));
        assertEquals("Taro", list.me.name);
        assertTrue(list.me.invitation);
        // By default friends hidden from display are left out, giving three of the four shown
        // later, in server order.
        assertEquals(Arrays.asList("Hanako", "Saburo", "Staff"), names(list.friends));
        // getChattedFriends narrows the same list to two of the three, dropping Saburo; the groups
        // list is narrowed the same way, from two groups to one.
        assertEquals(Arrays.asList("Hanako", "Staff"), names(list.getChattedFriends()));
        assertEquals(2, list.groups.size());
        assertEquals(1, list.getChattedGroups().size());
        assertEquals("Book Club", list.getChattedGroups().get(0).name);
        assertEquals(3, list.getChattedGroups().get(0).numOfMember);
        assertEquals(1, list.numOfWaittingApproval);
        assertEquals(5, list.numOfInvitationMax);

        // The first friend shows the mapping: numeric user and room ids, twId as a string, and the
        // latest message in msg.
        ApiItemFriend hanako = list.friends.get(0);
        assertEquals(1002L, hanako.userId);
        assertEquals(2001L, hanako.roomId);
        assertEquals("9002", hanako.twId);
        assertEquals("Great, photos soon.", hanako.msg.body);
        assertFalse(hanako.isStaff);
        assertTrue(list.friends.get(2).isStaff);
        // A listed friend that is not hidden has displayStatus 0, while the hidden Jiro, returned
        // only with includingNonDisplayedData, has -1.
        assertEquals(0, list.friends.get(1).displayStatus);

        param.includingNonDisplayedData = true;
        list = new ApiChatList.Response(call(new ApiChatList(), param));
        assertEquals(Arrays.asList("Hanako", "Jiro", "Saburo", "Staff"), names(list.friends));
        assertEquals(-1, list.friends.get(1).displayStatus);
    }

    @Test
    public void friendCallsCheckAddShowAndInvite() throws Exception {
        ApiFriendQrAdd.Param qr = new ApiFriendQrAdd.Param();
        qr.uid = "u1007yuki";
        qr.code = "QR1007YUKI";
        // With check set the QR call only looks the user up: it returns the profile and isFriend
        // false, and the server's eight friend rows stay unchanged.
        qr.check = true;
        ApiFriendQrAdd.Response checked = new ApiFriendQrAdd.Response(call(new ApiFriendQrAdd(), qr));
        assertEquals("Yuki", checked.friendInfo.name);
        assertFalse(checked.isFriend);
        assertEquals(8, mServer.friends.size());
        qr.check = false;
        assertTrue(new ApiFriendQrAdd.Response(call(new ApiFriendQrAdd(), qr)).responseIsOK());
        // Without check the same call adds the friendship, growing the server's friend rows by
        // two, from 8 to 10; a repeat then reports isFriend true.
        assertEquals(10, mServer.friends.size());
        assertTrue(new ApiFriendQrAdd.Response(call(new ApiFriendQrAdd(), qr)).isFriend);

        ApiFriendAdd.Param add = new ApiFriendAdd.Param();
        add.userId = 1002;
        add.uid = "u1002hanako";
        ApiFriendAdd.Response added = new ApiFriendAdd.Response(call(new ApiFriendAdd(), add));
        // Adding someone who is already a friend is answered with a non-OK status, yet the
        // response still reports isFriend true.
        assertFalse(added.responseIsOK());
        assertTrue(added.isFriend);
        assertTrue(new ApiFriendAdd.Response("{\"code\":200,\"data\":{\"isFriend\":true}}").isFriend);

        ApiDisplayStatusPut.Param show = new ApiDisplayStatusPut.Param();
        // Only the friend's userId is filled in, which is enough to change its display status;
        // afterwards the server row at index 2 holds dstate 1.
        show.friendInfo = new ApiItemFriend(new JSONObject("{\"userId\":1003}"));
        show.displayStatus = 1;
        assertTrue(new ApiDisplayStatusPut.Response(call(new ApiDisplayStatusPut(), show)).responseIsOK());
        assertEquals(1, mServer.friends.get(2).dstate);

        ApiInviteStatus.Param status = new ApiInviteStatus.Param();
        status.twUserIds = Arrays.asList("9002", "9102", "9103");
        // Of three Twitter ids, the one that belongs to an existing user comes back in users and
        // the other two in invited, each flagged with whether an admin sent the invitation.
        ApiInviteStatus.Response invites = new ApiInviteStatus.Response(call(new ApiInviteStatus(), status));
        assertEquals(Collections.singletonList("Hanako"), names(invites.users));
        assertEquals(2, invites.invited.size());
        assertEquals("9102", invites.invited.get(0).twId);
        assertFalse(invites.invited.get(0).invitedByAdmin);
        assertTrue(invites.invited.get(1).invitedByAdmin);

        ApiInviteTwitterUser.Param invite = new ApiInviteTwitterUser.Param();
        invite.twUserIds = Collections.singletonList("9104");
        // Inviting a new Twitter id returns a message keyed by that id and adds an invitation row
        // at index 4 on the server.
        ApiInviteTwitterUser.Response sent = new ApiInviteTwitterUser.Response(call(new ApiInviteTwitterUser(), invite));
        assertTrue(sent.inviteMessages.has("9104"));
        assertEquals(9104L, mServer.invitations.get(4).twId);
        invite.resend = true;
        // resend set to true is written into the request map as the string 1.
        assertEquals("1", invite.toMap().get("resend"));
    }

    @Test
    public void profileIsSavedAndReadBack() {
        ApiProfilePut.Param put = new ApiProfilePut.Param();
        put.nickname = "Taro T";
        put.message = "Back from the trip";
        // Put then get round-trips the nickname and message, while the image path stays as it was.
        assertTrue(new ApiProfilePut.Response(call(new ApiProfilePut(), put)).responseIsOK());
        ApiProfileGet.Response got = new ApiProfileGet.Response(call(new ApiProfileGet(), new ApiProfileGet.Param()));
        assertEquals("Taro T", got.nickname);
        assertEquals("Back from the trip", got.msg);
        assertEquals("img/user/1001.png", got.imagePath);

        put.nickname = "";
        ApiProfilePut.Response refused = new ApiProfilePut.Response(call(new ApiProfilePut(), put));
        // An empty nickname is refused with status 400, and the server keeps the earlier nickname,
        // so no part of the refused update is applied.
        assertEquals(400, refused.status);
        assertEquals("Taro T", mServer.users.get(0).nickname);
    }

    @Test
    public void imageUploadsSendTheResizedJpegAndStringParts() throws Exception {
        File png = File.createTempFile("src", ".png");
        // A 400x300 PNG source; both uploads below must turn it into a smaller JPEG.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);

        ApiProfileImagePost.Param profile = new ApiProfileImagePost.Param();
        profile.files.add(png.getPath());
        profile.width = 100;
        profile.height = 100;
        assertTrue(new ApiProfileImagePost.Response(call(new ApiProfileImagePost(), profile)).responseIsOK());
        // The user's image key on the server looks up the bytes that were actually uploaded.
        byte[] sent = mServer.images.get(mServer.users.get(0).image);
        assertNotNull(sent);
        // The temp JPEG is gone once the answer is in.
        assertFalse(new File(profile.files.get(0)).exists());
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(sent));
        assertEquals(100, stored.getWidth());
        // The 100x100 box scales the 4:3 source by a quarter, from 400x300 down to 100x75, so the
        // aspect ratio is kept rather than stretched to a square.
        assertEquals(75, stored.getHeight());

        ApiChatUploadImage.Param chat = new ApiChatUploadImage.Param();
        chat.roomId = 2001;
        // png still exists here because the profile upload had replaced its files entry with the
        // path of its own temporary JPEG, which is the file that was deleted.
        chat.files.add(png.getPath());
        chat.width = 50;
        chat.height = 50;
        String aid = new ApiChatUploadImage.Response(call(new ApiChatUploadImage(), chat)).assetId;
        StubServer.Upload upload = mServer.uploads.get(aid);
        assertEquals(2001L, upload.room);
        assertEquals(1001L, upload.user);
        // The upload is stored under the room and signed-in user 1001 as image/jpeg, even though
        // the source file is a PNG.
        assertEquals("image/jpeg", upload.type);
        // The 50x50 box brings the 400 px wide source down to 50 px wide.
        assertEquals(50, ImageIO.read(new ByteArrayInputStream(upload.data)).getWidth());
        assertFalse(new File(chat.files.get(0)).exists());

        // Two files give two file parts.
        ApiProfileImagePost.Param two = new ApiProfileImagePost.Param();
        two.files.addAll(Arrays.asList(png.getPath(), png.getPath()));
        two.width = 10;
        two.height = 10;
        // The anonymous subclass sets the protected mRequestParam so createRequest builds the
        // multipart request without sending it; the null argument matches the one call passes to
        // execute.
        byte[] body = new ApiProfileImagePost() {{ mRequestParam = two; }}.createRequest(null).getBody();
        // Splitting on filename= yields one more piece than there are matches, so 3 pieces means
        // exactly two file parts.
        assertEquals(3, new String(body, "ISO-8859-1").split("filename=").length);
    }
}
