package com.zalnolin.touchpoint.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A TPUnknownDependency represents a type of dependency that is unknown to this
 * version of Touchpoint.  It is never satisfied.
 */
public class TPUnknownDependency implements TPDependency {
    @Override
    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior() {
        // Unknown dependencies are hidden, and isSatisfied is always false, so these items never
        // show.
        return TPUnsatisfiedDependencyBehavior.hidden;
    }

    @Override
    public Set<String> getUnsatisfiedDependencies() {
        // No specific missing dependency can be named, so the set is always empty.
        return new LinkedHashSet<String>();
    }

    @Override
    public boolean isSatisfied() { return false; }
}
