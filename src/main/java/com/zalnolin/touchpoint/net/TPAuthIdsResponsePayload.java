/*
 * Common response payload that carries the auth-id list inside a nested response object.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class TPAuthIdsResponsePayload extends FMSWebserviceCommonResponsePayload {
    public Response response;

    public static class Response {
        /** The entitlement ids that auth-id dependencies are checked against. */
        public String[] authids;
    }
}
