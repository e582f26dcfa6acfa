/*
 * Wraps a latitude and longitude in a Google Maps LatLng once, at construction; the field is
 * final.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map, for stores and searches.
 */
public class TPLocation {
    public final LatLng latLng;

    public TPLocation(double latitude, double longitude) {
        latLng = new LatLng(latitude, longitude);
    }
}
