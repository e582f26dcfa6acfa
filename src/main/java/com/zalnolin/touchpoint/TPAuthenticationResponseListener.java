package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;

/**
 * Receives the outcome of an authentication or account creation request, on a background thread.
 */
public interface TPAuthenticationResponseListener {
    void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response);

    void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload errorPayload);
}
