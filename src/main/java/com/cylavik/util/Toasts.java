/*
 * Shows custom-layout toasts from the application instance. show inflates the given layout, puts
 * the text into its toast_body view and displays it. The error variants use toast_error with
 * LENGTH_LONG, the success variants use toast_ok with LENGTH_SHORT, and each takes either text or
 * a string resource id.
 */
package com.cylavik.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

public final class Toasts {
	public static void show(String messageText, int duration, int layoutId) {
		WebnetApplication application = WebnetApplication.getInstance();
		LayoutInflater layoutInflater = LayoutInflater.from(application);
		View toastView = layoutInflater.inflate(layoutId, null);
		TextView toastBody = (TextView) toastView.findViewById(R.id.toast_body);
		// A layout without toast_body is still shown, just without the message; the missing view
		// is only logged.
		if (toastBody != null)
			toastBody.setText(messageText);
		else
			Logger.logError("Failed to find toast_body!");

		Toast toast = new Toast(application);
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}
	
	public static void showError(int resourceId) {
		Toasts.showErrorText(WebnetApplication.getInstance().getResources().getString(resourceId));
	}

	public static void showErrorText(String message) {
		int duration = Toast.LENGTH_LONG;
		show(message, duration, R.layout.toast_error);
	}
	
	public static void showSuccess(int resourceId) {
		Toasts.showSuccessText(WebnetApplication.getInstance().getResources().getString(resourceId));
	}
	
	public static void showSuccessText(String okMessage) {
		int duration = Toast.LENGTH_SHORT;
		show(okMessage, duration, R.layout.toast_ok);
	}
	
	
}
