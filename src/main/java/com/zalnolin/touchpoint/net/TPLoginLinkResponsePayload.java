/*
 * Common response payload with the empty login-link body as its type.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class TPLoginLinkResponsePayload extends FMSWebserviceCommonResponsePayload {
    public TPLoginLinkResponse response;
}
