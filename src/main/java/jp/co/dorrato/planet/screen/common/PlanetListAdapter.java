/*
 * ArrayAdapter over ListViewRow rows that lets each row build its own view. Headers and cells
 * report separate view types, so ListView recycles a header view only into a header position and a
 * cell view only into a cell position. Each row's delegate then either creates or refreshes the
 * view.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class PlanetListAdapter extends ArrayAdapter {
    protected List<ListViewRow.Row> mRows;

    public PlanetListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        mRows = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Any row that is not a Header is treated as a Cell.
        ListViewRow.Row row = mRows.get(position);
        if (row instanceof ListViewRow.Header) {
            ListViewRow.Header headerRow = (ListViewRow.Header) row;
            // A null convertView means there is nothing to recycle, so a fresh view is built;
            // otherwise the recycled one is refreshed.
            if (v == null) {
                v = headerRow.getView(headerRow.getData());
            } else {
                v = headerRow.updateView(v, headerRow.getData());
            }
        } else {
            ListViewRow.Cell cellRow = (ListViewRow.Cell) row;
            if (v == null) {
                v = cellRow.getView(cellRow.getData());
            } else {
                v = cellRow.updateView(v, cellRow.getData());
            }
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        if (mRows.get(position) instanceof ListViewRow.Header) {
            return ListViewRow.ROW_TYPE_HEADER;
        } else {
            return ListViewRow.ROW_TYPE_CELL;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2; //ROW_TYPE_HEADER, ROW_TYPE_CELL
    }
}
