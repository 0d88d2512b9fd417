// Stand-in for the Odnoklassniki Android SDK (ru.ok:odnoklassniki-android-sdk, not served by Maven Central):
// only the member the app calls. It holds the app id and key that the share screen creates it with.
package ru.ok.android.sdk;

import android.content.Context;

public class Odnoklassniki {
    private final String appId;
    private final String appKey;

    private Odnoklassniki(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        return new Odnoklassniki(appId, appKey);
    }
}
