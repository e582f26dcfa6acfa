package com.zalnolin.touchpoint;

/**
 * Receives the outcome of a category subscription update, on a background thread.
 */
public interface TPCategorySubscriptionResponseListener {
    void categorySubscriptionWasSuccessful();

    void categorySubscriptionDidFail(String message);
}
