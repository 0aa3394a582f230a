package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Test helper: the image a marker stand-in was given, a drawn bitmap or a drawable resource. */
public final class MarkerIcons {
    private MarkerIcons() {
    }

    public static Bitmap bitmap(Marker marker) {
        return marker.icon.bitmap;
    }

    public static int resource(Marker marker) {
        return marker.icon.resourceId;
    }

    public static LatLng position(Marker marker) {
        return marker.position;
    }
}
