/*
 * Dependency satisfied while the current time lies inside a start-to-end window read from JSON,
 * with both ends inclusive. Outside the window it asks to be hidden and reports no dependency
 * names.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSDate;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class TPAvailabilityDependency implements TPDependency
{
    private final Date availabilityStart;
    private final Date availabilityEnd;

    public TPAvailabilityDependency(JSONObject json)
    {
        String availabilityStartString = json.optString("start");
        // FMSDate.distantPast() and FMSDate.distantFuture() are passed as the default values for
        // the start and end strings respectively.
        availabilityStart = FMSDate.dateFromISO8601String(availabilityStartString, FMSDate.distantPast());

        String availabilityEndString = json.optString("end");
        availabilityEnd = FMSDate.dateFromISO8601String(availabilityEndString, FMSDate.distantFuture());
    }

    @Override
    public boolean isSatisfied()
    {
        // The clock is read on every call, so the result changes over time without re-parsing the
        // JSON.
        Date now = new Date();
        // NOTE: if the current time is exactly the same as either of these endpoints, the document
        // is available
        return (now.compareTo(availabilityStart) >= 0 && now.compareTo(availabilityEnd) <= 0);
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
