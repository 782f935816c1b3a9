/*
 * Row models for a sectioned list, where each row records its section and row index. The Cell and
 * Header subclasses hand data lookup and view creation to a delegate supplied by the screen.
 * PlanetListAdapter asks a row for its data, then either builds a new view or refreshes a recycled
 * one through the same delegate. Without a delegate, data and new views are null, and updateView
 * returns the view unchanged.
 */
package jp.co.dorrato.planet.screen.common;

import android.view.View;

public class ListViewRow {
    /**
     * Values returned by PlanetListAdapter.getItemViewType; they must stay below its view type
     * count of 2.
     */
    public static final int ROW_TYPE_HEADER = 0;
    public static final int ROW_TYPE_CELL = 1;

    static public class Row {
        public int sectionIndex;
        public int rowIndex;

        public Row(int section, int row) {
            sectionIndex = section;
            rowIndex = row;
        }
    }

    static public class Cell extends Row {
        public interface CellDelegate {
            Object getData(int sectionIndex, int rowIndex);
            View getView(Cell row, Object data);
            void updateView(Cell row, View updateView, Object data);
        }

        private CellDelegate mDelegate;

        public Cell(int section, int row) {
            super(section, row);
        }

        public void setDelegate(CellDelegate delegate) {
            mDelegate = delegate;
        }

        public Object getData() {
            return mDelegate != null ? mDelegate.getData(sectionIndex, rowIndex) : null;
        }

        public View getView(Object data) {
            return mDelegate != null ? mDelegate.getView(this, data) : null;
        }

        /**
         * Returns the passed view itself, so the delegate must change it in place rather than
         * build a new one.
         */
        public View updateView(View updateView, Object data) {
            if (mDelegate != null) {
                mDelegate.updateView(this, updateView, data);
            }
            return updateView;
        }
    }

    static public class Header extends Row {
        public interface HeaderDelegate {
            /**
             * Headers are looked up by section alone; rowIndex is not passed.
             */
            Object getData(int sectionIndex);
            View getView(Header row, Object data);
            void updateView(Header row, View updateView, Object data);
        }

        private HeaderDelegate mDelegate;

        public Header(int section, int row) {
            super(section, row);
        }

        public void setDelegate(HeaderDelegate delegate) {
            mDelegate = delegate;
        }

        public Object getData() {
            return mDelegate != null ? mDelegate.getData(sectionIndex) : null;
        }

        public View getView(Object data) {
            return mDelegate != null ? mDelegate.getView(this, data) : null;
        }

        public View updateView(View updateView, Object data) {
            if (mDelegate != null) {
                mDelegate.updateView(this, updateView, data);
            }
            return updateView;
        }
    }
}
