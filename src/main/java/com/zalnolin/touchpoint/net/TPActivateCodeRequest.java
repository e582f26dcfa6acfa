/*
 * Request body carrying the activation code for the server to check.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class TPActivateCodeRequest extends FMSWebserviceRequest {
    public String code;

    public TPActivateCodeRequest(String code) {
        this.code = code;
    }
}
