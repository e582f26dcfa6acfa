// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), because the Maps SDK needs
// Google Play services, which cannot run here. A camera move for GoogleMap.moveCamera: to a point
// and zoom, or to the middle of a box at the largest zoom that shows it all inside the padding.
// When the map has no size yet the box's zoom is left as it was (the real SDK throws then).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    void apply(GoogleMap map) {
        if (bounds == null) {
            map.target = target;
            map.zoom = clamp(zoom);
            return;
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        map.target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        int width = map.width() - 2 * padding;
        int height = map.height() - 2 * padding;
        if (width > 0 && height > 0) {
            // A 256 dp tile shows the whole world at zoom 0; each zoom level doubles it (Web Mercator).
            double lngFraction = (ne.longitude - sw.longitude) / 360.0;
            double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
            double zoomX = lngFraction > 0 ? log2(width / map.density() / 256.0 / lngFraction) : MAX_ZOOM;
            double zoomY = latFraction > 0 ? log2(height / map.density() / 256.0 / latFraction) : MAX_ZOOM;
            map.zoom = clamp((float) Math.min(zoomX, zoomY));
        }
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
