/*
 * Both values are fixed when the environment is built, and neither can change afterwards.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;

/**
 * The envelope's environment for Touchpoint server calls: the signed-in user's identifier (null
 * before sign-in) and this device's id.
 */
public class TPEnvironment extends FMSWebserviceEnvironment {
    public final String identifier;
    public final String deviceid;

    public TPEnvironment(String identifier) {
        this.identifier = identifier;
        // The device id is read once here, so an environment keeps the id it was built with for
        // its whole life.
        this.deviceid = FMSDevice.getSubscriptionId();
    }
}
