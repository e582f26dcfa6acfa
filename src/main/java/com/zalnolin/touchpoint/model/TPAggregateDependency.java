/*
 * Holds an ordered set of child dependencies, built from a JSON object's "deps" array or copied
 * from an existing set, and combines what the children report. Unsatisfied names are pooled from
 * every child, and the behavior returned is the one declared earliest in the enum among
 * unsatisfied children. How satisfaction combines is left to subclasses.
 */
package com.zalnolin.touchpoint.model;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPAggregateDependency implements TPDependency
{
    protected final Set<TPDependency> dependencies;

    public TPAggregateDependency(JSONObject json)
    {
        JSONArray depsJSONArray = json.optJSONArray("deps");
        // LinkedHashSet keeps JSON order and drops children that compare equal; a missing deps
        // array leaves the set empty.
        dependencies = new LinkedHashSet<TPDependency>();
        if (depsJSONArray != null)
        {
            int len = depsJSONArray.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject depJSON = depsJSONArray.optJSONObject(i);
                dependencies.add(TPDependency.dependencyFromJSON(depJSON));
            }
        }
    }

    public TPAggregateDependency(Set<TPDependency> d)
    {
        dependencies = new LinkedHashSet<TPDependency>(d);
    }

    public Set<TPDependency> getDependencies()
    {
        return dependencies;
    }

    public Set<String> getUnsatisfiedDependencies()
    {
        HashSet<String> result = new HashSet<String>();
        for (TPDependency d : getDependencies())
        {
            result.addAll(d.getUnsatisfiedDependencies());
        }
        return result;
    }

    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior()
    {
        // Starts at placeholder and keeps any lower-ordinal behavior of an unsatisfied child;
        // behaviors at or after placeholder are ignored, and if nothing lower turns up, including
        // when every child is satisfied, the result is hidden, so placeholder is never returned.
        TPUnsatisfiedDependencyBehavior retval = TPUnsatisfiedDependencyBehavior.placeholder;
        for (TPDependency d : getDependencies())
        {
            if (d.isSatisfied())
            {
                continue;
            }

            TPUnsatisfiedDependencyBehavior behavior = d.getUnsatisfiedDependencyBehavior();
            if (behavior.ordinal() < retval.ordinal())
            {
                retval = behavior;
            }
        }
        if (retval == TPUnsatisfiedDependencyBehavior.placeholder)
        {
            retval = TPUnsatisfiedDependencyBehavior.hidden;
        }
        return retval;
    }

    /**
     * A plain aggregate is never satisfied; TPAllOfDependency and TPAnyOfDependency override this.
     */
    public boolean isSatisfied()
    {
        // subclasses decide how their dependencies combine
        return false;
    }
}
