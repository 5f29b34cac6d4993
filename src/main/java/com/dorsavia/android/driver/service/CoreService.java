/*
 * Service that keeps an ongoing notification with id 1 showing the driver's status. onCreate posts
 * it with the default icon and the app name, onStartCommand rebuilds it from the DriverProfileData
 * in the "profile" extra, and onDestroy cancels it. START_STICKY lets the system recreate the
 * service, which can then receive a null intent.
 */
package com.dorsavia.android.driver.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.RedirectorActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;

public class CoreService extends Service {	
	protected DriverProfileData driverProfile;
    
	private final IBinder binder = new ServiceBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		showServiceNotification(WebnetApplication.getInstance());
	}
	
	@Override
	public void onDestroy() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void showServiceNotification(Context context) {

		int iconResourceId = R.drawable.ic_stat_notification_main_service;
		String titleText =  WebnetApplication.getInstance().getResources().getString(R.string.app_name);
		String descriptionText = "";

		// Statuses 1 to 4 choose a matching icon and title; any other status keeps the default
		// icon and the app name but still shows the display name.
		if (driverProfile != null) {
			descriptionText = driverProfile.getDisplayName();
			switch (driverProfile.getStatus()) {
				case 1:
					iconResourceId = R.drawable.ic_driver_status_icon_available;
					titleText = this.getString(R.string.driver_status_available);
					break;
				case 2:
					iconResourceId = R.drawable.ic_driver_status_icon_on_a_break;
					titleText = this.getString(R.string.driver_status_on_a_break);
					break;
				case 3:
					iconResourceId = R.drawable.ic_driver_status_icon_end_of_shift;
					titleText = this.getString(R.string.driver_status_going_home);
					break;
				case 4:
					iconResourceId = R.drawable.ic_driver_status_icon_flag_down;
					titleText = this.getString(R.string.driver_status_flag_down);
					break;
			}
		}

		Notification messageNotification = new Notification(iconResourceId, null, System.currentTimeMillis());
		// Ongoing and no-clear, so the user can't swipe the notification away.
		messageNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		Intent notificationIntent = new Intent(context, RedirectorActivity.class);
		// Request code 0 with flags 0 returns any matching PendingIntent that already exists, so
		// every rebuild opens RedirectorActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		messageNotification.contentIntent = contentIntent;

		// From Jelly Bean onward priority is set to PRIORITY_MAX; from Honeycomb up to Jelly Bean
		// FLAG_HIGH_PRIORITY is used instead; older versions get neither.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				messageNotification.priority = Notification.PRIORITY_MAX;
			} else {
				messageNotification.flags |= Notification.FLAG_HIGH_PRIORITY;
			}
		}

		messageNotification.setLatestEventInfo(WebnetApplication.getInstance(), titleText, descriptionText, contentIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing id 1 replaces the earlier notification in place, and it matches the cancel in
		// onDestroy.
		notificationManager.notify(1, messageNotification);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getExtras() != null) {
				// If "profile" is absent this sets driverProfile to null, and the notification
				// falls back to the defaults.
				this.driverProfile = intent.getParcelableExtra("profile");
				
				this.showServiceNotification(WebnetApplication.getInstance());
			}
		}
		return START_STICKY;
	}
}
