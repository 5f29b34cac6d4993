package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * Stays in the editor; only the confirmation dialog goes away.
 */
class CancelExitListener implements DialogInterface.OnClickListener {
    final EditorActivity activity;

    CancelExitListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
