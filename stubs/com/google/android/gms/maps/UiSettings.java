// Stand-in for Google Maps, which needs Google Play services: the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    // The placeholder map takes no gestures, so there is nothing to turn off.
    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
