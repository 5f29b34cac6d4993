/*
 * Fills the event screen from the EventData parcel stored under the "event" argument. It shows the
 * date to the second, the event text, and a type-and-status line formatted from a string resource.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.AppUtils;

/**
 * Shows one event-log entry passed as the "event" argument: date, text, type and status.
 */
public class EventFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.event_fragment;
    }

    @Override
    protected void initViews(View view) {
        // The argument must hold an event, because each getter below is called on it without a
        // check.
        EventData event = getArguments().getParcelable("event");

        TextView dateView = (TextView) view.findViewById(R.id.event_date);
        // A missing date hides its view rather than leaving a blank line.
        if (event.getDate() != null) {
            dateView.setText(AppUtils.formatDate(event.getDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
        } else {
            dateView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.event_text)).setText(event.getEvent());
        ((TextView) view.findViewById(R.id.event_type_status)).setText(
                getString(R.string.event_type_status_fmt, event.getType(), event.getStatus()));
    }
}
