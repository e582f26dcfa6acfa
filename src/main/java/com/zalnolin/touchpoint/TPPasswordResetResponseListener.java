package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * Receives the outcome of a password reset request, on a background thread.
 */
public interface TPPasswordResetResponseListener {
    void passwordResetWasSuccessful();

    void passwordResetDidFail(FMSWebserviceCommonResponsePayload errorPayload);
}
