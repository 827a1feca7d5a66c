// Stand-in for Google Maps, which needs Google Play services and Google's map tiles: the map of
// one MapView. It keeps the camera position, the markers and its settings; the MapView draws a
// plain placeholder from them.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(MapView view) {
        this.view = view;
    }

    // As in the real map, showing the device's location needs a location permission.
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // There are no tiles to animate over, so the camera arrives at once.
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        view.postInvalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
