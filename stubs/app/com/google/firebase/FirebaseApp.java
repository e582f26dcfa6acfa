// Stand-in for com.google.firebase.FirebaseApp, because Firebase needs Google Play services and a
// Firebase project, which cannot be had here. It only keeps the application context for the
// messaging stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            // Needs no project options, unlike Firebase, whose initializeApp(Context) reads them
            // from the app's resources and returns null when they are not found.
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
