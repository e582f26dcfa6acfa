/*
 * Shows the details of one store next to a map and a list held in child fragments, all driven by
 * the shared static list returned by TPStoreSearchResult.allStoreSearchResults(). onViewCreated
 * reads the store id, library, locations mode, optional coordinates and a homepage-redirect flag
 * from the arguments, sets the title, and initUIElements builds a TPStoreLocatorDetailsAdapter for
 * the current store and asks the map fragment to mark every store. When no coordinates arrive,
 * getGPS takes a last known location from the enabled providers and registers locationListener,
 * whose first fix fills mLocation, unregisters itself and rebuilds the adapter and markers.
 * Choosing another store through the "more" button updates currentStoreId, the title, the markers
 * and the adapter; onDestroy unregisters the listener and resets the map's store id.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPStoreLocatorDetailsAdapter;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPDetailsStoreLocatorFragment extends TPStoreLocatorFragment implements
        TPLocationsListFragment.OnListItemClick, TPPharmacyListAdapter.OnMoreBtnClick,
        TPStoreLocatorDetailsAdapter.LocationInfoProvider {

    /**
     * Argument keys; kStoreId and kLibraryIdentifier are public so callers can build this
     * fragment's arguments.
     */
    public static final String kStoreId = "storeId";
    public static final String kLibraryIdentifier = "libraryIdentifier";
    private static final String kLatitude = "lat";
    private static final String kLongitude = "lng";
    private static final String kLocationsMode = "locationsMode";
    /**
     * Request code that onActivityResult matches before checking the location settings.
     */
    private static final int NAVIGATION = 20;

    private TPLocationsMapFragment mapFragment;
    private TPDetailsStoreLocatorListFragment listFragment;
    private TPStoreLocatorDetailsAdapter listAdapter;
    private String locationsMode;
    private String currentStoreId;

    /**
     * Used for a single fix: it removes itself on the first callback, and onDestroy removes it
     * again in case no fix ever arrived.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {

            Activity activity = getLifecycleActivity();
            if (activity == null) {
                return;
            }
            LocationManager locationManager =
                    (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            // Only the first location is applied; if coordinates came from the arguments or from a
            // cached fix in getGPS, the callback just unregisters.
            if (mLocation == null) {
                mLocation = new LatLng(location.getLatitude(), location.getLongitude());

                // The adapter and markers are rebuilt only when the shared result list has
                // entries, so the adapter can now use the new location.
                if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {
                    listFragment.setAdapter(
                            listAdapter = new TPStoreLocatorDetailsAdapter(
                                    library, TPDetailsStoreLocatorFragment.this,
                                    TPStoreSearchResult.storeSearchResultWithId(currentStoreId)));
                    mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(),
                            currentStoreId);
                }

            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    // indication that this activity was called from homepage and needs redirect to homepage
    private boolean needRedirectToHomePage = false;

    /**
     * Returns the same field as getLocationsMode.
     */
    public String locationsMode() {
        return locationsMode;
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locations_store_details_layout, container,
                false);
    }

    @SuppressWarnings("all")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        // The host activity is cast to TPMainActivity, so any other activity class throws
        // ClassCastException here.
        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
        }


        FMSNavigationController nc = getNavigationController();
        if (nc != null) {
            nc.setToolbarHidden(true);
        }

        // Both child fragments are looked up by id in the inflated layout; initUIElements and the
        // listener use them afterwards.
        mapFragment = (TPLocationsMapFragment) getChildFragmentManager().findFragmentById(
                R.id.fragmentMap);

        if (mapFragment != null) {
            // Forwards the popped-from-navigation state to the map before it is used.
            if (wasPoppedFromNavigationController) {
                mapFragment.parentWasPoppedFromNavigationController();
            }
            mapFragment.setListenerOnMoreBtnClick(this);
        }

        listFragment = (TPDetailsStoreLocatorListFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragmentList);

        if (listFragment != null) {
            listFragment.view().requestFocus();
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both coordinates must be present; otherwise mLocation is left as it was and
            // initUIElements will try getGPS.
            if (arguments.containsKey(kLongitude) && arguments.containsKey(kLatitude)) {
                mLocation = new LatLng(arguments.getDouble(kLatitude),
                        arguments.getDouble(kLongitude));
            }
            // get indication that this activity was called from homepage
            needRedirectToHomePage = arguments.getBoolean("need_to_redirect_to_homepage", false);
            locationsMode = arguments.getString(kLocationsMode);
            // Defaults to "" so the isEmpty and equals checks later never see a missing id.
            currentStoreId = arguments.getString(kStoreId, "");
            String libraryIdentifier = arguments.getString(kLibraryIdentifier);
            // Without a library identifier the library keeps whatever value it already had.
            if (libraryIdentifier != null) {
                library = TPLibraryManager.getInstance().libraryWithIdentifier(
                        libraryIdentifier);

            }

        }
        // The title is set once the store id has been read from the arguments.
        if (nc != null) {
            // Called only when a navigation controller exists, because the title is set on its
            // navigation item.
            setTitleForStore();
        }
        initUIElements();
    }

    /**
     * Uses the name of the first search result whose id matches; an empty id clears the title and
     * an id with no match leaves the title unchanged.
     */
    private void setTitleForStore() {
        FMSNavigationItem navigationItem = getNavigationItem();
        if (!TextUtils.isEmpty(currentStoreId)) {
            for (TPStoreSearchResult storeSearchResult :
                    TPStoreSearchResult.allStoreSearchResults()) {
                if (storeSearchResult.storeId().equals(currentStoreId)) {
                    navigationItem.setTitle(storeSearchResult.name());
                    break;
                }
            }
        } else {
            navigationItem.setTitle("");
        }
    }

    /**
     * Recursively turns a JSONObject into a HashMap, converting nested arrays to lists and nested
     * objects to maps and storing every other value as it is; for example {"a":[1,{"b":2}]}
     * becomes a map with a → [1, {b → 2}].
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Mirrors toMap for arrays, keeping the element order.
     */
    private static List<?> toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private void initUIElements() {

        // getGPS runs before the adapter is built so a cached location, if any, is already in
        // mLocation.
        if (mLocation == null) {
            getGPS();
        }
        // If shared results exist, the adapter shows the current store from them; otherwise, if
        // store information exists for the id, it is wrapped in a search result and appended to
        // the shared list so the title, rotation and "more" lookups can find it later.
        if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {
            listAdapter = new TPStoreLocatorDetailsAdapter(library,
                    this,
                    TPStoreSearchResult.storeSearchResultWithId(currentStoreId));
            listFragment.setAdapter(listAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(),
                    currentStoreId);
        } else if (TPStoreInformation.getStoreInformationByID(currentStoreId) != null) {
            TPStoreSearchResult storeSearchResult = new TPStoreSearchResult(
                    TPStoreInformation.getStoreInformationByID(currentStoreId));
            TPStoreSearchResult.allStoreSearchResults().add(storeSearchResult);
            listAdapter = new TPStoreLocatorDetailsAdapter(library, this,
                    storeSearchResult);
            listFragment.setAdapter(listAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(),
                    currentStoreId);
        }
    }

    @Override
    public LatLng getLocation() {
        return mLocation;
    }

    @Override
    public void onListItemClick(int position) {
    }

    @Override
    public String getLocationsMode() {
        return locationsMode;
    }

    @Override
    public void finishActivityWithAllSetAlert() {
        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();

        // Pops back to the main fragment only when this screen was opened from the homepage;
        // otherwise nothing happens.
        if (needRedirectToHomePage && activity != null) {
            if (mapFragment != null) {
                // The map is told it is being popped before the navigation change.
                mapFragment.parentWasPoppedFromNavigationController();
            }
            activity.popToMainFragment(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            LocationManager locationManager =
                    (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Stops updates in case the listener never received a fix and so never removed
                // itself.
                locationManager.removeUpdates(locationListener);
            }
        }
        if (mapFragment != null) {
            // Clears the store id held by the map fragment.
            mapFragment.resetCurrentStoreId();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Every index whose id matches the current store is passed to updateSelection, which
        // scrolls the list to it after layout.
        if (!currentStoreId.isEmpty()) {
            for (int i = 0; i <
                      TPStoreSearchResult.allStoreSearchResults().size(); i++) {
                if (TPStoreSearchResult.allStoreSearchResults().get(i)
                        .storeId().equals(currentStoreId)) {
                    listFragment.updateSelection(i);
                }
            }
        }
    }

    /**
     * Walks the enabled providers from last to first, reading each cached location and registering
     * the listener, and stops at the first provider with a cached fix; with providers [A, B, C], C
     * is tried first, and if C has a fix only C is registered.
     */
    private void getGPS() {
        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if (activity == null) {
            return;
        }
        LocationManager locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            return;
        }
        List<String> providers = locationManager.getProviders(true);
        Location location = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            location = locationManager.getLastKnownLocation(providers.get(i));
            locationManager.requestLocationUpdates(providers.get(i), 0, 0,
                    locationListener);
            if (location != null)
                break;
        }

        // A cached fix sets mLocation at once, so the listener's later callback only unregisters.
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            mLocation = new LatLng(lat, lng);
        }
    }

    @Override
    public void onMoreBtnCLick(int position) {
        // -1 means no store was chosen, so nothing changes.
        if (position != -1) {
            // position indexes the shared result list directly.
            TPStoreSearchResult selectedStore = TPStoreSearchResult.allStoreSearchResults().
                    get(position);
            currentStoreId = selectedStore.storeId();
            setTitleForStore();
            mapFragment.updateStoreMarkers(position);
            listAdapter.setSearchResult(selectedStore);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a canceled return from the NAVIGATION request is handled.
        if (requestCode == NAVIGATION && resultCode == Activity.RESULT_CANCELED) {
            Activity activity = getLifecycleActivity();
            if (activity == null) {
                return;
            }
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // An empty provider list means no location provider is allowed.
            if (locationProviders.isEmpty()) {
                try {
                    // Pauses the calling thread for 2000 ms before showing the alert.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FMSAlertController controller =
                        new FMSAlertController(
                                activity,
                                getString(R.string.location_dialog_location_detector),
                                getString(R.string.location_dialog_location_not_select),
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                // A single OK action with no handler; the alert only informs.
                FMSAlertAction action =
                        new FMSAlertAction(
                                android.R.string.ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                null);
                controller.addAction(action);
                controller.show();
            } else {
                LocationManager locationManager =
                        (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    // Unlike getGPS, no cached location is read here; the listener is registered
                    // on every enabled provider and handles the first fix.
                    List<String> providers = locationManager.getProviders(true);

                    for (int i = providers.size() - 1; i >= 0; i--) {
                        locationManager.requestLocationUpdates(providers.get(i), 0, 0,
                                locationListener);
                    }
                }
            }
        }
    }
}
