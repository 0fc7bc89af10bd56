/*
 * Startup reads Firebase settings from a private preferences store, initializes Firebase from them
 * when they exist, and then registers the notification channel.
 */
package com.rentaro.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

public class MoyatVhodApplication extends Application {
    /**
     * Name of the private preferences file holding the Firebase settings and the opted_in flag.
     */
    static final String PREFS = "moiat_notifications";

    @Override
    public void onCreate() {
        super.onCreate();
        initializeFirebase(this);
        MoyatMessagingService.createChannel(this);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Sets up Firebase from the stored configuration; returns false if none is stored or setup fails.
    static boolean initializeFirebase(Context context) {
        SharedPreferences preferences = preferences(context);
        String applicationId = preferences.getString("application_id", "");
        // An empty application id means nothing is configured; the other fields fall back to empty
        // strings.
        if (applicationId.isEmpty()) return false;
        try {
            // Any existing FirebaseApp skips initialization, so changed stored options don't reach
            // an app that is already set up.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                        context,
                        new FirebaseOptions.Builder()
                                .setApplicationId(applicationId)
                                .setApiKey(preferences.getString("api_key", ""))
                                .setGcmSenderId(preferences.getString("sender_id", ""))
                                .setProjectId(preferences.getString("project_id", ""))
                                .build()
                );
            }
            // This runs on every call, so auto-init follows the current opted_in flag, which
            // defaults to off.
            FirebaseMessaging.getInstance().setAutoInitEnabled(preferences.getBoolean("opted_in", false));
            return true;
        } catch (RuntimeException ignored) {
            // Any RuntimeException from setup is reported as false instead of crashing startup.
            return false;
        }
    }
}
