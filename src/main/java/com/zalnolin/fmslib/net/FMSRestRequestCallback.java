/*
 * Callback that receives the OkHttp Response of a REST request.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Response;

public interface FMSRestRequestCallback {
    void invoke(Response response);
}
