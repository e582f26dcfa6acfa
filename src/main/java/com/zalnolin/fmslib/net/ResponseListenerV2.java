/*
 * Adds an overload only, so implementers must still supply the one-argument success method
 * inherited from ResponseListener.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Headers;

import java.io.InputStream;

/**
 * A ResponseListener that also receives the response headers with the body.
 */
public interface ResponseListenerV2 extends ResponseListener {
    void onResponseReceivedSuccess(InputStream is, Headers headers);
}
