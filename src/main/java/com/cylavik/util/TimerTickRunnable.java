/*
 * Drives UpdateTimer: calls onTick, then reposts itself after getTickInterval only while state is
 * 1, so a stop inside onTick ends the loop.
 */
package com.cylavik.util;

class TimerTickRunnable implements Runnable {
	final UpdateTimer timer;
	
	TimerTickRunnable(UpdateTimer timer) {
		this.timer = timer;
	}
	
	public void run() {
		this.timer.onTick();
		if(this.timer.state == 1) {
			this.timer.handler.postDelayed(this, this.timer.getTickInterval());
		}
	}
}
