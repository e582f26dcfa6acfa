package com.zalnolin.touchpoint.model;

import java.util.Set;

import org.json.JSONObject;

public interface TPDependency {
    boolean isSatisfied();
    TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior();
    Set<String> getUnsatisfiedDependencies();

    /**
     * Maps the "type" field to a dependency class. An unknown or missing type gives a
     * TPUnknownDependency instead of null, so callers never need a null check.
     */
    static TPDependency dependencyFromJSON(JSONObject obj) {
        String type = obj.optString("type");
        if ("cin".equals(type)) {
            return new TPCompletedNodeDependency(obj);
        } else if ("any-of".equals(type)) {
            return new TPAnyOfDependency(obj);
        } else if ("all-of".equals(type)) {
            return new TPAllOfDependency(obj);
        } else if ("loc".equals(type)) {
            return new TPLocationDependency(obj);
        } else if ("auth-id".equals(type)) {
            return new TPAuthIdDependency(obj);
        } else if ("availability".equals(type)) {
            return new TPAvailabilityDependency(obj);
        } else {
            return new TPUnknownDependency();
        }
    }

}
