/*
 * Builds the ordered route points on the background thread and fetches the route through the
 * static fetchRoute. It wraps the returned points in a PagedList. onPostExecute then runs on the
 * main thread, stores the list in the fragment's routeProvider and redraws the map. A null result
 * marks any failure, so nothing on the fragment changes.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.cylavik.util.Logger;
import com.cylavik.util.PagedList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the road route of a booking (pickup, way points, dropoff) and hands it to the map,
 * which then redraws. A failed fetch keeps the route the map already has.
 */
class BookingDirectionsTask extends AsyncTask<Void, Void, PagedList> {

    final MainMapFragment fragment;
    final BookingData booking;

    BookingDirectionsTask(MainMapFragment fragment, BookingData booking) {
        this.fragment = fragment;
        this.booking = booking;
    }

    @Override
    protected PagedList doInBackground(Void... params) {
        // The list order is the order of the route: for example, one way point gives three points,
        // which getRoute joins as "lat,lng|lat,lng|lat,lng".
        List<LatLng> points = new ArrayList<>();
        points.add(booking.getPickupLocation().toLatLng());
        for (LocationData wayPoint : booking.getWayPoints()) {
            points.add(wayPoint.toLatLng());
        }
        points.add(booking.getDropoffLocation().toLatLng());

        List<LatLng> route = fetchRoute(points);
        // A failed fetch ends the task with a null result, so onPostExecute leaves the current
        // route alone.
        if (route == null) {
            return null;
        }
        PagedList provider = new PagedList();
        provider.setItems(route);
        return provider;
    }

    @Override
    protected void onPostExecute(PagedList provider) {
        // The fields are set in onPostExecute, so the map fragment is only touched from the main
        // thread.
        if (provider != null) {
            fragment.routeProvider = provider;
            fragment.redrawMap();
        }
    }

    /**
     * Asks the server for the road route through the points, with the signed-in driver's token.
     *
     * @return the route's points, or null when the request fails
     */
    static List<LatLng> fetchRoute(List<LatLng> points) {
        try {
            // getRoute adds the access_token query parameter only when this token is non-null.
            String token = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverKey();
            ApiResult result = DriverApi.getInstance(WebnetApplication.getInstance()).getRoute(token, points);
            // Any status other than 1 is a failure here: -1 for another HTTP status, and -2 for a
            // transport, parse or request-building error.
            if (result.getStatus() != 1) {
                Logger.logError("route request failed: " + result.getMessage());
                return null;
            }
            // A null JSON body, a missing "route" array, or a point without "lat" or "lng" throws
            // here. The catch below turns it into null.
            JSONArray route = result.getJson().getJSONArray("route");
            List<LatLng> routePoints = new ArrayList<>();
            for (int i = 0; i < route.length(); i++) {
                JSONObject point = route.getJSONObject(i);
                routePoints.add(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
            }
            return routePoints;
        } catch (Exception e) {
            Logger.logError("route request failed: " + e.getMessage());
            return null;
        }
    }
}
