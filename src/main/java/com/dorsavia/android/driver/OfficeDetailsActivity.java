package com.dorsavia.android.driver;

import android.os.Bundle;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.dialog.ConfirmDialogListener;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

/**
 * Provides office details for selected office.
 */

public final class OfficeDetailsActivity extends BaseActivity implements View.OnClickListener, ConfirmDialogListener {

    // object --------------------------------------------------------------------------------------

    /**
     * Currently loaded office data.
     */
    protected volatile OfficeData office = null;

    // callback implementation ---------------------------------------------------------------------

    /**
     * Activity is being created.
     *
     * @param savedInstanceState activity state data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load view
        setContentView(R.layout.office_details_activity);

        // office details to load
        OfficeData sourceOffice = getIntent().getParcelableExtra("office");

        // in case we're missing data
        if (sourceOffice == null) {
            // Without the office extra, the activity finishes before any listener is attached or
            // any fetch starts.
            Toasts.showErrorText("Missing office data!");
            finish();
        } else {
            // attach button listeners
            for (int key : new int[]{
                    R.id.button_join,
                    R.id.button_leave,
                    R.id.button_accept,
                    R.id.button_deny,
                    R.id.button_cancel,
            }) {
                // No null check: all five buttons must exist in the layout.
                findViewById(key).setOnClickListener(this);
            }

            // check current state
            updateStageViews();

            // load office details in background
            OfficeFetchTask task = new OfficeFetchTask(this, sourceOffice);
            // updateStageViews() ran first with office still null, so the placeholders show until the fetch
            // completes.
            AppUtils.execute(task);
        }
    }

    /**
     * Passive actions for clicks.
     *
     * @param view chosen view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                // Every button first asks for confirmation, using the view id as the dialog id.
                // onConfirmed switches on that same id.
                showConfirmDialog(Integer.valueOf(view.getId()),
                        Integer.valueOf(R.string.office_details_dialog_confirm_request_cancel_body));
                break;
            case R.id.button_accept:
                showConfirmDialog(Integer.valueOf(view.getId()),
                        Integer.valueOf(R.string.office_details_dialog_confirm_invitation_accept_body));
                break;
            case R.id.button_deny:
                showConfirmDialog(Integer.valueOf(view.getId()),
                        Integer.valueOf(R.string.office_details_dialog_confirm_invitation_deny_body));
                break;
            case R.id.button_join:
                showConfirmDialog(Integer.valueOf(view.getId()),
                        Integer.valueOf(R.string.office_details_dialog_confirm_join_body));
                break;
            case R.id.button_leave:
                showConfirmDialog(Integer.valueOf(view.getId()),
                        Integer.valueOf(R.string.office_details_dialog_confirm_leave_body));
                break;
        }
    }

    /**
     * Declining the confirmation does nothing.
     */
    @Override
    public void onConfirmCancelled(int actionId) {

    }

    /**
     * Updates views for the current office stage.
     */
    protected void updateStageViews() {

        // show or hide buttons
        boolean join = false;
        boolean leave = false;
        boolean cancel = false;
        boolean progress = false;

        // if there is office object already
        if (office != null) {

            // set state title
            int stateMessage = R.string.office_details_stage_unknown;
            // Stage codes: 4 hunting, 3 joining, 2 joined, 1 not participating. These are the same
            // codes OfficeMenuActivity counts by. Any other stage shows the unknown text with
            // every button hidden.
            switch (office.getDriverStage()) {

                // hunting (show hunting container)
                case 4:
                    progress = true;
                    stateMessage = R.string.office_details_stage_hunting;
                    break;

                // joining (show cancel)
                case 3:
                    cancel = true;
                    stateMessage = R.string.office_details_stage_joining;
                    break;

                // joined (show leave)
                case 2:
                    leave = true;
                    stateMessage = R.string.office_details_stage_joined;
                    break;

                // not participating (show join)
                case 1:
                    join = true;
                    stateMessage = R.string.office_details_stage_none;
                    break;

                // unknown stage - nothing to show
                default:
                    break;
            }

            // display stage title
            showMessageRes(Integer.valueOf(R.id.stage), Integer.valueOf(stateMessage));

            // display office title
            showMessage(Integer.valueOf(R.id.name), office.getName());
        } else {
            // display empty stage
            showMessage(Integer.valueOf(R.id.name), "---");
            // Placeholders are shown until office data is loaded.
            showMessage(Integer.valueOf(R.id.stage), "---");
        }

        // flip/flop buttons
        setViewVisible(Integer.valueOf(R.id.button_cancel), cancel);
        // Only cancel, join, leave and the hunting container are toggled; the accept and deny
        // buttons keep their layout visibility.
        setViewVisible(Integer.valueOf(R.id.button_join), join);
        setViewVisible(Integer.valueOf(R.id.button_leave), leave);
        setViewVisible(Integer.valueOf(R.id.hunting_container), progress);
    }

    /**
     * Creates OfficeActionTask and runs it in background.
     *
     * @param buttonId office action button ID
     */
    @Override
    public void onConfirmed(int buttonId) {

        switch (buttonId) {

            // cancel/join/leave
            case R.id.button_cancel:
            case R.id.button_join:
            case R.id.button_leave: {
                // Cancel, join and leave share one task form. Accept and deny pass true and false
                // below.
                AppUtils.execute(new OfficeActionTask(this, office));
                break;
            }

            // accept/deny
            case R.id.button_accept:
                AppUtils.execute(new OfficeActionTask(this, office, true));
                break;
            case R.id.button_deny:
                AppUtils.execute(new OfficeActionTask(this, office, false));
                break;
        }
    }
}
