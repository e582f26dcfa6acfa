/*
 * Callback that receives a REST request's failure as a text message.
 */
package com.zalnolin.fmslib.net;

public interface FMSRestRequestErrorCallback {
    void invoke(String error);
}
