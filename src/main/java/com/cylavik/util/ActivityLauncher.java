package com.cylavik.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * This class provides helper methods to start an activity without having an
 * instance.
 * 
 * For example:
 * 
 *   from: startActivity(new Intent(this, CloseAccountActivity.class));
 *   to:   ActivityLauncher.start(this, CloseAccountActivity.class);
 *   
 */
public final class ActivityLauncher {
	/**
	 * Creates an intent component bound to the new activity, creates intent object
	 * and starts the bound component
	 * 
	 * @param context Activity that is going to start new activity
	 * @param cls class of new activity to start
	 */
	public static void start(Context context, Class cls) {
		// Starts with an empty Intent, so the target gets no extras.
		startWithIntent(context, cls, new Intent());
	}	
	
	/**
	 * Creates an intent component bound to new activity, adds components to
	 * given intent and starts the component
	 * 
	 * @param context Activity that is going to start new activity
	 * @param cls class of new activity to start
	 * @param intent intent that we want to start
	 */
	public static void startWithIntent(Context context, Class cls, Intent intent) {
		String packageName = context.getPackageName();
		String className = cls.getName();
		// The component uses the context's package, so cls must be an activity inside this
		// application.
		intent.setComponent(new ComponentName(packageName, className));
		launchIntent(context, intent);
	}

	/**
	 * Starts new activity with given intent in parent context
	 * 
	 * @param context parent activity
	 * @param intent intent that is used to start new activity
	 */
	public static void launchIntent(Context context, Intent intent) {		
		// Failures such as an unresolvable activity are logged and not rethrown.
		try {
			// Service can not be the caller of startActivity, so compensate for that if needed
			if (context instanceof Application) {
				// If we detect an Application context, enable the NEW_TASK flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else if (!(context instanceof FragmentActivity || context instanceof Activity)) {
				Logger.logError("Hm, perhaps using wrong context! Needs Activity based, got: " + context);
			}
			
			context.startActivity(intent);
		} 
		catch (Exception e) {
			Logger.logErrorDetail("Error in starting an activity", e.getMessage());
		}
	}
	
	/**
	 * Creates an intent component bound to new activity, creates intent object,
	 * adds put extra with request code to intent and starts bound component
	 * 
	 * @param context Activity that is going to start new activity
	 * @param cls class of new activity to start
	 * @param requestCode for startActivity, if new activity has results on finish
	 */
	public static void startForResult(Context context, Class cls, int requestCode, Intent intent) {
		// The request code is also put in as an extra, so the started activity can read it.
		intent.putExtra("request_code", requestCode);
		intent.setComponent(new ComponentName(context.getPackageName(), cls.getName()));
		try {
			// Service can not be the caller of startActivity, so compensate for that if needed
			if (context instanceof Application) {
				// If we detect an Application context, enable the NEW_TASK flag.
				Logger.logDebug("Application context. Adding FLAG_ACTIVITY_NEW_TASK");
				// addFlags keeps any flags already on the intent.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else if (!(context instanceof FragmentActivity || context instanceof Activity)) {
				Logger.logError("Hm, perhaps using wrong context! Needs Activity based, got: " + context);
			}
						
			// An Activity starts it for a result; the Application can only start it, without one.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, requestCode);
			} else {
				context.startActivity(intent);
			}
		} 
		catch (Exception e) {
			Logger.logErrorDetail("Error in starting an activity", e.getMessage());
		}
	}
}
