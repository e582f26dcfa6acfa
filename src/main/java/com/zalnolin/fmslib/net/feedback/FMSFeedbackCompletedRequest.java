/*
 * A web service request that carries only a session identifier.
 */
package com.zalnolin.fmslib.net.feedback;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class FMSFeedbackCompletedRequest extends FMSWebserviceRequest
{
    public String sessionIdentifier;
}
