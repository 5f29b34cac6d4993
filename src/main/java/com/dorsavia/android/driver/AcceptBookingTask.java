/*
 * Sends the driver's acceptance of a booking offer to the server off the main thread, then updates
 * the offer screen with the outcome. doInBackground calls DriverApi.acceptOffer with the driver
 * key, the booking pk, the action tag and the seconds left. onPostExecute then reads the result's
 * status on the UI thread. On status 1 the booking is assigned to this driver, stored, removed
 * from the offer queue and logged, and the details screen opens unless another booking is active.
 * Any other status logs a failure and lets the driver try again. Both paths end by hiding the
 * activity's progress indicator.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.AsyncTask;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

public class AcceptBookingTask extends AsyncTask<Void, Void, ApiResult> {
    final BookingOfferActivity activity;
    protected BookingData booking;
    /**
     * Tag sent to the server and written to the event log; "timeout-accept" also makes a failed
     * accept close the screen.
     */
    protected String action = null;
    /**
     * Countdown seconds remaining when the choice was made; the timeout path passes 0.
     */
    protected int secondsLeft = 0;

    public AcceptBookingTask(BookingOfferActivity activity, BookingData booking, String action, int secondsLeft){
        this.activity = activity;
        this.booking = booking;
        this.action = action;
        this.secondsLeft = secondsLeft;
    }

    @Override
    protected void onPreExecute(){
        // nothing
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        // Starts as an empty result, so onPostExecute still gets an object when the call throws.
        ApiResult result = new ApiResult();
        DriverApi api = DriverApi.getInstance(WebnetApplication.getInstance());
        try {
            result = api.acceptOffer(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverKey(),
                    booking.getPk(), action, secondsLeft);
        } catch (Exception e) {
            // On any exception the offer leaves the queue here, and the empty result from above is
            // returned.
            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).dequeueOffer(booking);
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(ApiResult result) {
        if (result.getStatus() == 1) {
            // fill-in the booking with info that we are accepted and pre-fill driver info
            booking.setDriverId(activity.driverProfile.getId());
            // Phase 15 is set before updateBooking, so the stored copy already carries the
            // accepted phase.
            booking.setPhase(15, false);
            activity.bookingManager.updateBooking(booking, false);
            // The offer is dequeued only after the accepted booking has been stored.
            activity.bookingManager.dequeueOffer(booking);
            EventData.createAndSave(activity.getString(R.string.event_log_booking_new_accepted_success_fmt, booking.getBookingKey(), action));

            // the details are only shown when no other booking is active
            if(!ActiveBookingManager.getInstance(WebnetApplication.getInstance()).hasActiveBooking()) {
                Intent intent = new Intent(activity, BookingDetailsActivity.class);
                intent.putExtra("booking_id", booking.getPk());
                ActivityLauncher.launchIntent(activity, intent);
            } else {
                Logger.logDebug("Active booking running, not showing the BookingDetailsActivity");
            }
            // The offer screen closes on success whether or not the details screen was opened.
            activity.finish();
        } else {
            EventData.createAndSave(activity.getString(R.string.event_log_booking_new_accepted_failed_fmt, booking.getBookingKey(), action));

            Toasts.showErrorText("Accept booking failed! Please check network coverage. ");
            // re-active controls and let driver to retry or cancel..
            activity.clickHandled = false;
            activity.bookingManager.dequeueOffer(booking);

            // if this was a case of timed out offer, it has to be closed now
            if ("timeout-accept".equals(action)) {
                // A timed-out offer has no countdown left to retry within, so the screen closes
                // here.
                activity.finish();
            }
        }
        activity.hideProgress();
    }
}
