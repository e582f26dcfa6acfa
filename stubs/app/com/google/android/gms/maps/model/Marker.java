// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), because the Maps SDK needs
// Google Play services, which cannot run here. A marker on the stand-in map: its position, title,
// snippet, icon and whether its info window is open. Every change, and the marker's removal, is
// reported to the map that made it (the constructor's onChange and onRemove), which redraws.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;
    private final Consumer<Marker> onChange;
    private final Consumer<Marker> onRemove;

    public Marker(MarkerOptions options, Consumer<Marker> onChange, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.accept(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Only a marker with a title has an info window. */
    public void showInfoWindow() {
        if (title != null) {
            infoWindowShown = true;
            onChange.accept(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.accept(this);
    }

    public void remove() {
        onRemove.accept(this);
    }
}
