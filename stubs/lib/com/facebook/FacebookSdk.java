// Stand-in for the Facebook SDK's entry point (com.facebook.android:facebook-core). The real SDK is served,
// but it can't run here: it needs a Facebook app id in the manifest and calls Facebook's servers at start.
// Only the member the app calls; it records that the SDK was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}
