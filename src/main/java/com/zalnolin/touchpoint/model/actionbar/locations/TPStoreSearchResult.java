/*
 * Turns stores into search results: searchForLocation walks every TPStoreInformation held by the
 * library and keeps those near a point, in a territory, or in a territory and city, copying
 * display fields into each result. Results can also be built from and written to a JSON object
 * with location-id, description, address, phone and location keys. A static list holds the last
 * search's results once the caller stores them there, and storeSearchResultWithId looks stores up
 * in it.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class TPStoreSearchResult {

    // JSON key constants
    private static final String kStoreId = "location-id";
    private static final String kDescription = "description";
    private static final String kAddress = "address";
    private static final String kPhone = "phone";
    private static final String kLocation = "location";
    private static final String kLat = "lat";
    private static final String kLng = "lng";
    private static final String kStoreInformation = "store-information";

    /**
     * a comparator that sorts on distance from the search location, nearest first.
     */
    public static final Comparator<TPStoreSearchResult> byDistance =
            (a, b) -> Double.compare(a.calcDistance, b.calcDistance);

    /**
     * static storage for all TPStoreSearchResult objects that match the last search request
     */
    private static final ArrayList<TPStoreSearchResult> allStoreSearchResults = new ArrayList<>();

    private String storeId;
    private String name;
    private String address;
    private String phone;
    private TPLocation location;
    private Double calcDistance; // distance (km) from the search location
    /**
     * Kept so the result can reach full store details; null when the JSON constructor finds no
     * TPStoreInformation registered under the id.
     */
    private TPStoreInformation storeInformation;

    /**
     * getter for allStoreSearchResults
     */
    public static ArrayList<TPStoreSearchResult> allStoreSearchResults() {
        return TPStoreSearchResult.allStoreSearchResults;
    }

    /**
     * Linear scan of the last results that returns the first entry with an equal id, or null when
     * none matches or the list is empty.
     */
    public static TPStoreSearchResult storeSearchResultWithId(String storeId) {
        for (TPStoreSearchResult store : allStoreSearchResults) {
            if (store.storeId().equals(storeId)) {
                return store;
            }
        }
        return null;
    }

    /**
     * searchForLocation
     */
    public static ArrayList<TPStoreSearchResult> searchForLocation(TPStoreSearchRequest searchRequest, TPLibrary library) {
        double distance;
        // A new list, so a search on another thread leaves the shared results alone; the caller
        // puts them in allStoreSearchResults on the UI thread.
        ArrayList<TPStoreSearchResult> found = new ArrayList<>();
        Collection<TPStoreInformation> results = library.allStores().values();

        if (searchRequest.getType().equals(TPStoreSearchRequest.SearchType.location)) {
            ArrayList<TPStoreSearchResult> locations = new ArrayList<>();
            for (TPStoreInformation storeInfo : results) {
                TPStoreSearchResult storeSearchResult = new TPStoreSearchResult(storeInfo);
                distance = FMSMapUtils.distance(storeInfo.getLocation().latLng, searchRequest.getLocation().latLng);
                distance /= 1000; //Convert from meters to KM
                storeSearchResult.calcDistance = distance;
                locations.add(storeSearchResult);
            }

            Collections.sort(locations, TPStoreSearchResult.byDistance);

            // special: radius of 0 means return all. otherwise, we return only those results that
            // are <= to the passed-in distance (km) to the center
            if (searchRequest.radius == 0 && locations.size() > 0) {
                // Sorted order is kept, so the caller receives every store nearest first.
                found.addAll(locations);
            } else if (locations.size() > 0) {
                // Because the list is sorted, the first store beyond the radius ends the scan;
                // with radius 5 and distances 1.2, 3.8, 6.1, 7.0 the loop keeps the first two and
                // stops at 6.1.
                for (TPStoreSearchResult result : locations) {
                    if (result.calcDistance <= searchRequest.radius) {
                        found.add(result);
                    } else {
                        break;
                    }
                }
            }
        } else if (searchRequest.getType().equals(TPStoreSearchRequest.SearchType.advanced_territory)) {
            for (TPStoreInformation storeInfo : results) {
                // Territory codes must be equal ignoring case; a store with no address or no
                // territory code keeps an empty code, so it only matches an empty search
                // territory.
                String territory1 = storeInfo.territoryCode.toLowerCase();
                String territory2 = searchRequest.territory.toLowerCase();
                if (territory1.equals(territory2)) {
                    TPStoreSearchResult storeSearchResult = new TPStoreSearchResult(storeInfo);
                    // Territory and city results are not sorted and carry no distance, so
                    // calcDistance stays null for them.
                    found.add(storeSearchResult);
                }
            }
        } else if (searchRequest.getType().equals(TPStoreSearchRequest.SearchType.advanced_city)) {
            for (TPStoreInformation storeInfo : results) {
                String territory1 = storeInfo.territoryCode.toLowerCase();
                String territory2 = searchRequest.territory.toLowerCase();
                String city1 = storeInfo.city.toLowerCase();
                String city2 = searchRequest.city.toLowerCase();
                // Both territory and city must match ignoring case; unlike the city-name search in
                // TPStoreCity, accents are not stripped, so accented and unaccented spellings
                // differ.
                if (territory1.equals(territory2) && city1.equals(city2)) {
                    TPStoreSearchResult storeSearchResult = new TPStoreSearchResult(storeInfo);
                    found.add(storeSearchResult);
                }
            }
        }
        return found;
    }

    /**
     * constructor
     */
    public TPStoreSearchResult(TPStoreInformation storeInformation) {
        this.storeId = storeInformation.getIdentifier();
        this.name = storeInformation.getName();
        // The address comes from the store's first address contact, or an empty string when it has
        // none.
        this.address = storeInformation.displayAddress();
        // displayTelephone in TPStoreInformation returns null, so phone is null for results built
        // here.
        this.phone = storeInformation.displayTelephone();
        this.location = storeInformation.getLocation();
        this.storeInformation = storeInformation;
    }

    /**
     * constructor
     */
    public TPStoreSearchResult(JSONObject json) {
        try {
            // location-id is required: without it getString throws and every field stays null; the
            // other text fields use optString and fall back to empty strings.
            this.storeId = json.getString(TPStoreSearchResult.kStoreId);
            this.name = json.optString(TPStoreSearchResult.kDescription);
            this.address = json.optString(TPStoreSearchResult.kAddress);
            this.phone = json.optString(TPStoreSearchResult.kPhone);

            // A missing location object or coordinate throws after the text fields are set,
            // leaving location and storeInformation null.
            double latitude = json.getJSONObject(TPStoreSearchResult.kLocation).getDouble(TPStoreSearchResult.kLat);
            double longitude = json.getJSONObject(TPStoreSearchResult.kLocation).getDouble(TPStoreSearchResult.kLng);
            this.location = new TPLocation(latitude, longitude);
            // Only stores already built from JSON are found, since TPStoreInformation registers
            // each instance in its map when constructed.
            this.storeInformation = TPStoreInformation.getStoreInformationByID(this.storeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toJSON
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(TPStoreSearchResult.kStoreId, this.storeId);
            json.put(TPStoreSearchResult.kDescription, this.name);
            json.put(TPStoreSearchResult.kAddress, this.address);
            json.put(TPStoreSearchResult.kPhone, this.phone);
            JSONObject sublocation = new JSONObject();
            // A null location makes this throw, so the output then holds the text keys but no
            // location key.
            sublocation.put(TPStoreSearchResult.kLat, this.location.latLng.latitude);
            sublocation.put(TPStoreSearchResult.kLng, this.location.latLng.longitude);
            json.put(TPStoreSearchResult.kLocation, sublocation);
        } catch (Exception e) {
        }

        return json;
    }

    /**
     * storeId
     */
    public String storeId() {
        return this.storeId;
    }

    /**
     * name
     */
    public String name() {
        return this.name;
    }

    /**
     * address
     */
    public String address() {
        return this.address;
    }

    /**
     * phone
     */
    public String phone() {
        return this.phone;
    }

    /**
     * location
     */
    public TPLocation location() {
        return this.location;
    }

    /**
     * storeInformation
     */
    public TPStoreInformation storeInformation() {
        return this.storeInformation;
    }
}
