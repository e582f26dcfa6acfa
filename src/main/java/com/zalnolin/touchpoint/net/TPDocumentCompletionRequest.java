/*
 * Request body made of two sets of document ids, sent as given.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

import java.util.Set;

/**
 * Uploads the document ids completed and uncompleted on this device since the last upload.
 */
public class TPDocumentCompletionRequest extends FMSWebserviceRequest {
    public Set<String> complete;
    public Set<String> incomplete;

    /**
     * Stores the caller's sets themselves, not copies, so changes made to them before sending show
     * in the body.
     */
    public TPDocumentCompletionRequest(Set<String> complete, Set<String> incomplete) {
        this.complete = complete;
        this.incomplete = incomplete;
    }
}
