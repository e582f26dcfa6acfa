/*
 * Holds a named list of opening-hour strings, built either from a JSON object with name and hours
 * keys or from a list handed in by TPStoreDepartment.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPStoreHours {

    // JSON key constants
    private static final String kName        = "name";
    private static final String kHours       = "hours";

    /**
     * instance variables
     */
    private String name;
    private final ArrayList<String> hours;

    public TPStoreHours(JSONObject json) {
        // The list is created before parsing, so it is empty rather than null when keys are
        // missing; entries read before a failure are kept.
        this.hours = new ArrayList<>();
        try {
            this.name = json.getString(TPStoreHours.kName);

            JSONArray jsonArry = json.getJSONArray(TPStoreHours.kHours);
            for (int k = 0; k < jsonArry.length(); k++) {
                this.hours.add(jsonArry.getString(k));
            }

        } catch (Exception e) {}
    }

    public TPStoreHours(String name, ArrayList<String> hours) {
        this.name = name;
        // The passed list is stored as is, so later changes by the caller show through here.
        this.hours = hours;
    }

    public JSONArray toJSON() {
        JSONObject json = new JSONObject();
        JSONArray hoursBundle = new JSONArray();

        try {
            for (String hour : this.hours) {
                hoursBundle.put(hour);
            }
            json.put(TPStoreHours.kHours, hoursBundle);
        } catch (Exception e) {
        }

        return hoursBundle;
    }

    public String name() {
        return this.name;
    }

    public ArrayList<String> hours() {
        return this.hours;
    }
}
