/*
 * Dependency that holds when at least one child is satisfied; the check stops at the first
 * satisfied child, and an empty set is never satisfied.
 */
package com.zalnolin.touchpoint.model;

import java.util.Set;

import org.json.JSONObject;

public class TPAnyOfDependency extends TPAggregateDependency
{
    public TPAnyOfDependency(JSONObject json)
    {
        super(json);
    }

    public TPAnyOfDependency(Set<TPDependency> d)
    {
        super(d);
    }

    @Override
    public boolean isSatisfied()
    {
        for (TPDependency d : getDependencies())
        {
            if (d.isSatisfied())
            {
                return true;
            }
        }
        return false;
    }
}
