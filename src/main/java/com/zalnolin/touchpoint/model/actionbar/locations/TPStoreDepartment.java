/*
 * Parses one store department from JSON into a list of TPStoreContact entries, each tagged with
 * kind phone, fax, email or address, plus one TPStoreHours entry, and offers per-kind filtered
 * views of those contacts. TPStoreInformation builds one department per array element, keeps
 * departments by whether these filters return anything, and copies the first department's contacts
 * and hours into the store.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPStoreDepartment {
    private static final String kName = "name";
    private static final String kPhone = "phone";
    private static final String kFax = "fax";
    private static final String kEmail = "email";
    private static final String kAddress = "address";
    private static final String kStreet = "street1";
    private static final String kCity = "city";
    private static final String kHours = "hours";
    private static final String kContacts = "contacts";
    private static final String kSuccess = "success";

    TPLocation location;
    final ArrayList<TPStoreContact> contacts = new ArrayList<>();   //all contacts available for this department
    final ArrayList<TPStoreHours> hours = new ArrayList<>();        //hours for this department
    String name;

    public ArrayList<TPStoreContact> callableContacts() {
        // Each filter returns a new list in insertion order, so callers may change it without
        // touching contacts; the kind strings compared are the same constants the constructor tags
        // entries with.
        ArrayList<TPStoreContact> links = new ArrayList<>();

        // only allow phone numbers to be dialed (used for "call" button)
        for (TPStoreContact contact : contacts) {
            if (contact.kind().equals(TPStoreDepartment.kPhone)) {
                links.add(contact);
            }
        }
        return links;
    }   //callableContacts

    public ArrayList<TPStoreContact> faxableContacts() {
        ArrayList<TPStoreContact> links = new ArrayList<>();

        // only fax numbers
        for (TPStoreContact contact : contacts) {
            if (contact.kind().equals(TPStoreDepartment.kFax)) {
                links.add(contact);
            }
        }
        return links;
    }   //faxableContacts

    public ArrayList<TPStoreContact> emailableContacts() {
        ArrayList<TPStoreContact> links = new ArrayList<>();

        // only e-mail addresses
        for (TPStoreContact contact : contacts) {
            if (contact.kind().equals(TPStoreDepartment.kEmail)) {
                links.add(contact);
            }
        }
        return links;
    }   //emailableContacts


    // no display contact is provided for departments
    public TPStoreContact displayContact() {

        return null;
    }

    public String displayTelephone() {
        String displayTelephone = null;

        return displayTelephone;
    }   //displayTelephone

    public TPStoreDepartment(JSONObject json) {
        try {
            // Each optional key is skipped when absent or JSON null, and contacts are appended in
            // the fixed order phone, fax, email, address; for example
            // {"name":"Parts","phone":"p1","hours":["h1"]} yields one phone contact and one
            // TPStoreHours named Parts holding [h1].
            if (json.has(TPStoreDepartment.kName) && !json.isNull(TPStoreDepartment.kName)) {
                this.name = json.getString(TPStoreDepartment.kName);
            }
            if (json.has(TPStoreDepartment.kPhone) && !json.isNull(TPStoreDepartment.kPhone)) {
                this.contacts.add(new TPStoreContact("phone", json.getString(TPStoreDepartment.kPhone), kPhone));
            }
            if (json.has(TPStoreDepartment.kFax) && !json.isNull(TPStoreDepartment.kFax)) {
                this.contacts.add(new TPStoreContact("fax", json.getString(TPStoreDepartment.kFax), kFax));
            }
            if (json.has(TPStoreDepartment.kEmail) && !json.isNull(TPStoreDepartment.kEmail)) {
                this.contacts.add(new TPStoreContact("email", json.getString(TPStoreDepartment.kEmail), kEmail));
            }
            if (json.has(TPStoreDepartment.kAddress) && !json.isNull(TPStoreDepartment.kAddress)) {
                JSONObject address = json.getJSONObject(TPStoreDepartment.kAddress);
                // Street and city are joined with a bare comma; a missing street1 or city throws,
                // which skips the rest of parsing, hours included.
                String expandedAddress = address.getString(TPStoreDepartment.kStreet) + "," + address.getString(TPStoreDepartment.kCity);
                this.contacts.add(new TPStoreContact(TPStoreDepartment.kAddress, expandedAddress, kAddress));
            }
            ArrayList<String> hoursBundle = new ArrayList<>();
            // Hours are required: a missing hours array throws, leaving hours empty while contacts
            // already added stay; the exception is printed, not rethrown.
            JSONArray jsonArry = json.getJSONArray(TPStoreDepartment.kHours);
            for (int k = 0; k < jsonArry.length(); k++) {
                hoursBundle.add(jsonArry.getString(k));
            }
            // The hours take the department name as their name, which is null when the name key
            // was absent.
            this.hours.add(new TPStoreHours(this.name, hoursBundle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the internal list, so changes made by the caller show up in this department.
     */
    public ArrayList<TPStoreHours> getHours() {
        return hours;
    }

    public String name() {
        return this.name;
    }
}
