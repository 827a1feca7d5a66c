// Stand-in for Google Maps, which needs Google Play services: the description of a marker to add
// to a map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }
}
