// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, not served): a camera position, or bounds to
// fit into the map view with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update on a view of the given size (the zoom stays when the view is unmeasured). */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (position != null) {
            return position;
        }
        float zoom = current.zoom;
        if (width > 2 * padding && height > 2 * padding) {
            double perDegree = Math.min((width - 2 * padding) / (bounds.northeast.longitude - bounds.southwest.longitude),
                    (height - 2 * padding) / (bounds.northeast.latitude - bounds.southwest.latitude));
            zoom = (float) Math.max(2.0, Math.min(21.0,
                    Math.log(perDegree * 360.0 / (256.0 * density)) / Math.log(2.0)));
        }
        return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
    }
}
