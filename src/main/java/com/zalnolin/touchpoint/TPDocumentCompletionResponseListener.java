package com.zalnolin.touchpoint;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.net.TPDocumentCompletionRequest;

/**
 * Receives the outcome of a document completion upload, on a background thread.
 */
public interface TPDocumentCompletionResponseListener {
    void documentCompletionWasSuccessful(TPDocumentCompletionRequest request);

    void documentCompletionDidFail(TPDocumentCompletionRequest request, FMSWebserviceCommonResponsePayload error);
}
