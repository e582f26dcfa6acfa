/*
 * environment is fixed at construction; request starts null and the caller assigns it, so one
 * envelope can carry any request type.
 */
package com.zalnolin.fmslib.net.webservice;

/**
 * The envelope of every web service request, serialized by Gson: the environment and the request.
 */
public class FMSWebserviceCommonRequestPayload
{
    public final FMSWebserviceEnvironment environment;
    public Object request;

    public FMSWebserviceCommonRequestPayload(FMSWebserviceEnvironment environment)
    {
        this.environment = environment;
    }
}
