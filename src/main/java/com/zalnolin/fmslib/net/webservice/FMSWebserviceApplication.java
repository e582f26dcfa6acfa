/*
 * Captures the application's id, name, version name, version code (as text) and build type as
 * immutable fields when constructed.
 */
package com.zalnolin.fmslib.net.webservice;

import com.zalnolin.fmslib.FMSApplication;

public class FMSWebserviceApplication
{
    public final String appid;
    public final String name;
    public final String version;
    public final String build;
    public final String configuration;

    public FMSWebserviceApplication()
    {
        FMSApplication app = FMSApplication.getInstance();

        appid = app.getAppId();
        name = app.getAppName();
        version = app.getVersionName();
        build = String.valueOf(app.getVersionCode());

        String c = app.getBuildType();
        // Capitalizes only the first letter, e.g. "debug" becomes "Debug" and "RELEASE" becomes
        // "Release". An empty build type makes substring(0,1) throw.
        configuration = c.substring(0,1).toUpperCase() + c.substring(1).toLowerCase();
    }
}
