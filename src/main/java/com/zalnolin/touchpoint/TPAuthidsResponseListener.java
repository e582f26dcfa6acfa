package com.zalnolin.touchpoint;

/**
 * Receives the user's auth ids, on a background thread. Failures are not reported.
 */
public interface TPAuthidsResponseListener {
    void authidsWasSuccessful(String[] authids);
}
