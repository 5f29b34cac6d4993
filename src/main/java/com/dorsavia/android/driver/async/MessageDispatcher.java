package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.MessageStore;
import com.dorsavia.android.driver.model.MessageData;
import com.cylavik.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A message dispatcher class (singleton) - saves messages to store and notifies listeners.
 */
public final class MessageDispatcher
{
    
    /**
     * Dispatcher instance.
     */
    private static volatile MessageDispatcher instance = null;
    
    /**
     * Application handle.
     */
    private WebnetApplication app = null;
    
    /**
     * Number of unread messages.
     */
    protected Integer unreadCount = Integer.valueOf(0);
    
    /**
     * Count event listeners.
     */
    private ArrayList listeners = new ArrayList();
    
    /**
     * Processing flag.
     */
    protected AtomicBoolean processing = new AtomicBoolean(false);
    
    /**
     * Enabled flag.
     */
    protected volatile Boolean enabled = false;
    
    /**
     * Initializes the dispatcher.
     * 
     * @param app
     *            application handle to be used
     */
    private MessageDispatcher(WebnetApplication app) {
        this.app = app;
    }
    
    /**
     * Returns the instance of the message dispatcher.
     * 
     * @param app
     *            application handle to be referenced
     * @return reference to dispatcher
     */
    public static MessageDispatcher getInstance(WebnetApplication app) {
        
        // Double-checked locking on a volatile field. Only the first call's app is kept.
        if (null == instance) {
            
            synchronized (MessageDispatcher.class) {
                if (null == instance) {
                    instance = new MessageDispatcher(app);
                }
            }
        }
        return instance;
    }
    
    /**
     * Inserts a new message into the attached message store.
     * 
     * @param driverId
     *            driver ID for the message to be inserted for
     * @param message
     *            message data to be inserted
     * @return result of the store insert
     */
    public long saveMessage(long driverId, MessageData message) {
        // The store's insert result is returned unchanged.
        MessageStore store = MessageStore.getInstance(this.app);
        return store.insert(driverId, message);
    }
    
    
    /**
     * Message processing method. Saves messages addressed to the logged-in driver.
     * 
     * @param message
     *            message to be processed
     */
    public void handleMessage(MessageData message)
    {
        // only when a driver is logged in
        if (DriverStateManager.getInstance(app).isLoggedIn())
        {
            // Messages are saved only while a driver is LOGGED_IN; otherwise they are dropped
            // without a log. A message for another driver pk is logged and dropped.
            if (message.getDriverPkValue().equals(
                DriverStateManager.getInstance(app).getDriverProfile().getPk()))
            {
                // save message to our driver
                this.saveMessage(DriverStateManager.getInstance(app).getDriverProfile().getId(),
                    message);
                
                // play sound/vibrate
                WebnetApplication.playSoundMaybeVibrate(10, true);
                // Listeners are passed the value 1 for each saved message.
                notifyListeners(1);
            } else {
                Logger
                    .logError("Not our message! Dropping. To: " + message.getDriverPkValue()
                        + " Our PK: "
                        + DriverStateManager.getInstance(app).getDriverProfile().getPk());
            }
        }
    }
    
    /**
     * Adds a listener that hears about each saved message.
     * 
     * @param listener
     *            listener to be added
     */
    public void addListener(MessageCountListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes a listener added with addListener.
     * 
     * @param listener
     *            listener to be removed
     */
    public void removeListener(MessageCountListener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Notifies event listeners.
     * 
     * @param newValue
     *            new unread message count
     */
    private void notifyListeners(int newValue)
    {
        // call each listener
        for (int i = 0; i < listeners.size(); i++)
        {
            // callback
            MessageCountListener listener = (MessageCountListener) listeners.get(i);
            // Listeners are called in registration order on the caller's thread.
            listener.onCountChanged(newValue);
        }
    }
    
}
