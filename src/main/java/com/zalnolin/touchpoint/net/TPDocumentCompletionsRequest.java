/*
 * Request body with a single field, which stays null until the caller sets it, since there is no
 * constructor.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

/**
 * Asks for the user's completed document ids; lastCheck is the time of the previous download.
 */
public class TPDocumentCompletionsRequest extends FMSWebserviceRequest {
    public String lastCheck;
}
