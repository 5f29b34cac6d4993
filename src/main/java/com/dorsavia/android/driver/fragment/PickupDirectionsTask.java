package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the route from the driver to the pickup and stores it on the map under its route lock.
 * The map's pending flag is cleared whatever the outcome, so the next check may ask again.
 */
class PickupDirectionsTask extends AsyncTask<Void, Void, List<LatLng>> {

    final MainMapFragment fragment;
    final LatLng from;
    final LatLng to;

    PickupDirectionsTask(MainMapFragment fragment, LatLng from, LatLng to) {
        this.fragment = fragment;
        this.from = from;
        this.to = to;
    }

    @Override
    protected List<LatLng> doInBackground(Void... params) {
        List<LatLng> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        return BookingDirectionsTask.fetchRoute(points);
    }

    @Override
    protected void onPostExecute(List<LatLng> route) {
        if (route != null) {
            synchronized (fragment.routeLock) {
                fragment.routeToPickupPoints = route;
            }
        }
        fragment.routeRequestPending.set(false);
        fragment.redrawMap();
    }
}
