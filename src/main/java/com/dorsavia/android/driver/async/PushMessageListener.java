package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.model.PushMessageData;

/**
 * Listener which receives push messages from the {@link PushMessageDispatcher}.
 *
 */
public interface PushMessageListener 
{
	/**
	 * Method is called when a push message is dispatched to this listener.
	 * 
	 * @param data message object
	 */
	public void onPush(PushMessageData data); 
}
