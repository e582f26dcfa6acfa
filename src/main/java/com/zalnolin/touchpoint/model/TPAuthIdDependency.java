/*
 * Dependency satisfied when the member IDs that DocumentFactory reports as available include the
 * configured auth ID. When unsatisfied it asks to be hidden and reports no dependency names.
 */
package com.zalnolin.touchpoint.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class TPAuthIdDependency implements TPDependency
{
    private final String authId;

    public TPAuthIdDependency(JSONObject json)
    {
        authId = json.optString("auth-id");
    }

    public TPAuthIdDependency(String authId)
    {
        this.authId = authId;
    }

    @Override
    public boolean isSatisfied()
    {
        // Look in the DocumentFactory for an available member ID matching the ID
        ArrayList<String> ids = DocumentFactory.getInstance().getMemberAvailableIds();
        // A null ID list counts as unsatisfied instead of throwing.
        return ids != null && ids.contains(authId);
    }

    @Override
    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior()
    {
        return TPUnsatisfiedDependencyBehavior.hidden;
    }

    @Override
    public Set<String> getUnsatisfiedDependencies()
    {
        return new LinkedHashSet<String>();
    }
}
