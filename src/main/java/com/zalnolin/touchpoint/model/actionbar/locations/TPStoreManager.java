/*
 * Holds a manager's title and name and converts them to and from a JSON object with keys title and
 * name.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONObject;

public class TPStoreManager {

    // JSON key constants
    private static final String kTitle       = "title";
    private static final String kName        = "name";

    /**
     * instance variables
     */
    String title;
    String name;

    public TPStoreManager(JSONObject json) {
        // A missing title throws before name is read, leaving both null; a missing name leaves
        // only name null.
        try {
            this.title = json.getString(TPStoreManager.kTitle);
            this.name = json.getString(TPStoreManager.kName);
        } catch (Exception e) {
        }
    }

    public TPStoreManager(String title, String name) {
        this.title = title;
        this.name = name;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // A null field is left out of the output, since org.json's put drops the key for a
            // null value.
            json.put(TPStoreManager.kTitle, this.title);
            json.put(TPStoreManager.kName, this.name);
        } catch (Exception e) {}

        return json;
    }

    public String title() {
        return this.title;
    }

    public String name() {
        return this.name;
    }
}
