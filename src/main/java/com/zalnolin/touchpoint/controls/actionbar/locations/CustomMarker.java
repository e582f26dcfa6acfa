/*
 * Pairs a Google Maps Marker with a store's phone, name, address, position and id. All fields are
 * public and final, and showInfoWindow forwards to the wrapped marker.
 */
package com.zalnolin.touchpoint.controls.actionbar.locations;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A store's marker on the locations map, with the store's details.
 */
public class CustomMarker {
    public final Marker marker;
    public final String phone;
    public final String name;
    public final String address;
    /**
     * Stored alongside the marker; nothing here keeps it equal to the marker's own position.
     */
    public final LatLng location;
    public final String storeId;

    public CustomMarker(Marker marker, String phone, String name, String address, LatLng location, String storeId) {
        this.marker = marker;
        this.phone = phone;
        this.name = name;
        this.address = address;
        this.location = location;
        this.storeId = storeId;
    }

    public void showInfoWindow() {
        marker.showInfoWindow();
    }
}
