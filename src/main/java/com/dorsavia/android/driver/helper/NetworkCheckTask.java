/*
 * Background check that keeps the Pusher connection in line with login and network state. On a
 * worker thread it can disconnect first, then reads the active network and compares its type with
 * the one the owner last saw. It then disconnects or connects Pusher on the logged-in driver's
 * channel, named by the driver profile's pk. Back on the main thread, finishCheck() reposts the
 * owner's check runnable while a connection is wanted and clears the checking flag that
 * scheduleCheck() set.
 */
package com.dorsavia.android.driver.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.cylavik.util.Logger;

class NetworkCheckTask extends AsyncTask<Void, Void, Void> {
	
	final PusherClient owner;

	private boolean disconnectFirst = false;

	public NetworkCheckTask(PusherClient owner, boolean disconnectFirst) {
		this.owner = owner;
		this.disconnectFirst = disconnectFirst;
	}

	@Override
	protected Void doInBackground(Void... x) {
		return this.checkNetwork(x);
	}

	protected Void checkNetwork(Void... x) {
		String networkType = null;
		boolean networkConnected = false;
		boolean typeOfNetworkChanged = false;

		// Disconnecting here means owner.connected is false below, so a logged-in driver on a
		// connected network is reconnected in this same pass.
		if (this.disconnectFirst) {
			// disconnect before the connection state of pusher is tested below
			Logger.logDebug("disconnecting after request");
			this.owner.disconnect();
		}

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)PusherClient.application.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null) {
					networkConnected = networkInfo.isConnected();
					networkType = networkInfo.getTypeName();
					Logger.logDebug("network type = "+networkInfo.getTypeName()+", in detail: "+networkInfo.getSubtypeName());
				}
			}

			if (!networkConnected) {
				Logger.logDebug("network not available");
			}

		} catch (Exception e) {
			Logger.logError("Wasn't able to read network state, e = "+e.getMessage());
		}

		// A type change is detected only when both the new and the previous types are known, e.g.
		// WIFI then MOBILE. A null reading leaves typeOfNetworkChanged false and, through the next
		// line, also clears the remembered type.
		if (networkType != null && this.owner.networkType != null && !networkType.equals(this.owner.networkType)) {
			Logger.logDebug("Network type has changed from "+this.owner.networkType+" to "+networkType);
			typeOfNetworkChanged = true;
		} else {
			typeOfNetworkChanged = false;
		}
		this.owner.networkType = networkType;

		String channelName = null;
		boolean driverLoggedIn = false;

		if (DriverStateManager.getInstance(PusherClient.application).isLoggedIn()) {
			channelName = DriverStateManager.getInstance(PusherClient.application).getDriverProfile().getPk();
			driverLoggedIn = true;
		}

		// note that at any part of this method the connection state of pusher may change:
		this.owner.shouldConnect = driverLoggedIn;

		boolean connectedState = false;
		// Read once: a disconnect on another thread may clear the field meanwhile.
		Pusher pusher = this.owner.pusher;
		if (pusher != null) {
			ConnectionState ps = pusher.getConnection().getState();
			if (ps == ConnectionState.CONNECTED || ps == ConnectionState.CONNECTING) {
				connectedState = true;
			}
		}

		// disconnect if the driver logged out, the network type changed or pusher is not connected
		try {
			// Disconnect while the owner still thinks it is connected if the driver logged out,
			// the type changed, or the library state is neither CONNECTED nor CONNECTING. This
			// clears owner.connected, so the next step can connect again.
			if ((!driverLoggedIn || typeOfNetworkChanged || !connectedState) && this.owner.connected) {
				// either driver has logged out, or network has changed, or pusher is disconnecting
				Logger.logDebug("pusher disconnecting"+" because of loss/change of network connection or driver logged out");
				this.owner.disconnect();
			}

			// Connecting needs a network that is actually connected. After a type change both
			// steps run: tear down, then resubscribe to the driver's channel.
			if (networkConnected && driverLoggedIn && channelName != null && !this.owner.connected) {
				this.owner.connect(channelName);
			}
		} catch (Exception e) {
			Logger.logError("connect/disconnect failed, e = "+e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void x) {
		this.finishCheck(x);
	}

	protected void finishCheck(Void x) {
		synchronized (this.owner) {
			// shouldConnect came from the login state in checkNetwork(), so a logged-out driver
			// ends the periodic chain here.
			if (this.owner.shouldConnect) {
				// schedule again:
				this.owner.handler.postDelayed(this.owner.checkRunnable, this.owner.reconnectIntervalMs);
			}
			this.owner.checking = false;
		}
	}

}
