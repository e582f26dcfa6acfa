/*
 * Keeps a process-wide registry of store territories, each with a code, its cities and its names
 * keyed by language. Each constructed territory appends itself to a static list. The static
 * search, name-listing and city-adding methods scan that list, so they see only territories built
 * so far. Searching and sorting ignore accents and case by passing names through stripAccents.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPStoreTerritory {

    private final String code;
    private final ArrayList<TPStoreCity> cities;
    private final HashMap<String,String> localizedNames;

    /**
     * Shared by all instances and never cleared here. Constructing a territory with an existing
     * code adds a second entry rather than replacing the first.
     */
    private static final ArrayList<TPStoreTerritory> allTerritories = new ArrayList<>();

    /**
     * A city string that cannot be read, or whose TPStoreCity construction throws, is skipped. A
     * name entry that fails is skipped too, so partly bad JSON still yields a territory.
     */
    public TPStoreTerritory(String code, JSONArray cities, JSONObject names) {
        this.code = code;
        this.cities = new ArrayList<>();
        for (int i = 0; i < cities.length(); i++) {
            try {
                this.cities.add(new TPStoreCity(this, cities.getString(i)));
            } catch (Exception e) {
                // skip it
            }
        }
        this.localizedNames = new HashMap<>();
        Iterator<String> it = names.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                String value = names.getString(key);
                localizedNames.put(key, value);
            } catch (Exception e) {
                // skip it
            }
        }

        TPStoreTerritory.allTerritories.add(this);
    }

    /**
     * Adds the city to every registered territory whose code equals territoryCode. A territory
     * whose list already contains the city by equals is skipped, and if no code matches, nothing
     * happens.
     */
    public static void addCityToTerritory(String territoryCode, TPStoreCity city) {
        for (TPStoreTerritory territory : TPStoreTerritory.allTerritories) {
            if (territory.code().equals(territoryCode)) {
                if (!territory.cities.contains(city)) {
                    territory.cities.add(city);
                }
            }
        }
    }

    private static String stripAccents(String s)
    {
        // NFD splits a letter such as "é" into "e" plus a combining accent, which the next line
        // removes, so "Zürich" becomes "Zurich".
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    /**
     * Matches by substring after stripping accents and lowercasing both sides, so "cote" finds
     * "Côte d'Ivoire" and an empty string matches every territory. Results are sorted by stripped
     * name, ignoring case.
     */
    public static ArrayList<TPStoreTerritory> territoriesMatchingSearchString(String s, String locale) {
        ArrayList<TPStoreTerritory> results = new ArrayList<>();
        s = TPStoreTerritory.stripAccents(s).toLowerCase();
        for (TPStoreTerritory territory : TPStoreTerritory.allTerritories) {
            String name = TPStoreTerritory.stripAccents(territory.localizedNameForLanguage(locale)).toLowerCase();
            if (name.contains(s)) {
                results.add(territory);
            }
        }
        Collections.sort(results, (territory1, territory2) -> {
            String name1 = TPStoreTerritory.stripAccents(territory1.localizedNameForLanguage(locale));
            String name2 = TPStoreTerritory.stripAccents(territory2.localizedNameForLanguage(locale));
            return name1.compareToIgnoreCase(name2);
        });
        return results;
    }

    public static ArrayList<String> allTerritoryNames(String locale) {
        ArrayList<String> results = new ArrayList<>();
        for (TPStoreTerritory territory : TPStoreTerritory.allTerritories) {
            results.add(territory.localizedNameForLanguage(locale));
        }
        Collections.sort(results, (String s1, String s2) -> {
            String name1 = TPStoreTerritory.stripAccents(s1);
            String name2 = TPStoreTerritory.stripAccents(s2);
            return name1.compareToIgnoreCase(name2);
        });
        return results;
    }

    /**
     * Returns the shared static list itself, so changes to it change the registry.
     */
    public ArrayList<TPStoreTerritory> allTerritories() {
        return TPStoreTerritory.allTerritories;
    }

    /**
     * Falls back to "en", then to a placeholder naming the code, so the result is never null.
     */
    public String localizedNameForLanguage(String locale) {
        String s = localizedNames.get(locale);
        if (s == null) {
            s = localizedNames.get("en");
        }
        if (s == null) {
            s = String.format("NO LOCALIZED NAME FOUND FOR STORE CODE %s", this.code);
        }
        return s;
    }

    public String code() {
        return this.code;
    }
}
