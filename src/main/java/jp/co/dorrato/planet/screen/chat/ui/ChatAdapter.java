/*
 * Feeds a chat ListView from messages grouped by date text. buildRowData turns a map of date text
 * to message lists into a flat list of header and cell rows, and each row holds only a section
 * index and a row index. Each row is given headerDelegate or cellDelegate, whose methods fetch the
 * real message from ChatAdapterDelegate by those indices and then build or refill a view.
 * getItemViewType sorts cells by sender and message type so that a recycled view always matches
 * its row. The ChatAdapterDelegate must be set before any view or view type is requested, because
 * both paths call it.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.item.ApiItemFriend;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.ListViewRow;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatAdapter extends BaseAdapter {

    /**
     * View types 1 to 3 are the user's own message, stamp and asset-image cells, and 4 to 6 are
     * the same kinds from others. Headers use type 0 in getItemViewType, which is why
     * VIEW_TYPE_COUNT is 7 and not 6.
     */
    public static final int ROW_TYPE_CELL_MY_MESSAGE = 1;
    public static final int ROW_TYPE_CELL_MY_STAMP = 2;
    public static final int ROW_TYPE_CELL_MY_ASSET_IMAGE = 3;

    public static final int ROW_TYPE_CELL_OTHERS_MESSAGE = 4;
    public static final int ROW_TYPE_CELL_OTHERS_STAMP = 5;
    public static final int ROW_TYPE_CELL_OTHERS_ASSET_IMAGE = 6;

    public static final int VIEW_TYPE_COUNT = 7;

    /**
     * A header shows only the date of the first message (row 0) of its section. A recycled header
     * view is cast back to ChatSectionHeaderView, which works because headers are the only rows of
     * view type 0.
     */
    protected ListViewRow.Header.HeaderDelegate headerDelegate = new ListViewRow.Header.HeaderDelegate() {

        @Override
        public Object getData(int sectionIndex) {
            return mDelegate.getData(sectionIndex, 0);
        }

        @Override
        public View getView(ListViewRow.Header header, Object data) {
            ChatSectionHeaderView headerView = new ChatSectionHeaderView(mContext, null);
            showData(header, headerView, data);
            return headerView;
        }

        @Override
        public void updateView(ListViewRow.Header header, View view, Object data) {
            ChatSectionHeaderView headerView = (ChatSectionHeaderView)view;
            showData(header, headerView, data);
        }

        protected void showData(ListViewRow.Header header, ChatSectionHeaderView headerView, Object data) {
            ChatMessage message = (ChatMessage)data;
            headerView.setDate(message.date);
        }
    };


    /**
     * getView picks one of six cell classes by sender and message type, in the same way as
     * getItemViewType, so updateView only ever gets a view built for the same kind of message.
     */
    protected ListViewRow.Cell.CellDelegate cellDelegate = new ListViewRow.Cell.CellDelegate() {

        @Override
        public Object getData(int sectionIndex, int rowIndex) {
            return mDelegate.getData(sectionIndex, rowIndex);
        }

        @Override
        public View getView(ListViewRow.Cell cell, Object data) {
            ChatCellMessageView cellView = null;

            ChatMessage message = ((ChatMessage)data);
            if ( message.isOwnMessage() ) {
                if ( message.type.getVal() == ChatMessage.MessageType.Message.getVal() ) {
                    cellView = new ChatCellMyMessageView(mContext, null);
                } else if ( message.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ) {
                    cellView = new ChatCellMyAssetImageView(mContext, null);
                } else {
                    cellView = new ChatCellMyStampView(mContext, null);
                }

                // fixRecursive runs only when a view is first built; views refilled through
                // updateView skip it.
                ViewUtils.fixRecursive(mContext, cellView);
            } else {
                if ( message.type.getVal() == ChatMessage.MessageType.Message.getVal() ) {
                    cellView = new ChatCellOthersMessageView(mContext, null);
                } else if ( message.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ) {
                    cellView = new ChatCellOthersAssetImageView(mContext, null);
                } else {
                    cellView = new ChatCellOthersStampView(mContext, null);
                }

                ViewUtils.fixRecursive(mContext, cellView);
            }

            showData(cell, cellView, data);

            return cellView;
        }

        @Override
        public void updateView(ListViewRow.Cell cell, View view, Object data) {
            ChatCellMessageView cellView = ((ChatCellMessageView)view);
            showData(cell, cellView, data);
        }

        // Sets the message first, then adds extras for the kind of cell: sender details for
        // others' cells, and read status for the user's own cells.
        protected void showData(ListViewRow.Cell cell, ChatCellMessageView cellView, Object data) {
            cellView.setData((ChatMessage)data);

            // 相手のデータを付加
            if ( cellView instanceof ChatCellOthersView) {
                // If this lookup does not return an ApiItemFriend, the name, staff label and
                // profile image are cleared, so a recycled cell shows nothing of its last row.
                Object obj = mDelegate.getOthersData(((ChatMessage)data).from);
                if ( obj instanceof ApiItemFriend ) {
                    ApiItemFriend user = (ApiItemFriend)obj;

                    // 名前, スタッフlabel
                    ChatCellOthersView othersView = ((ChatCellOthersView)cellView);
                    othersView.setName(user.name);
                    othersView.setIsStaff(user.isStaff);

                    // Name visibility is asked of the delegate for each sender id, so the delegate
                    // decides per row whether the name shows.
                    int visible = mDelegate.getNameVisibility(((ChatMessage)data).from);
                    othersView.setNameVisibility(visible);

                    // プロフ画像
                    if ( user.imagePath.length() > 0 ) {
                        String urlString = "http://api.example/" + user.imagePath;
                        othersView.setProfileImage(urlString);
                    } else {
                        othersView.setProfileImage("");
                    }
                } else {
                    ChatCellOthersView othersView = ((ChatCellOthersView)cellView);
                    othersView.setName("");
                    othersView.setIsStaff(false);
                    othersView.setProfileImage("");
                }

                // プロフ画像が押下されたときのイベントリスナを登録
                ((ChatCellOthersView)cellView).setDelegate(new ChatCellOthersView.ChatCellOthersViewDelegate() {
                    @Override
                    public void onTappedProfileImage(ChatCellOthersView cell) {
                        // 押下されたので、Delegateへ通知
                        mDelegate.onTappedProfileImage((ChatMessage)data);
                    }
                });
            } else {
                if ( ((ChatMessage) data).isOwnMessage() ) {
                    // A maximum of -1 selects a plain read flag. Any other value shows the number
                    // of readers out of that maximum, for example 2 of 5.
                    if ( mDelegate.getReadMaxNum() == -1 ) {
                        // 「既読」を表示する場合

                        boolean isRead = mDelegate.getAlreadyRead(((ChatMessage) data));
                        cellView.setAlreadyRead(isRead);
                    } else {
                        // 「n人」を表示する場合

                        // 既読人数と、最大人数を通知する
                        int alreadyReadNum = mDelegate.getAlreadyReadNum(((ChatMessage) data));
                        int maxReadUser = mDelegate.getReadMaxNum();
                        cellView.setAlreadyReadNum(alreadyReadNum, maxReadUser);
                    }
                }
            }


        }
    };


    /**
     * The constructor and setDataSource replace this list as a whole. Rows carry indices, not
     * messages.
     */
    protected List<ListViewRow.Row> mRows;            // テーブルの見た目と振舞を決める Rowオブジェクの配列


    /**
     * The constructor does not set this; it must be assigned through setDelegate before the list
     * draws, or getView and getItemViewType fail.
     */
    protected ChatAdapterDelegate mDelegate;

    private Context mContext;

    /**
     * Delegate
     *     各セルの制御はAdapter側で持ち、実際のデータはDelegateから取得する。
     */
    public interface ChatAdapterDelegate {
        public Object getData(int sectionIndex, int rowIndex);          // セルに表示するデータを取得する
        public Object getOthersData(long accountId);
        public int getNameVisibility(long accountId);
        public void onTappedProfileImage(ChatMessage message);

        public boolean getAlreadyRead(ChatMessage showMessage);
        public int getAlreadyReadNum(ChatMessage showMessage);
        public int getReadMaxNum();
    }

    public void setDelegate(ChatAdapterDelegate delegate) {
        mDelegate = delegate;
    }


    /**
     * コンストラクタ
     *
     *
     * @param dataSource
     *  各セルに表示するデータ
     *     必須。このデータをもとにテーブルの見た目と各セルに表示されるデータが決まる
     */
    public ChatAdapter(Context context, Map<String, List<ChatMessage>> dataSource) {
        mContext = context;
        mRows = buildRowData(dataSource);
    }


    /**
     * Only rebuilds the rows. The list view is not notified here, so callers need
     * notifyDataSetChanged for the list to redraw.
     */
    public void setDataSource(Map<String, List<ChatMessage>> dataSource) {
        mRows = buildRowData(dataSource);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }


    @Override
    public int getCount() {
        return ( mRows != null ) ? mRows.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View retView;
        // getItemViewType keeps rows of different types apart, so a non-null convertView came from
        // a row of the same type. The delegates' casts in updateView depend on this.
        ListViewRow.Row row = mRows.get(position);
        if ( row instanceof ListViewRow.Header ) {
            ListViewRow.Header header = (ListViewRow.Header) row;
            if (convertView == null) {
                retView = header.getView(header.getData());
            } else {
                retView = header.updateView(convertView, header.getData());
            }

        } else {
            ListViewRow.Cell cell = (ListViewRow.Cell) row;
            if (convertView == null) {
                retView = cell.getView(cell.getData());
            } else {
                retView = cell.updateView(convertView, cell.getData());
            }
        }

        return retView;
    }

    @Override
    public int getItemViewType(int position) {
        ListViewRow.Row row = mRows.get(position);
        if ( row instanceof ListViewRow.Header ) {
            return 0;
        }

        // 自分かそれ以外かで場合分け。
        ListViewRow.Cell cell = (ListViewRow.Cell) mRows.get(position);
        // The message comes from the delegate by the cell's indices, the same source the cell
        // delegate draws from, so the type chosen here matches the view it builds.
        ChatMessage message = (ChatMessage) mDelegate.getData(cell.sectionIndex, cell.rowIndex);

        int type = 0;
        if ( message.isOwnMessage() ) {
            if ( message.type.getVal() == ChatMessage.MessageType.Message.getVal() ) {
                type = ROW_TYPE_CELL_MY_MESSAGE;
            } else if ( message.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ) {
                type = ROW_TYPE_CELL_MY_ASSET_IMAGE;
            } else {
                type = ROW_TYPE_CELL_MY_STAMP;
            }
        } else {
            if ( message.type.getVal() == ChatMessage.MessageType.Message.getVal() ) {
                type =  ROW_TYPE_CELL_OTHERS_MESSAGE;
            } else if ( message.type.getVal() == ChatMessage.MessageType.AssetImage.getVal() ) {
                type =  ROW_TYPE_CELL_OTHERS_ASSET_IMAGE;
            } else {
                type =  ROW_TYPE_CELL_OTHERS_STAMP;
            }
        }

        return type;
    }


    /**
     * The map's entries only set how many rows each section gets. Message content is read later
     * from the delegate by index, so the delegate must use the same sorted section order. Example:
     * {"b":[m1], "a":[m2,m3]} sorts to a, b and yields Header(0,0), Cell(0,0), Cell(0,1),
     * Header(1,0), Cell(1,0). A null map throws at keySet().
     */
    public List<ListViewRow.Row> buildRowData(Map<String, List<ChatMessage>> data) {

        // dataをもとに、テーブルの扱うデータが入ってる配列を作成してreturn


        // テーブルビューのタイプ:
        //  header, cell のみの表示（別にsection違ってもよいが、NullHeaderは挟まない）
        int sections = data.keySet().size();

        List<ListViewRow.Row> rows = new ArrayList<ListViewRow.Row>();

        // Headerを追加. section=0
        int sectionIndex = 0;

        List<String> list = new ArrayList<String>(data.keySet());
        // Keys sort by String.compareTo, which is character order and not number order, so "10"
        // sorts before "9".
        Collections.sort(list, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        for (String dateText: list) {
            // The header's row index is 0, the same as the first cell of its section, so both ask
            // the delegate for the same message.
            ListViewRow.Header header = new ListViewRow.Header(sectionIndex, 0);
            header.setDelegate(headerDelegate);
            rows.add(header);

            // Cellを追加. 増えていくrowに対して、sectionIndexは固定
            int rowIndex = 0;
            // An empty list adds a header with no cells after it; the section index still
            // advances.
            List<ChatMessage> messageList = data.get(dateText);
            for (ChatMessage message: messageList) {
                ListViewRow.Cell cell = new ListViewRow.Cell(sectionIndex, rowIndex);
                cell.setDelegate(cellDelegate);
                rows.add(cell);
                rowIndex++;
            }

            // Sectionインクリ
            sectionIndex++;
        }

        return rows;
    }

}
