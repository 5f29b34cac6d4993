package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.cylavik.util.AppUtils;

/**
 * Office manager class, singleton - handles office stage pushes and office refreshes.
 */
public final class OfficeManager {

	private static volatile OfficeManager instance = null;
	WebnetApplication application;

	private OfficeManager(WebnetApplication app) {
		application = app;
	}

	/**
	 * Returns a single instance of this class (singleton)
	 *
	 * @param app app instance
	 * @return the shared instance
	 */
	public static OfficeManager getInstance(WebnetApplication app) {
		if (instance == null) {
			synchronized (OfficeManager.class) {
				if (instance == null) {
					instance = new OfficeManager(app);
				}
			}
		}
		return instance;
	}

	/**
	 * Stores the new stage of an office and posts the stage counts.
	 *
	 * @param request office pk (name), driver pk (pk) and the new stage
	 */
	public void updateStage(OfficeStageRequestData request) {
		AppUtils.execute(new OfficeStageTask(this, request));
	}

	/**
	 * Fetches an office from the server, stores it for the driver and posts an OfficeUpdatedEvent.
	 *
	 * @param profile the driver
	 * @param officePk pk of the office
	 * @param requested true when a screen asked for it, false for a push
	 */
	public void refreshOfficeSettings(DriverProfileData profile, String officePk, boolean requested) {
		AppUtils.execute(new OfficeRefreshTask(this, profile, officePk));
	}

	/**
	 * Returns the stored office of the logged-in driver.
	 *
	 * @param officePk pk of the office
	 * @return the office or null
	 */
	public OfficeData getOffice(String officePk) {
		return OfficeData.findByDriverAndPk(DriverStateManager.getInstance(application).getDriverId(), officePk);
	}
}
