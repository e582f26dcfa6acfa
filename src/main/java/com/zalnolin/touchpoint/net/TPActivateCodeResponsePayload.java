/*
 * Common response payload with the activation response as its typed body.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class TPActivateCodeResponsePayload extends FMSWebserviceCommonResponsePayload {
    public TPActivateCodeResponse response;
}
