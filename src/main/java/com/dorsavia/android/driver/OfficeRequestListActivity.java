/*
 * Picks one of three office request list screens from the integer "mode" extra of the launching
 * intent, sets the matching title, and shows the matching fragment. OfficeMenuActivity's
 * showRequestList starts it with that extra; any other mode closes the activity at once.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.FleetMembershipFragment;
import com.dorsavia.android.driver.fragment.JoiningOfficesFragment;
import com.dorsavia.android.driver.fragment.OfficeInvitationsFragment;

/**
 * Lists office requests for the selected mode.
 */

public final class OfficeRequestListActivity extends BaseActivity {

    // callback implementation ---------------------------------------------------------------------

    /**
     * Activity is being created.
     *
     * @param savedInstanceState activity state data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.office_request_list_activity);

        // read requested mode
        int mode = -1;
        Bundle bd = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, so mode stays at -1 and the
        // switch falls through to finish().
        if (bd != null) {
            // A bundle without the "mode" key also keeps the default of -1.
            mode = bd.getInt("mode", mode);
        }
        switch (mode) {
            // FLEET_MENU_INVITATIONS
            case 0:
                showMessageRes(Integer.valueOf(R.id.title), Integer.valueOf(R.string.fleet_menu_invitations));
                showFragmentOptionalBack(new OfficeInvitationsFragment(), false);
                break;
            // OFFICE_REQUEST_LIST_MODE_JOINING
            case 1:
                showMessageRes(Integer.valueOf(R.id.title), Integer.valueOf(R.string.office_request_list_title_joining));
                showFragmentOptionalBack(new JoiningOfficesFragment(), false);
                break;
            // FLEET_MENU_FLEET_MEMBERSHIP
            case 2:
                showMessageRes(Integer.valueOf(R.id.title), Integer.valueOf(R.string.fleet_menu_fleet_membership));
                showFragmentOptionalBack(new FleetMembershipFragment(), false);
                break;
            // otherwise - finish here
            default:
                // For example, mode -1 or 3 gets no title or fragment and ends the activity right
                // after its layout is set.
                finish();
        }

    }
}
