// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), because the Maps SDK needs
// Google Play services and draws Google's tiles, neither of which can be had here. A plain map: it
// keeps the markers and the camera (centre and zoom) the code sets and draws them into its
// SupportMapFragment's view as a list: a line with the camera, then one button per marker (its
// title, its icon as background) followed by its info window when open. Tapping a marker calls the
// marker-click listener and, unless that returns true, centres the camera on the marker and opens
// its info window; tapping elsewhere closes info windows and calls the map-click listener with the
// camera's centre. There is no location layer and no zoom controls.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    LatLng target = new LatLng(0, 0);
    float zoom = CameraUpdate.MIN_ZOOM;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View frame;
    private ViewGroup canvas;

    GoogleMap() {
    }

    /** The stand-in has no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        draw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::markerChanged, this::markerRemoved);
        markers.add(marker);
        draw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(this);
        draw();
    }

    /** The fragment's view to draw into (frame holding canvas), or nulls when it has none. */
    void attach(View frame, ViewGroup canvas) {
        this.frame = frame;
        this.canvas = canvas;
        draw();
    }

    int width() {
        return frame != null ? frame.getWidth() : 0;
    }

    int height() {
        return frame != null ? frame.getHeight() : 0;
    }

    float density() {
        return frame != null ? frame.getResources().getDisplayMetrics().density : 1f;
    }

    void clickMap() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(target);
        }
    }

    private void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        target = marker.getPosition();
        marker.showInfoWindow();
        draw();
    }

    /** Only one info window is open at a time. */
    private void markerChanged(Marker changed) {
        if (changed.isInfoWindowShown()) {
            for (Marker marker : markers) {
                if (marker != changed && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
            }
        }
        draw();
    }

    private void markerRemoved(Marker removed) {
        markers.remove(removed);
        draw();
    }

    private void draw() {
        if (canvas == null) {
            return;
        }
        Context context = canvas.getContext();
        canvas.removeAllViews();
        TextView camera = new TextView(context);
        camera.setText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", target.latitude, target.longitude, zoom));
        canvas.addView(camera);
        for (Marker marker : markers) {
            Button button = new Button(context);
            LatLng position = marker.getPosition();
            button.setText(marker.getTitle() != null ? marker.getTitle()
                    : String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude));
            if (marker.getIcon() != null) {
                button.setBackgroundResource(marker.getIcon().getResourceId());
            }
            button.setOnClickListener(v -> clickMarker(marker));
            canvas.addView(button);
            if (marker.isInfoWindowShown()) {
                View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
                if (window == null && infoWindowAdapter != null) {
                    window = infoWindowAdapter.getInfoContents(marker);
                }
                if (window == null) {
                    TextView text = new TextView(context);
                    text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
                    window = text;
                }
                // The adapter's view is added as a live view, so its own buttons and fields take
                // taps, and the adapter is asked again on every redraw; the Maps SDK instead draws
                // the info window once as a still image when it is shown.
                canvas.addView(window);
            }
        }
    }
}
