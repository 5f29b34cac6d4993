package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Refreshes the debugger on booking updates and changes. Connection and count changes are ignored.
 */
class DebugActiveBookingListener implements BookingStateListener {
    final DebuggerFragment debuggerFragment;
    DebugActiveBookingListener(DebuggerFragment fragment) {
        debuggerFragment = fragment;
    }

    @Override
    public void onUpdatesStarted(int connectionStatus) {
    }

    @Override
    public void onUpdatesStopped(int bookingCount) {
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String previousBookingState) {
        debuggerFragment.refresh();
    }

    @Override
    public void onStateChanged(int type, BookingData booking) {
        debuggerFragment.refresh();
    }
}
