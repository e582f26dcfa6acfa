package com.zalnolin.touchpoint.model.actionbar.locations;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Cities register themselves in a static list on construction, so every instance ever built stays
 * reachable and searchable for the life of the process.
 */
public class TPStoreCity {

    /**
     * instance variables
     */
    private final String name;
    private final TPStoreTerritory territory;

    /**
     * a single list of all cities in all territories
     */
    private static final ArrayList<TPStoreCity> allCities = new ArrayList<>();


    /**
     * TPStoreCity constructor; registers the city in the list of all cities
     */

    public TPStoreCity(TPStoreTerritory territory, String name) {
        this.name = name;
        this.territory = territory;

        // Registration happens before the constructor returns; building the same city twice adds
        // it twice, and search results will then hold duplicates.
        TPStoreCity.allCities.add(this);
    }

    /**
     * strip accents
     */
    private static String stripAccents(String s) {
        // NFD splits accented letters into a base letter plus combining marks, so the next line
        // can drop the marks, e.g. "é" becomes "e".
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    /**
     * returns all cities whose name starts with the search string (ignoring case and accents),
     * sorted by name
     */
    public static ArrayList<TPStoreCity> citiesMatchingSearchString(String searchString) {
        ArrayList<TPStoreCity> cities = new ArrayList<>();
        // The search string is folded the same way as each city name below, so "sao" matches "São
        // Paulo". A null search string throws here.
        searchString = TPStoreCity.stripAccents(searchString);
        searchString = searchString.toLowerCase();

        for(TPStoreCity city : TPStoreCity.allCities) {
            String cityName = TPStoreCity.stripAccents(city.name.toLowerCase());

            if (cityName.startsWith(searchString)) {
                cities.add(city);
            }
        }

        // Sorting compares accent-stripped names without case, so "Évry" sorts next to "Evry"
        // rather than after "Z".
        Collections.sort(cities, (cityA, cityB) -> {
            String cityAname = stripAccents(cityA.name);
            String cityBname = stripAccents(cityB.name);

            return cityAname.compareToIgnoreCase(cityBname);
        });

        return cities;
    }

    /**
     * name
     */
    public String name() {
        return this.name;
    }

    /**
     * territory
     */
    public TPStoreTerritory territory() {
        return this.territory;
    }

}
