// Stand-in for Firebase's FirebaseOptions (see FirebaseApp.java in this folder for why).
package com.google.firebase;

public final class FirebaseOptions {
    // Only the sender id is read back (by FirebaseMessaging); the other settings are checked in build().
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        gcmSenderId = builder.gcmSenderId;
    }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;
        private String projectId;

        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setApiKey(String apiKey) { this.apiKey = apiKey; return this; }
        public Builder setGcmSenderId(String gcmSenderId) { this.gcmSenderId = gcmSenderId; return this; }
        public Builder setProjectId(String projectId) { this.projectId = projectId; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
            return new FirebaseOptions(this);
        }
    }
}
