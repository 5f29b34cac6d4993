/*
 * Abstract screen for choosing a cancel reason: a subclass fills reasons in loadReasons and may
 * override the header and abort texts. initViews loads the reasons before building the
 * CancelReasonAdapter over the same list; choosing a reason is handled in the adapter, while the
 * cancel button ends the activity with RESULT_CANCELED.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;

import java.util.ArrayList;

public abstract class CancelReasonFragment extends BaseFragment implements View.OnClickListener {

    protected ArrayList reasons = new ArrayList();
    protected CancelReasonAdapter cancelReasonAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_reason_select_fragment;
    }

    protected String getHeaderTitle() {
        return getString(R.string.active_booking_cancel_header_title);
    }

    protected String getAbortButtonText() {
        return getString(R.string.active_booking_cancel_button_abort);
    }

    @Override
    public void initViews(View rootView) {
        // Must run before the adapter is built; the adapter holds this same list, so reasons added
        // later show up only after notifyDataSetChanged on cancelReasonAdapter.
        loadReasons();

        ((TextView) rootView.findViewById(R.id.title)).setText(getHeaderTitle());

        ((TextView) rootView.findViewById(R.id.button_cancel)).setText(getAbortButtonText());

        ListView lv = (ListView) rootView.findViewById(R.id.list);
        cancelReasonAdapter = new CancelReasonAdapter(this, activity, 0,
                reasons);
        lv.setAdapter(cancelReasonAdapter);

        int[] clickViews = new int[]{
                R.id.button_cancel,
        };

        for (int viewId : clickViews) {
            rootView.findViewById(viewId).setOnClickListener(this);
        }

        // list_container is made visible only once the list has its adapter.
        rootView.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();

                break;
        }
    }

    protected abstract void loadReasons();
}
