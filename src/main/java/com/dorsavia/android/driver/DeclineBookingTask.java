/*
 * Sends the driver's refusal of a booking offer to the server off the main thread, then closes or
 * reopens the offer screen according to the outcome. doInBackground calls DriverApi.declineOffer
 * with the driver key, the booking pk, the action tag and the seconds left. onPostExecute dequeues
 * the offer on every path. It closes the screen on success, on a 404 "Not Found" reply, or when
 * the decline came from a timeout; any other failure re-enables the controls. Progress is hidden
 * last in every case.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.Logger;

import org.json.JSONObject;

public class DeclineBookingTask extends  AsyncTask<Void, Void, ApiResult> {
    final BookingOfferActivity activity;
    protected BookingData booking;
    protected String action = null;
    protected int secondsLeft = 0;

    public DeclineBookingTask(BookingOfferActivity activity, BookingData booking, String action, int secondsLeft){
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
        Logger.logInfo("Declining Task...");
        // Stays an empty result when the call throws, so onPostExecute always receives an object.
        ApiResult result = new ApiResult();
        DriverApi api = DriverApi.getInstance(WebnetApplication.getInstance());

        try {
            result = api.declineOffer(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverKey(),
                    booking.getPk(), action, secondsLeft);
        } catch (Exception e) {
            // On an exception the offer leaves the queue here, and it is dequeued again in
            // onPostExecute.
            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).dequeueOffer(booking);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        Logger.logInfo("RC: " + result.getStatus());
        if (result.getStatus() == 1) {
            EventData.createAndSave(activity.getString(R.string.event_log_booking_new_declined_success_fmt, booking.getBookingKey(), action));
            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).dequeueOffer(booking);

            // The isFinishing check avoids finishing a screen that is already closing.
            if (!activity.isFinishing()) activity.finish();
        } else {
            // a 404 "Not Found" response is not treated as an error
            boolean notFound = false;
            if (result != null) {
                JSONObject jres = result.getJson();
                // A reply counts as not found only when status is "Not Found" and status_code is
                // 404; for example, "Not Found" with status_code 500 is handled as a normal
                // failure.
                if (jres != null && "Not Found".equals(jres.optString("status"))) {
                    if (jres.has("status_code")) {
                        if (jres.optInt("status_code") == 404) {
                            notFound = true;
                        }
                    }
                }
            }

            // Dequeued for both kinds of failure, so a failed decline does not leave the offer
            // queued.
            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).dequeueOffer(booking);
            if (!notFound) {
                EventData.createAndSave(activity.getString(R.string.event_log_booking_new_declined_failed_fmt, booking.getBookingKey(), action));
                Logger.logError("*** DECLINE booking failed: " + result.getMessage());

                // if this was a case of timed out offer, it has to be closed now
                if ("timeout-decline".equals(action)) {
                    // A timed-out offer is closed even though the decline failed; otherwise the
                    // driver gets the dialog back.
                    if (!activity.isFinishing()) activity.finish();
                } else {
                    // allow user to decide in the dialog
                    activity.clickHandled = false;
                }
            } else {
                Logger.logDebug("ignoring error response 404");
                // An offer the server no longer knows is treated like a successful decline, but no
                // event is logged.
                if (!activity.isFinishing()) activity.finish();
            }
        }
        activity.hideProgress();
    }
}
