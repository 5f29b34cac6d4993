/*
 * Shows CancelReason entries for a CancelReasonFragment and turns a tap into the host activity's
 * result. getView fills each row with its message and tags it with its position; onClick reads
 * that tag back, puts the reason's id and message into the result Intent with RESULT_OK, and
 * finishes the activity.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;

public class CancelReasonAdapter extends ArrayAdapter implements View.OnClickListener {

    final CancelReasonFragment owner;
    protected Context context;
    protected ArrayList reasons;
    protected WebnetApplication app;

    public CancelReasonAdapter(CancelReasonFragment owner, Activity activity, int res, ArrayList reasons) {
        super(activity, res, reasons);

        this.owner=owner;
        this.reasons = reasons;
        this.context = activity;
        this.app = (WebnetApplication) activity.getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The list is raw, so every element must be a CancelReason or this cast throws
        // ClassCastException.
        CancelReason message = (CancelReason)reasons.get(position);

        if (null == row) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.booking_reason_select_list_entry, null);
            AppUtils.applyStyles(app, (ViewGroup)row);
        }

        TextView txtView = (TextView)row.findViewById(R.id.label);
        txtView.setText(message.getMessage());

        // One listener, this adapter, serves every row, so the position is stored on the row; a
        // recycled row gets its tag overwritten here, so a tap maps to the reason that row
        // currently shows.
        row.setTag(R.id.tag_key_position, position);

        row.setOnClickListener(this);

        return row;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer)view.getTag(R.id.tag_key_position);

        CancelReason message = (CancelReason)reasons.get(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("reason_id", message.getId());
        returnIntent.putExtra("reason_message", message.getMessage());
        owner.activity.setResult(Activity.RESULT_OK, returnIntent);
        owner.activity.finish();
    }
}
