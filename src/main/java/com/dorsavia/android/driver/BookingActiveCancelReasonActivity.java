/*
 * Shows the reason layout for cancelling an active booking; BookingDetailsActivity starts it with
 * request code 3 and reads "reason_id" from an OK result.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;

public class BookingActiveCancelReasonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_active_cancel_reason_activity);
    }
}
