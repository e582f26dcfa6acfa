package com.zalnolin.touchpoint;

import org.json.JSONObject;

/**
 * Receives the like counts and the user's likes, on a background thread.
 */
public interface TPLikesResponseListener {
    void likesWasSuccessful(JSONObject likes);
}
