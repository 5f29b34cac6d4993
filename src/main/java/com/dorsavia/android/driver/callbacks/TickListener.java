package com.dorsavia.android.driver.callbacks;

/**
 * Interface responsible for implementing the callback for periodical clock / timer ticks.
 */
public interface TickListener {

    /**
     * Called on a tick
     */
    void tick();

}
