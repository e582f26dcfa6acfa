/*
 * Declares an empty public class with no members of its own.
 */
package com.dorteria.touchpoint;

public class DataBindingTriggerClass {
}
