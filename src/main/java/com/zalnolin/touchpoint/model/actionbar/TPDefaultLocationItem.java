/*
 * Action bar entry for the user's preferred store: tapping it either asks the user to choose a
 * store or opens that store's details, and a static helper saves a newly chosen store on the
 * server and in local preferences. The details path checks the location permission first, then
 * builds a fragment from the library identifier and the current default location id. Saving runs
 * on its own thread and reports the outcome through SaveLocationCallback.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPDetailsStoreLocatorFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

public class TPDefaultLocationItem extends TPActionBarItem implements View.OnClickListener {

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_info;
    }

    @Override
    public int getIcon() { return R.drawable.ic_menu_pref_location; }

    @Override
    public void fillSpecificKeys(JSONObject ai, JSONObject parentObj, TPLibrary library) {
    }

    @Override
    public void onClick(View view) {
        logTelemetry();
        Context context = view.getContext();

        // An empty default location id means no store has been chosen yet, so the choose-store
        // dialog is shown instead of details.
        if (library.defaultLocationId().isEmpty()) {
            showChooseDefaultStoreDialog(view.getContext());
        } else if (context instanceof TPMainActivity) {
            TPMainActivity mainActivity = (TPMainActivity) context;
            showDetailsStoreLocatorFragment(mainActivity, true);
        }
    }

    @Override
    public String itemType() { return DEFAULT_LOCATION_TYPE; }

    /**
     * Preference keys for the saved store; TPLocationDependency reads the same DEFAULT_LOCATION_ID
     * key to decide whether location-bound items are satisfied.
     */
    public static final String DEFAULT_LOCATION_ID = "DEFAULT_LOCATION_ID";
    public static final String DEFAULT_LOCATION_NAME = "DEFAULT_LOCATION_NAME";

    private void showDetailsStoreLocatorFragment(
            final TPMainActivity mainActivity, final boolean askForPermission) {
        // On the first call, a missing permission triggers a request whose callback calls back in
        // with askForPermission false, so the check is skipped and the fragment is shown on that
        // second pass.
        if(askForPermission && !mainActivity.hasPermissions("location")){
            mainActivity.requestPermissions("location", () -> {
                showDetailsStoreLocatorFragment(mainActivity, false);
            });
            return;
        }

        final String defaultLocationId = library.defaultLocationId();
        final TPDetailsStoreLocatorFragment fragment = new TPDetailsStoreLocatorFragment();
        final Bundle args = new Bundle();
        args.putString("libraryIdentifier", library.getLibraryIdentifier());
        args.putString("storeId", defaultLocationId);
        fragment.setArguments(args);
        mainActivity.showNextFragment(fragment);
    }

    public interface SaveLocationCallback {
        void onLocationSavedSuccess();
        void onLocationSavedError();
    }

    public static void saveDefaultLocation(final TPStoreInformation info, final SaveLocationCallback callback) {
        // Runs off the caller's thread; the callback is also invoked on this worker thread, so
        // callers that touch views must switch threads themselves.
        new Thread(() -> {
            boolean success = false;
            if(FMSUtils.isOnline()) {
                Request request = ToolbarRequestManager.postPreferredLocation(info.getIdentifier());
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        // Only a successful response with a non-empty body whose "success" field
                        // is true stores the id and name; a missing field or an unparsable body
                        // throws, is caught, and reports an error.
                        if (body != null && body.contentLength() != 0) {
                            String responseString = body.string();
                            JSONObject responseObj = new JSONObject(responseString);
                            if (responseObj.getBoolean("success")) {
                                FMSPreferences.setPreferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), DEFAULT_LOCATION_ID, info.getIdentifier());
                                FMSPreferences.setPreferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), DEFAULT_LOCATION_NAME, info.getName());
                                success = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Being offline, a failed request or any exception all leave success false, so the
            // error callback runs.
            if(callback != null) {
                if(success) {
                    callback.onLocationSavedSuccess();
                } else {
                    callback.onLocationSavedError();
                }
            }
        }).start();
    }
}
