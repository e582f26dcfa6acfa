/*
 * Describes one store search, by location and radius or by territory and city, and flattens it
 * into an ordered key/value map for telemetry. The location constructor fills the advanced-search
 * fields with empty strings, false and null so toTelemetryDetails can read them.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TPStoreSearchRequest {
    private static final String kSearchType = "searchType";
    private static final String SEARCH_TYPE_ADVANCED = "advanced";
    private static final String SEARCH_TYPE_LOCATION = "location";
    private static final String kTerritory = "territory";
    private static final String kCity = "city";
    private static final String kOnlyOpen = "onlyOpen";
    private static final String kServices = "services";
    private static final String kYes = "yes";

    final String territory;
    final String city;
    final boolean isOpen;
    final ArrayList<String> services;
    final TPLocation location;
    final int radius;
    private final TPStoreSearchRequest.SearchType type;

    public enum SearchType {
        location, advanced_city, advanced_territory;

        public String getTelemetryType() {
            // Both advanced types report the same value, so telemetry does not tell a city search
            // from a territory search.
            if (this == SearchType.location)
                return TPStoreSearchRequest.SEARCH_TYPE_LOCATION;
            else
                return TPStoreSearchRequest.SEARCH_TYPE_ADVANCED;
        }
    }

    //When we are doing a location search, radius of 0 represents unlimited
    public TPStoreSearchRequest(TPLocation location, int radius) {
        this.type = TPStoreSearchRequest.SearchType.location;
        this.location = location;
        this.radius = radius;
        this.city = "";
        this.territory = "";
        this.isOpen = false;
        this.services = null;
    }

    public LinkedHashMap<String, String> toTelemetryDetails() {
        // LinkedHashMap keeps insertion order, so keys come out as searchType, territory, city,
        // onlyOpen, services; an advanced_city request with territory "t", city "c" and isOpen
        // true gives {searchType=advanced, territory=t, city=c, onlyOpen=yes}.
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        details.put(TPStoreSearchRequest.kSearchType, this.type.getTelemetryType());
        if (this.type.equals(TPStoreSearchRequest.SearchType.advanced_city) ||
                this.type.equals(TPStoreSearchRequest.SearchType.advanced_territory)) {
            // Empty territory or city are left out; for advanced types both must be non-null,
            // since length() is called on them.
            if (this.territory.length() > 0) {
                details.put(TPStoreSearchRequest.kTerritory, this.territory);
            }
            if (this.city.length() > 0) {
                details.put(TPStoreSearchRequest.kCity, this.city);
            }
        }
        if (this.isOpen) {
            details.put(TPStoreSearchRequest.kOnlyOpen, TPStoreSearchRequest.kYes);
        }
        if (this.services != null && this.services.size() > 0) {
            // The list is written with ArrayList.toString, giving text such as [a, b].
            details.put(TPStoreSearchRequest.kServices, this.services.toString());
        }
        return details;
    }

    public TPLocation getLocation() {
        return location;
    }

    public SearchType getType() {
        return type;
    }
}
