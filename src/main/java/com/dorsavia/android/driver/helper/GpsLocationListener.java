/*
 * Relays GPS provider callbacks into the shared LocationTrackingFusedHelper by writing its
 * gpsStatus, gpsEnabled and gpsLocation fields directly. Each new fix is stored first, then
 * processLocation runs to choose the best provider fix.
 */
package com.dorsavia.android.driver.helper;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.cylavik.util.Logger;

/**
 * GPS location listener
 */
class GpsLocationListener implements LocationListener {

    final LocationTrackingFusedHelper helper;

    GpsLocationListener(LocationTrackingFusedHelper aHelper) {
        helper = aHelper;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status codes outside the three known constants are logged as UNKNOWN but still stored
        // below.
        String statusName = "UNKNOWN";
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: {
                statusName = "OUT_OF_SERVICE";
            }
            break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                statusName = "TEMPORARILY_UNAVAILABLE";
            }
            break;
            case LocationProvider.AVAILABLE: {
                statusName = "AVAILABLE";
            }
            break;
        }
        Logger.logDebug("GPS-listener: provider '" + provider + "' status changed: "
                + statusName + ", extras = " + extras);
        // The raw code is kept. The helper's getProviderStatus turns it into text, and -1 means
        // nothing was reported since resetStats.
        helper.gpsStatus = status;
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logDebug("GPS-listener: provider '" + provider + "' enabled");
        helper.gpsEnabled = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logDebug("GPS-listener: provider '" + provider + "' disabled");
        helper.gpsEnabled = false;
    }

    @Override
    public void onLocationChanged(Location loc) {
        Logger.logDebug("\nLOC GPS: " + loc);
        // This must come before processLocation, because chooseBestLocation reads this fix through
        // getGpsLocation.
        helper.gpsLocation.setLocation(loc);

        helper.processLocation();
    }
}
