/*
 * An analytics event made of a name, a source component and string key-value details.
 */
package com.zalnolin.fmslib.analytics;

import java.util.Map;

public interface FMSAnalyticsEvent {
    String getAnalyticsEventName();

    String getAnalyticsComponent();

    Map<String, String> getAnalyticsDetails();
}
