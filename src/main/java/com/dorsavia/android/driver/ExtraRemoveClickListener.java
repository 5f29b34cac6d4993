/*
 * Handles a tap on an extra's remove button. It finds the row's current list position from the
 * holder kept in the button's tag, removes that entry from the extras activity's list and
 * refreshes the adapter. It then marks the extras as changed and, once no extras remain, swaps the
 * list for the empty note.
 */
package com.dorsavia.android.driver;

import android.view.View;

import com.ridehail.driver.R;

class ExtraRemoveClickListener implements View.OnClickListener {
    final ExtrasListAdapter adapter;
    final ExtrasActivity activity;

    ExtraRemoveClickListener(ExtrasListAdapter adapter, ExtrasActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The remove button's tag is the ExtraViewHolder attached when ExtrasListAdapter created
        // the row.
        ExtraViewHolder holder = (ExtraViewHolder) v.getTag();

        // The position is looked up at click time because rows are reused and positions shift
        // after earlier removals.
        int entryPosition = adapter.activity.extrasListView
                .getPositionForView(holder.rootView);

        adapter.activity.extras.remove(entryPosition);
        adapter.activity.extrasListAdapter.notifyDataSetChanged();

        adapter.activity.extrasChanged = true;

        // show empty note
        if (adapter.activity.extras.size() == 0)
        {
            adapter.activity.setViewVisible(R.id.extrasListEmpty, true);
            adapter.activity.setViewVisible(R.id.extrasListView, false);
        }
    }
}
