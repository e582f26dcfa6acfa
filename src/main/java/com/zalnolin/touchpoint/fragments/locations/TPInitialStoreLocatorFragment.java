/*
 * Runs the first store-locator screen, which holds a child map fragment and a child list fragment
 * that both show the shared list TPStoreSearchResult.allStoreSearchResults(). On view creation it
 * reads its arguments (position, library, mode, redirect flag) and fills that list with every
 * store of the library. When online, it fetches store locations; when location permission and
 * location services allow, it finds a device position and runs a background search around it.
 * Results are sorted and swapped into the shared list on the UI thread, and initUIElements then
 * rebuilds the adapter and map markers. Tapping a row or its "more" button opens a details
 * fragment that is given the same kind of arguments this screen reads.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPLocation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreLocations;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchRequest;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPInitialStoreLocatorFragment extends TPStoreLocatorFragment
        implements TPLocationsListFragment.OnListItemClick,
        TPPharmacyListAdapter.OnMoreBtnClick,
        TPPharmacyListAdapter.LocationProvider {

    /**
     * Both child fragments are looked up by id in onViewCreated and stay null if the layout lacks
     * them.
     */
    private TPLocationsMapFragment mapFragment;
    private TPLocationsListFragment listFragment;

    private TPPharmacyListAdapter pharmacyListAdapter;
    private final int MATCHES_LIST_EMPTY = 0;
    private final int MATCHES_LIST_SUCCESS = 1;
    /**
     * Id of the last store picked from the list; set to "" when the picked position is -1, and
     * used by onConfigurationChanged to select that row again.
     */
    private String currentStoreId;

    private OkhttpClientServerFactory client;
    private ProgressDialog progress = null;
    /**
     * Request code that onActivityResult compares against before it reads the location provider
     * setting.
     */
    private final static int INITIAL_STORE_LOCATOR_LOCATION_SETTINGS = 20;
    /**
     * Holds the running store search; startSearchStore cancels it before starting a new one, so
     * only the newest search may replace the shared list.
     */
    private FMSThread searchForLocationThread = null;
    private boolean showSecondaryAlert = true;

    /**
     * Read from the arguments and handed on unchanged to the details fragment.
     */
    private boolean needRedirectToHomePage = false;

    private String locationsMode;

    /**
     * Converts a JSONObject into a HashMap by recursion: nested objects become maps, arrays become
     * lists via toList, and every other value is kept as it is. For example {"a":[1,{"b":2}]}
     * becomes {a=[1,{b=2}]}.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts a JSONArray element by element, keeping index order, with the same recursion rules
     * as toMap.
     */
    private static List<?> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Picks the converter from the runtime type: objects give maps, arrays give lists, and any
     * other value, such as a string or a number, is returned as it is.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The layout holds the fragmentMap and fragmentList child fragments that onViewCreated
        // looks up.
        View view = inflater.inflate(
                                                    R.layout.locations_initial_store_layout,
                                                    container,
                                                    false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        getNavigationItem().setTitle(getString(R.string.locations_title));
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setToolbarHidden(true);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        mapFragment = (TPLocationsMapFragment)fragmentManager
                                      .findFragmentById(R.id.fragmentMap);

        if (mapFragment != null) {
            mapFragment.setListenerOnMoreBtnClick(this);
            // When this screen is shown again because a later screen was popped, the map fragment
            // is told so.
            if (wasPoppedFromNavigationController) {
                mapFragment.parentWasPoppedFromNavigationController();
            }
        }

        listFragment = (TPLocationsListFragment)fragmentManager
                                   .findFragmentById(R.id.fragmentList);
        if (listFragment != null) {
            listFragment.setListenerOnItemClick(this);
            listFragment.requestFocus();
        }

        Bundle args = getArguments();
        if (args != null) {
            // A position is taken only if both "lat" and "lng" are present; otherwise mLocation
            // keeps whatever value it already had.
            if (args.containsKey("lng") && args.containsKey("lat")) {
                this.mLocation = new LatLng(args.getDouble("lat"), args.getDouble("lng"));
            }

            this.needRedirectToHomePage = args.getBoolean("need_to_redirect_to_homepage", false);
            this.locationsMode = args.getString("locationsMode");

            final String libraryIdentifier = args.getString("libraryIdentifier");

            // With no identifier, library keeps its existing value.
            if (libraryIdentifier != null) {
                this.library = TPLibraryManager.getInstance().libraryWithIdentifier(libraryIdentifier);
            }
        }

        // setSearchResultAll needs both library and listFragment, so it has to run after the
        // arguments and child fragments are read.
        this.setSearchResultAll();
        // The dialog is made once here; progressShow, progressHide and onDestroy all use this one
        // instance.
        progress = new ProgressDialog(getLifecycleActivity());
        progress.setMessage(getString(R.string.dialog_loading));
        progress.setCancelable(true);
        client = new OkhttpClientServerFactory();

        // When offline the screen only alerts, and the list keeps the full store list built above.
        if (!FMSUtils.isOnline()) {
            alertAboutNetworkConnectionInitially();
        } else {
            TPStoreLocations.fetchStoreLocations();
            // On API 23 and later the search starts only if the activity reports the "location"
            // permission; otherwise nothing happens here, and onRequestPermissionsResult continues
            // the flow once results arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mainActivity.hasPermissions("location")) {
                    if (TPLocationsMapFragment.isLocationEnabled()) {
                        this.startLocationSearch();
                    } else {
                        this.alertAboutLocationDisabled();
                    }
                }
            } else {
                if (TPLocationsMapFragment.isLocationEnabled()) {
                    startLocationSearch();
                } else {
                    this.alertAboutLocationDisabled();
                }
            }
        }
        this.getNavigationController().setToolbarHidden(true, false);
    }

    @Override
    public void onDestroy() {
        // Teardown stops the HTTP client, cancels any running search, and removes the location
        // listener through the application context, so it still works when no activity is
        // attached.
        client.stopRequest();
        if (searchForLocationThread != null) {
            searchForLocationThread.cancel();
        }
        LocationManager destroyLocationManager = (LocationManager) FMSApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        if (destroyLocationManager != null) {
            destroyLocationManager.removeUpdates(locationListener);
        }
        progress.dismiss();
        super.onDestroy();
    }

    /**
     * Called after a search returns results. It retries the last known position if none is set,
     * then builds a new adapter and map markers from the shared list, or shows a "no results"
     * alert if that list is empty.
     */
    private void initUIElements() {

        if (this.mLocation == null) {
            this.getGPS();
        }

        if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {
            pharmacyListAdapter = new TPPharmacyListAdapter(
                    this.library,
                    this,
                    TPStoreSearchResult.allStoreSearchResults(),
                    this
            );
            listFragment.setAdapter(pharmacyListAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults());
        } else {
            // Falls back to the application context so that the alert can still be built after the
            // fragment is detached.
            ContextWrapper context = getLifecycleActivity();
            if (context == null) {
                context = FMSApplication.getInstance();
            }
            FMSAlertController alertController = new FMSAlertController(context,
                            getString(R.string.location_dialog_search_res),
                            getString(R.string.location_dialog_search_null),
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

            alertController.addAction(new FMSAlertAction(
                                              android.R.string.ok,
                                              FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                              null));
            alertController.show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Selects the row again after a rotation by matching store ids, since row positions come
        // from the shared list. An empty id, set for position -1, skips the step.
        if (currentStoreId != null && !currentStoreId.isEmpty()) {
            for (int i = 0; i< TPStoreSearchResult.allStoreSearchResults().size(); i++) {
                if (TPStoreSearchResult.allStoreSearchResults().get(i).storeId()
                            .equals(currentStoreId)) {
                    listFragment.updateSelection(i);
                }
            }
        }
    }

    /**
     * Posts to the UI thread because the search thread calls progressHide directly; when no
     * activity is attached, nothing is shown or hidden.
     */
    private void progressShow() {
        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                if (progress != null) {
                    progress.show();
                }
            });
        }
    }

    private void progressHide() {
        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                progress.hide();
            });
        }
    }

    /**
     * Builds the details screen's arguments from the same keys onViewCreated reads (storeId,
     * locationsMode, lat/lng, redirect flag, libraryIdentifier), then pushes it with the
     * navigation controller.
     */
    private void showStoreInformation(String storeId) {
        TPDetailsStoreLocatorFragment detailsStoreLocatorFragment =
                new TPDetailsStoreLocatorFragment();

        Bundle args = new Bundle();
        args.putString("storeId", storeId);
        if (this.locationsMode != null) {
            args.putString("locationsMode", this.locationsMode);
        }

        LatLng currentLocation = this.location();

        // The coordinates are added only when a location is known, so the details screen sees
        // either both keys or neither.
        if (currentLocation != null) {
            args.putDouble("lat", currentLocation.latitude);
            args.putDouble("lng", currentLocation.longitude);
        }

        args.putBoolean("need_to_redirect_to_homepage", this.needRedirectToHomePage);
        args.putString("libraryIdentifier", this.library.getLibraryIdentifier());

        detailsStoreLocatorFragment.setArguments(args);

        FMSNavigationController navigationController = this.getNavigationController();

        if (navigationController != null) {
            navigationController.push(detailsStoreLocatorFragment, true);
        }
    }

    /**
     * Listener for a single fix: on the first update it unregisters itself, and it stores the
     * position only if mLocation is still null, so a position given in the arguments or found
     * earlier is kept. It stores the fix but does not start a search.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            Activity activity = getLifecycleActivity();
            if (activity != null) {
                LocationManager mLocationManager = (LocationManager) activity
                        .getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(this);
                }
            }

            if (mLocation == null) {
                mLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Walks the enabled providers from the last to the first. For each one it registers
     * locationListener (0 ms, 0 m) and reads the last known fix, stopping at the first fix found.
     * With three providers where only index 1 has a fix, listeners are registered on indexes 2 and
     * 1, and mLocation takes the fix from index 1.
     */
    private void getGPS() {
        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            LocationManager locationManager = (LocationManager)mainActivity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                Location l = null;

                for (int i = providers.size() - 1; i >= 0; i--) {
                    l = locationManager.getLastKnownLocation(providers.get(i));
                    locationManager.requestLocationUpdates(providers.get(i), 0, 0,
                                                           locationListener);
                    if (l != null) {
                        break;
                    }
                }

                if (l != null) {
                    mLocation = new LatLng(l.getLatitude(), l.getLongitude());
                    FMSLog.v(l.getLatitude() + " " + l.getLongitude());
                }
            }
        }
    }

    /**
     * Runs the search on an FMSThread so that the network call stays off the UI thread; the shared
     * list is then replaced on the UI thread only if this thread was not cancelled.
     */
    private void startSearchStore(final TPStoreSearchRequest request) {
        request.toTelemetryDetails();
        progressShow();
        if (searchForLocationThread != null) {
            searchForLocationThread.cancel();
        }

        searchForLocationThread = new FMSThread(() -> {

            ArrayList<TPStoreSearchResult> found =
                    TPStoreSearchResult.searchForLocation(request, TPInitialStoreLocatorFragment.this.library);
            boolean isSearchResultExist = false;
            if (found.size() > 0) {
                // The sort's reference point is a snapshot of mLocation taken at search time, kept
                // in referenceLocation.
                this.referenceLocation = this.mLocation;
                String defaultLocationId = this.library.defaultLocationId();
                // Ordering puts the library's default store first, then nearest stores if a
                // reference point exists, otherwise names A to Z.
                Collections.sort(found, (s1, s2) -> {
                    // Example: a default store C 5 km away, B at 0.5 km and A at 2 km sort as C,
                    // B, A; with no reference point, A and B are ordered by name, ignoring case.
                    if (s1.storeId().equals(defaultLocationId)) {
                        return -1;
                    }
                    if (s2.storeId().equals(defaultLocationId)) {
                        return 1;
                    }
                    if (this.referenceLocation == null) {
                        return s1.name().compareToIgnoreCase(s2.name());
                    } else {
                        LatLng s1LatLng = s1.location().latLng;
                        LatLng s2LatLng = s2.location().latLng;
                        return Double.compare(FMSMapUtils.distance(s1LatLng, this.referenceLocation),
                                        FMSMapUtils.distance(s2LatLng, this.referenceLocation));
                    }
                });

                isSearchResultExist = true;
            }

            // Hidden here as well, so the dialog also goes away for a cancelled search, which
            // never reaches the UI-thread block.
            progressHide();
            // A cancelled search leaves the shared list alone, because a newer search now owns it.
            if (!FMSThread.isCurrentThreadCancelled()) {
                TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
                if (mainActivity != null) {
                    final boolean finalIsSearchResultExist = isSearchResultExist;
                    mainActivity.runOnUiThread(() -> {
                        progressHide();
                        // The shared list that the list and map show changes only here, on the UI
                        // thread.
                        TPStoreSearchResult.allStoreSearchResults().clear();
                        TPStoreSearchResult.allStoreSearchResults().addAll(found);
                        // The current adapter is notified at once, since it shows the list that
                        // was just replaced.
                        TPPharmacyListAdapter listAdapter = listFragment.adapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        if (finalIsSearchResultExist == true) {
                            initUIElements();
                        } else {
                            FMSAlertController alertController = new FMSAlertController(mainActivity,
                                    getString(R.string.location_dialog_search_res),
                                    getString(R.string.location_dialog_search_null),
                                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                            alertController.addAction(new FMSAlertAction(
                                    android.R.string.ok,
                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                    null));
                            alertController.show();
                        }
                    });
                }
            }
        });
        searchForLocationThread.start();
    }

    @Override
    public void onListItemClick(int position) {
        // Position -1 clears currentStoreId to "", so onConfigurationChanged will not reselect any
        // row.
        if(position != -1) {
            currentStoreId = TPStoreSearchResult.allStoreSearchResults()
                                     .get(position).storeId();
        } else {
            currentStoreId = "";
        }

        listFragment.updateSelection(position);
        this.showStoreInformation(TPStoreSearchResult.allStoreSearchResults()
                                              .get(position).storeId());
    }

    @Override
    public LatLng getCurrentLocation() {
        return mLocation;
    }

    @Override
    public void onMoreBtnCLick(int position) {
        // The list selection and map markers are updated before the -1 check, so a -1 position
        // still updates both views but opens no details.
        listFragment.updateSelection(position);
        mapFragment.updateStoreMarkers(position);

        if (position == -1) {
            return;
        }

        // The details screen opens only while the shared list has entries.
        if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {
            currentStoreId = TPStoreSearchResult.allStoreSearchResults()
                                     .get(position).storeId();
            this.showStoreInformation(TPStoreSearchResult.allStoreSearchResults()
                                              .get(position).storeId());

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getLifecycleActivity();

        // Handles the return from the location settings screen, and only for this fragment's
        // request code with an attached activity.
        if (resultCode == Activity.RESULT_OK
                && requestCode == INITIAL_STORE_LOCATOR_LOCATION_SETTINGS
                && activity != null) {
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // An empty provider setting means location is still off: after a 2-second wait, the
            // user is told no location was selected.
            if (locationProviders.length() == 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                FMSAlertController alertController = new FMSAlertController(activity,
                                                            getString(R.string.location_dialog_location_detector),
                                                            getString(R.string.location_dialog_location_not_select),
                                                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(new FMSAlertAction(
                    android.R.string.ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                    null));
                alertController.show();
            } else {
                // Otherwise locationListener is registered on every enabled provider. A later fix
                // fills mLocation, but this path does not start a search.
                LocationManager locationManager = (LocationManager) activity
                        .getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    List<String> providers = locationManager.getProviders(true);
                    for (int i = providers.size() - 1; i >= 0; i--) {
                        locationManager.requestLocationUpdates(providers.get(i), 0, 0,
                                                               locationListener);
                    }
                }
            }
        }
    }


    /**
     * Fills the shared list with one result for each store in library.allStores(), in the map's
     * value order and unsorted, then gives the list fragment a new adapter over it. Later searches
     * replace this content.
     */
    private void setSearchResultAll() {
        Collection<TPStoreInformation> storeInfos = library.allStores().values();
        TPStoreSearchResult.allStoreSearchResults().clear();
        for (TPStoreInformation storeInfo : storeInfos) {
            TPStoreSearchResult.allStoreSearchResults().add(new TPStoreSearchResult(storeInfo));
        }

        pharmacyListAdapter = new TPPharmacyListAdapter(
                this.library,
                this,
                TPStoreSearchResult.allStoreSearchResults(),
                this
        );
        listFragment.setAdapter(pharmacyListAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // One non-granted result is enough to count as denied; an empty grantResults array counts
        // as granted and goes on to the location checks.
        boolean someAccessDenied = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                someAccessDenied = true;
                break;
            }
        }

        if (someAccessDenied) {
            this.alertAboutLocationPermissions();
        } else {
            if (!TPLocationsMapFragment.isLocationEnabled()) {
                this.alertAboutLocationDisabled();
            } else {
                this.startLocationSearch();
            }
        }
    }

    /**
     * Built on the UI thread, and only while an activity is attached. "Settings" opens the app
     * settings screen and finishes the activity; "Skip" just closes the alert.
     */
    private void alertAboutLocationPermissions() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(activity,
                        getString(R.string.location_need_location_access_title),
                        getString(R.string.location_need_location_access_message),
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(new FMSAlertAction(
                        activity.getString(R.string.location_need_location_access_button_settings),
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        (action) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);

                            activity.startActivity(intent);
                            activity.finish();
                        }));

                alertController.addAction(new FMSAlertAction(
                        activity.getString(R.string.location_need_location_access_button_skip),
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                        null));
                alertController.show();
            });
        }
    }

    /**
     * Shows an OK-only alert on the UI thread when location services are off; nothing is shown if
     * the fragment is detached.
     */
    private void alertAboutLocationDisabled() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(activity,
                        getString(R.string.location_location_disabled_title),
                        getString(R.string.location_location_disabled_message),
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(new FMSAlertAction(
                        android.R.string.ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                        null));
                alertController.show();
            });
        }
    }

    /**
     * Shows an OK-only alert on the UI thread when the screen starts without a network connection.
     */
    private void alertAboutNetworkConnectionInitially() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(activity,
                        getString(R.string.location_internet_offline_initial_title),
                        getString(R.string.location_internet_offline_initial_message),
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(new FMSAlertAction(
                        android.R.string.ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                        null));
                alertController.show();
            });
        }
    }

    /**
     * Uses the existing position, whether from the arguments or an earlier fix, or else the last
     * known one. If none is found, no search starts.
     */
    private void startLocationSearch() {
        if (this.mLocation == null) {
            this.getGPS();
        }

        if (this.mLocation != null) {
            this.startSearchStore(new TPStoreSearchRequest(
                    new TPLocation(this.mLocation.latitude, this.mLocation.longitude), 0));
        }
    }
}
