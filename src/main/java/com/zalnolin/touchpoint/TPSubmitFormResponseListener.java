package com.zalnolin.touchpoint;

/**
 * Receives the HTTP status and raw body of a form submission, on a background thread.
 */
public interface TPSubmitFormResponseListener {
    void submitFormCompletion(int status, String message);
}
