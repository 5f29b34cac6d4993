/*
 * Calls System.gc() on an AsyncTask background thread and logs the wall-clock milliseconds the
 * call took. It returns no result. System.gc() is only a request, so the logged time covers the
 * call, not necessarily a full collection.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;

import com.cylavik.util.Logger;

class GarbageCollectTask extends AsyncTask<Void, Void, Void> {
    GarbageCollectTask(final MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    protected Void doInBackground(Void... params) {
        long startTime = System.currentTimeMillis();
        System.gc();
        long endTime = System.currentTimeMillis();
        Logger.logDebug("GC took " + (endTime - startTime)
                + " ms.");
        return null;
    }
}
