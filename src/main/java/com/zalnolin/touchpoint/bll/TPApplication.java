/*
 * Application base for the touchpoint flavours. onCreate installs the flavour's BaseTargetInstance
 * before FMSApplication.onCreate runs, because getBuildType and later start-up read it. Each
 * return to the foreground runs a kill-switch query on a new thread. A non-ok answer is shown as
 * an alert on the UI thread of the activity that was in front when the query began. Push data,
 * telemetry extras and local receivers are all left empty.
 */
package com.zalnolin.touchpoint.bll;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;

import org.json.JSONObject;

/**
 * The touchpoint Application: the flavour installs its target instance first, so that the rest of
 * start-up can read the flavour's settings.
 */
public abstract class TPApplication extends FMSApplication {

    public abstract void createTargetInstance();

    @Override
    public void onCreate() {
        // Runs first so that anything the base onCreate reads through getBuildType finds the
        // target instance already set.
        createTargetInstance();
        super.onCreate();
    }

    /**
     * Asks the kill switch for this app and version. An answer other than ok shows its alert over
     * the foreground activity: reload asks the server again, past the cached answer, and after an
     * abort's other buttons the app ends.
     */
    @Override
    protected void applicationDidEnterForeground() {
        // 4 * 60 * 60 = 14400 is passed as the cache lifetime for a normal foreground check.
        askKillSwitch(4 * 60 * 60);
    }

    private void askKillSwitch(int cacheLifetime) {
        // Captured before the thread starts, so the alert goes to the activity that was in front
        // at query time, even if another activity has come forward since.
        FMSActivity activity = FMSActivity.foregroundActivity();
        new Thread(() -> new FMSKillSwitchClient(null, getAppId(), getVersionName(), null, cacheLifetime).query(this, new FMSKillSwitchCompletion() {
            @Override
            public void result(Object token, FMSKillSwitchResponse response) {
                if (response.action() != FMSKillSwitchResponse.Actions.ok) {
                    activity.runOnUiThread(() -> response.alert(activity, button -> {
                        if (button.buttonType() == FMSKillSwitchResponse.ButtonTypes.reload) {
                            // Re-queries with a zero cache lifetime through this same method, so
                            // another non-ok answer shows a fresh alert.
                            askKillSwitch(0);
                        } else if (response.action() == FMSKillSwitchResponse.Actions.abort) {
                            // Ends this activity and those below it in the same task.
                            activity.finishAffinity();
                        }
                    }).show());
                }
            }

            // Errors are dropped: the app keeps running, and the next foreground event asks again.
            @Override
            public void error(Object token, FMSKillSwitchClient.Errors error) {
            }
        })).start();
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
        // Delegates to the flavour, so this must not run before createTargetInstance.
        return BaseTargetInstance.getInstance().getBuildType();
    }

    @Override
    public JSONObject getAdditionalTelemetryInformation() {
        return null;
    }
}
