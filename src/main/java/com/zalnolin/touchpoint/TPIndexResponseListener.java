package com.zalnolin.touchpoint;

import org.json.JSONObject;

/**
 * Receives the library index, on a background thread.
 */
public interface TPIndexResponseListener {
    void indexWasSuccessful(JSONObject index);

    void indexDidFail();
}
