/*
 * Sends named events to Firebase Analytics, adding the app's package name and a fixed prod
 * environment tag to the parameters. Builder assembles a parameter Bundle step by step, and the
 * typed helpers pair it with an event type before logEvent sends it.
 */
package est.taxi.android.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import est.taxi.android.App;

public class FireBaseAnalyticsSender {


    public enum EventType {
        NEW_SCREEN("NEW_SCREEN"),
        EXCEPTION("EXCEPTION"),
        TAKE_ORDER("TAKE_ORDER"),
        CREATE_PREORDER("CREATE_PREORDER"),
        CANCEL_ORDER("CANCEL_ORDER"),

        SHARE_REFCODE("SHARE_REFCODE"),

        PRINT_BUSINESS_CARD("PRINT_BUSINESS_CARD"),
        SHARE_BUSINESS_CARD("SHARE_BUSINESS_CARD"),

        SHARE_LANDING("SHARE_LANDING"),

        LOGIN("LOGIN"),
        LOGOUT("LOGOUT"),
        CHANGE_ADVANCED_SERVICE("CHANGE_ADVANCED_SERVICE");

        private final String code;

        EventType(String code) {
            this.code = code;
        }

        /**
         * The code string is the event name Firebase receives.
         */
        String getCode() {
            return code;
        }
    }

    private  boolean attachAppInfo = true;
    private  boolean enabled = true;
    private FirebaseAnalytics analytics;

    public FireBaseAnalyticsSender(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public  void logEvent(EventType eventType, Bundle params) {
        // A null params is replaced by a new Bundle only in this branch, so the app info has
        // somewhere to go. The packageName and env keys overwrite any values the caller put under
        // them.
        if(attachAppInfo) {
            if (params == null) {
                params = new Bundle();
            }
            params.putString("packageName", App.instance.getPackageName());
            params.putString("env", PROD);
        }
        analytics.logEvent(eventType.getCode(), params);
    }

    /**
     * A null currency sign leaves the CurrencySign key out of the event.
     */
    public  void logTakeOrder(int cntAddrs, double cost, String ccySign){
        logEvent(FireBaseAnalyticsSender.EventType.TAKE_ORDER,

                new Builder()
                        .putInt("CountAddressPoint", cntAddrs)
                        .putDouble("Cost", cost)
                        .putString("CurrencySign", ccySign)
                        .build());
    }

    public void logDefaultTakeOrder() {
        logEvent(FireBaseAnalyticsSender.EventType.TAKE_ORDER,null);
    }

    public  void logEvent(EventType eventType) {
        logEvent(eventType, null);
    }

    private static final String PROD = "prod";

    /**
     * The Bundle is created on first use, so build returns an empty, non-null Bundle even when
     * nothing was put.
     */
    public static class Builder {

        private Bundle bundle;

        public Builder putInt(String key, int value) {
            ensureBundle();
            bundle.putInt(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            ensureBundle();
            if (value != null) {
                bundle.putString(key, value);
            }
            return this;
        }

        public Builder putDouble(String key, double value) {
            ensureBundle();
            bundle.putDouble(key, value);
            return this;
        }

        public Bundle build() {
            ensureBundle();
            return bundle;
        }

        private void ensureBundle() {
            if (bundle == null) {
                bundle = new Bundle();
            }
        }
    }
}
