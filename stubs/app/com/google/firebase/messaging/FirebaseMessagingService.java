// Stand-in for com.google.firebase.messaging.FirebaseMessagingService, because Firebase Cloud
// Messaging needs Google Play services, which cannot run here. A plain Service: started with a
// push intent (action com.google.firebase.MESSAGING_EVENT or com.google.android.c2dm.intent.RECEIVE,
// the push in the extras) it calls onMessageReceived, and with com.google.firebase.messaging.NEW_TOKEN
// (extra "token") it calls onNewToken, one intent at a time on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            try {
                String action = intent != null ? intent.getAction() : null;
                if ("com.google.firebase.MESSAGING_EVENT".equals(action) || "com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                    Bundle extras = intent.getExtras();
                    onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
                    onNewToken(intent.getStringExtra("token"));
                }
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
