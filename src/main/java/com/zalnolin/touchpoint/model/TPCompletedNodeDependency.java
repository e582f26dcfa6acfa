package com.zalnolin.touchpoint.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * A dependency satisfied once the named node is completed. When the "ub" key is absent, the
 * unsatisfied behaviour defaults to hidden.
 */
public class TPCompletedNodeDependency implements TPDependency {

    private final String nodeId;
    TPUnsatisfiedDependencyBehavior unsatisfiedDependencyBehavior = TPUnsatisfiedDependencyBehavior.hidden;

    public TPCompletedNodeDependency(JSONObject obj) {
        nodeId = obj.optString("node");

        String ub = obj.optString("ub");
        if (!ub.isEmpty()) {
            unsatisfiedDependencyBehavior = TPUnsatisfiedDependencyBehavior.fromShortCode(ub);
        }
    }

    @Override
    public boolean isSatisfied() {
        TPIndexNode node = TPIndexNode.nodeWithIdentifier(nodeId);
        // An identifier that does not resolve to a node counts as satisfied, so a dependency on a
        // node missing from the index never blocks anything.
        if (node == null) return true;
        return node.isCompleted();
    }

    @Override
    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior() {
        return unsatisfiedDependencyBehavior;
    }

    @Override
    public Set<String> getUnsatisfiedDependencies() {
        HashSet<String> deps = new HashSet<>();
        if (!isSatisfied()) deps.add(nodeId);

        return deps;
    }
}
