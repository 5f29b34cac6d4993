/*
 * Supplies stored office rows to a list. newView inflates the entry layout and styles it, and
 * bindView writes the cursor's "name" column into that entry's name text. A recycled view only
 * goes through bindView again.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.cylavik.util.AppUtils;

/**
 * Binds stored office rows from the cursor; each row shows the office name.
 */
public class OfficeListAdapter extends CursorAdapter {

    final OfficeListFragment owner;

    public OfficeListAdapter(OfficeListFragment owner, Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.owner = owner;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameText = (TextView) view.findViewById(R.id.name);
        // The column is looked up by name on each bind, so the cursor must contain a "name"
        // column.
        nameText.setText(cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, and styled once per new view. Recycled views keep their
        // styles.
        View retView = inflater.inflate(
                R.layout.office_search_list_entry, null);
        AppUtils.applyStyles(mContext, (ViewGroup) retView);

        return retView;
    }
}
