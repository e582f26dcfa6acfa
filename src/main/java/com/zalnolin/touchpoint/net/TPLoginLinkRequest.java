/*
 * Request body naming the email address that a sign-in link is sent to.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class TPLoginLinkRequest extends FMSWebserviceRequest {
    public String email;
}
