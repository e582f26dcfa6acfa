// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), because the Maps SDK
// needs Google Play services, which cannot run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
