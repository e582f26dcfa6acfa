/*
 * Common response payload with the signed-in user's details as its typed body.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class TPAuthenticationResponsePayload extends FMSWebserviceCommonResponsePayload {
    public TPAuthenticationResponse response;
}
