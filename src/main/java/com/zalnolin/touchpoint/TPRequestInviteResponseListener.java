package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;

/**
 * Receives the outcome of an invite request, on a background thread.
 */
public interface TPRequestInviteResponseListener {
    void requestInviteWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response);

    void requestInviteDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload errorPayload);
}
