// Stand-in for Google Maps, which needs Google Play services: a move of the camera, made by
// CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
