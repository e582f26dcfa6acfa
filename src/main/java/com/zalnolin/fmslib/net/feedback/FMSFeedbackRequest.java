/*
 * A web service request carrying the feedback, its list of attachments and a session identifier,
 * all in public fields.
 */
package com.zalnolin.fmslib.net.feedback;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

import java.util.Collection;

public class FMSFeedbackRequest extends FMSWebserviceRequest
{
    public String sessionIdentifier;
    public Collection<FMSFeedbackAttachment> attachments;
    public FMSFeedback feedback;
}
