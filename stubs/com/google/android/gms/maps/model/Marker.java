// Stand-in for Google Play services' Maps API (not served here): a marker on the map, which holds
// what the app handed it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    final LatLng position;
    final String snippet;
    final BitmapDescriptor icon;
    private final List<Marker> map;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes the list of the map's markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        snippet = options.snippet;
        icon = options.icon;
        this.map = map;
        map.add(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object value) {
        tag = value;
    }

    public void remove() {
        map.remove(this);
    }
}
