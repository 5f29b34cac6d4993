/*
 * Abstract booking list fed by a database cursor that a subclass supplies through getCursorHelper,
 * with getEmptyTextId for the empty-list text. From onResume until onDestroy it hears booking and
 * state events from ActiveBookingManager through BookingChangeAdapter and BookingStateAdapter, and
 * these end in refreshList, which swaps in a fresh cursor and closes the previous helper. Tapping
 * a row stores it in selectedBooking and opens BookingDetailsActivity; an EventBus office update
 * for that booking's office reopens those details.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public abstract class BookingListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Fetched once when the fragment is constructed; BookingListAdapter reads it to find the
     * active booking to highlight.
     */
    protected ActiveBookingManager bookingManager = ActiveBookingManager.getInstance(WebnetApplication.currentInstance());

    private ListView listView;
    private BookingListAdapter adapter = null;

    protected BookingUpdateListener bookingListener = new BookingChangeAdapter(this);
    private BookingStateListener stateListener = new BookingStateAdapter(this);
    private DbCursor cursorHelper;

    /**
     * Set by onItemClick, cleared when the tapped booking can't be found or once an office update
     * has reopened its details.
     */
    BookingData selectedBooking = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_list_fragment;
    }

    @Override
    protected void initViews(View root) {
        // Kept so refreshList or onDestroy can close it later; stays null when the subclass
        // returns none.
        this.cursorHelper = getCursorHelper();

        listView = (ListView) root.findViewById(R.id.list);

        // safe-guard if the cursor helper or the cursor are null
        if (cursorHelper != null && cursorHelper.getCursor() != null) {
            // The adapter exists here only when a cursor was available at creation time;
            // otherwise refreshList makes it.
            adapter = new BookingListAdapter(this, getActivity(),
                    cursorHelper.getCursor(), 0);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(this);
    }

    /**
     * Every insert, delete or update from BookingChangeAdapter lands here and reloads the whole
     * cursor; subclasses can override to react to the single booking.
     */
    protected void onBookingChanged(BookingData booking) {
        refreshList();
    }

    /**
     * Queries again through getCursorHelper; an invalid helper leaves the current cursor, adapter
     * and visibility as they were.
     */
    protected void refreshList() {

        DbCursor newCursorHelper = getCursorHelper();

        // safe-guard if the cursor helper or the cursor are null
        if (newCursorHelper == null || newCursorHelper.getCursor() == null) {
            Logger.logError("received an invalid CursorHelper");
            return;
        }

        Cursor newCursor = newCursorHelper.getCursor();
        Logger.logDebug(getClass().getName() + "cursor item count: " + newCursor.getCount());

        // swapCursor hands back the old cursor without closing it, so the old helper is closed
        // below, only after the adapter has stopped using it. Without a cursor at creation there
        // is no adapter yet, so it is made here.
        if (adapter == null) {
            adapter = new BookingListAdapter(this, getActivity(), newCursor, 0);
            listView.setAdapter(adapter);
        } else {
            adapter.swapCursor(newCursor);
        }
        adapter.notifyDataSetChanged();

        if (cursorHelper!=null)
            cursorHelper.close();

        cursorHelper = newCursorHelper;

        // Visibility follows the adapter count: a cursor with 0 rows hides the list and shows the
        // empty label with getEmptyTextId's text, while 3 rows show the list and hide the empty
        // container.
        if (adapter.getCount() > 0) {
            AppUtils.setViewVisibility(getView(), R.id.list,
                    View.VISIBLE);
            AppUtils.setViewVisibility(getView(), R.id.list_empty_container,
                    View.GONE);
        } else {
            AppUtils.showMessage(getView(), R.id.list_empty_label,
                    getString(getEmptyTextId()));
            AppUtils.setViewVisibility(getView(), R.id.list, View.GONE);
            AppUtils.setViewVisibility(getView(), R.id.list_empty_container,
                    View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners stay registered through pause, so booking events keep refreshing the
        // list until onDestroy removes them.
        if (bookingManager != null) {
            bookingManager.addBookingEventListener(bookingListener);
            bookingManager.addActiveBookingListener(stateListener, 1);
        }
        // in case we were sleeping we may have missed some entries
        // as the database holds all our entries, so we need to check
        // for any changes
        refreshList();
        // Office updates (onEventMainThread) arrive only while resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Listener removal comes first so no later event calls refreshList and opens a helper
        // after the current one is closed.
        if (bookingManager != null) {
            bookingManager.removeBookingEventListener(bookingListener);
            bookingManager.removeActiveBookingListener(stateListener);
        }
        if (cursorHelper!=null)
            cursorHelper.close();
        super.onDestroy();
    }

    /**
     * List item click listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        BookingData booking;
        // The itemId is the adapter's row id, taken from the cursor's _id column, and is looked up
        // together with the current driver's id.
        booking = BookingData.findBooking(DriverStateManager.getInstance(app).getDriverId(), itemId);
        if (booking != null) {
            selectedBooking = booking;
            Intent intent = new Intent(activity, BookingDetailsActivity.class);
            intent.putExtra("booking_id", booking.getPk());
            // The same request code 5 travels in the extras and to startActivityForResult.
            intent.putExtra("request_code", 5);
            activity.startActivityForResult(intent, 5);
            activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
        } else {
            selectedBooking = null;
            Logger.logError("can't find booking!");
        }
    }

    /**
     * Called on the main thread by EventBus, only while resumed; details reopen only when a tapped
     * booking has an office, the event is for that same office and it reports an updated office.
     */
    public void onEventMainThread(OfficeUpdatedEvent event) {
        Logger.logDebug("Received new office settings.");
        if (selectedBooking != null && !TextUtils.isEmpty(selectedBooking.getOfficePk())
                && event.getOfficePk().equals(selectedBooking.getOfficePk())
                && event.hasUpdatedOffice()) {
            Intent intent = new Intent();
            intent.putExtra("booking_id", selectedBooking.getPk());
            ActivityLauncher.startForResult(activity, BookingDetailsActivity.class, 5, intent);
            activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
            selectedBooking = null;
        }
    }

    protected abstract DbCursor getCursorHelper();

    protected abstract int getEmptyTextId();

}
