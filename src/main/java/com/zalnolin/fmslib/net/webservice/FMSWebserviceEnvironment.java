package com.zalnolin.fmslib.net.webservice;

/**
 * The caller's environment sent in the "environment" member of every web service request. The
 * app's subclass carries the fields its service needs.
 */
public class FMSWebserviceEnvironment
{
}
