package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsResponse;

/**
 * Receives the user's completed documents from the server, on a background thread.
 */
public interface TPDocumentCompletionsResponseListener {
    void documentCompletionsWasSuccessful(TPDocumentCompletionsRequest request, TPDocumentCompletionsResponse response);

    void documentCompletionsDidFail(TPDocumentCompletionsRequest request, FMSWebserviceCommonResponsePayload error);
}
