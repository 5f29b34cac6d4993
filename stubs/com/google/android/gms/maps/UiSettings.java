// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, not served); the plain map has no rotate gesture.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
