package com.zalnolin.touchpoint;

/**
 * Receives the server's terms of service version, or null on error.
 */
public interface TPTermsOfServiceVersionResponseListener {
    void completion(String version);
}
