// Stand-in for Google Maps, which needs Google Play services: told when a MapView's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
