// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which Maven Central
// doesn't serve: only the members the app calls. No push service here: it keeps the auto-init flag only.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
