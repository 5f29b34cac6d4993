package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Leaves the editor without its unsaved text: the result is cleared and the editor closes.
 */
class ConfirmExitListener implements DialogInterface.OnClickListener {
    final EditorActivity activity;

    ConfirmExitListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
