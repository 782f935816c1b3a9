/*
 * Tests ChatAdapter, which flattens the day groups of a ChatLogManager into rows. Each day starts
 * with a header row of view type 0, followed by that day's messages. A message's view type depends
 * on whether the saved user id sent it and on its kind. The delegate supplies each row's message
 * and the sender data, and it also supplies name visibility, read state and the count of members.
 * Views come from getView, either fresh or from a recycled cell.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.planet.screen.chat.module.ChatLogManager;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {
    /**
     * Log of room 2001 that add fills and that both the adapter and its delegate read.
     */
    private final ChatLogManager mLog = new ChatLogManager(2001);
    /**
     * -1 means no member count, so own messages show the read mark; the first test sets it to 3 to
     * switch to "read/others" text.
     */
    private int mReadMax = -1;
    private ChatMessage mTapped;
    private ListView mParent;

    @Before
    public void setUp() {
        // Saving 1001 as the user id makes every message from 1001 an own message.
        Common.saveUserId(1001);
        mParent = new ListView(RuntimeEnvironment.getApplication());
    }

    /**
     * Every message carries a balloon, a stamp and an asset id, so each cell type finds what it
     * binds regardless of kind.
     */
    private void add(int type, long from, String date, String body) {
        mLog.addLog(new ChatMessage("{\"type\":" + type + ",\"from\":" + from + ",\"body\":\"" + body + "\",\"date\":\"" + date
                + "\",\"attr\":{\"balloon\":2,\"stamp\":\"circles:red\",\"aid\":\"a1\"}}"));
    }

    /** An adapter fed the way the chat screen feeds it: from the log, with the read state given here. */
    private ChatAdapter adapter() throws Exception {
        ApiItemFriend hanako = new ApiItemFriend(new JSONObject("{\"userId\":1002,\"name\":\"Hanako\",\"image\":\"img/user/1002.png\"}"));
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), mLog.getAllLog());
        adapter.setDelegate(new ChatAdapter.ChatAdapterDelegate() {
            @Override
            public Object getData(int sectionIndex, int rowIndex) {
                // Section and row indexes map onto day keys and positions within each day, the
                // same grouping the header rows follow.
                return mLog.getLog(mLog.getLogDateKeys().get(sectionIndex), rowIndex);
            }

            @Override
            public Object getOthersData(long accountId) {
                // Only 1002 has data; other senders get null, which the recycled-cell test relies
                // on.
                return accountId == 1002 ? hanako : null;
            }

            @Override
            public int getNameVisibility(long accountId) {
                return View.GONE;
            }

            @Override
            public void onTappedProfileImage(ChatMessage message) {
                mTapped = message;
            }

            @Override
            public boolean getAlreadyRead(ChatMessage showMessage) {
                // The dates compare as strings, so every message dated before 2024-05-02 counts as
                // read.
                return showMessage.date.compareTo("2024-05-02") < 0;
            }

            @Override
            public int getAlreadyReadNum(ChatMessage showMessage) {
                return 2;
            }

            @Override
            public int getReadMaxNum() {
                return mReadMax;
            }
        });
        return adapter;
    }

    private View view(ChatAdapter adapter, int position) {
        return adapter.getView(position, null, mParent);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsAreDayHeadersWithTheirMessagesAndTypesFollowSenderAndKind() throws Exception {
        add(1, 1001, "2024-05-02 12:05:00", "second");
        add(20, 1001, "2024-05-02 12:09:00", "");
        add(1, 1002, "2024-05-01 12:00:00", "hello");
        add(10, 1001, "2024-05-01 12:01:00", "");
        add(20, 1002, "2024-05-01 12:02:00", "");
        add(1, 1001, "2024-05-02 12:00:00", "first");
        add(10, 1002, "2024-05-02 12:07:00", "");
        ChatAdapter adapter = adapter();

        // Worked order: day 5/1 has a header, then Hanako's text, own stamp and Hanako's image.
        // Day 5/2 has a header, then own "first" (12:00), own "second" (12:05), Hanako's stamp and
        // own image. That is 9 rows.
        int[] types = {0, ChatAdapter.ROW_TYPE_CELL_OTHERS_MESSAGE, ChatAdapter.ROW_TYPE_CELL_MY_STAMP, ChatAdapter.ROW_TYPE_CELL_OTHERS_ASSET_IMAGE,
                0, ChatAdapter.ROW_TYPE_CELL_MY_MESSAGE, ChatAdapter.ROW_TYPE_CELL_MY_MESSAGE, ChatAdapter.ROW_TYPE_CELL_OTHERS_STAMP,
                ChatAdapter.ROW_TYPE_CELL_MY_ASSET_IMAGE};
        assertEquals(types.length, adapter.getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            assertTrue(types[i] < adapter.getViewTypeCount());
        }

        // Headers show month/day without zero padding.
        assertEquals("5/1", text(view(adapter, 0), R.id.textViewDate));
        assertEquals("5/2", text(view(adapter, 4), R.id.textViewDate));
        View others = view(adapter, 1);
        assertTrue(others instanceof ChatCellOthersMessageView);
        assertEquals("Hanako", text(others, R.id.textViewName));
        // The name is still bound even though the delegate hides it.
        assertEquals(View.GONE, others.findViewById(R.id.textViewName).getVisibility());
        // Tapping the profile image hands that row's message to the delegate.
        others.findViewById(R.id.imageViewProfile).performClick();
        assertEquals("hello", mTapped.body);

        // One read mark, given per message: the first day is read, the second not.
        assertEquals(View.VISIBLE, view(adapter, 2).findViewById(R.id.imageViewRead).getVisibility());
        View first = view(adapter, 5);
        assertEquals("first", ((ChatMessageBalloonView) first.findViewById(R.id.viewMessage)).getText());
        assertEquals(View.GONE, first.findViewById(R.id.imageViewRead).getVisibility());

        // A recycled cell shows the new row's message.
        View reused = adapter.getView(6, first, mParent);
        assertSame(first, reused);
        assertEquals("second", ((ChatMessageBalloonView) reused.findViewById(R.id.viewMessage)).getText());

        // With a member count, own messages show "read/others" instead of the mark.
        mReadMax = 3;
        // Positions 2, 6 and 8 are an own stamp, text and image. Each shows "2/3", built from
        // getAlreadyReadNum (2) and getReadMaxNum (3).
        for (int position : new int[] {2, 6, 8}) {
            View own = view(adapter, position);
            assertEquals("2/3", text(own, R.id.textViewAlreadyRead));
            assertEquals(View.VISIBLE, own.findViewById(R.id.textViewAlreadyRead).getVisibility());
            assertEquals(View.GONE, own.findViewById(R.id.imageViewRead).getVisibility());
        }
    }

    @Test
    public void aRecycledCellOfASenderWithNoDataShowsNoOldName() throws Exception {
        add(1, 1002, "2024-05-01 12:00:00", "hello");
        add(1, 1003, "2024-05-01 12:01:00", "who");
        ChatAdapter adapter = adapter();
        View cell = view(adapter, 1);
        assertEquals("Hanako", text(cell, R.id.textViewName));
        assertSame(cell, adapter.getView(2, cell, mParent));
        assertEquals("", text(cell, R.id.textViewName));
    }

    @Test
    public void aBalloonMadeInCodeMeasuresAndTakesText() {
        // The balloon is built from a context alone and measured inside a frame (1080 wide, at
        // most 1920 tall) before its text is set.
        ChatMessageBalloonView balloon = new ChatMessageBalloonView(RuntimeEnvironment.getApplication());
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(balloon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        balloon.setText("Hi");
        assertEquals("Hi", balloon.getText());
    }
}
