package com.cylavik.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * The app's general helper: starts AsyncTasks, sets view texts and visibility by id, formats and
 * parses dates, money and numbers, tells the unit system and checks for a Google account.
 */
public final class AppUtils {

	private AppUtils() {
	}

	// Tasks

	/**
	 * Runs the task on the thread pool, so tasks started together do not wait for each other.
	 */
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// Views

	/**
	 * There is no style rule to apply; screens call this on every inflated root.
	 */
	public static void applyStyles(Context context, ViewGroup parent) {
	}

	public static void showMessage(Activity activity, Integer viewId, String message) {
		setTextOf(activity.findViewById(viewId), message);
	}

	public static void showMessage(Activity activity, Integer viewId, Integer stringRes) {
		setTextOf(activity.findViewById(viewId), activity.getString(stringRes));
	}

	/**
	 * An id not found in root (e.g. -1 for separator rows) is skipped.
	 */
	public static void showMessage(View root, int viewId, String message) {
		setTextOf(root.findViewById(viewId), message);
	}

	private static void setTextOf(View view, String text) {
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}

	/**
	 * VISIBLE when the flag is set, GONE otherwise.
	 */
	public static void setViewVisible(Activity activity, Integer viewId, boolean visible) {
		setViewVisibility(activity, viewId, visible ? View.VISIBLE : View.GONE);
	}

	public static void setViewVisibility(Activity activity, int viewId, int visibility) {
		setVisibilityOf(activity.findViewById(viewId), visibility);
	}

	public static void setViewVisibility(View root, int viewId, int visibility) {
		setVisibilityOf(root.findViewById(viewId), visibility);
	}

	private static void setVisibilityOf(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	// Dates and times

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static String formatDate(long timestamp, String pattern) {
		return formatDate(new Date(timestamp), pattern);
	}

	/**
	 * Date and time in the device's locale, e.g. "Mar 5, 2024 14:30".
	 */
	public static String formatDateTime(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/**
	 * Time left from now until the date, e.g. "1h 5min" or "12min"; "-" first once it has passed.
	 */
	public static String formatTimeDiff(Date date) {
		long span = date.getTime() - System.currentTimeMillis();
		return (span < 0 ? "-" : "") + formatSpan(Math.abs(span));
	}

	/**
	 * The signed span from now to the timestamp, sign first: "-5min" five minutes ago,
	 * "+1h 5min" in an hour and five minutes.
	 */
	public static String formatDuration(Long timestamp) {
		long span = timestamp - System.currentTimeMillis();
		return (span < 0 ? "-" : "+") + formatSpan(Math.abs(span));
	}

	/**
	 * Whole minutes (rounded), with hours in front from one hour up, in the units of
	 * BookingData.formatDuration.
	 */
	private static String formatSpan(long millis) {
		long totalMinutes = (millis + 30000) / 60000;
		long hours = totalMinutes / 60;
		long minutes = totalMinutes % 60;
		Context context = WebnetApplication.getInstance();
		String displayHours = context.getString(R.string.units_hour);
		String displayMinutes = context.getString(R.string.units_minutes);
		if (hours > 0) {
			return String.format(Locale.US, "%d%s %d%s", hours, displayHours, minutes, displayMinutes);
		}
		return String.format(Locale.US, "%d%s", minutes, displayMinutes);
	}

	/**
	 * "5 minutes ago", "in 2 hours", "yesterday" ...
	 */
	public static CharSequence formatRelativeTime(long now, long then) {
		return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS);
	}

	// Money and numbers

	/**
	 * The amount in the locale's money format with the currency's symbol; "---" for no amount.
	 * An unknown currency code keeps the locale's own currency.
	 */
	public static String formatPrice(Locale locale, Double amount, String currencyCode) {
		if (amount == null) {
			return "---";
		}
		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
		Currency currency = toCurrency(currencyCode);
		if (currency != null) {
			format.setCurrency(currency);
		}
		return format.format(amount);
	}

	/**
	 * The currency's symbol in the locale, or null for a missing or unknown code.
	 */
	public static String getCurrencySymbol(Locale locale, String currencyCode) {
		Currency currency = toCurrency(currencyCode);
		return currency != null ? currency.getSymbol(locale) : null;
	}

	private static Currency toCurrency(String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		try {
			return Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Reads a number written in the locale, also out of formatPrice's text: any currency symbol
	 * or spacing around the digits is skipped, a minus sign before them makes it negative.
	 * Null when there are no digits or the digits are not one number.
	 */
	public static Double parseNumber(Locale locale, String text) {
		if (text == null) {
			return null;
		}
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		char decimalSeparator = symbols.getDecimalSeparator();
		int start = -1;
		int end = -1;
		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i))) {
				if (start < 0) {
					start = i;
				}
				end = i + 1;
			}
		}
		if (start < 0) {
			return null;
		}
		// ".5" keeps its leading separator
		if (start > 0 && text.charAt(start - 1) == decimalSeparator) {
			start--;
		}
		String prefix = text.substring(0, start);
		boolean negative = prefix.indexOf('-') >= 0 || prefix.indexOf(symbols.getMinusSign()) >= 0;

		// grouping may be a (no-break) space in some locales
		StringBuilder digits = new StringBuilder();
		for (char c : text.substring(start, end).toCharArray()) {
			if (!Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
				digits.append(c);
			}
		}
		String number = digits.toString();
		NumberFormat format = NumberFormat.getNumberInstance(locale);
		ParsePosition position = new ParsePosition(0);
		Number parsed = format.parse(number, position);
		if (parsed == null || position.getIndex() != number.length()) {
			return null;
		}
		return negative ? -parsed.doubleValue() : parsed.doubleValue();
	}

	/**
	 * Kilometres on the device's locale; miles in the countries that drive by them.
	 */
	public static boolean usesMetricUnits() {
		String country = Locale.getDefault().getCountry();
		return !("US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country));
	}

	// Accounts

	/**
	 * The app targets SDK 22, where GET_ACCOUNTS lists the device's Google accounts.
	 */
	public static boolean hasGoogleAccount(Context context) {
		return AccountManager.get(context).getAccountsByType("com.google").length > 0;
	}
}
