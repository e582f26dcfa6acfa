/*
 * A single-method sink, so a consumer can be a lambda or a method reference.
 */
package com.zalnolin.fmslib.analytics;

/**
 * Receives every event that FMSAnalyticsManager records.
 */
public interface FMSAnalyticsConsumer {
    void add(FMSAnalyticsEvent event);
}
