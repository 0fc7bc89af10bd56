// Stand-in for Firebase Cloud Messaging's RemoteMessage (see ../FirebaseApp.java for why): a message
// built from a Bundle whose string entries are its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        // Keeps every string entry, unlike Firebase, which drops reserved keys.
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) data.put(key, value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
