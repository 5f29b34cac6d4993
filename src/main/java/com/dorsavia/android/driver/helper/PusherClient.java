/*
 * Process-wide singleton that owns the Pusher connection, subscribes to one channel and hands the
 * payload of each 'driver' event to the application. Health is kept by a loop: scheduleCheck()
 * runs a NetworkCheckTask, whose completion posts PusherConnectionCheck after reconnectIntervalMs,
 * which calls scheduleCheck() again while shouldConnect holds. Connection states other than
 * CONNECTED/CONNECTING and library errors also start a check.
 */
package com.dorsavia.android.driver.helper;

import android.os.Handler;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.dorsavia.android.driver.config.AppConfig;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

/**
 * Helper class for Pusher client. Automatically reconnects and periodically checks status of the connection.
 * 
 */
public class PusherClient implements ChannelEventListener, ConnectionEventListener {
    
    /**
     * Static so NetworkCheckTask can reach the application; it is set by the single construction
     * in getInstance().
     */
    static WebnetApplication application = null;
    private static volatile PusherClient instance = null;
    
    final Runnable checkRunnable;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that first calls
     * getInstance(), and the check runnable is posted there.
     */
    final Handler handler;
    // Pusher client itself
    Pusher pusher;
    // our channel in pusher
    private Channel channel;
    private String channelName;
    
    final int reconnectIntervalMs = 15000;
    
    /**
     * True from connect() until the next disconnect(). It reflects this object's intent, not the
     * library's live state, which NetworkCheckTask reads separately.
     */
    boolean connected = false;
    /**
     * scheduleCheck() sets this before starting a task and NetworkCheckTask.finishCheck() clears
     * it, so periodic checks do not overlap.
     */
    boolean checking = false;
    
    String networkType = null;
    /**
     * NetworkCheckTask writes this from the driver's login state, and the periodic check loop
     * keeps running only while it is true.
     */
    boolean shouldConnect = false;
    
    private PusherClient(WebnetApplication application) {
        this.handler = new Handler();
        this.checkRunnable = new PusherConnectionCheck(this);
        
        PusherClient.application = application;
    }
    
    /**
     * Double-checked locking on a volatile field. The app argument is used only by the call that
     * creates the instance.
     */
    public static PusherClient getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (PusherClient.class) {
                if (instance == null) {
                    instance = new PusherClient(app);
                }
            }
        }
        return instance;
    }
    
    // private functions
    
    synchronized void connect(String channelName) {
        Logger.logDebug("Connecting...");
        if (channelName == null) {
            Logger.logError("Invalid channel name specified");
            return;
        }
        this.channelName = channelName;
        
        Logger.logDebug("Connecting or reconnecting. Channel name: '"+this.channelName+"'");
        // Reconnecting tears down first, and disconnect() also sets pusher to null, so a fresh
        // client is always built below.
        if (this.connected) {
            Logger.logDebug("Pusher was already connected --> disconnecting first");
            disconnect();
        }
        
        if (this.pusher == null) {
            PusherOptions options = new PusherOptions();
            options.setEncrypted(Boolean.parseBoolean(System.getProperty("pusher.encrypted", "true")));
            // The settings "pusher.host" and "pusher.port" point the client at another server;
            // unset, the library's own host and ports stay.
            String host = System.getProperty("pusher.host");
            if (host != null) {
                options.setHost(host);
            }
            String port = System.getProperty("pusher.port");
            if (port != null) {
                // The same port is used for plain and TLS sockets. A non-numeric value throws
                // NumberFormatException, which NetworkCheckTask's catch logs.
                options.setWsPort(Integer.parseInt(port));
                options.setWssPort(Integer.parseInt(port));
            }
            this.pusher = new Pusher(AppConfig.PUSHER_KEY, options);
        }
        
        // connected becomes true right after subscribing, before the library reports CONNECTED,
        // and the check task treats CONNECTING as healthy.
        this.pusher.connect(this, ConnectionState.ALL);
        this.channel = this.pusher.subscribe(this.channelName, this);
        this.channel.bind("driver", this);
        this.connected =  true;

        Logger.logDebug("pusher init done");
    }
    
    /**
     * Unbinds and disconnects only if the library reports a live state. It then drops both
     * references and clears connected, even if those calls threw.
     */
    final synchronized void disconnect() {
        Logger.logDebug("pusher disconnecting...");
        try {
            if (channel != null) {
                this.channel.unbind("driver", this);
            }
            if (pusher != null) {
                ConnectionState ps = this.pusher.getConnection().getState();
                if (ps == ConnectionState.CONNECTED || ps == ConnectionState.CONNECTING) {
                    this.pusher.disconnect();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error in disconnecting pusher");
        }
        this.channel = null;
        this.pusher = null;
        this.connected = false;
        Logger.logDebug("pusher disconnected");
    }
    
    // public members
    
    public synchronized boolean isConnected() {
        return this.connected;
    }
    
    /**
     * Check pusher connection status and reconnect when necessary and if possible.
     * 
     * This method is using NetworkCheckTask on a worker thread. Once that task
     * finishes its job, it schedules the next check.
     */
    public void scheduleCheck() {
        synchronized (this) {
            // Cancels any pending delayed check. A check that is still running gets one reposted
            // instead of a second task.
            this.handler.removeCallbacks(checkRunnable);
            if (!this.checking) {
                this.checking = true;
                AppUtils.execute(new NetworkCheckTask(this, false));
            } else {
                Logger.logInfo("Skipping pusher connection check, previous check still running");
                // if the previous check for some reason hasn't finished, reschedule it:
                this.handler.postDelayed(checkRunnable, reconnectIntervalMs);
            }
        }
    }
    
    /**
     * Request immediate check of the connection. This method disconnects pusher connection
     * first, so the check reconnects it when possible.
     */
    public void requestCheck() {
        // Skips the checking flag and the handler. The task disconnects first, then reconnects if
        // the driver is logged in and the network is up.
        AppUtils.execute(new NetworkCheckTask(this, true));
    }
    
    @Override
    public void onEvent(String channelName, String eventName, String data) {

        Logger.logDebug("Pusher event on channel '"+channelName+"', event '"+eventName+"', msg = '"+data+"'");
        
        // Only the raw data string is passed on; the channel and event names are just logged.
        application.handlePusherMessage(data);
        
    }
    
    @Override
    public void onSubscriptionSucceeded(String channel) {
        Logger.logDebug("Successfully subscribed to the channel '"+channel+"'");
    }
    
    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        ConnectionState currentState = change.getCurrentState();
        Logger.logDebug("Connection state changed from '"+change.getPreviousState()+"' to '"+currentState+"'");
        
        // Any state such as DISCONNECTED starts a check at once.
        if (currentState != ConnectionState.CONNECTED && currentState != ConnectionState.CONNECTING) {
            // connection state changed to disconnected or disconnecting --> lost the connection now
            scheduleCheck();
        }
    }
    
    @Override
    public void onError(String message, String code, Exception e) {
        Logger.logWarn("Pusher error: '"+message+"', code = '"+code+"', exception = "+(e != null ? e.getMessage() : null));
        scheduleCheck();
    }
    
}
