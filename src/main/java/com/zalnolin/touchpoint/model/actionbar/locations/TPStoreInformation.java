package com.zalnolin.touchpoint.model.actionbar.locations;

import com.zalnolin.fmslib.FMSLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every constructed store registers itself by identifier in a static map, so a later store with
 * the same identifier replaces the earlier one.
 */
public class TPStoreInformation {

        // JSON key constants
        private static final String kIdentifier   = "identifier";
        private static final String kName         = "name";
        private static final String kAddress      = "address";
        private static final String kStreet       = "street1";
        private static final String kCity         = "city";
        private static final String kCoordinates  = "coordinates";
        private static final String kLatitude     = "lat";
        private static final String kLongitude    = "lng";
        private static final String kServices     = "services";
        private static final String kDepartments  = "departments";
        private static final String kTerritoryCode = "territoryCode";

        /**
         * instance variables
         */

        String displayTelephone;
        TPStoreContact displayContact;

        private static final HashMap<String, TPStoreInformation> allStores = new HashMap<>();

        // general store information
        String identifier;
        String name;
        TPLocation location;

        // for parsing store filter search
        String territoryCode = new String();
        String city = new String();

        // address and phone information for this store: an optional top-level address,
        // plus the contacts of the first organizational department
        final ArrayList<TPStoreContact> contacts = new ArrayList<>();

        // hours of operation for this store
        final ArrayList<TPStoreHours> hours = new ArrayList<>();

        // management team information
        final ArrayList<TPStoreManager> managers = new ArrayList<>();

        // available services for this store
        final ArrayList<TPStoreService> services = new ArrayList<>();

        // organization departments for this store
        final ArrayList<TPStoreDepartment> departments = new ArrayList<>();

    public String getName() {
        return this.name;
    }

    /**
     * Constructor
     */
    public TPStoreInformation(JSONObject json) {
        try {
            // With no identifier, construction stops early, but the store is still registered
            // under a null key at the end.
            if (!json.has(TPStoreInformation.kIdentifier) || json.isNull(TPStoreInformation.kIdentifier))
                return;
            this.identifier = json.getString(TPStoreInformation.kIdentifier);

            if (json.has(TPStoreInformation.kName) && !json.isNull(TPStoreInformation.kName)) {
                this.name = json.getString(TPStoreInformation.kName);
            }

            if (json.has(TPStoreInformation.kCoordinates) && !json.isNull(TPStoreInformation.kCoordinates)) {
                // Both lat and lng must be present; a missing one throws and stops all later
                // parsing, including services and departments.
                double latitude = json.getJSONObject(TPStoreInformation.kCoordinates).getDouble(TPStoreInformation.kLatitude);
                double longitude = json.getJSONObject(TPStoreInformation.kCoordinates).getDouble(TPStoreInformation.kLongitude);
                this.location = new TPLocation(latitude, longitude);
            }

            if (json.has(TPStoreInformation.kAddress) && !json.isNull(TPStoreInformation.kAddress)) {
                JSONObject address = json.getJSONObject(TPStoreInformation.kAddress);
                // A missing street or city throws here, so territory, city, services and
                // departments are then skipped.
                String expandedAddress = address.getString(TPStoreInformation.kStreet) + ", "
                        + address.getString(TPStoreInformation.kCity);
                this.contacts.add(new TPStoreContact(TPStoreInformation.kAddress, expandedAddress, TPStoreInformation.kAddress));
                if (address.has(TPStoreInformation.kTerritoryCode) && !address.isNull(TPStoreInformation.kTerritoryCode)) {
                    this.territoryCode = address.getString(TPStoreInformation.kTerritoryCode);
                }
                if (address.has(TPStoreInformation.kCity) && !address.isNull(TPStoreInformation.kCity)) {
                    this.city = address.getString(TPStoreInformation.kCity);
                }
            }

            if (json.has(TPStoreInformation.kServices) && !json.isNull(TPStoreInformation.kServices)) {
                JSONArray servicesArry = json.getJSONArray(TPStoreInformation.kServices);
                for (int k = 0; k < servicesArry.length(); k++) {
                    // Unknown service codes are dropped, so services must be loaded into
                    // TPStoreService before stores are parsed.
                    TPStoreService service = TPStoreService.storeServiceWithCode(servicesArry.getString(k));
                    if (service != null)
                        this.services.add(service);
                }
            }

            if (json.has(TPStoreInformation.kDepartments) && !json.isNull(TPStoreInformation.kDepartments)) {
                JSONArray departmentsArry = json.getJSONArray(TPStoreInformation.kDepartments);
                for (int j = 0; j < departmentsArry.length(); j++) {
                    JSONObject departmentObj = departmentsArry.getJSONObject(j);
                    TPStoreDepartment dept = new TPStoreDepartment(departmentObj);
                    this.departments.add(dept);

                    // only the first department's contacts and hours are taken over by the store
                    if (j == 0) {
                        this.contacts.addAll(dept.contacts);
                        this.hours.addAll(dept.hours);
                    }

                }   //for each dept
            }
        } catch (Exception e) {
            FMSLog.d("JSON: " + e.getMessage());
        }//catch

        // Runs even after an early return or a caught exception, so the map may hold partly built
        // stores.
        TPStoreInformation.allStores.put(this.identifier, this);
    }   //init

    public static TPStoreInformation getStoreInformationByID(String id) {
        return TPStoreInformation.allStores.get(id);
    }

    /**
     * display address: the first address contact, or an empty string
     */
    public String displayAddress() {
        String displayAddress = new String();

        for (TPStoreContact contact : this.contacts) {
            if (contact.kind().equals(TPStoreInformation.kAddress)) {
                displayAddress = contact.contact();
                break;
            }
        }
        return displayAddress;
    }   // displayAddress

    /**
     * callable contacts
     */
    public ArrayList<TPStoreContact> callableContacts() {
        ArrayList<TPStoreContact> result = new ArrayList<>();

        // _only_ allow phone numbers to be dialed (used for "call" button)
        for (TPStoreContact contact : this.contacts) {
            if (contact.kind().equals("phone")) {
                result.add(contact);
            }
        }
        return result;
    }   // callableContacts

    /**
     * emailable contacts
     */
    public ArrayList<TPStoreContact> emailableContacts() {
        ArrayList<TPStoreContact> result = new ArrayList<>();

        // _only_ e-mail addresses
        for (TPStoreContact contact : this.contacts) {
            if (contact.kind().equals("email")) {
                result.add(contact);
            }
        }
        return result;
    }   // emailableContacts

    /**
     * displayTelephone
     */
    public String displayTelephone() {
        // Always null, so search results built from a store have no phone.
        String displayTelephone = null;

        return displayTelephone;
    }   //displayTelephone

    /**
     * returns an array of organizational departments of this store location.
     *
     */
    public ArrayList<TPStoreDepartment> getDepartments() {
        return this.departments;
    }  //getDepartments

    /**
     * for the "depts." view controller, this only returns information for
     * the departments that have a call-able phone number (ignores fax, etc.)
     */
    public ArrayList<TPStoreDepartment> callableDepartments() {
        // Departments with no phone contact are left out; the order of departments is kept.
        ArrayList<TPStoreDepartment> result = new ArrayList<>();
        for (TPStoreDepartment dept : this.departments) {
            if (dept.callableContacts().size() != 0) {
                result.add(dept);
            }
        }
        return result;
    }   //callableDepartments

    /**
     * for the "emailable departments" view controller, this only returns information for
     * the departments that have a emailable (ignores fax, etc.)
     */
    public ArrayList<TPStoreDepartment> emailableDepartments() {
        ArrayList<TPStoreDepartment> result = new ArrayList<>();
        for (TPStoreDepartment dept : this.departments) {
            if (dept.emailableContacts().size() != 0) {
                result.add(dept);
            }
        }
        return result;
    }   //emailableDepartments

    /**
     * returns an array of available services provided by this store location.
     */
    public ArrayList<TPStoreService> services() {
        return this.services;
    }  //services

    /**
     * returns location object
     */
    public TPLocation getLocation() {
        return this.location;
    }  //getLocation


    /**
     * returns identifier
     */
    public String getIdentifier() {
        return this.identifier;
    }  //getIdentifier

}
