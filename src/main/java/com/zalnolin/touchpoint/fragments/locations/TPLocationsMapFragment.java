/*
 * Shows store search results as markers on a Google map and reports taps on markers or on the map
 * to a listener as a marker index. onCreateView inflates the layout and asks the child map
 * fragment for its map. onMapReady keeps that map, draws the stored results and wires the click
 * handlers. Markers are kept in a map keyed by each store's position in the list last drawn, and
 * both updateStoreMarkers and the marker click handler rely on that key. Once the parent is marked
 * as popped, nothing more is drawn and only the selected store id is still recorded.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.CustomMarker;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TPLocationsMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Root view from the latest onCreateView; showStoreMarkers posts its camera moves to it.
     */
    private View view;
    /**
     * Stays null until onMapReady and is reset with each new view, so every drawing method checks
     * it first.
     */
    private GoogleMap mapView;
    private Context mContext;

    // list for markers on map
    private LinkedHashMap<Integer, CustomMarker> listOfMapMarker;

    // listeners
    private TPPharmacyListAdapter.OnMoreBtnClick listenerOnMoreBtnClick;

    // parents controlller (navigation controller)
    private boolean parentWasPoppedFromNavigationController = false;

    // current store id
    private String currentStoreId = null;

    /**
     * Reads the system location mode, where zero means location is off; a missing setting is also
     * treated as off.
     */
    static boolean isLocationEnabled() {
        try {
            return Settings.Secure.getInt(FMSApplication.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Nothing here clears this flag again. After it is set, onCreateView skips the map request,
     * onMapReady keeps the map but draws nothing, and showStoreMarkers only records the id.
     */
    void parentWasPoppedFromNavigationController() {
        parentWasPoppedFromNavigationController = true;
    }

    public View view() {
        return this.view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.locations_map_layout, container, false);

        mContext = this.getActivity();

        // A new view brings a new child map, so the old markers and the old map object are
        // dropped, and onMapReady must run again before anything is drawn.
        listOfMapMarker = new LinkedHashMap<>();
        mapView = null;

        if (!parentWasPoppedFromNavigationController) {
            refreshMap();
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is stored even when the parent was popped, so later calls see a ready map, but
        // they also return early while the flag is set.
        mapView = googleMap;

        if (parentWasPoppedFromNavigationController) {
            return;
        }

        if (mapView != null) {
            ArrayList<TPStoreSearchResult> stores = TPStoreSearchResult.allStoreSearchResults();
            // A null stored id is passed on as an empty string.
            showStoreMarkers(stores, (currentStoreId != null && !currentStoreId.isEmpty()) ? currentStoreId : "");
            TPMainActivity activity = (TPMainActivity) this.getActivity();

            if (activity != null) {
                // The my-location layer is turned on only when the activity reports location
                // permission; a detached fragment skips this step.
                if (activity.hasPermissions("location")) {
                    mapView.setMyLocationEnabled(true);
                }
            }


            mapView.getUiSettings().setZoomControlsEnabled(true);
            // A tap on empty map reports -1, an index that no marker uses.
            mapView.setOnMapClickListener(latLng -> {
                if (listenerOnMoreBtnClick != null) {
                    listenerOnMoreBtnClick.onMoreBtnCLick(-1);
                }
            });


            // Markers are matched to list entries by position, not by identity. The loop does not
            // stop at a match, so stores that share a position each reach the listener. Returning
            // false keeps the map's default marker behaviour, which centres the camera and opens
            // the info window.
            mapView.setOnMarkerClickListener(marker -> {
                for (Integer i : listOfMapMarker.keySet()) {
                    CustomMarker m = listOfMapMarker.get(i);
                    if (m != null && marker.getPosition().equals(m.marker.getPosition())) {
                        if (listenerOnMoreBtnClick != null) {
                            listenerOnMoreBtnClick.onMoreBtnCLick(i);
                        }
                    }
                }
                return false;
            });
            // With a null adapter the map uses its default info window, which shows the title and
            // snippet set in showStoreMarkers.
            mapView.setInfoWindowAdapter(null);
        }
    }

    private void refreshMap() {
        try {
            // A failure here is only logged, and the map request below still runs.
            MapsInitializer.initialize(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map is requested only when none is held, and only if the layout holds a
        // SupportMapFragment with id map_view. onMapReady is then called back later on the main
        // thread.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_view);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Recolours the markers without redrawing them. Keys 0 to size minus one match how
     * showStoreMarkers fills the map. For example, with three markers and selected 1, marker 1
     * gets the selected icon and markers 0 and 2 get the plain one, while -1 makes all of them
     * plain.
     */
    void updateStoreMarkers(int selected) {
        for (int i = 0; i < listOfMapMarker.size(); i++) {

            CustomMarker m = listOfMapMarker.get(i);
            if (m != null) {
                if (i != selected) {
                    m.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon));
                } else {
                    m.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon_selected));
                }
            }
        }
    }

    /**
     * Draws the stores with no store id marked as selected.
     */
    void showStoreMarkers(ArrayList<TPStoreSearchResult> stores) {
        showStoreMarkers(stores, "");
    }

    /**
     * Clears the stored id, so the next onMapReady draws no store as selected.
     */
    void resetCurrentStoreId() {
        this.currentStoreId = null;
    }

    /**
     * Stores currentStore even when nothing is drawn, so onMapReady can reapply it later. Old
     * markers are removed first, and listOfMapMarker is refilled by index.
     * An empty list moves the camera to the default position instead.
     */
    void showStoreMarkers(ArrayList<TPStoreSearchResult> stores, String currentStore) {
        currentStoreId = currentStore;
        if (parentWasPoppedFromNavigationController) {
            return;
        }
        if (mapView != null) {
            // Markers are removed from the map before the keyed list is cleared; otherwise they
            // would stay visible with no entry left to recolour them or match their clicks.
            for (CustomMarker old : listOfMapMarker.values()) {
                old.marker.remove();
            }
            listOfMapMarker.clear();
            if (stores.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                LatLng selectedLatLng = null;
                // Stays 0 unless a store matches, and is read only when selectedLatLng is set. If
                // several stores share the id, the last of them wins.
                int selectedMarkerIndex = 0;

                for (int i = 0; i < stores.size(); i++) {
                    TPStoreSearchResult store = stores.get(i);
                    LatLng location = store.location().latLng;
                    String name = store.name();
                    String address = store.address();
                    String phone = store.phone();
                    String storeId = store.storeId();
                    // Every store widens the bounds, selected or not, so the show-all camera fits
                    // all markers.
                    builder.include(location);

                    MarkerOptions options = new MarkerOptions().position(location);
                    if (!storeId.equals(currentStore)) {
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon));
                    } else {
                        selectedLatLng = location;
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon_selected));
                        selectedMarkerIndex = i;
                    }
                    options.title(name);
                    options.snippet(address);
                    Marker marker = mapView.addMarker(options);
                    // Keyed by list index, which the click listener reports and updateStoreMarkers
                    // uses.
                    listOfMapMarker.put(i, new CustomMarker(marker, phone, name, address, location, storeId));
                }


                // Effectively final copies, so the posted lambda can capture them.
                LatLng finalSelectedLatLng = selectedLatLng;
                int finalSelectedMarkerIndex = selectedMarkerIndex;
                // The camera moves are posted to the view so they run after layout, because camera
                // updates built from bounds need the map to have a size. The 100 is the padding in
                // pixels around the bounds.
                view.post(() -> {

                    // check if need move with center position or need specific store
                    if (finalSelectedLatLng == null) {
                        // show all
                        LatLngBounds bounds = builder.build();
                        mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    } else {
                        // A selected store is centred at zoom 15 and its info window is opened,
                        // instead of fitting all stores in view.
                        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(finalSelectedLatLng, 15.0f));
                        CustomMarker store1 = listOfMapMarker.get(finalSelectedMarkerIndex);
                        if (store1 != null) {
                            store1.showInfoWindow();
                        }
                    }
                });
            } else {
                // show default position
                showInitialMapLocation();
            }
        }
    }

    private void showInitialMapLocation() {
        if (mapView != null) {
            // The start position and zoom come from string resources and are parsed here; a
            // non-numeric value throws NumberFormatException.
            double latitude = Double.parseDouble(mContext.getString(R.string.locations_initial_latitude));
            double longitude = Double.parseDouble(mContext.getString(R.string.locations_initial_longitude));
            float zoom = Float.parseFloat(mContext.getString(R.string.locations_initial_zoom));
            LatLng currentLocation = new LatLng(latitude, longitude);
            mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoom));
        }
    }

    /**
     * The listener receives marker indexes from marker taps and -1 from taps on empty map.
     */
    void setListenerOnMoreBtnClick(TPPharmacyListAdapter.OnMoreBtnClick listenerOnMoreBtnClick) {
        this.listenerOnMoreBtnClick = listenerOnMoreBtnClick;
    }
}
