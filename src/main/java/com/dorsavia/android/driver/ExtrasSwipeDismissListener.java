/*
 * Removes swiped-away rows from the extras list and sets extrasChanged, so a later save sends the
 * shortened list.
 */
package com.dorsavia.android.driver;

import android.view.ViewGroup;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

// *** SWIPE-DISMISS ***
class ExtrasSwipeDismissListener implements OnDismissCallback {
    final ExtrasActivity activity;

    ExtrasSwipeDismissListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
        // Positions arrive highest first, so each removal leaves the lower positions still to be
        // removed pointing at the same items.
        for (int position : reverseSortedPositions) {
            activity.extrasListAdapter.remove(activity.extras.get(position));
            activity.extrasListAdapter.notifyDataSetChanged();
            activity.extrasChanged = true;
        }
    }
}
