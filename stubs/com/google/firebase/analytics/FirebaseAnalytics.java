/*
 * Stand-in for Firebase Analytics, which the registry does not serve and whose service is not here:
 * each event is written to the log, with only the members that this project calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // This only logs, and the tests read this tag.
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
