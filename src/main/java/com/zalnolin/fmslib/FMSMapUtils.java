/*
 * Wraps the Android location framework's distance calculation for two map points.
 */
package com.zalnolin.fmslib;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class FMSMapUtils
{
    /**
     * The distance between two points in metres.
     */
    public static double distance(LatLng from, LatLng to)
    {
        // distanceBetween writes the distance to element 0; a single slot leaves out the bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
