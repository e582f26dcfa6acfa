package com.zalnolin.touchpoint.model.actionbar.locations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Services are looked up by code in a static list; storeServiceWithCode returns the first one with
 * a matching code.
 */
public class TPStoreService {

    // identifier for this service
    final String code;

    // human-readable descriptions (service name) based on language
    final HashMap<String, String> names;

    // static container for all services we know about
    private static final ArrayList<TPStoreService> allStoreServices = new ArrayList<>();

    /**
     * getter for allStoreServices
     */
    public static ArrayList<TPStoreService> allStoreServices() {
        return TPStoreService.allStoreServices;
    }

    /**
     * storeServiceWithCode
     */
    public static TPStoreService storeServiceWithCode(String code) {
        for (TPStoreService storeService: TPStoreService.allStoreServices) {
            if (storeService.code.equals(code)) {
                return storeService;
            }
        }
        return null;
    }

    /**
     * init
     */
    public TPStoreService (String code, JSONObject names) {
        this.code = code;
        this.names = new HashMap<>();
        // Each value is read with optString, so a non-string value is stored as its string form
        // and a JSON null as "".
        Iterator<String> keys = names.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            this.names.put(key, names.optString(key));
        }
    }

    /**
     * toJSON
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            for (String key : this.names.keySet()) {
                json.put(key, this.names.get(key));
            }
        } catch (Exception e) {}

        return json;
    }

    /**
     * name for the given language, falling back to English and then to the code
     */
    public String name(String language) {
        // Fallback order is the requested language, then "en", then the bare code, so the result
        // is never null unless the code is null.
        String result = this.names.get(language);
        if (result == null)
            result = this.names.get("en");
        if (result == null)
            result = this.code;
        return result;
    }
}
