// Stand-in for com.google.firebase.messaging.FirebaseMessaging, because Firebase Cloud Messaging
// needs Google Play services and Google's servers, which cannot be had here. The token is made on
// this device: a random UUID, made once and kept in SharedPreferences, so it stays the same across
// starts. getToken() gives a task that has already completed with it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        // Gives a new object on every call, unlike Firebase, where getInstance() returns the same
        // one each time; the token is shared either way because it lives in SharedPreferences.
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                // Making a token here starts no FirebaseMessagingService, so onNewToken is not
                // called, unlike Firebase, which calls onNewToken when a new token is made.
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
