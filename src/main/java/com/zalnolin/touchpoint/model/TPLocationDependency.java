/*
 * Ties an item to one location: the id comes from the definition's "loc" key, and the dependency
 * holds only when it matches the stored default location.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * A TPDependency for locations.
 */
public class TPLocationDependency implements TPDependency {
    private final String locationId;

    public TPLocationDependency(final JSONObject defn) {
        locationId = defn.optString("loc");
    }

    @Override
    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior() {
        return TPUnsatisfiedDependencyBehavior.hidden;
    }

    @Override
    public Set<String> getUnsatisfiedDependencies() { return new HashSet<String>(); }

    @Override
    public boolean isSatisfied() {
        // Reads the same "DEFAULT_LOCATION_ID" preference key that TPDefaultLocationItem writes
        // after a successful save, so choosing a store changes this result.
        final String locationId = FMSPreferences.preferenceString(
                DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(),
                "DEFAULT_LOCATION_ID");
        return this.locationId.contentEquals(locationId);
    }
}
