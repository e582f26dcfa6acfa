// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), because the Maps
// SDK needs Google Play services, which cannot run here. It names the drawable resource a marker
// shows; getResourceId() is the stand-in map's own way to read it back.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
