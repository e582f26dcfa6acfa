/*
 * May return the given event itself or a replacement built from it.
 */
package com.zalnolin.fmslib.analytics;

/**
 * Rewrites an event before the consumers get it; returns the event to pass on.
 */
public interface FMSAnalyticsEventCustomizer {
    FMSAnalyticsEvent customize(FMSAnalyticsEvent event);
}
