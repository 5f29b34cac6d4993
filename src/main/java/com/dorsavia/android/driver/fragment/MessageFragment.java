/*
 * Fills the message screen from the MessageData parcel under the "message" argument. Sender and
 * text are always set. The date and booking lines are hidden when their values are missing, so no
 * blank rows appear.
 */
package com.dorsavia.android.driver.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.MessageData;
import com.cylavik.util.AppUtils;

/**
 * Shows one message passed as the "message" argument: sender, date, text and the booking it
 * belongs to, if any.
 */
public class MessageFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.message_fragment;
    }

    @Override
    protected void initViews(View view) {
        // The argument must hold a message, because its getters are called without a check.
        MessageData message = getArguments().getParcelable("message");

        ((TextView) view.findViewById(R.id.message_sender)).setText(message.getSenderName());
        ((TextView) view.findViewById(R.id.message_text)).setText(message.getText());

        TextView dateView = (TextView) view.findViewById(R.id.message_date);
        // The date uses minute precision, the same pattern as the subtitles of the context message
        // list.
        if (message.getDate() != null) {
            dateView.setText(AppUtils.formatDate(message.getDate().getTime(), "yyyy-MM-dd HH:mm"));
        } else {
            dateView.setVisibility(View.GONE);
        }

        TextView bookingView = (TextView) view.findViewById(R.id.message_booking);
        // TextUtils.isEmpty treats both a null and an empty booking key as no booking, and either
        // one hides the line.
        if (!TextUtils.isEmpty(message.getBookingPk())) {
            bookingView.setText(getString(R.string.message_booking_fmt, message.getBookingPk()));
        } else {
            bookingView.setVisibility(View.GONE);
        }
    }
}
