package com.zalnolin.fmslib.net.webservice;

/**
 * A web service request; as it is, an empty one.
 */
public class FMSWebserviceRequest
{
}
