/*
 * Adds a toolbar entry that opens the store locator and, during setup, loads store location data
 * into the library. fillSpecificKeys reads the asset ID, builds the asset and calls
 * getLocationData. That method reads the file right away if it is already on disk, or downloads it
 * first. Either way the JSON text goes to initLocationsModel, which registers each store in
 * library.allStores(). Clicking the entry checks for location permission before pushing
 * TPInitialStoreLocatorFragment, so the library must be set before the first click.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPLocationsSearchItem extends TPActionBarItem implements View.OnClickListener
{

    // JSON keys
    public final static String kLocationData = "location-data";

    /**
     * Asset holding the store list as a JSON array; it stays null until fillSpecificKeys finds a
     * location-data key.
     */
    private TPAsset locationData;
    private String locationAssetID;

    @Override
    public int getTitleRes()
    {
        return R.string.tp_toolbar_item_title_locations;
    }

    @Override
    public String itemType() {
        return "location-finder";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_locations;
    }

    /**
     * The location-data value is an asset ID, not the data itself. It is also looked up in
     * assetSizes to get the expected download size.
     */
    @Override
    public void fillSpecificKeys(JSONObject obj, JSONObject assetSizes, TPLibrary library) {
        try
        {
            if (obj.has(kLocationData) && !obj.isNull(kLocationData))
            {
                // Only an unset library is filled in, so a library assigned earlier is kept; the
                // click handler later needs it for the library identifier.
                if (this.library == null) {
                    this.library = library;
                }

                locationAssetID = obj.getString(kLocationData);
                // optLong gives 0 when the ID has no entry in assetSizes.
                long size = assetSizes.optLong(locationAssetID);

                locationData =
                        TPAsset.assetWithName(kLocationData, kLocationData, locationAssetID, size, library);

                // Loading starts during setup with user-initiated priority, so stores are
                // registered before the entry is clicked.
                getLocationData(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInitiated);
            }
        }
        catch (Exception ex)
        {
            // Keeping the error handler empty
        }

    }

    public String getLocationAssetID() {
        return locationAssetID;
    }

    private void getLocationData(FMSDownloadManager.FMSDownloadPriority priority)
    {
        // Fallback that builds the asset from its name and ID alone, without a size or library.
        if (locationData == null)
        {
            locationData = TPAsset.assetWithName(kLocationData, locationAssetID);
        }

        if (locationData == null)
        {
            return ;
        }

        // The path is taken once here, and the download callback reads the file from this same
        // path.
        String path = locationData.localURL().getPath();

        if (path == null)
        {
            return;
        }

        if (TPAsset.isDownloaded(locationData))
        {
            String value = FMSFile.stringFromFile(new File(path));
            initLocationsModel(value);
        }
        else
        {
            // The success callback checks isDownloaded again before reading, so a reported success
            // with no file on disk loads nothing; failures are only logged.
            locationData.downloadAsset(priority,
                    null,
                    () -> {
                        // success
                        if (TPAsset.isDownloaded(locationData))
                        {
                            String value = FMSFile.stringFromFile(new File(path));
                            initLocationsModel(value);
                        }
                    },
                    (exception) -> {
                        FMSLog.d(kLocationData + " " + exception.getMessage());
                    });
        }
    }


    @Override
    public void onClick(View view)
    {
        logTelemetry();
        Context c = view.getContext();
        if (c instanceof TPMainActivity)
        {
            showInitialStoreLocatorFragment((TPMainActivity) c, true);
        }
    }

    /**
     * The first call passes true. If permission is missing, it requests it and retries with false,
     * so the retry shows the fragment without asking a second time.
     */
    private void showInitialStoreLocatorFragment(final TPMainActivity c, boolean tryAgainOnPermissionSuccess) {
        if (tryAgainOnPermissionSuccess && !c.hasPermissions("location")) {
            c.requestPermissions("location", () -> showInitialStoreLocatorFragment(c, false));
        } else {
            TPInitialStoreLocatorFragment frag = new TPInitialStoreLocatorFragment();
            Bundle b = new Bundle();
            b.putString("libraryIdentifier", library.getLibraryIdentifier());
            frag.setArguments(b);

            c.showNextFragment(frag);
        }
    }


    /**
     * Each array element becomes a TPStoreInformation keyed by its identifier. A parse error stops
     * the loop, but stores added before it remain.
     */
    private void initLocationsModel(String data) {
        try
        {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                TPStoreInformation si = new TPStoreInformation(jsonArray.getJSONObject(i));
                library.allStores().put(si.getIdentifier(), si);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

}
