/*
 * Keeps the driver's one active booking, a queue of incoming offers, and a serialized flow of
 * booking phase changes. Offers enter through queueOffer, which either saves and accepts them at
 * once or shows one popup at a time and auto-declines the rest. Phase changes enter through
 * requestPhaseChange: applyPhaseChange checks each transition against the allowed previous phases
 * and hands accepted ones to a background BookingPhaseTask. While one change is running, later
 * requests wait in pendingPhaseRequests until processNextPhaseRequest drains them. Two listener
 * lists are fed: active-booking listeners get phase, start, stop and error callbacks, and
 * booking-event listeners get insert, delete, update and sync callbacks.
 */
package com.dorsavia.android.driver.async;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.BookingOfferActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.BookingDao;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.util.PhaseNames;
import com.dorsavia.android.driver.model.BookingCancelRequestData;
import com.dorsavia.android.driver.model.BookingCompleteRequestData;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.provider.StatusCodeSets;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. The constructor registers it on the default EventBus, so it also reacts
 * to office setting changes.
 */
public final class ActiveBookingManager {
	// Data
	private static volatile ActiveBookingManager instance = null;
	/**
	 * Atomic counter starting at 2, visible to other code in this package.
	 */
	AtomicInteger downloadRetriesLeft = new AtomicInteger(2);
	/**
	 * Its own monitor guards queueOffer and dequeueOffer. Since queueOffer only adds to an empty
	 * list, it holds at most one offer through that path.
	 */
	private ArrayList queuedOffers = new ArrayList();
	/**
	 * Volatile so lock-free readers such as hasActiveBooking see the latest reference.
	 * setActiveBooking, clearActiveBooking and replaceActiveBooking swap it while holding the lock
	 * on the singleton instance.
	 */
	volatile BookingData activeBooking = null;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that first builds
	 * the singleton.
	 */
	Handler handler = new Handler();
	WebnetApplication application;
	// server update management
	boolean phaseUpdateInProgress = false;
	/**
	 * FIFO of PhaseRequest objects that arrived while a change was running; they are taken from
	 * index 0.
	 */
	private ArrayList pendingPhaseRequests = new ArrayList();
	/**
	 * Neither listener list is synchronized. Both add methods skip a listener that is already
	 * present, compared by equals.
	 */
	private ArrayList activeBookingListeners = new ArrayList();
	private ArrayList bookingEventListeners = new ArrayList();
	// booking fetching management
	boolean updatePending = false;
	boolean refreshPending = false;

	/**
	 * Creates a new instance.
	 * @param app app instance
	 */
	private ActiveBookingManager(WebnetApplication app) {
		application = app;
		// This registration is what routes OfficeUpdatedEvent posts to onEventMainThread.
		EventBus.getDefault().register(this);
	}

	/**
	 * Returns a single instance of this class (singleton)
	 *
	 * @param app app instance
	 * @return the shared instance
	 */
	public static ActiveBookingManager getInstance(WebnetApplication app) {
		// The argument is used only on the very first call. Later calls return the existing
		// instance and ignore app.
		if (instance == null) {
			synchronized (ActiveBookingManager.class) {
				if (instance == null) {
					instance = new ActiveBookingManager(app);
				}
			}
		}
		return instance;
	}

	public boolean hasBookingWithPk(String pk) {
		// Looks only among the current driver's stored bookings, so a pk stored under another
		// driver id returns false.
		return BookingDao.getInstance(application).findByPk(DriverStateManager.getInstance(application).getDriverId(), pk) != null;
	}

	public void downloadDeferredBookings() {
		Logger.logDebug("deferred download: ");
		// Hands the download to a DeferredBookingsDownloadTask through AppUtils.execute, passing
		// this manager in.
		AppUtils.execute(new DeferredBookingsDownloadTask(this));
	}

	public void showOfferPopup(BookingData booking) {
		if (booking != null) {
			WebnetApplication app = WebnetApplication.requireInstance();
			// Takes the app wake lock before the popup starts. queueOffer releases it right after
			// calling this method.
			app.acquireWakeLock();

			Logger.logInfo("Starting push popup activity");
			Intent intent = new Intent(application, BookingOfferActivity.class);
			// REORDER_TO_FRONT brings an already running offer activity forward instead of
			// stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("booking", booking);
			ActivityLauncher.launchIntent(application, intent);
		} else {
			Logger.logInfo("invalid parameter");
		}
	}

	/**
	 * Returns the offer queue size after handling. For example, with an empty queue a mode-10
	 * offer is added and shown, and 1 is returned. A second mode-10 offer arriving before the
	 * first is dequeued is declined, and 1 is returned again. A mode-20 offer is never queued.
	 */
	public int queueOffer(BookingData booking) {
		Logger.logDebug("Queuing offer");

		synchronized(queuedOffers) {
			// sanity check
			if (!DriverStateManager.getInstance(application).isLoggedIn()) {
				// Each early exit releases the wake lock and drops the offer without contacting
				// the server.
				Logger.logInfo("No logged-in driver.");
				WebnetApplication.requireInstance().releaseWakeLock();
				return queuedOffers.size();
			}

			DriverProfileData currentDriver = DriverStateManager.getInstance(application).getDriverProfile();
			// The offer must be addressed to the logged-in driver's pk. On a mismatch it is only
			// logged.
			if (!booking.getDriverPk().equals(currentDriver.getPk())) {
				Logger.logError("Current logged-in driver is not the addressee! Dropping booking. To: " + booking.getDriverPk() + " Our PK: " + currentDriver.getPk());
				WebnetApplication.requireInstance().releaseWakeLock();
				return queuedOffers.size();
			}

			// Stamps the local driver id before the save or popup, so a stored row belongs to the
			// current driver.
			booking.setDriverId(currentDriver.getId());
			switch (booking.getBookingMode()) {
				// Mode 20 skips the popup: the booking is stored (which fires an insert event),
				// accepted through BookingAcceptTask, and a sound is played.
				case 20:
					// save the booking
					saveBooking(booking);

					// acknowledge the received booking
					AppUtils.execute(new BookingAcceptTask(this), booking);
					WebnetApplication.playSoundMaybeVibrate(0, true);
					break;

				// Only one offer can wait for an answer. Any other offer arriving while the queue
				// is non-empty is declined through BookingDeclineTask.
				default:
					// Check, is there another offer active?
					if (queuedOffers.size() > 0) {
						// queue is not empty, decline
						Logger.logDebug("auto declining");
						AppUtils.execute(new BookingDeclineTask(this), booking);
					} else {
						Logger.logDebug("queuing the received booking");

						queuedOffers.add(booking);

						// show booking offer
						showOfferPopup(booking);

						// release the wake lock
						WebnetApplication.requireInstance().releaseWakeLock();
					}
					break;
			}
			return queuedOffers.size();
		}
	}

	/**
	 * Removes every entry whose pk matches, duplicates included, and returns the remaining count.
	 * An unknown pk leaves the queue as it is.
	 */
	public int dequeueOffer(BookingData booking) {
		Logger.logDebug("Dequeuing Offer");
		synchronized (queuedOffers) {
			Iterator iter = queuedOffers.iterator();
			while (iter.hasNext()) {
				String remPk = ((BookingData) iter.next()).getPk();
				if (remPk.equals(booking.getPk())) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the list.
					iter.remove();
					Logger.logDebug("Booking dequeued: " + remPk);
				}
			}
			return queuedOffers.size();
		}
	}

	/**
	 * Returns false when no driver is logged in or the pk matches no stored booking. Otherwise it
	 * logs an event and requests phase 80, which applyPhaseChange accepts from any other phase.
	 */
	public boolean handleOfficeCancel(BookingCancelRequestData requestData) {
		DriverStateManager driverState = DriverStateManager.getInstance(application);
		if (!driverState.isLoggedIn()) {
			return false;
		}

		BookingData bookingData = BookingData.findBookingByKey(DriverStateManager.getInstance(application).getDriverId(), requestData.getPk());
		if (bookingData == null) {
			return false;
		}

		EventData.createAndSave(application.getString(R.string.event_log_booking_handling_cancelled_by_office_fmt, bookingData.getBookingKey()));

		requestPhaseChange(bookingData, 80, null);
		return true;
	}

	/**
	 * Same flow as handleOfficeCancel, except that it requests phase 81, which is also accepted
	 * from any other phase.
	 */
	public boolean handleOfficeComplete(BookingCompleteRequestData requestData) {
		DriverStateManager driverState = DriverStateManager.getInstance(application);
		if (!driverState.isLoggedIn()) {
			return false;
		}

		BookingData bookingData = BookingData.findBookingByKey(DriverStateManager.getInstance(application).getDriverId(), requestData.getPk());
		if (bookingData == null) {
			return false;
		}

		EventData.createAndSave(String.format(application.getString(R.string.event_log_booking_handling_completed_by_office_fmt), bookingData.getBookingKey()));

		requestPhaseChange(bookingData, 81, null);
		return true;
	}

	/**
	 * A non-null activeBooking still counts as "no active booking" once its phase leaves the
	 * StatusCodeSets active set.
	 */
	public boolean hasActiveBooking() {
		return activeBooking != null ? StatusCodeSets.isActiveCode(activeBooking.getPhase()) : false;
	}

	/**
	 * Refuses to overwrite while the current booking is still active. When nothing is active, it
	 * stores the argument even if it is null and returns true.
	 */
	private boolean setActiveBooking(BookingData bookingData) {
		synchronized (instance) {
			if (hasActiveBooking()) {
				Logger.logError("There is already one active booking running, complete/cancel it before setting new.");
				return false;
			} else {
				activeBooking = bookingData;
				return true;
			}
		}
	}

	/**
	 * Always nulls the field, even when nothing was active.
	 */
	public void clearActiveBooking() {
		synchronized (instance) {
			if (!hasActiveBooking()) {
				Logger.logInfo("No active booking running, nothing to be removed.");
				// just a check, going to empty the variable anyways
			}

			// Listeners are told through ActiveBookingClearedTask on the handler's thread, after
			// the lock is released.
			activeBooking = null;
		}

		// Notify the application
		handler.post(new ActiveBookingClearedTask(this));
	}

	/**
	 * Only swaps in a booking with the same pk as the active one, and only while it is still
	 * active. Otherwise it just logs.
	 */
	private void replaceActiveBooking(BookingData bookingData) {
		synchronized (instance) {
			if (hasActiveBooking()) {
				// The new object gets the old object's local driver id before it is written to the
				// database.
				if (getActiveBooking().getPk().equals(bookingData.getPk())) {
					// keep the driver id of the current active booking
					long driverId = activeBooking.getDriverId();
					activeBooking = bookingData;
					activeBooking.setDriverId(driverId);

					activeBooking.updateInDatabase();
				} else {
					Logger.logError("Booking PK's are different. Cannot replace the active booking with different booking");
				}
			} else {
				Logger.logError("No active booking running, nothing to be replaced");
			}
		}
	}

	public BookingData getActiveBooking() {
		return activeBooking;
	}

	/**
	 * Returns 0 when there is no booking. applyPhaseChange lets phase 15 start from 0 or 10.
	 */
	public int getActivePhase() {
		return activeBooking != null ? activeBooking.getPhase() : 0;
	}

	/**
	 * If a booking is already active, setActiveBooking refuses the loaded one and the current
	 * booking stays. Listeners are notified with the current phase in every case.
	 */
	public void restoreActiveBooking(DriverProfileData driverProfile) {
		BookingData bookingData = BookingData.loadActiveBooking(driverProfile.getId());

		if (bookingData != null) {
			Logger.logDebug("restored active booking " + bookingData.getBookingKey() + ", phase: " + PhaseNames.getName(bookingData.getPhase()));
		} else {
			Logger.logDebug("No active booking found to be restored.");
		}

		setActiveBooking(bookingData);
		notifyActiveBookingChanged();
	}

	/**
	 * Requests a new phase change to the given new phase. If there is another phase change pending, will be queued.
	 * Phase change is done in a separate thread.
	 *
	 * @param bookingData the booking to request change for
	 * @param newPhase newPhase to be changed to
	 * @param param optional parameter for updating certain fields
	 */
	public void requestPhaseChange(BookingData bookingData, int newPhase, Object param) {
		// The logged "old phase" is the active booking's phase, which may belong to a different
		// booking than the one passed in.
		String phaseLog = "Phase update requested, old phase: " + PhaseNames.getName(getActivePhase()) + ", new phase: "
				+ PhaseNames.getName(newPhase) + " on " + bookingData.getBookingKey() + ". param: " + param;
        Logger.logInfo(phaseLog);

		// The lock serializes requests. For example, if 20 and then 30 are requested quickly, 20
		// starts, 30 is queued, and processNextPhaseRequest applies 30 later. Before-listeners
		// fire only for the request that starts a run.
		synchronized (instance) {
			if (phaseUpdateInProgress) {
				Logger.logDebug("Queuing the request for " + bookingData.getBookingKey());
				PhaseRequest phaseRequest = new PhaseRequest(this, bookingData, newPhase, param);
				pendingPhaseRequests.add(phaseRequest);
			} else {
				// Notify listener before state change
				notifyBeforePhaseChange();

				// For an accepted change, applyPhaseChange does not clear this flag itself. Later
				// requests stay queued until processNextPhaseRequest is called.
				phaseUpdateInProgress = true;
				applyPhaseChange(bookingData, newPhase, param);
			}
		}
	}

	/**
	 * Performs the actual phase change request to server and changes the local booking phase.
	 *
	 * @param bookingData the booking to apply change to
	 * @param newPhase the new phase to be set
	 * @param param optional parameter
	 */
	private void applyPhaseChange(BookingData bookingData, int newPhase, Object param) {
		// Each switch case lists the phases the booking may leave from. For example, 40 is allowed
		// from 20 or 30, and 100 is allowed from 40, 45, 50, 60 or 110. Only 40, 70, 75, 100 and
		// 110 forward param; the others send null.
		boolean phaseAllowed = false;
		int oldPhase = bookingData.getPhase();

		// A request for the phase the booking already has is a no-op, but the queue still advances
		// so waiting requests are not stuck.
		if (oldPhase == newPhase) {
            Logger.logInfo("Phase of the booking not changed, ignoring the change request for "+bookingData.getBookingKey());
			processNextPhaseRequest();
		} else {
			// Phases 60 and 0 have no case in the switch below, so after this log they fall
			// through as rejected.
			if (newPhase == 60 || newPhase == 0) {
				Logger.logError("Invalid phase transition, requested newPhase = " + PhaseNames.getName(newPhase));
			}

			switch (newPhase) {
				case 15:
					if (oldPhase == 10 || oldPhase == 0) {
						sendPhaseRequest(bookingData, newPhase, null);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 20:
					if (oldPhase == 15) {
						sendPhaseRequest(bookingData, newPhase, null);
						EventData.createAndSave(application.getString(R.string.event_log_booking_handling_started_fmt, bookingData.getBookingKey()));
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 30:
					if (oldPhase == 20) {
						sendPhaseRequest(bookingData, newPhase, null);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 40:
					if (oldPhase == 20 || oldPhase == 30) {
						sendPhaseRequest(bookingData, newPhase, param);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 45:
					if (oldPhase == 40) {
						sendPhaseRequest(bookingData, newPhase, null);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 50:
					if (oldPhase == 40 || oldPhase == 45) {
						sendPhaseRequest(bookingData, newPhase, null);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 55:
					if (oldPhase == 40 || oldPhase == 45) {
						sendPhaseRequest(bookingData, newPhase, null);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 70:
					if (oldPhase == 20 || oldPhase == 30) {
						sendPhaseRequest(bookingData, newPhase, param);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 75:
					if (oldPhase == 15 || oldPhase == 20 || oldPhase == 30) {
						sendPhaseRequest(bookingData, newPhase, param);
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				// Phases 80 and 81 have no check on the previous phase.
				case 80:
					sendPhaseRequest(bookingData, newPhase, null);
					phaseAllowed = true;
					break;

				case 81:
					sendPhaseRequest(bookingData, newPhase, null);
					phaseAllowed = true;
					break;

				case 100:
					if (oldPhase == 40 || oldPhase == 45 || oldPhase == 50 || oldPhase == 60 || oldPhase == 110) {
						sendPhaseRequest(bookingData, newPhase, param);
						EventData.createAndSave(application.getString(R.string.event_log_booking_handling_completed_fmt, bookingData.getBookingKey()));
						phaseAllowed = true;
					} else {
						Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;

				case 110:
					if (oldPhase == 40 || oldPhase == 45 || oldPhase == 50 || oldPhase == 60) {
						sendPhaseRequest(bookingData, newPhase, param);
						EventData.createAndSave(application.getString(R.string.event_log_booking_handling_payment_failed_fmt, bookingData.getBookingKey()));
						phaseAllowed = true;
					} else {
                        Logger.logError("Invalid phase: " + PhaseNames.getName(oldPhase));
					}
					break;
			}

			// On rejection, listeners hear of it only when the booking is the active one or the
			// target is an active code. For example, asking for 30 on an active booking in phase
			// 15 gives onUpdatesStopped, then onStateChangeFailed, then the next queued request.
			if (!phaseAllowed) {
				// Lets filter out some possible cases where this doesn't concern us, those should be handled by other errors, not phase error
				if ((hasActiveBooking() && activeBooking.getPk().equals(bookingData.getPk())) || StatusCodeSets.isActiveCode(newPhase)) {
					notifyAfterPhaseChange();
					notifyPhaseError("Invalid booking phase change requested");
				}

				processNextPhaseRequest();
			}
		}
	}

	/**
	 * If there are pending requests in the queue, this will remove the next one
	 * and apply it. Otherwise this will mark that there are no active phase
	 * changes happening.
	 *
	 * If there is a next phase pending, this does NOT notify afterPhaseChange
	 * listeners.
	 */
	final void processNextPhaseRequest() {
		// The next request is taken under the lock but applied outside it. If that request is
		// accepted, the flag stays true for the task that is now running.
		PhaseRequest phaseRequest = null;
		synchronized (instance) {
			if (phaseUpdateInProgress && pendingPhaseRequests.size() > 0) {
				phaseRequest = (PhaseRequest) pendingPhaseRequests.remove(0);
			} else {
				// End of the queue
				phaseUpdateInProgress = false;
			}
		}

		if (phaseRequest != null) {
			applyPhaseChange(phaseRequest.booking, phaseRequest.newPhase, phaseRequest.param);
		}
	}

	/**
	 * Decides the server flag passed to BookingPhaseTask. For example, 80 gives false and 20 gives
	 * true, because every phase not listed returns true.
	 */
	public static boolean needsServerRequest(int newPhase) {
		switch (newPhase) {
			case 0:
			case 10:
			case 15:
			case 50:
			case 55:
			case 60:
			case 80:
			case 81:
			case 110:
				return false;
		}
		return true;
	}

	/**
	 * The task receives the booking's pk rather than the object, together with the driver key and
	 * the server flag from needsServerRequest.
	 */
	private void sendPhaseRequest(BookingData bookingData, int newPhase, Object param) {
		Logger.logInfo(String.format("Requesting new phase: %s (old: %s), booking: %s, param: %s",
				PhaseNames.getName(newPhase), PhaseNames.getName(bookingData.getPhase()), bookingData.getBookingKey(), param));

		// Started through AppUtils.execute, with this manager passed to the task.
		AppUtils.execute(new BookingPhaseTask(this, bookingData.getPk(), needsServerRequest(newPhase), DriverStateManager.getInstance(application).getDriverKey(), newPhase, param));
	}

	/**
	 * Reports the phase of the active booking, or 0 when there is none.
	 */
	final void notifyActiveBookingChanged() {
		notifyPhaseChanged(getActivePhase());
	}

	/**
	 * Each listener's exception is caught and logged, so one failing callback does not stop the
	 * others.
	 */
	private void notifyPhaseChanged(int newPhase) {
		for (int i = 0; i < activeBookingListeners.size(); i++) {
			BookingStateListener listener = (BookingStateListener) activeBookingListeners.get(i);
			try {
				listener.onStateChanged(newPhase, activeBooking);
			} catch (Exception e) {
				Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
			}
		}
	}

	/**
	 * Passes the current activeBooking, which may be null, and catches each listener's exception
	 * separately.
	 */
	void notifyPhaseError(String error) {
		for (int i = 0; i < activeBookingListeners.size(); i++) {
			try {
				((BookingStateListener) activeBookingListeners.get(i)).onStateChangeFailed(activeBooking, error);
			} catch (Exception e) {
				Logger.logError("Error in running listener error-callback, listener holding class: " + ((BookingStateListener) activeBookingListeners.get(i)).getClass().getName());
			}
		}
	}

	/**
	 * Passes the active booking's phase as it stands before the change, not the requested phase.
	 */
	private void notifyBeforePhaseChange() {
		notifyBeforeListeners(getActivePhase());
	}

	/**
	 * Like the other notify loops, it iterates by index over the live list without a lock.
	 */
	private void notifyBeforeListeners(int phase) {
		for (int i = 0; i < activeBookingListeners.size(); i++) {
			try {
				((BookingStateListener) activeBookingListeners.get(i)).onUpdatesStarted(phase);
			} catch (Exception e) {
				Logger.logError("Error in running listener pre-callback, listener holding class: " + ((BookingStateListener) activeBookingListeners.get(i)).getClass().getName());
			}
		}
	}

	/**
	 * Sent on rejected changes from applyPhaseChange, with the active phase unchanged.
	 */
	final void notifyAfterPhaseChange() {
		notifyAfterListeners(getActivePhase());
	}

	/**
	 * Each onUpdatesStopped failure is logged with the listener's class name, and the loop goes
	 * on.
	 */
	private void notifyAfterListeners(int phase) {
		for (int i = 0; i < activeBookingListeners.size(); i++) {
			try {
				((BookingStateListener) activeBookingListeners.get(i)).onUpdatesStopped(phase);
			} catch (Exception e) {
				Logger.logError("Error in running listener post-callback, listener holding class: " + ((BookingStateListener) activeBookingListeners.get(i)).getClass().getName());
			}
		}
	}

	/**
	 * Flags 0 means the listener is registered without an immediate callback.
	 */
	public void addActiveBookingListener(BookingStateListener listener) {
		addActiveBookingListener(listener, 0);
	}

	/**
	 * A listener that is already registered is ignored entirely, including the immediate callback
	 * asked for by flag 1.
	 */
	public void addActiveBookingListener(BookingStateListener listener, int flags) {
		if (!activeBookingListeners.contains(listener)) {
			// Added before the optional first callback, so a listener that throws there stays
			// registered.
			activeBookingListeners.add(listener);
			// flag 1: call the listener right away with the current state
			if ((flags & 1) != 0) {
				try {
					listener.onStateChanged(getActivePhase(), getActiveBooking());
				} catch (Exception e) {
					Logger.logError("error in callback");
				}
			}
		}
	}

	/**
	 * Matches by equals. A listener that is not present is only logged.
	 */
	public void removeActiveBookingListener(BookingStateListener listener) {
		int index = activeBookingListeners.indexOf(listener);

		if (index != -1) {
			activeBookingListeners.remove(index);
		} else {
			Logger.logError("OnActiveBookingPhaseChangeListener not found.");
		}
	}

	/**
	 * Returns -1 for null. Otherwise it inserts, fires insert event 0, and then reads the local id
	 * set by the insert.
	 */
	public long saveBooking(BookingData bookingData) {
		long result = -1;
		if (bookingData != null) {
			bookingData.insertIntoDatabase();
			dispatchBookingEvent(0, bookingData);
			result = bookingData.getLocalId();
		}
		return result;
	}

	/**
	 * Updates the booking in the database and notifies the update listeners.
	 *
	 * @param bookingData the booking to save
	 * @param makeNoise true if notification noise should be played
	 * @return insertion result
	 */
	public long updateBooking(BookingData bookingData, boolean makeNoise) {
		// The lock on the DAO singleton is the same one applyBookingFilter takes, so a save cannot
		// interleave with a filtered delete.
		long result = -1;

		if (bookingData != null) {
			boolean changedActive = false;
			synchronized (BookingDao.getInstance(application)) {
				// sanity check
				int phase = bookingData.getPhase();
				// Phase 0 is only logged; the booking is still saved.
				if (phase == 0) {
					Logger.logError("updated booking doesn't have booking phase set, phase=" + phase);
				}

				bookingData.saveToDatabase();

				// For the active booking, replaceActiveBooking swaps the object and writes it to
				// the database a second time.
				if (hasActiveBooking()) {
					if (bookingData.getPk().equals(getActiveBooking().getPk())) {
						replaceActiveBooking(bookingData);
						changedActive = true;
					}
				}
			}

			// Sound and listener callbacks run after the DAO lock is released.
			if (makeNoise) {
				try {
					WebnetApplication.playSound(1);
					Logger.logDebug("Playing BOOKING_UPDATE-sound");
				} catch (Exception e) {
					Logger.logError("error in playing BOOKING_UPDATE-sound");
				}
			}
			if (changedActive) {
				notifyActiveBookingChanged();
			}

			// Update event 2 fires for every non-null booking, whether or not it is the active
			// one.
			dispatchBookingEvent(2, bookingData);

			result = bookingData.getLocalId();

			if(!MainActivity.isVisible()) {
				Logger.logDebug("MainActivity not visible");
				if(bookingData != null){
					// A payment notification is shown only while MainActivity is not visible and
					// the phase is 110 or 55.
					int phase = bookingData.getPhase();
					// Alert driver!
					if(phase == 110 || phase == 55) {
						Logger.logDebug("MainActivity not visible and booking post payment failed or delayed --> create a notification for driver");
						// dispatch notification
						showPaymentNotification(bookingData);
					}
				} else {
					Logger.logWarn("Wasn't able to load the booking '"+bookingData.getBookingKey()+"' from the database");
				}
			}
		}
		return result;
	}

	/**
	 * Removes the given booking and notifies the booking listeners on success.
	 * @param bookingData the booking to remove
	 * @return true if the booking was removed
	 */
	public boolean removeBooking(BookingData bookingData) {
		// removeBooking returns false for null without touching the database.
		boolean result = false;

		if (bookingData != null) {
            // The deleted event fires only when deleteFromDatabase reports success.
            if((result = bookingData.deleteFromDatabase()) == true) {
                dispatchBookingEvent(1, bookingData);
            }
		}
		return result;
	}

	/**
	 * Event codes are 0 inserted, 1 deleted, 2 updated, 3 refresh requested and 4 refreshed.
	 * Unknown codes do nothing, and code 4 is sent with a null booking.
	 */
	void dispatchBookingEvent(int event, BookingData bookingData) {
		// Listeners run in registration order, and each one's exception is caught separately.
		for (int i = 0; i < bookingEventListeners.size(); i++) {
			BookingUpdateListener listener = (BookingUpdateListener) bookingEventListeners.get(i);
			switch (event) {
				case 0:
					try {
						listener.onBookingInserted(bookingData);
					} catch (Exception e) {
						Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
					}
					break;
				case 1:
					try {
						listener.onBookingDeleted(bookingData);
					} catch (Exception e) {
						Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
					}
					break;
				case 2:
					try {
						listener.onBookingUpdated(bookingData);
					} catch (Exception e) {
						Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
					}
					break;
				case 3:
					try {
						listener.onSyncStarted();
					} catch (Exception e) {
						Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
					}
					break;
				case 4:
					try {
						listener.onSyncFinished();
					} catch (Exception e) {
						Logger.logError("Error in running listener callback, listener holding class: " + listener.getClass().getName());
					}
					break;
			}
		}
	}

	/**
	 * Run BookingUpdateListener.onSyncFinished() on all update listeners.
	 */
	public void notifyEventListenersRefresh() {
		dispatchBookingEvent(4, null);
	}

	/**
	 * Adds a BookingUpdateListener
	 *
	 * @param listener listener to add
	 */
	public void addBookingEventListener(BookingUpdateListener listener) {
		if (!bookingEventListeners.contains(listener)) {
			bookingEventListeners.add(listener);
		}
	}

	/**
	 * Removes a BookingUpdateListener.
	 *
	 * @param listener the listener to remove
	 */
	public void removeBookingEventListener(BookingUpdateListener listener) {
		int index = bookingEventListeners.indexOf(listener);
		if (index != -1) {
			bookingEventListeners.remove(index);
		}
	}

	/**
	 * Applies the filter attribute.
	 * @param driverProfile
	 * @param filter
	 */
	public void applyBookingFilter(DriverProfileData driverProfile, String filter) {
		// Filter keywords are matched as substrings. For example, "active,completed" deletes the
		// driver's active and completed bookings and keeps the cancelled ones. A null filter, or
		// one with none of the keywords, deletes all of the driver's bookings.
		synchronized (BookingDao.getInstance(application)) {
			boolean checkHistory = true;

			if (filter != null) {
				// handle filters
				if (filter.contains("active")) {
					BookingData.deleteBookings(driverProfile.getId(), StatusCodeSets.activeCodes);
					checkHistory = false;
				}

				if (filter.contains("completed")) {
					BookingData.deleteBookings(driverProfile.getId(), StatusCodeSets.completedCodes);
					checkHistory = false;
				}

				if (filter.contains("cancelled")) {
					BookingData.deleteBookings(driverProfile.getId(), StatusCodeSets.cancelledCodes);
					checkHistory = false;
				}
			}

			if (checkHistory) {
				BookingData.deleteAllBookings(driverProfile.getId());
			}
		}
	}

	/**
	 * Status 1 counts as success. The local delete in applyBookingFilter runs only after a
	 * successful response, so a failed request leaves stored bookings untouched.
	 */
	public ApiResult downloadBookings(String accessToken, DriverProfileData driverProfile, String filter, boolean applyFilter) {
		ApiResult apiResult = new ApiResult();
		DriverApi api = DriverApi.getInstance(application);
		try {
			apiResult = api.getBookings(accessToken, filter);

			if (apiResult.getStatus() == 1) {
				JSONArray bookingsArray = apiResult.getJson().getJSONArray("bookings");

				if (applyFilter) {
					applyBookingFilter(driverProfile, filter);
				}

				// import the bookings to database
				Logger.logDebug("Importing downloaded bookings: " + bookingsArray.length() + " items");

				for (int i = 0; i < bookingsArray.length(); i++) {
					JSONObject bookingJson = bookingsArray.getJSONObject(i);
					// Each downloaded booking is stamped with the driver id and saved. For an
					// active phase, setActiveBooking refuses it while another booking is already
					// active.
					BookingData bookingData = new BookingData(bookingJson);
					bookingData.setDriverId(driverProfile.getId());
					bookingData.saveToDatabase();

					if (StatusCodeSets.isActiveCode(bookingData.getPhase())) {
						Logger.logDebug("active booking #: " + bookingData.getBookingKey());
						ActiveBookingManager.getInstance(application).setActiveBooking(bookingData);
					}
				}

				Logger.logDebug("Import completed");
			} else {
				Logger.logError("Failed to get bookings: " + apiResult.getStatus());
			}
		} catch (Exception e) {
			// Any exception ends the import. The caller receives the result from getBookings, or
			// the empty ApiResult if that call threw.
			Logger.logError("Exception?");
		}

		return apiResult;
	}

	/**
	 * Runs a FetchUpdatedBookingTask with the given pk, driver id and sound flag.
	 */
	public void fetchBookingAsync(String bookingPk, long driverId, boolean makeNoise) {
		AppUtils.execute(new FetchUpdatedBookingTask(this, bookingPk, driverId, makeNoise));
	}

	/**
	 * Does nothing unless a driver is logged in, and fetches without sound.
	 */
	void refreshActiveFromServer(String bookingPk, String bookingKey) {
		Logger.logDebug("");

		DriverStateManager driverState = DriverStateManager.getInstance(application);
		if (driverState.isLoggedIn()) {
			fetchBookingAsync(bookingPk, driverState.getDriverId(), false);
		}
	}

	public boolean isUpdatePending() {
		return updatePending;
	}

	/**
	 * Allows one update post at a time. It returns true and starts PostBookingWithFlagTask when
	 * none is pending, and returns false when one is.
	 */
	public boolean requestUpdate(BookingData booking, boolean confirm) {
		boolean rv = false;

		synchronized (instance) {
			if (!updatePending) {
				PostBookingWithFlagTask sender = new PostBookingWithFlagTask(this, booking, confirm);
				AppUtils.execute(sender, (Void) null);
				updatePending = true;
				rv = true;
			} else {
				Logger.logError("update request already pending for the (active) booking: " + booking.getBookingKey());
			}
		}

		return rv;
	}

	/**
	 * Same guard as requestUpdate, using refreshPending and a PostFareUpdateTask.
	 */
	public boolean requestRefresh(BookingData booking) {
		boolean rv = false;

		synchronized (instance) {
			if (!refreshPending) {
				PostFareUpdateTask sender = new PostFareUpdateTask(this, booking);
				AppUtils.execute(sender, (Void) null);
				refreshPending = true;
				rv = true;
			} else {
				Logger.logError("update request already pending for the (active) booking: " + booking.getBookingKey());
			}
		}

		return rv;
	}

	/**
	 * Takes the wake lock before fetching. A booking that already exists locally is only logged,
	 * and the fetch goes ahead either way.
	 */
	public void handleRedispatch(String pk, JSONObject extraData, long driverId) {
		WebnetApplication app = WebnetApplication.requireInstance();

		app.acquireWakeLock();

		if (hasBookingWithPk(pk)) {
			Logger.logInfo("Received a re-dispatched booking, bookingPk = " + pk);
		}

		BookingFetchRequest fetchRequest = new BookingFetchRequest(this);
		fetchRequest.pk = pk;

		// With extraData present, a missing "mode" defaults to 10 and a missing "timeout" to 20.
		// Without it, applyOverrides keeps the request's default.
		if (extraData != null) {
			fetchRequest.applyOverrides = true;
			fetchRequest.bookingMode = JsonUtils.getInt(extraData, "mode", 10);
			fetchRequest.timeout = JsonUtils.getInt(extraData, "timeout", 20);
		}

		AppUtils.execute(new FetchBookingTask(this, driverId), fetchRequest);
	}

	/**
	 * The title and text depend on the phase: 110 appends the payment-failed string, and 55 swaps
	 * the title and appends a suggestion.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void showPaymentNotification(BookingData bookingData) {
		Logger.logDebug("");
		String title = WebnetApplication.requireInstance().getResources().getString(R.string.app_name);
		int phase = bookingData.getPhase();
		String desc = bookingData.getBookingKey();
		if(phase == 110){
			desc += " "+application.getString(R.string.booking_payment_failed);
		}else if(phase == 55){
			title = application.getString(R.string.booking_payment_payment_processing_delayed);
			desc += " "+application.getString(R.string.booking_payment_payment_processing_delayed_suggestion);
		} else {
			Logger.logWarn("Shouldn't be here if payment is not pending or failed");
		}
		Notification notif = new Notification(R.drawable.ic_stat_notification_main_service, null, System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;

		// Launch UI
		Intent intent = new Intent(application, BookingDetailsActivity.class);
		intent.putExtra("booking_id", bookingData.getPk());

		PendingIntent contentIntent;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
		// booking_id extra each time.
		contentIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notif.contentIntent = contentIntent;
		// On API 16 and above the priority field is used; on API 11 to 15 the high-priority flag
		// is used instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notif.priority = Notification.PRIORITY_MAX;
			} else {
				notif.flags |= Notification.FLAG_HIGH_PRIORITY;
			}
		}


		// Set title and other info
		notif.setLatestEventInfo(application, title, desc, contentIntent);

		NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 2 makes each payment notification replace the previous one.
		nm.notify(2, notif);
	}

	/**
	 * EventBus delivers this on the main thread. Only overrides that the new office settings
	 * forbid are cleared.
	 */
	public void onEventMainThread(OfficeUpdatedEvent evt) {
		Logger.logDebug("Received new office settings.");

		OfficeSettingsData settings = evt.hasUpdatedOffice() ? evt.getUpdatedOffice().getSettings() : null;
		if(evt.hasUpdatedOffice() && activeBooking != null){
			boolean save = false;
			if(!settings.isAllowDriverOverrideDistance() && activeBooking.hasOverriddenDistance()){
				// clear overridden distance
				activeBooking.setOverriddenDistance(null);
				save = true;
			}
			if(!settings.isAllowDriverOverrideDuration() && activeBooking.hasOverriddenDuration()){
				// clear overridden duration
				activeBooking.setOverriddenDuration(null);
				save = true;
			}
			if(!settings.isAllowDriverOverridePrice() && activeBooking.hasOverriddenPrice()){
				// clear overridden price
				activeBooking.setOverriddenPrice(null);
				save = true;
			}
			// Saves through updateBooking without sound, and only when something changed, which
			// also notifies active-booking and update listeners.
			if(save){
				Logger.logDebug("at least some of the active booking overridden values removed");
				updateBooking(activeBooking, false);
			}
		}
	}
}
