package com.dorsavia.android.driver.async;

import android.os.Handler;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.PushMessageData;

import java.util.ArrayList;

public final class PushMessageDispatcher 
{
	// singleton instance
    private static volatile PushMessageDispatcher instance = null;
    protected Handler handler = new Handler();
    
    // current application
    private WebnetApplication application = null;
    
    // listeners for the messages
    private ArrayList listeners = new ArrayList();
    
    /**
     * Private constructor for the dispatcher.
     * @param application application object
     */
    private PushMessageDispatcher(WebnetApplication application) 
    {
    	this.application = application;
    }    
    
    /**
     * Returns and creates the singleton instance for {@link PushMessageDispatcher}
     * @param application application object
     * @return singleton instance 
     */
    public static PushMessageDispatcher getInstance(WebnetApplication application) 
    {
        if (instance == null) 
        {
            synchronized (PushMessageDispatcher.class) 
            {
                if (instance == null) 
                {
                    instance = new PushMessageDispatcher(application);
                }
            }
        }
        
        return instance;
    }

    /**
     * Dispatches the received push message to all the listeners registered
     * to the dispatcher.
     * @param message received message for dispatching.
     */
	public void dispatch(PushMessageData message) 
	{
		for (int i = 0; i < listeners.size(); i++)
		{	
			// call handlers asynchronously.
	        handler.post( new PushDispatchRunnable(this, (PushMessageListener)listeners.get(i), message) );
		}
	}

	/**
	 * Adds the listener.
	 * @param listener listener to be added
	 */
	public void addListener(PushMessageListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes the listener.
	 * @param listener listener to be removed
	 */
	public void removeListener(PushMessageListener listener)
	{
		int index = listeners.indexOf(listener);
		if (index != -1)
		{
			listeners.remove(index);
		}
	}	
}
