package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.core.WebnetApplication;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ApiStatistics 
{
	// singleton instance
    private static volatile ApiStatistics instance = null;
    
    private WebnetApplication application = null;
    
    protected AtomicLong bytesIn = new AtomicLong();
    protected AtomicLong bytesOut = new AtomicLong();
    
    protected AtomicLong getCallCount = new AtomicLong();
    protected AtomicLong postCallCount = new AtomicLong();
    protected AtomicLong headCallCount = new AtomicLong();
    
    // these are counters for pusher messages and calls
    protected AtomicLong pusherCount = new AtomicLong();
    protected AtomicLong pusherTotal = new AtomicLong();
	
	// these are counters for GCM messages
	protected AtomicLong gcmCount = new AtomicLong();
	protected AtomicLong gcmTotal = new AtomicLong();
	
	// these are counters for finished web requests (all methods)
	protected AtomicLong requestCount = new AtomicLong();
	protected AtomicLong successfulRequestCount = new AtomicLong();
	protected AtomicLong failedRequestCount = new AtomicLong();
    
    protected HashMap groups = new HashMap();
    
    /**
     * Private constructor which creates the statistics.
     * 
     * @param application application object
     */
    private ApiStatistics(WebnetApplication application)
    {
    	this.application = application;
    	reset();
    }

    /**
     * Returns and creates the singleton instance for {@link ApiStatistics}
     * @param application application object
     * @return singleton instance 
     */
    public static ApiStatistics getInstance(WebnetApplication application) 
    {
        if (instance == null) 
        {
            synchronized (ApiStatistics.class) 
            {
                if (instance == null) 
                {
                    instance = new ApiStatistics(application);
                }
            }
        }
        
        return instance;
    }
    
    /**
     * Resets all statistics.
     */
    public void reset()
    {
    	bytesIn.set(0);
    	bytesOut.set(0);
    	getCallCount.set(0);
    	postCallCount.set(0);
		gcmCount.set(0);
		gcmTotal.set(0);
		pusherCount.set(0);
		pusherTotal.set(0);
		headCallCount.set(0);
		requestCount.set(0);
		successfulRequestCount.set(0);
		failedRequestCount.set(0);
    	groups = new HashMap();
    }
    
    /**
     * Adds the number of received bytes to the statistics.
     * @param bytes number of received bytes.
     */
    public ApiStatistics addBytesIn(long bytes)
    {
    	bytesIn.addAndGet(bytes);
    	return this;
    }
    
    /**
     * Gets the total amount of bytes received in all web requests.
     * 
     * @return total amount of bytes.
     */
    public long getBytesIn()
    {
    	return bytesIn.get();
    }
    
    /**
     * Adds the number of sent bytes to the statistics.
     * @param bytes number of sent bytes.
     */
    public ApiStatistics addBytesOut(long bytes)
    {
    	bytesOut.addAndGet(bytes);
    	return this;
    }
    
    /**
     * Gets the total amount of bytes sent in all web requests.
     * 
     * @return total amount of bytes.
     */
    public long getBytesOut()
    {
    	return bytesOut.get();
    }    
    
    public ApiStatistics incrementGetCallCount()
    {
    	getCallCount.incrementAndGet();
    	return this;
    }
    
    public long getGetCallCount()
    {
    	return getCallCount.get();
    }    
    
    public ApiStatistics incrementPostCallCount()
    {
    	postCallCount.incrementAndGet();
    	return this;
    }
    
    public long getPostCallCount()
    {
    	return postCallCount.get();
    }    
    
    public ApiStatistics incrementHeadCallCount()
    {
    	headCallCount.incrementAndGet();
    	return this;
    }
    
    public long getHeadCallCount()
    {
    	return headCallCount.get();
    }
    
    /**
     * Records a finished web request, after its retries.
     * 
     * @param success true when the request ended with an OK result
     */
    public ApiStatistics recordRequest(boolean success)
    {
    	requestCount.incrementAndGet();
    	if (success)
    	{
    		successfulRequestCount.incrementAndGet();
    	}
    	else
    	{
    		failedRequestCount.incrementAndGet();
    	}
    	return this;
    }
    
    public long getRequestCount()
    {
    	return requestCount.get();
    }
    
    public long getSuccessfulRequestCount()
    {
    	return successfulRequestCount.get();
    }
    
    public long getFailedRequestCount()
    {
    	return failedRequestCount.get();
    }
	
	/**
	 * Records data for a pusher or GCM call
	 * 
	 * @param pusherChannel channel of the call ("gcm" or "pusher")
	 * @param dataType type of the data
	 * @param size size of data
	 * @return statistics object
	 */
	public ApiStatistics recordPusherCall(String pusherChannel, String dataType, long size) 
	{
		if ("gcm".equals(pusherChannel))
		{
			gcmCount.incrementAndGet();
			gcmTotal.addAndGet(size);
			addBytesIn(size);
		}
		else if ("pusher".equals(pusherChannel))
		{
			pusherCount.incrementAndGet();
			pusherTotal.addAndGet(size);
			addBytesIn(size);
		}
		
		recordCall(pusherChannel, dataType);
		
		return this;
	}
	
	/**
	 * Returns the total amount of calls received from pusher.
	 * 
	 * @return total amount calls.
	 */
	public long getPusherCount()
	{
		return pusherCount.get();
	}
	
	/**
	 * Returns the total amount of bytes of pusher calls.
	 * 
	 * @return total amount of bytes.
	 */
	public long getPusherTotal()
	{
		return pusherTotal.get();
	}
	
	/**
	 * Returns the total amount of GCM pushes received.
	 * 
	 * @return total amount calls.
	 */
	public long getGcmCount()
	{
		return gcmCount.get();
	}
	
	/**
	 * Returns the total amount of bytes of GCM pushes.
	 * 
	 * @return total amount of bytes.
	 */
	public long getGcmTotal()
	{
		return gcmTotal.get();
	}
    
    /**
     * Records a single call with the following parameters:
     * 
     * @param callGroup group of calls
     * @param callMethod specific call method in given group
     */
    public synchronized ApiStatistics recordCall(String callGroup, String callMethod)
    {
    	HashMap group = getGroup(callGroup);
    	StatCounter sc = (StatCounter)group.get(callMethod);
    	if (sc == null)
    	{
    		sc = new StatCounter(this);
    		group.put(callMethod, sc);
    	}
    	
    	// update the stat counter
    	sc.increment();
    	
    	return this;
    }    

    /**
     * Returns the call count for the group & method requested.
     * 
     * @param callGroup group of calls
     * @param callMethod specific call method in given group
     * @return number of calls made.
     */
    public Long getCallCount(String callGroup, String callMethod)
    {
    	Long result = new Long(0);
    	
    	HashMap group = getGroup(callGroup);
    	StatCounter sc = (StatCounter)group.get(callMethod);
    	if (sc != null)
    	{
    		result = new Long(sc.getCount());
    	}
    	
    	return result;
    }
    
    /**
     * Returns the the last call time for the specific call group and method
     * 
     * @param callGroup group of calls
     * @param callMethod specific call method in given group
     * @return time stamp of the last call made (or null, if none made)
     */
    public Long getLastCallTime(String callGroup, String callMethod)
    {
    	Long result = null;

    	StatCounter sc = (StatCounter)getGroup(callGroup).get(callMethod);
    	if (sc != null)
    	{
    		result = sc.getLastTime();
    	}
    	
    	return result;
    }
    
    /**
     * Returns the group specific call counters for the requested group category.
     * If the group does not exist, it is created for further use.
     * 
     * @param callGroup group of calls
     * @return call counter for the group name
     */
    protected synchronized HashMap getGroup(String callGroup)
    {
    	// group already created?
    	HashMap result = (HashMap)groups.get(callGroup);
    	if (result == null)
    	{
    		result = new HashMap();
    		groups.put(callGroup, result);
    	}
    	
    	return result;
    }
}
