/*
 * Lets the driver pick a template or write a custom message and returns the choice through the
 * activity result. A template is returned as "type" 0 with "message_id"; custom text as "type" 1
 * with "message". Cancels and empty text return RESULT_CANCELED.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.SendSmsCallback;
import com.dorsavia.android.driver.core.BaseActivity;

/**
 * Picks a message to send for a booking and returns it as the result
 */
public class BookingSendSMSActivity extends BaseActivity implements SendSmsCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_send_sms_activity);
    }

    @Override
    public void onCancelled() {
        // Only sets the canceled result; unlike the other callbacks it does not finish the
        // activity.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onTemplateMessage(int message) {
        Bundle data = new Bundle();
        data.putInt("type",0);
        data.putInt("message_id",message);

        // we are finished, lets not reset the result
        setResult(RESULT_OK,new Intent().putExtras(data));
        finish();
    }

    @Override
    public void onCustomMessage(String message) {
        // Empty custom text is treated as a cancel rather than an OK with an empty message.
        if (message.length() > 0) {
            Bundle data = new Bundle();
            data.putInt("type",1);
            data.putString("message",message);
            setResult(RESULT_OK,new Intent().putExtras(data));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
