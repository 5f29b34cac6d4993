/*
 * One tick of the TimeoutButton countdown: each run updates the warning blink state, consumes one
 * sub-unit of remainingUnits, lowers value once every divider ticks while notifying the listener,
 * reposts itself every 1000/divider ms while value is above zero, then redraws the button.
 */
package com.cylavik.widget;

class CountdownTask implements Runnable {
    final TimeoutButton timeoutButton;

    CountdownTask(TimeoutButton timeoutButton) {
        this.timeoutButton = timeoutButton;
    }

    @Override
    public void run() {
        // Check for warning
        if(timeoutButton.warnThreshold > 0) {
            if(timeoutButton.value <= this.timeoutButton.warnThreshold) {
                timeoutButton.tickCount++;

                // Fire warning event
                if(!this.timeoutButton.timeoutNotified && timeoutButton.timeoutListener != null) {
                    timeoutButton.timeoutListener.onWarning();
                    // onWarning fires once per setValue call, because only setValue clears
                    // timeoutNotified again.
                    this.timeoutButton.timeoutNotified = true;
                }

                // Toggle the warning color if we need it
                if(timeoutButton.tickCount % timeoutButton.warnInterval == 0) {
                    timeoutButton.warning = !this.timeoutButton.warning;
                }
            } else {
                timeoutButton.warning = false;
            }
        } else {
            timeoutButton.warning = false;
        }

        if(timeoutButton.value >= 0) {
            timeoutButton.remainingUnits--;

            // With divider 4 and value 3, remainingUnits starts at 12, so value drops on ticks 4,
            // 8 and 12; the run that reaches 0 fires onTimeout and does not repost.
            if(timeoutButton.remainingUnits % timeoutButton.divider == 0) {
                timeoutButton.value--;

                if(timeoutButton.timeoutListener != null) {
                    timeoutButton.timeoutListener.onValueChanged(timeoutButton.value);
                }

                if(timeoutButton.value == 0 && timeoutButton.timeoutListener != null) {
                    timeoutButton.warning = false;
                    timeoutButton.timeoutListener.onTimeout();
                }
            }

            if(timeoutButton.value > 0) {
                timeoutButton.handler.postDelayed(this, 1000 / timeoutButton.divider);
            }
        }

        timeoutButton.invalidate();
    }
}
