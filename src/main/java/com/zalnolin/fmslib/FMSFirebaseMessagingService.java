/*
 * Registers the device with the FMS notification server and handles incoming Firebase messages.
 * register() asks Firebase for the current token, and onNewToken delivers later ones. Both end in
 * registerWithToken, which keeps the token in a static field and posts the JSON from
 * getRequestBodyJSON to the app's registration URL. Incoming messages go to the application first;
 * only unhandled ones with a notification payload are shown as an alert in the foreground
 * activity.
 */
package com.zalnolin.fmslib;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONObject;

public class FMSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The last token passed to registerWithToken; getRequestBodyJSON adds it to the body only when
     * it is non-empty.
     */
    private static String token;

    /**
     * Builds an object with device, container, and optional token and last_check fields. device
     * holds id, OS, version, model, language and optional app-data; container holds brand name,
     * version name, version code and an empty features string. Any exception is printed and the
     * object built so far is returned. Because device and container are attached only near the
     * end, a failure in getPackageInfo leaves both out.
     */
    public static JSONObject getRequestBodyJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            FMSApplication app = FMSApplication.getInstance();

            JSONObject device = new JSONObject();
            JSONObject container = new JSONObject();

            device.put("deviceid", FMSDevice.getSubscriptionId());
            device.put("os", "androidos");
            device.put("osversion", Build.VERSION.RELEASE);
            device.put("model", Build.MODEL);
            device.put("language", app.getResources().getConfiguration().locale.getLanguage());

            container.put("name", app.getString(R.string.Brand_Name));
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            container.put("version", packageInfo.versionName);
            container.put("build", Integer.toString(packageInfo.versionCode));
            container.put("features", "");

            JSONObject appData = app.getPushNotificationAppData();
            if (appData != null) {
                device.put("app-data", appData);
            }

            jsonObject.put("device", device);
            jsonObject.put("container", container);
            if (!TextUtils.isEmpty(token)) {
                jsonObject.put("token", token);
            }

            // Include the date notifications were last checked, if any.
            String lastCheckDate = FMSNotifications.getLastCheckedDate();
            if (lastCheckDate != null && !lastCheckDate.isEmpty())  {
                jsonObject.put("last_check", lastCheckDate);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static void registerWithToken(String token) {
        // Stored before the request is built so that getRequestBodyJSON includes this token.
        FMSFirebaseMessagingService.token = token;

        Uri url = FMSApplication.getInstance().getNotificationsRegistrationURL();
        Request request = new Request.Builder()
                .url(url.toString())
                .header("Content-Encoding", "gzip")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), FMSFirebaseMessagingService.getRequestBodyJSON().toString()))
                .build();

        OkhttpClientServerFactory serverFactory = new OkhttpClientServerFactory();
        // A JSON body with success equal to 1 is logged as registered and any other value as
        // failed; a missing field or unparsable body only logs an error. No outcome triggers a
        // retry.
        serverFactory.sendRequest(request, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream inputStream) {
                try {
                    String rawResponse = FMSUtils.stringFromInputStream(inputStream);

                    JSONObject json = new JSONObject(rawResponse);

                    int success = json.getInt("success");
                    if (success == 1) {
                        FMSLog.i("FMSFirebaseMessagingService: Registered successfully.");
                    } else {
                        FMSLog.i("FMSFirebaseMessagingService: Registration failed.");
                    }

                } catch (Exception e) {
                    FMSLog.e("FMSFirebaseMessagingService: Failed to parse registration response.", e);
                }
            }

            @Override
            public void onResponseReceivedError(String error) {
                FMSLog.e("FMSFirebaseMessagingService: Error occurred while registering: " + error);
            }
        });
    }

    /**
     * Begins the registration process to register with the FMS server.
     */
    public static void register() {
        try {
            // Registration runs once the token task completes; onNewToken covers later changes of
            // the token.
            Task<String> token = FirebaseMessaging.getInstance().getToken();

            token.addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    FMSLog.e("FMSFirebaseMessagingService: Failed to get a token");
                    return;
                }

                FMSFirebaseMessagingService.registerWithToken(task.getResult());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // The application gets the first chance to consume the message; when it returns true
        // nothing more is done here.
        boolean wasHandled = FMSApplication.getInstance().applicationDidHandleNotification(message);
        if (!wasHandled) {
            final RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                final String body = notification.getBody();
                final String title = notification.getTitle();

                FMSActivity activity = FMSActivity.foregroundActivity();
                // Messages without a notification payload, or arriving with no foreground
                // activity, are dropped. The alert is built inside runOnUiThread because Firebase
                // calls onMessageReceived off the main thread. Its single OK action is given a
                // null handler.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        FMSAlertController alert = new FMSAlertController(activity, title, body, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
                        alert.show();
                    });
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when the token changes; the new token replaces the stored one and is
        // registered right away.
        super.onNewToken(token);

        FMSLog.i("FMSFirebaseMessagingService.onNewToken: received a new token");
        registerWithToken(token);
    }
}
