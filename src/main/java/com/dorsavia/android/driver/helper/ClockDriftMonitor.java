/*
 * Detects changes to the wall clock by comparing System.currentTimeMillis() with
 * SystemClock.elapsedRealtime(), which clock changes do not affect. calibrate() stores the
 * baseline difference, and getOffset() and isDrifting() measure how far that difference has moved
 * since.
 */
package com.dorsavia.android.driver.helper;

import android.os.SystemClock;

import com.cylavik.util.Logger;

class ClockDriftMonitor {

    private long offset;
    private boolean warned;

    final LocationTrackingFusedHelper helper;

    public ClockDriftMonitor(LocationTrackingFusedHelper helper) {
        this.helper = helper;
        this.warned = false;
        this.offset = 0;
    }

    public void calibrate() {
        // Call this first: with the initial baseline of 0, getOffset() returns roughly the current
        // epoch time, so isDrifting() reports drift.
        this.offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public boolean isDrifting() {
        long currentOffset = getOffset();
        // A move of more than 50 ms in either direction counts as drift, e.g. a clock set forward
        // 2 s gives 2000. The message is logged once per instance, but true is returned every
        // time.
        if (Math.abs(currentOffset) > 50) {
            if (!warned) {
                Logger.logInfo("System clock adjusted by "+currentOffset+" ms.");
                warned = true;
            }
            return true;
        }
        return false;
    }

    public long getOffset() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() - this.offset;
    }

}
