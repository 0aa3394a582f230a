/*
 * Reaches into the map and street view fragments' inner objects so tests can read the markers,
 * camera, traffic flag and panorama position, and move the camera. Each method casts the given
 * Fragment, so passing another fragment type throws ClassCastException.
 */
package com.google.android.gms.maps;

import android.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what the map and street view stand-ins were handed, as a user would see it. */
public final class MapProbe {
    private MapProbe() {
    }

    public static List<Marker> markers(Fragment mapFragment) {
        // Returns a copy, so a test can keep the list while the map changes.
        return new ArrayList<>(((MapFragment) mapFragment).map.markers);
    }

    public static CameraPosition camera(Fragment mapFragment) {
        return ((MapFragment) mapFragment).map.camera;
    }

    public static void moveCamera(Fragment mapFragment, LatLng target, float zoom) {
        ((MapFragment) mapFragment).map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    public static boolean traffic(Fragment mapFragment) {
        return ((MapFragment) mapFragment).map.trafficEnabled;
    }

    public static LatLng panoramaPosition(Fragment streetFragment) {
        return ((StreetViewPanoramaFragment) streetFragment).panorama.position;
    }
}
