/*
 * Binds booking rows from a database cursor into booking_list_entry views for a
 * BookingListFragment. newView inflates and styles a row; bindView reads the date and phase
 * columns directly, builds a BookingData from the same cursor row for the address and key, and
 * colors the active booking's row differently. The owner's bookingManager decides which row is
 * highlighted.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.AppUtils;

public class BookingListAdapter extends CursorAdapter {

    final BookingListFragment owner;

    public BookingListAdapter(BookingListFragment owner,Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.owner=owner;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are looked up by name on every bind; if the cursor lacks date or booking_phase,
        // getColumnIndex returns -1.
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        int phase = cursor.getInt(cursor.getColumnIndex("booking_phase"));

        TextView timeText = (TextView) view.findViewById(R.id.time);
        TextView locationText = (TextView) view.findViewById(R.id.location);
        TextView keyText = (TextView) view.findViewById(R.id.booking_key);
        ImageView warningImage = (ImageView) view.findViewById(R.id.warningIcon);

        // The relative time is computed against the clock at bind time, so it only changes when
        // the row is bound again, for example after refreshList calls notifyDataSetChanged.
        timeText.setText(AppUtils.formatRelativeTime(System.currentTimeMillis(), date));
        BookingData booking = new BookingData(cursor);
        locationText.setText(booking.getPickupLocation().getAddress());

        // Only phase 110 shows the warning icon; INVISIBLE rather than GONE keeps the row layout
        // the same for every phase.
        if (phase == 110) {
            warningImage.setVisibility(View.VISIBLE);
        } else {
            warningImage.setVisibility(View.INVISIBLE);
        }

        // A null or empty key hides the label while it still holds its space.
        if (TextUtils.isEmpty(booking.getBookingKey())) {
            keyText.setVisibility(View.INVISIBLE);
        } else {
            keyText.setVisibility(View.VISIBLE);
            keyText.setText(booking.getBookingKey());
        }

        // Finally change the color if this is the active booking
        int backgroundColorId = R.color.background;
        int textColorId = R.color.A;
        // Defaults are set on every bind because recycled views keep the last colors applied; only
        // a row whose primary key equals the active booking's gets the highlight colors.
        if (owner.bookingManager.hasActiveBooking()) {
            BookingData activeBooking = owner.bookingManager
                    .getActiveBooking();
            if (activeBooking != null
                    && activeBooking.getPk().equals(
                    booking.getPk())) {
                backgroundColorId = R.color.buttonWhiteDark;
                textColorId = R.color.D;
            }
        }

        view.setBackgroundColor(owner.getResources().getColor(backgroundColorId));
        locationText.setTextColor(owner.getResources().getColor(textColorId));
        timeText.setTextColor(owner.getResources().getColor(textColorId));
        keyText.setTextColor(owner.getResources().getColor(textColorId));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // when the view will be created for the first time,
        // we need to tell the adapters, how each item will look
        LayoutInflater inflater = LayoutInflater.from(context);
        View retView = inflater.inflate(
                R.layout.booking_list_entry, null);
        // Styling happens once per inflated view; on reuse, bindView only changes text, visibility
        // and colors.
        AppUtils.applyStyles(mContext, (ViewGroup)retView);

        return retView;
    }
}
