/*
 * success gives the outcome; error holds a failure's type, description and details, and stays null
 * when the JSON has no error member.
 */
package com.zalnolin.fmslib.net.webservice;

/**
 * The envelope of every web service response, read by Gson. Subclasses add the response.
 */
public class FMSWebserviceCommonResponsePayload
{
    public boolean success;
    public Error error;

    public static class Error
    {
        public String type;
        public String description;
        public String details;
    }
}
