// Stand-in for Google Maps, which needs Google Play services: a marker placed on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    public Marker(MarkerOptions options) {
    }
}
