/*
 * Dependency that holds only when every child is satisfied; the check stops at the first
 * unsatisfied child, and an empty set counts as satisfied.
 */
package com.zalnolin.touchpoint.model;

import java.util.Set;

import org.json.JSONObject;

public class TPAllOfDependency extends TPAggregateDependency
{
    public TPAllOfDependency(JSONObject json)
    {
        super(json);
    }

    public TPAllOfDependency(Set<TPDependency> d)
    {
        super(d);
    }

    @Override
    public boolean isSatisfied()
    {
        for (TPDependency d : getDependencies())
        {
            if (!d.isSatisfied())
            {
                return false;
            }
        }
        return true;
    }
}
