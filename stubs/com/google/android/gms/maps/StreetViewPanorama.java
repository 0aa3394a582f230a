// Stand-in for Google Play services' Maps API (not served here): a street view that shows no
// imagery and holds its position and controls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanorama {
    LatLng position;
    boolean panningGesturesEnabled;
    boolean userNavigationEnabled;
    boolean zoomGesturesEnabled;
    boolean streetNamesEnabled;

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigationEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }
}
