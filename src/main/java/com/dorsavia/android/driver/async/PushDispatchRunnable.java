package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.model.PushMessageData;

public class PushDispatchRunnable implements Runnable 
{
	final PushMessageDispatcher owner;
    protected PushMessageListener listener;
    protected PushMessageData     data;
    
    /**
     * Creates the runnable object for handling the push message.
     * @param owner the owner of the runnable (this is the dispatcher)
     * @param listener listener which receives the push message
     * @param data data object can hold the push message
     */
    public PushDispatchRunnable(PushMessageDispatcher owner, PushMessageListener listener, PushMessageData data)
    {
        super();
        this.owner = owner;
        this.listener = listener;
        this.data = data;
    }
    
    @Override
    public void run()
    {
    	listener.onPush(data);
    }
}
