/*
 * Request body naming the email address whose password is reset.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class TPPasswordResetRequest extends FMSWebserviceRequest {
    public String email;
}
