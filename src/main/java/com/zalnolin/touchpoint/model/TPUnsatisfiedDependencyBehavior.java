package com.zalnolin.touchpoint.model;

/**
 * This enum class describes how Touchpoint should treat items with unsatisfied
 * dependencies.
 */
public enum TPUnsatisfiedDependencyBehavior {

    /**
     * A Hidden dependency should be hidden from the list.
     */
    hidden,

    /**
     * A Dimmed dependency should be - surprisingly enough - dimmed.
     */
    dimmed,

    /**
     * A Placeholder dependency should be replaced with a placeholder.
     */
    placeholder;

    /**
     * Returns the correct enum value for the given shortCode.
     * @param shortCode The short code, "h" or "d".
     * @return Returns the correct behavior for the given shortCode, or null if it is unknown.
     */
    public static TPUnsatisfiedDependencyBehavior fromShortCode(String shortCode) {
        // Throws on a null shortCode. Only "h" and "d" map to a value; placeholder has no short
        // code.
        if(shortCode.equals("h")) return TPUnsatisfiedDependencyBehavior.hidden;
        if(shortCode.equals("d")) return TPUnsatisfiedDependencyBehavior.dimmed;
        // Callers must handle null for any other code.
        return null;
    }
}
