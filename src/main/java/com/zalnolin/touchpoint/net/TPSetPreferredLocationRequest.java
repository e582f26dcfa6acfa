/*
 * Request body carrying the preferred location as one string.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class TPSetPreferredLocationRequest extends FMSWebserviceRequest {
    public String location;
}
