/*
 * Downloads the store-location list on a background thread and hands each territory entry to a new
 * TPStoreTerritory. A static flag records a successful load, so calls made after it completes do
 * nothing.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.model.actionbar.ToolbarRequestManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPStoreLocations {

    private static boolean hasStoreLocations = false;

    /**
     * fetchStoreLocations
     */
    public static void fetchStoreLocations () {
        // The flag is checked on the caller's thread but set on the worker only after parsing, so
        // calls before then each start a fetch; offline or failed attempts leave it false for a
        // later retry.
        if(!TPStoreLocations.hasStoreLocations) {
            new Thread(() -> {
                if(FMSUtils.isOnline()) {
                    Request req  = ToolbarRequestManager.getStoreLocations();
                    OkHttpClient client = new OkHttpClient();
                    try {
                        Response response = client.newCall(req).execute();
                        if (response.isSuccessful()) {
                            ResponseBody responsebody = response.body();
                            // OkHttp reports -1 for an unknown length, so only a body known to be
                            // empty is skipped.
                            if (responsebody != null && responsebody.contentLength() != 0) {
                                String content = responsebody.string();
                                JSONObject responseobject = new JSONObject(content);
                                // A missing success key throws, which lands in the catch below
                                // with the flag still false.
                                if (responseobject.getBoolean("success")) {
                                    JSONObject storelocations = responseobject.optJSONObject("locations");
                                    if (storelocations != null) {
                                        Iterator<String> keys = storelocations.keys();
                                        String localecityname;
                                        while (keys.hasNext()) {
                                            localecityname = keys.next();
                                            // Each key under locations maps to an object with a
                                            // cities array and a name object; a missing one throws
                                            // and ends the loop, leaving territories already
                                            // created in place.
                                            JSONObject territorycities = storelocations.getJSONObject(localecityname);
                                            JSONArray cityarrays = territorycities.getJSONArray("cities");
                                            JSONObject territoryname = territorycities.getJSONObject("name");
                                            new TPStoreTerritory(localecityname, cityarrays, territoryname);
                                        }

                                        TPStoreLocations.hasStoreLocations = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
