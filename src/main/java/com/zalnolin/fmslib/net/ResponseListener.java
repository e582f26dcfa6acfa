/*
 * Receives a response body as a stream on success, or an error text on failure.
 */
package com.zalnolin.fmslib.net;

import java.io.InputStream;

public interface ResponseListener {
    void onResponseReceivedSuccess(InputStream is);

    void onResponseReceivedError(String error);
}
