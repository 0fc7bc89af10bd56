// Stand-in for Firebase's FirebaseApp: Google's push service and Play services are not on this host,
// so the real Firebase SDK can never hand out a messaging token here. Only the members the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Ignores the context and gives the app no name, unlike Firebase, which keeps apps by name
     * along with the application context.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // As in Firebase, the default app can be initialized only once per process.
        if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return apps.get(0);
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
