// Stand-in for Google Maps, which needs Google Play services: the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
