// Stand-in for Firebase Crashlytics, a cloud service that can't be reached here: what it is given
// goes to the device log instead of the crash reports.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }
}
