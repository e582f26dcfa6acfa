/*
 * Shows the splash screen while startup checks run, and reports splashScreenDidFinish to
 * TPMainActivity once they pass. onStart first logs in automatically when the session user is not
 * valid and the auth method resource is "auto". A successful login stores the user's details and
 * continues with normalStartup; a failed one shows an alert whose OK closes the activity.
 * normalStartup, when online, compares the server's Terms of Service version with the one stored
 * under the app id, then either presents the terms or finishes; offline, or without a version, it
 * finishes directly. sleepAndContinue and sleepAndShowToS both first wait until at least one
 * second has passed since onStart.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

public class TPSplashFragment extends TPFragment implements TPAuthenticationResponseListener {
    /**
     * Set in onStart; it is the reference point for the one-second minimum splash time.
     */
    private long startTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touchpoint_splash_screen, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        startTime = System.currentTimeMillis();

        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();

        TPAuthSession authSession = TPAuthSession.getInstance();

        // Send authentication request before proceeding
        if (! authSession.getUser().isValid() && getResources().getString(R.string.tp_auth_method).equals("auto")) {
            // The fragment is its own listener, so startup resumes in authenticationWasSuccessful
            // or stops in authenticationDidFail.
            TPAuthenticationRequest request = new TPAuthenticationRequest();
            TPProtocol.sendAuthenticationRequest(request, this);
        }
        else {
            normalStartup();
        }
     }

     private void normalStartup() {
         // Offline, the terms check is skipped entirely.
         if (FMSUtils.isOnline()) {
             TPProtocol.fetchTermsOfServiceVersion(latestVersion -> {
                 if (latestVersion != null) {
                     String appId = FMSApplication.getInstance().getAppId();
                     String firstKey = "versionOfLastTermsOfService";

                     String lastVersion = FMSPreferences.preferenceString(appId, firstKey);

                     // Any stored value other than the latest version shows the terms, and the
                     // terms are fetched before they are shown.
                     if (! lastVersion.equals(latestVersion)) {
                         // The new version is recorded when the shown terms are accepted.
                         TPProtocol.fetchTermsOfService(latestVersion, () -> sleepAndShowToS(latestVersion));

                     } else {
                         sleepAndContinue();
                     }
                 } else {
                     // Can't determine the Terms of Service (which really sucks), we'll continue
                     // nonetheless.
                     sleepAndContinue();
                 }
             });
         } else {
            // The wait runs on a new thread so that sleeping does not block the thread that called
            // onStart; sleepAndContinue then posts the finish back to the UI thread.
            new Thread(this::sleepAndContinue).start();
        }
     }

    /**
     * Sleeps for whatever is left of the first second after startTime: after 300 ms elapsed it
     * sleeps 700 ms, while 1200 ms elapsed gives -200 and no sleep. An interrupt ends the wait
     * early.
     */
    private void sleepUntil1sFromStart() {
        long now = System.currentTimeMillis();
        long oneSecondFromStart = 1000;
        long millisecondsLeft = oneSecondFromStart -  (now - startTime);
        if (millisecondsLeft > 0) {
            try {
                Thread.sleep(millisecondsLeft);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void sleepAndContinue() {
        sleepUntil1sFromStart();

        // Null once the fragment has detached, in which case the finish is not reported.
        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.splashScreenDidFinish();
                }
            });
        }
    }

    private void sleepAndShowToS(String version) {
        sleepUntil1sFromStart();

        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showTermsOfServiceFragment(version);
                }
            });
        }
    }

    private void showTermsOfServiceFragment(String version) {
        TPFragment fragment = TPTermsOfServiceFragment.acceptingVersion(FMSApplication.getInstance().getAppId(), version);
        present(fragment, true, null);
    }

    /**
     * Wraps the caller's completion, so any dismissal of the splash also reports
     * splashScreenDidFinish on the UI thread before that completion runs.
     */
    @Override
    protected void dismiss (boolean animated, Runnable completion) {
        super.dismiss(animated, new Runnable() {
            public void run() {
                TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.splashScreenDidFinish();
                        }
                    });
                }
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    // ************************ Implementation for TPAuthenticationResponseListener ************************

    @Override public void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response) {

        // Copies the response's profile into the shared session user, records the request's method
        // and caches the data, then resumes normal startup on the UI thread.
        TPAuthSession authSession = TPAuthSession.getInstance();
        TPUser currentUser = authSession.getUser();

        currentUser.setFirstname(response.firstname);
        currentUser.setLastname(response.lastname);
        currentUser.setEmail(response.email);
        currentUser.setIdentifier(response.identifier);
        currentUser.setMethod(request.method);

        currentUser.cacheData();

        TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalStartup();
                }
            });
        }
    }


    /**
     * Shows the server's error description in an alert whose only action finishes the activity, so
     * a failed automatic login ends startup.
     */
    @Override public void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload errorPayload) {
        final TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getString(R.string.tp_authentication_error_alert_title);
                    String message = errorPayload.error.description;

                    FMSAlertController alert = new FMSAlertController(mainActivity, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                    alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            action -> mainActivity.finish()));

                    alert.show();
                }
            });
        }
    }
}
