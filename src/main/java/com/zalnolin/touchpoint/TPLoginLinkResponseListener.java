package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPLoginLinkResponse;

/**
 * Receives the outcome of a login link request, on a background thread.
 */
public interface TPLoginLinkResponseListener {
    void loginLinkRequestWasSuccessful(TPLoginLinkResponse response);

    void loginLinkRequestDidFail(FMSWebserviceCommonResponsePayload errorPayload);
}
