// Stand-in for Google Play services' Maps API (not served here): the map's controls, which it
// only holds.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean allGesturesEnabled = true;
    boolean compassEnabled;
    boolean myLocationButtonEnabled;
    boolean mapToolbarEnabled;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
