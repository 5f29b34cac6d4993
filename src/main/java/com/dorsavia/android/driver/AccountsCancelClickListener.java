/*
 * Cancel handler for a dialog on the accounts screen: it logs the choice and clears
 * gpsDialogShown, so the GPS dialog can be shown again later.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

import com.cylavik.util.Logger;

class AccountsCancelClickListener implements DialogInterface.OnClickListener {
    final AccountsActivity activity;

    AccountsCancelClickListener(AccountsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.logDebug("User chose cancel");
        activity.gpsDialogShown = false;
    }
}
