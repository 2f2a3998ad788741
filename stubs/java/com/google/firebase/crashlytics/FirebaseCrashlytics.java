// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), Google's crash-report upload service:
// the served library can't initialise under Robolectric (it needs a FirebaseApp, which only the manifest-merged
// FirebaseInitProvider creates on a device, plus firebase-sessions and its chain). Non-fatal reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Non-fatal exception", throwable);
    }
}
