// Stand-in for Google Play services' Maps API (not served here): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move from the given one; a NaN zoom keeps the zoom. */
    CameraPosition applyTo(CameraPosition camera) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
    }
}
