package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alerts over a screen, and the checks made before showing them.
 */
public final class AlertHelper {

	/**
	 * The last alert shown over each activity, for isAlertVisible. Both held weakly (the alert
	 * refers to its activity), so neither outlives its screen.
	 */
	private static final Map<Activity, WeakReference<AlertDialog>> shownAlerts = new WeakHashMap<Activity, WeakReference<AlertDialog>>();

	private AlertHelper() {
	}

	/**
	 * A dialog may be shown over the activity while it is not finishing.
	 */
	public static boolean canShow(Activity activity) {
		return !activity.isFinishing();
	}

	/**
	 * True while an alert from showAlert is showing over the activity.
	 */
	public static boolean isAlertVisible(Activity activity) {
		synchronized (shownAlerts) {
			WeakReference<AlertDialog> shown = shownAlerts.get(activity);
			AlertDialog alert = shown != null ? shown.get() : null;
			return alert != null && alert.isShowing();
		}
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Shows an alert with up to three buttons; a button is added only when its label is not null.
	 */
	public static void showAlert(Activity activity, String title, String message, int iconRes,
			String positive, DialogInterface.OnClickListener positiveListener,
			String neutral, DialogInterface.OnClickListener neutralListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setIcon(iconRes);
		if (positive != null) {
			builder.setPositiveButton(positive, positiveListener);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, neutralListener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, negativeListener);
		}
		AlertDialog alert = builder.create();
		alert.show();
		synchronized (shownAlerts) {
			shownAlerts.put(activity, new WeakReference<AlertDialog>(alert));
		}
	}
}
