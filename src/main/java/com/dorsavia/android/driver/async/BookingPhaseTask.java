package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.BookingDao;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.provider.StatusCodeSets;
import com.dorsavia.android.driver.util.PhaseNames;
import com.cylavik.util.Logger;

import org.json.JSONObject;

/**
 * Sends one booking phase change off the main thread and applies the outcome in onPostExecute on
 * the main thread. When no request is sent, the change is only applied locally.
 */
class BookingPhaseTask extends AsyncTask<Void, Void, ApiResult> {
    
    private String bookingPk;
    private Boolean sendRequest;
    private int newPhase;
    private String accessToken;
    final ActiveBookingManager bookingManager;
    private Object phaseData;
    
    public BookingPhaseTask(ActiveBookingManager manager, String bookingPk, Boolean isRequest,
        String accessToken, int phase, Object phaseData) {
        this.bookingManager = manager;
        this.bookingPk = bookingPk;
        this.sendRequest = isRequest;
        this.accessToken = accessToken;
        this.newPhase = phase;
        this.phaseData = phaseData;
    }
    
    /**
     * Performs the requests to the server for new booking status.
     * 
     * @param arg0
     *            not used.
     * @return {@link ApiResult} instance with results as expected from server-side
     */
    protected ApiResult doRequest(Void... arg0) {
        
        // prepare result
        ApiResult result = new ApiResult();
        Logger.logInfo("Requesting a booking phase change, new phase: " + PhaseNames.getName(newPhase));
        // With sendRequest false there is no server call. Status 1 is set, so handleResult applies
        // the phase locally as if the server had accepted it.
        if (sendRequest) {
            
            // perform request
            DriverApi api = DriverApi.getInstance(bookingManager.application);
            // Any exception from the API call becomes status -2. handleResult then takes the
            // failure branch instead of the task throwing.
            try {
                
                // send request to server
                result = api.setBookingPhase(accessToken, bookingPk, newPhase, phaseData);
            } catch (Exception e) {
                
                // update result
                result.setStatus(-2);
            }
        } else {
            
            // no request
            result.setStatus(1);
        }
        return result;
    }
    
    /**
     * Handle the phase command request result. Stores the new phase of the booking if successful,
     * shows error if necessary, clears the active booking for certain phases.
     * 
     * @param result {@link ApiResult} from server, to be handled
     */
    protected void handleResult(ApiResult result) {
        
        // check flag to continue to active booking
        boolean isCurrentlyActive = (bookingManager.hasActiveBooking()
            && bookingManager.activeBooking.getPk().equals(bookingPk))
            || StatusCodeSets.isActiveCode(newPhase);
        
        // check phase update request status
        BookingData booking = null;
        boolean bookingNotFound = false;
        // Only status 1 counts as success. The -2 set in doRequest and every other server status
        // go to the failure branch.
        if (result.getStatus() == 1) {
            Logger.logDebug("OK. Booking status request processed successfully");
            // The booking lookup, the phase write and the activeBooking swap happen together under
            // the BookingDao lock. If the booking is missing from the database, an active booking
            // becomes null here.
            synchronized (BookingDao.getInstance(bookingManager.application)) {
                
                // load booking from db
                booking = BookingData.findBookingByKey(DriverStateManager.getInstance(
                    bookingManager.application).getDriverId(), bookingPk);
                if (booking != null) {
                    booking.setPhase(newPhase, true);
                }
                if (isCurrentlyActive) {
                    
                    // set active booking
                    bookingManager.activeBooking = booking;
                }
            }
            // Listeners are notified only after the lock is released.
            if (isCurrentlyActive) {
                
                // events
                bookingManager.notifyActiveBookingChanged();
            }
            if (null != booking) {
                bookingManager.dispatchBookingEvent(2, booking);
            }
            
            // perform phase-specific behavior
            if ((isCurrentlyActive) && (newPhase != 0)) {
                // Follow-up runs only for the active booking. Phases 60, 10 and 15 keep
                // activeBooking. Phases 80, 81, 110, 55, 70, 75 and 100 clear it.
                switch (newPhase) {
                    case 60:
                    case 10:
                    case 15:
                        
                        // active booking is kept for these phases
                        Logger.logError("Ignoring illegal phase change, and thus not removing the "
                            + "active booking, mNewPhase=" + newPhase);
                        break;
                    case 20:
                        WebnetApplication.getSessionHelper().refresh();
                        break;
                    case 80:
                    case 81:
                        
                        // sound notification
                        WebnetApplication.playSoundMaybeVibrate(1, true);
                        bookingManager.activeBooking = null;
                        break;
                    case 110:
                    case 55:
                        
                        // sound notification
                        WebnetApplication.playSoundMaybeVibrate(1, true);
                        bookingManager.activeBooking = null;
                        break;
                    case 70:
                        
                        // clear active booking
                        bookingManager.activeBooking = null;
                        break;
                    // Phase 75 also removes the booking from the manager, not only the active
                    // reference.
                    case 75:
                        
                        // regular phase removal
                        if (booking != null) {
                            bookingManager.removeBooking(booking);
                        }
                        bookingManager.activeBooking = null;
                        break;
                    // The pk is this task's bookingPk and the booking key comes from the stored
                    // booking (null when it is missing, which also left activeBooking null above),
                    // so the delayed refresh has them after the reference is gone. 15000L is 15
                    // seconds.
                    case 100:
                        
                        // refresh the booking from server after a delay
                        final String pk = bookingPk;
                        final String bookingKey = (booking != null) ? booking.getBookingKey() : null;
                        bookingManager.handler.postDelayed(
                            new DelayedBookingCommand(this, pk, bookingKey), 15000L);
                        bookingManager.activeBooking = null;
                        break;
                    default:
                        break;
                }
            }
        } else {
            
            // update failed
            if (null != result) {
                // The booking counts as deleted on the server only when status is "Not Found" and
                // status_code is 404.
                JSONObject json = result.getJson();
                if (null != json) {
                    if ("Not Found".equals(json.optString("status"))
                        && json.has("status_code") && (404 == json.optInt("status_code"))) {
                        // booking not found
                        bookingNotFound = true;
                    }
                }
            }
            // For the active booking the driver sees the error and the local copy is kept, even on
            // a 404.
            if (isCurrentlyActive) {
                
                // inform driver about the error
                bookingManager.notifyPhaseError(result.getMessage());
            } else {
                // For a non-active booking, a 404 deletes the local copy. Other failures are only
                // logged.
                if (bookingNotFound) {
                    
                    // deleted booking, so delete local copy too
                    booking = BookingData.findBookingByKey(DriverStateManager.getInstance(
                        bookingManager.application).getDriverId(), bookingPk);
                    if (booking != null) {
                        bookingManager.removeBooking(booking);
                    }
                } else {
                    Logger.logError("FAILED to update booking status with API");
                }
            }
        }
        
        // process next phase update request (if necessary)
        bookingManager.processNextPhaseRequest();
        // processNextPhaseRequest runs first. notifyAfterPhaseChange fires only if no further
        // phase update is then in progress.
        if (!bookingManager.phaseUpdateInProgress) {
            bookingManager.notifyAfterPhaseChange();
        }
    }
    
    @Override
    protected ApiResult doInBackground(Void... params) {
        return doRequest(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) {
        handleResult(result);
    }
}
