// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), because the Maps SDK needs
// Google Play services, which cannot run here. The stand-in map draws no zoom controls, so the
// setting changes nothing on screen.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
