/*
 * Abstract repeating timer: start posts a TimerTickRunnable that calls the subclass's onTick every
 * getTickInterval milliseconds until stop. The runnable reads state and handler directly, and
 * subclasses may override the interval.
 */
package com.cylavik.util;

import android.os.Handler;

import java.util.Date;

public abstract class UpdateTimer {
    /**
     * new Handler() binds to the constructing thread's Looper, so the timer must be created on a
     * Looper thread, and ticks run there.
     */
    Handler handler = new Handler();

    // 0: stopped, 1: ticking, 2: suspended
    protected int state = 0;
    protected Date startTime = null;
    public Boolean running = false;

    private Runnable tickRunnable = new TimerTickRunnable(this);

    protected long getTickInterval() {
        return 1000;
    }
    
    public abstract void onTick();
    
    public void start() {
    	switch (this.state) {
    	case 0:
		    this.state = 1;
		    this.running = true;
		    this.startTime = new Date();
		    // The first tick comes one interval after start, not at once.
		    this.handler.postDelayed(this.tickRunnable, this.getTickInterval());
		    break;
		    
    	case 2:
    		this.resume();
    		break;
    		
		default:
			Logger.logDebug("Update timer is already ticking!");
			break;    		
    	}
    }
    
    public void stop() {
    	Logger.logInfoLocation();
    	this.state = 0;
    	this.running = false;
    	handler.removeCallbacks(tickRunnable);
    }

    /**
     * stop sets state to 0 first, so start always takes the fresh path and resets startTime.
     */
    public void restart() {
    	this.stop();
    	this.start();
    }

    public void resume() {
        if(this.state == 2) {
            this.state = 1;
            // From state 2 the next tick is posted with no delay.
            this.handler.postDelayed(this.tickRunnable, 0);            
        }
    }
}
