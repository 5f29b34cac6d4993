package com.dorsavia.android.driver.util;

/**
 * Readable names of booking phase codes and driver status codes, for logs and the debugger.
 * An unknown code gives the number itself.
 */
public final class PhaseNames {

	private PhaseNames() {
	}

	/**
	 * The booking phase's name, as the server's status names (BookingData.applyStatus).
	 */
	public static String getName(int phase) {
		switch (phase) {
			case 0:
				return "none";
			case 10:
				return "dispatched";
			case 15:
				return "confirmed";
			case 20:
				return "on_way_to_job";
			case 30:
				return "arrived_waiting";
			case 40:
				return "passenger_on_board";
			case 45:
				return "drop";
			case 50:
				return "payment_summary";
			case 55:
				return "pending";
			case 60:
				return "rate";
			case 70:
				return "rejected";
			case 75:
				return "deallocated";
			case 80:
				return "cancelled";
			case 81:
				return "completed_by_office";
			case 100:
				return "completed";
			case 110:
				return "failed_payment";
			default:
				return String.valueOf(phase);
		}
	}

	public static String getDriverStatusName(int status) {
		switch (status) {
			case 1:
				return "available";
			case 2:
				return "on a break";
			case 3:
				return "end of shift";
			case 4:
				return "flag down";
			default:
				return String.valueOf(status);
		}
	}
}
