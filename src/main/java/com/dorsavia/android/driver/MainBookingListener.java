/*
 * Mirrors booking phase changes from the booking state manager onto the main map fragment, which
 * must implement BookingCallbacks. Phases 0, 10, 15, 60, 70, 75, 80, 81 and 100 clear the booking
 * from the map. Phases 20, 30, 40, 50 and 55 show the booking at that phase; any other phase
 * leaves the map alone. Every change ends with the activity refreshing its map controls, and a
 * failed change only shows a toast.
 */
package com.dorsavia.android.driver;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.callbacks.BookingCallbacks;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Toasts;

class MainBookingListener implements BookingStateListener {
    final MainActivity activity;

    MainBookingListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChangeFailed(final BookingData booking,
                                    String message) {
        // The failure message from the caller is not shown; the driver always sees the same
        // generic server error text.
        Toasts.showErrorText(activity.getString(R.string.generic_server_error));
    }

    @Override
    public void onUpdatesStarted(int newPhase) {
    }

    @Override
    public void onUpdatesStopped(int newPhase) {
    }

    @Override
    public void onStateChanged(int newPhase, final BookingData booking) {

        // The fragment with this id must implement BookingCallbacks, or this cast throws
        // ClassCastException.
        BookingCallbacks map = (BookingCallbacks) activity
                .getSupportFragmentManager().findFragmentById(
                        R.id.main_map_fragment);

        switch (newPhase) {
            case 0:
            case 10:
            case 15:
            case 60:
            case 70:
            case 75:
            case 80:
            case 81:
            case 100:
                map.showBooking(null);
                break;
            case 40:
            case 30:
            case 20:
                map.showBookingAt(booking, newPhase);
                // When the activity is not tracking, the pickup is also shown for phases 20 to 40;
                // phases 50 and 55 do the same with the drop-off below.
                if (!activity.trackingEnabled) {
                    map.showPickup(false);
                }
                break;
            case 55:
            case 50:
                map.showBookingAt(booking, newPhase);
                if (!activity.trackingEnabled) {
                    map.showDropoff(false);
                }
                break;
            // Unlisted phases change nothing on the map but still reach updateMapControls below.
            default:
                break;
        }
        activity.updateMapControls();
    }
}
