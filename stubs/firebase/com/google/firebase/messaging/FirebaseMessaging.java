// Stand-in for Firebase Cloud Messaging's client (see ../FirebaseApp.java for why): it hands out a
// token made for this app instance instead of one from Google's push service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;
    private boolean autoInitEnabled = true;

    private FirebaseMessaging(FirebaseApp app) {
        token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
    }

    public static synchronized FirebaseMessaging getInstance() {
        // Refused, as in Firebase, while no default app is initialized.
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance());
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /**
     * Held only in memory here, unlike Firebase, which stores this setting so that it persists
     * across restarts.
     */
    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
