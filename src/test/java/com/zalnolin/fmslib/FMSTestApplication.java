/*
 * Gives every abstract FMSApplication hook a fixed answer: no broadcast receivers, a test flavor,
 * a debug build type and null JSON for push and telemetry data.
 */
package com.zalnolin.fmslib;

import org.json.JSONObject;

/** The smallest concrete FMSApplication, so that fmslib's tests run without the app. */
public class FMSTestApplication extends FMSApplication {
  @Override public void registerLocalBroadcastReceivers() {}
  @Override public String getApplicationFLAVOR() { return "test"; }
  @Override public JSONObject getPushNotificationAppData() { return null; }
  @Override public String getBuildType() { return "debug"; }
  @Override public JSONObject getAdditionalTelemetryInformation() { return null; }
}
