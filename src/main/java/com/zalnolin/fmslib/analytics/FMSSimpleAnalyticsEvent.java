/*
 * Holds the name, component and details exactly as passed. The details map is stored by reference,
 * so later changes made by the caller show through, and a null component or null details stay
 * null.
 */
package com.zalnolin.fmslib.analytics;

import java.util.Map;

public class FMSSimpleAnalyticsEvent implements FMSAnalyticsEvent {

    private final String eventName;
    private final String component;
    private final Map<String, String> details;

    public FMSSimpleAnalyticsEvent(String name, String component, Map<String, String> details) {
        this.eventName = name;
        this.component = component;
        this.details = details;
    }

    @Override
    public String getAnalyticsEventName() {
        return this.eventName;
    }

    @Override
    public String getAnalyticsComponent() {
        return this.component;
    }

    @Override
    public Map<String, String> getAnalyticsDetails() {
        return this.details;
    }

}
