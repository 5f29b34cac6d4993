package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Refreshes the debugger on booking updates and changes. The start and end of phase updates are ignored.
 */
class DebugActiveBookingListener implements BookingStateListener {
    final DebuggerFragment debuggerFragment;
    DebugActiveBookingListener(DebuggerFragment fragment) {
        debuggerFragment = fragment;
    }

    @Override
    public void onUpdatesStarted(int phase) {
    }

    @Override
    public void onUpdatesStopped(int phase) {
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String message) {
        debuggerFragment.refresh();
    }

    @Override
    public void onStateChanged(int phase, BookingData booking) {
        debuggerFragment.refresh();
    }
}
