package com.zalnolin.touchpoint.model.actionbar;

import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A TPActionBar represents the action bar(ish) at the bottom of a Touchpoint view.
 */
public class TPActionBar {

    final ArrayList<TPActionBarItem> items = new ArrayList<>();

    public static TPActionBar getToolbarFromJson(
            JSONArray jsonArray,
            JSONObject defaultsObj,
            TPLibrary library)
    {
        // Same as the four-argument form with no location data.
        return getToolbarFromJson(jsonArray, null, defaultsObj, library);
    }

    /**
     * Returns a TPActionBar with TPActionBarItems populated by the given JSONArray.  If the
     * JSONArray doesn't specify any valid items, then returns null.
     * @param jsonArray The array of items described by the touchpoint coder.
     * @param locationData An optional object whose "location-data" entry configures location search.
     * @param defaultsObj The overall defaults object for the document, which should have touchpoint-specific
     *                    defaults that we might need in the action bar item.
     * @param library The library in which the JSON was defined.  Needed for asset subscripts and other
     *                obiter dicta.
     * @return If any items with valid types are specified, returns a TPActionBar with those items.  Otherwise
     * returns null.
     */
    public static TPActionBar getToolbarFromJson(
            JSONArray jsonArray,
            JSONObject locationData,
            JSONObject defaultsObj,
            TPLibrary library)
    {
        // Any exception below leaves res as whatever it was at that point, and the exception is
        // only printed.
        TPActionBar res = null;

        try {
            res = new TPActionBar();

            if(locationData != null) {
                if (locationData.opt("location-data") instanceof String && !locationData.getString("location-data").isEmpty()) {
                    TPLocationsSearchItem item = new TPLocationsSearchItem();
                    item.fillSpecificKeys(locationData, defaultsObj, library);
                }
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that are not objects, or whose type is unknown, come back null and are
                // skipped.
                TPActionBarItem item = TPActionBarItem.insertItemByType(jsonArray.optJSONObject(i), defaultsObj, library);
                if(item != null) res.addItem(item);
            }
            // An empty bar is reported as null, never as an empty TPActionBar.
            if(res.items.isEmpty()) res = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public void addItem(TPActionBarItem item) {
        items.add(item);
    }

    public ArrayList<TPActionBarItem> getItems() { return items; }

    public TPActionBarItem getItemByType(String itemType) {
        for(TPActionBarItem item : items) {
            // Returns the first match. Duplicate types after that are never found.
            if(item.itemType().equals(itemType)) return item;
        }
        return null;
    }

    /**
     * If any items will be displayed, this action bar should be visible.
     * @return Returns true if there are items in the action bar that will be
     * visible in the action bar.
     */
    public boolean isVisible() {
        return items.size() > 0;
    }

    public boolean isItemActive(String itemType) {
        return getItemByType(itemType) != null;
    }
}
