/*
 * Exercises the one-to-one chat screen inside MainActivity against the StubServer in room 2001
 * with user 1002. It covers sending text with a balloon, a message from a second WebSocket client,
 * read marks, stamps, photos, saving an image, closing the chat while it connects, and paging
 * older logs. open launches the activity and waits for the friend badge, the sign that the friend
 * list has loaded into SharedData. It then broadcasts the intent that opens the chat and waits for
 * a given adapter row count. Rows are read through the adapter, whose message items are
 * ListViewRow.Cell objects wrapping ChatMessage data.
 */
package jp.co.dorrato.planet.screen.chat.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.common.Utility;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.chat.ui.ChatAdapter;
import jp.co.dorrato.planet.screen.chat.ui.ChatImageActivity;
import jp.co.dorrato.planet.screen.chat.ui.ChatMessageBalloonView;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.planet.screen.main.MainActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatWithFriendFragmentTest {
    private StubServer mServer;
    /**
     * mActivity and mList are set only by open, so the row helpers below need open to have run
     * first.
     */
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mServer = Host.signedIn();
    }

    /** Opens the chat with Hanako (room 2001) as the chat list does and waits for the log rows. */
    private void open(int rows) {
        mActivity = Host.launch(MainActivity.class, new Intent());
        TextView badge = mActivity.findViewById(R.id.textViewFriendBadge);
        // Waiting for the badge makes sure SharedData holds the friends that startChat searches;
        // otherwise the friend extra would be null.
        assertTrue(Host.runUntil(() -> badge.getVisibility() == View.VISIBLE));
        startChat();
        // Runs pending work so the chat fragment is attached before its view is looked up.
        Host.idle();
        mList = mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutChatWrap).getView().findViewById(R.id.listView);
        // rows counts every adapter item, including ones that are not messages.
        assertTrue(Host.runUntil(() -> mList.getCount() == rows));
    }

    /** Sends the broadcast that opens the chat with Hanako and runs what is due now. */
    private void startChat() {
        // Stays null if user 1002 is not among the friends, and the broadcast then carries a null
        // extra.
        ApiItemFriend hanako = null;
        for (ApiItemFriend f : SharedData.getInstance().getFriends()) {
            if (f.userId == 1002) {
                hanako = f;
            }
        }
        Intent intent = new Intent("NOTIFICATION_NAME_CHAT_WITH_FRIEND");
        intent.putExtra("friend", hanako);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        // Runs only what is due on the main looper now, so the chat's delayed connect stays
        // pending, which the closing test relies on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Builds a fresh view with no recycled view, so each call reflects the adapter's current
        // data.
        return mList.getAdapter().getView(position, null, mList);
    }

    private ChatMessage message(int position) {
        // The item at position must be a Cell; any other row type throws ClassCastException.
        return (ChatMessage) ((ListViewRow.Cell) mList.getAdapter().getItem(position)).getData();
    }

    /**
     * Returns the first matching index or -1, skipping items that are not Cells, so runUntil
     * callers can poll it until the message appears.
     */
    private int find(String body) {
        for (int i = 0; i < mList.getCount(); i++) {
            if (mList.getAdapter().getItem(i) instanceof ListViewRow.Cell && body.equals(message(i).body)) {
                return i;
            }
        }
        return -1;
    }

    private int last() {
        return mList.getCount() - 1;
    }

    private void tap(int id) {
        mActivity.findViewById(id).performClick();
        Host.idle();
    }

    private void send(String text) {
        ((EditText) mActivity.findViewById(R.id.editTextMessage)).setText(text);
        tap(R.id.buttonSend);
    }

    private StubServer.Message lastServerMessage() {
        // Synchronized on the server object, like the other reads of its lists in these tests.
        synchronized (mServer) {
            return mServer.messages.get(mServer.messages.size() - 1);
        }
    }

    /**
     * A second client in the room, signed in as another user by its Bearer header; the empty
     * listener ignores incoming frames.
     */
    private static WebSocket connect(String token, long room) {
        Request request = new Request.Builder().url("ws://localhost:5000?room=" + room)
                .header("Authorization", "Bearer " + token).build();
        return new OkHttpClient().newWebSocket(request, new WebSocketListener() { });
    }

    @Test
    public void textWithABalloonIsSentAndAnotherClientsMessageArrives() {
        open(7);
        ChatMessageBalloonView first = row(find("Good morning!")).findViewById(R.id.viewMessage);
        assertEquals("Good morning!", first.getText());

        tap(R.id.buttonBalloon);
        AlertDialog balloons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Balloon 3 is picked and confirmed before sending, so it applies to the next message.
        balloons.findViewById(R.id.buttonMsgBalloon3).performClick();
        balloons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Counting server messages first lets the two new ones be found by index later.
        int sent = mServer.messages.size();
        send("See you at noon");
        assertTrue(Host.runUntil(() -> find("See you at noon") >= 0));
        // An empty text sends nothing, which is why only two messages reach the server.
        send("");
        send("Bring the photos");
        assertTrue(Host.runUntil(() -> find("Bring the photos") == last()));

        assertEquals(sent + 2, mServer.messages.size());
        assertEquals(3, mServer.messages.get(sent).balloon);
        // The chosen balloon applies to one message only; the one after it goes out with balloon
        // 1.
        assertEquals(1, lastServerMessage().balloon);
        ChatMessageBalloonView mine = row(find("See you at noon")).findViewById(R.id.viewMessage);
        assertEquals(ChatMessageBalloonView.BalloonType.TYPE3, mine.getType());
        assertEquals(ChatAdapter.ROW_TYPE_CELL_MY_MESSAGE, mList.getAdapter().getItemViewType(last()));

        WebSocket other = connect("token-hanako", 2001);
        // A type 1 frame with balloon 5 from the other client shows as the other party's message,
        // from 1002 and drawn as TYPE5.
        other.send("{\"type\":1,\"body\":\"On my way\",\"attr\":{\"balloon\":5}}");
        assertTrue(Host.runUntil(() -> find("On my way") == last()));
        other.close(1000, null);
        assertEquals(1002, message(last()).from);
        assertEquals(ChatAdapter.ROW_TYPE_CELL_OTHERS_MESSAGE, mList.getAdapter().getItemViewType(last()));
        ChatMessageBalloonView theirs = row(last()).findViewById(R.id.viewMessage);
        assertEquals("On my way", theirs.getText());
        assertEquals(ChatMessageBalloonView.BalloonType.TYPE5, theirs.getType());
    }

    @Test
    public void readMarksFollowTheFriendsReadDateAndPresence() {
        open(7);
        // Hanako read up to 11:03 on the second day: the first own message is read, the later one not yet.
        assertTrue(Host.runUntil(() -> row(find("Morning. Lunch today?")).findViewById(R.id.imageViewRead).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row(find("Great, photos soon.")).findViewById(R.id.imageViewRead).getVisibility());

        WebSocket other = connect("token-hanako", 2001);
        // Once the friend connects to the room, the later own message is marked read too, so
        // presence in the room counts as having read it.
        assertTrue(Host.runUntil(() -> row(find("Great, photos soon.")).findViewById(R.id.imageViewRead).getVisibility() == View.VISIBLE));
        other.close(1000, null);
    }

    @Test
    public void stampAndCameraPhotoReachTheRoomAndThePhotoOpensAndSaves() throws Exception {
        open(7);
        tap(R.id.buttonStamp);
        AlertDialog stamps = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) stamps.findViewById(R.id.layoutStampTypesWrap)).getChildAt(1).performClick();
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) stamps.findViewById(R.id.layoutStampImagesWrap)).getChildAt(0);
        // Picks the second stamp set and the third stamp in its first row; the sent message
        // carries squares:teal and has type 10 on the server.
        firstRow.getChildAt(2).performClick();
        stamps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> "squares:teal".equals(message(last()).attr.stamp)));
        assertEquals(10, lastServerMessage().type);
        assertEquals(ChatAdapter.ROW_TYPE_CELL_MY_STAMP, mList.getAdapter().getItemViewType(last()));

        tap(R.id.buttonMedia);
        tap(R.id.buttonReshootPhoto);
        // Reshoot starts an image capture for a result; the last segment of its output uri names
        // the file inside the captured-photo directory.
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the photo to the file its output uri names.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Utility.getCapturedPhotoDir(mActivity), output.getLastPathSegment()));
        // RESULT_OK makes the screen upload the photo and post an AssetImage message whose aid
        // keys the upload on the server.
        shadowOf(mActivity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(Host.runUntil(() -> message(last()).type == ChatMessage.MessageType.AssetImage));
        String aid = message(last()).attr.aid;
        assertTrue(mServer.uploads.containsKey(aid));
        assertEquals(2001, mServer.uploads.get(aid).room);
        assertEquals(ChatAdapter.ROW_TYPE_CELL_MY_ASSET_IMAGE, mList.getAdapter().getItemViewType(last()));

        // A gallery pick with no file path behind it uploads nothing.
        tap(R.id.buttonMedia);
        tap(R.id.buttonSelectPhoto);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/7")));
        Host.idle();
        // The count stays at the one upload made for the camera photo.
        assertEquals(1, mServer.uploads.size());

        AsyncLoadImageView image = row(last()).findViewById(R.id.imageViewAsset);
        // Tapping the image opens ChatImageActivity, passing the asset url that ends in the
        // message's aid.
        image.performClick();
        Intent full = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChatImageActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("imagePath").endsWith("assets/image?aid=" + aid));

        assertTrue(Host.runUntil(() -> image.getImageBitmap() != null));
        // The long press is made only after the bitmap has loaded; confirming the save writes one
        // non-empty file under the package's chat-images folder on external storage.
        image.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        File saved = new File(Environment.getExternalStorageDirectory(), mActivity.getPackageName() + "/chat-images");
        assertEquals(1, saved.listFiles().length);
        assertTrue(saved.listFiles()[0].length() > 0);
    }

    @Test
    public void closingTheChatBeforeOrWhileItConnectsLeavesItClosed() {
        open(7);
        // Closes the first chat; the steps below close new ones at different points of connecting.
        mActivity.onBackPressed();
        // Closed before the delayed connect has run.
        startChat();
        mActivity.onBackPressed();
        Host.idle();
        // Closed after the connect has asked for the room, before the answer.
        startChat();
        Host.idle();
        mActivity.onBackPressed();
        // Opening it again works, and what the closed ones started has come in meanwhile.
        startChat();
        // The same 7 rows as a fresh open show that late answers for the closed chats added no
        // extra rows.
        assertTrue(Host.runUntil(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.layoutChatWrap)
                .getView().<ListView>findViewById(R.id.listView).getCount() == 7));
    }

    @Test
    public void aPortraitPhotoFitsTheScreen() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (mServer) {
            // The server serves these bytes under the path that the url below ends with.
            mServer.images.put("img/portrait.png", png.toByteArray());
        }
        ChatImageActivity full = Host.launch(ChatImageActivity.class,
                new Intent().putExtra("imagePath", "http://images.example/img/portrait.png"));
        View image = full.findViewById(R.id.imageViewChat);
        View area = full.getContentView();
        assertTrue(Host.runUntil(() -> image.getVisibility() == View.VISIBLE));
        assertTrue(area.getWidth() < area.getHeight());
        assertTrue(image.getLayoutParams().width <= area.getWidth());
        assertTrue(image.getLayoutParams().height <= area.getHeight());
        // The 60x64 image is taller than wide in a portrait area, yet it is scaled to the full
        // width, within 1 px, while staying inside the height.
        assertTrue(image.getLayoutParams().width >= area.getWidth() - 1);
    }

    @Test
    public void pullingLoadsOlderPagesUntilNoneAreLeft() throws Exception {
        // With pages of two messages the first load shows 3 rows; row counts include items that
        // are not messages.
        mServer.logPageSize = 2;
        open(3);
        SwipeRefreshLayout swipe = mActivity.findViewById(R.id.layoutSwipeRefresh);
        // The listener the layout calls when the user pulls down far enough.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, hence setAccessible; calling the listener directly skips the touch
        // handling.
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);

        swipe.setRefreshing(true);
        pull.onRefresh();
        assertTrue(Host.runUntil(() -> mList.getCount() == 6));
        assertEquals("Morning. Lunch today?", message(1).body);
        // Refreshing is switched off once the older page is in.
        assertFalse(swipe.isRefreshing());

        pull.onRefresh();
        assertTrue(Host.runUntil(() -> mList.getCount() == 7));
        assertEquals("Good morning!", message(1).body);
        // The pull that reached the oldest message still leaves pulling enabled; only the next
        // pull, which finds nothing older, disables it with the count unchanged.
        assertTrue(swipe.isEnabled());

        pull.onRefresh();
        assertTrue(Host.runUntil(() -> !swipe.isEnabled()));
        assertEquals(7, mList.getCount());
    }
}
