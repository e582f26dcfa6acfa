/*
 * Common response payload with the completions list as its typed body.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class TPDocumentCompletionsResponsePayload extends FMSWebserviceCommonResponsePayload {
    public TPDocumentCompletionsResponse response;
}
