package com.dorsavia.android.driver.async;

import java.util.concurrent.atomic.AtomicLong;

public class StatCounter 
{
	final ApiStatistics owner;
	
	protected AtomicLong count;
	protected Long       lastTime;
	
	protected StatCounter(ApiStatistics owner)
	{
		this.owner = owner;
		count = new AtomicLong();
		lastTime = null;
	}
	
	/**
	 * Increases the counter for this call method and sets 
	 * the last time this was called.
	 */
	public void increment()
	{
		count.getAndAdd(1);
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the call count for this counter
	 * 
	 * @return number of calls.
	 */
	public long getCount()
	{
		return count.get();
	}
	
	/**
	 * Returns the last time stamp for the call.
	 * @return time stamp for the last call
	 */
	public Long getLastTime()
	{
		return lastTime;
	}
}
