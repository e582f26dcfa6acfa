package com.zalnolin.touchpoint.bll;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONObject;

/**
 * The touchpoint Application: the flavour installs its target instance first, so that the rest of
 * start-up can read the flavour's settings.
 */
public abstract class TPApplication extends FMSApplication {

    public abstract void createTargetInstance();

    @Override
    public void onCreate() {
        createTargetInstance();
        super.onCreate();
    }

    @Override
    public void registerLocalBroadcastReceivers() {
        // Touchpoint registers no local broadcast receivers.
    }

    @Override
    public JSONObject getPushNotificationAppData() {
        return null;
    }

    @Override
    public String getBuildType() {
        return BaseTargetInstance.getInstance().getBuildType();
    }

    @Override
    public JSONObject getAdditionalTelemetryInformation() {
        return null;
    }
}
