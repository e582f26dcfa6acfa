package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;

/**
 * Receives the outcome of an activation code request, on a background thread.
 */
public interface TPActivateCodeResponseListener {
    void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response);

    void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload errorPayload);
}
