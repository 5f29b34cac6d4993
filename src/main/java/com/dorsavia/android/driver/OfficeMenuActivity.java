package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeStageEvent;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.ActivityLauncher;

/**
 * Menu showing office counts per stage; its buttons open OfficeRequestListActivity.
 */
public class OfficeMenuActivity extends BaseActivity {

    protected View.OnClickListener menuClickListener = new OfficeMenuClickListener(this);

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set view
        setContentView(R.layout.office_menu_activity);

        // Attach button listeners
        for (int key : new int[]{
                R.id.button_office_hunting,
                R.id.button_office_joining,
                R.id.button_office_joined,
                R.id.button_join,
        }) {
            View v = findViewById(key);
            if (v != null) {
                // Buttons missing from the layout are skipped.
                v.setOnClickListener(menuClickListener);
            }
        }

        // Show initial counts
        refreshStageCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stages changed while the menu was behind (the driver's own actions) are counted again.
        refreshStageCounts();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the office request list for the selected mode.
     *
     * @param type list mode
     */
    protected void showRequestList(int type) {
        Intent intent = new Intent();
        // Read as "mode" by OfficeRequestListActivity, which accepts 0 to 2 and finishes on any
        // other value.
        intent.putExtra("mode", type);
        ActivityLauncher.startWithIntent(this, OfficeRequestListActivity.class, intent);
        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
    }

    /**
     * Called by event bus. Refresh stage counts.
     *
     * @param event office stage count event
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(OfficeStageEvent event) {
        // Called reflectively by the event bus, which matches on this method name.
        updateStageCounts(event);
    }

    /**
     * Refreshes stage counts from stored data.
     */
    protected void refreshStageCounts() {
        updateStageCounts(null);
    }

    // helpers -------------------------------------------------------------------------------------

    /**
     * Update sum of all the offices for certain state.
     *
     * @param event office stage count event
     */
    protected void updateStageCounts(OfficeStageEvent event) {

        // in case we passed nothing - soft-fetch directly
        if (event == null) {
            // Without an event, the counts are read from local storage for the current driver.
            // Stage codes are 4 hunting, 3 joining and 2 joined.
            event = new OfficeStageEvent();
            event.setHuntingCount(OfficeData.countByStage(DriverStateManager
                    .getInstance(WebnetApplication.getInstance()).getDriverId(), 4));
            event.setJoiningCount(OfficeData.countByStage(DriverStateManager
                    .getInstance(WebnetApplication.getInstance()).getDriverId(), 3));
            event.setJoinedCount(OfficeData.countByStage(DriverStateManager
                    .getInstance(WebnetApplication.getInstance()).getDriverId(), 2));
        }

        // grab all the counts
        int huntingCount = event.getHuntingCount();
        int joiningCount = event.getJoiningCount();
        int joinedCount = event.getJoinedCount();

        // update views
        showMessage(Integer.valueOf(R.id.office_hunting_count), String.valueOf(huntingCount));
        showMessage(Integer.valueOf(R.id.office_joining_count), String.valueOf(joiningCount));
        showMessage(Integer.valueOf(R.id.office_joined_count), String.valueOf(joinedCount));

        // highlight buttons
        LinearLayout layLayout = (LinearLayout) findViewById(R.id.button_office_hunting);
        // Highlighted only when the count is non-zero.
        layLayout.setBackgroundResource(
                huntingCount == 0 ? R.drawable.menu_button_selector : R.drawable.menu_button_selector_highlight);
        layLayout = (LinearLayout) findViewById(R.id.button_office_joined);
        layLayout.setBackgroundResource(
                joinedCount == 0 ? R.drawable.menu_button_selector : R.drawable.menu_button_selector_highlight);
    }
}
