/*
 * Holds one lazily created FirebaseAnalytics instance shared by all static methods. Until
 * initFirebase or setFirebaseAnalyticsCollectionEnable creates it, setUserProperty and logEvent
 * drop their data silently.
 */
package com.syreria.app.analytics.firebaseanalytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void initFirebase(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    public static void setFirebaseAnalyticsCollectionEnable(Context context, boolean enable) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        // Creating the instance here lets collection be toggled before initFirebase. A later
        // initFirebase call then keeps this instance.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    public static void setUserProperty(String key, String value) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(key, value);
        }
    }

    public static void logEvent(String category, Bundle bundle) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(category, bundle);
        }
    }
}
