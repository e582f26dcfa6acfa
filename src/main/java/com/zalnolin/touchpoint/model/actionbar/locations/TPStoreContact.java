/*
 * Holds one labelled contact entry (a name, the contact text, and a kind tag that other classes
 * filter on) and converts it to and from a JSON object with keys name, contact and kind, so toJSON
 * output can be read back by the JSON constructor.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONObject;

public class TPStoreContact {

    // JSON key constants
    private static final String kName        = "name";
    private static final String kContact     = "contact";
    private static final String kKind        = "kind";

    /**
     * instance variables
     */
    private String name;
    private String contact;
    private String kind;

    /**
     * constructor
     */
    public TPStoreContact(String key, String value, String kind) {
        this.name = key;
        this.contact = value;
        this.kind = kind;
    }

    /**
     * constructor
     */
    public TPStoreContact(JSONObject json) {
        // Keys are read in order and getString throws on a missing or non-string value, so a
        // failure leaves that field and every later one null; the exception is swallowed.
        try {
            this.name = json.getString(TPStoreContact.kName);
            this.contact = json.getString(TPStoreContact.kContact);
            this.kind = json.getString(TPStoreContact.kKind);
        } catch (Exception e) {}
    }

    /**
     * toJSON
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(TPStoreContact.kName, this.name);
            json.put(TPStoreContact.kContact, this.contact);
            json.put(TPStoreContact.kKind, this.kind);
        } catch (Exception e) {}

        return json;
    }

    /**
     * name
     */
    public String name() {
        return this.name;
    }

    /**
     * contact
     */
    public String contact() {
        return this.contact;
    }

    /**
     * kind
     */
    public String kind() {
        return this.kind;
    }
}
