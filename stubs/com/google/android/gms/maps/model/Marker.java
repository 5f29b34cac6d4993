// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, not served): a copy of the options it was
// added with, kept in its map's list until removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final String title;
    private final List<Marker> owner;
    private final View view;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        title = options.getTitle();
        this.owner = owner;
        this.view = view;
    }

    /**
     * Other markers keep their windows shown, unlike Google Maps, where showing one info window
     * closes any other.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        view.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }
}
