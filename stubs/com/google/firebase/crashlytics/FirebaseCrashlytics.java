package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics, whose server can't be reached: writes to the Android log. */
public class FirebaseCrashlytics {
  private static final String TAG = "Crashlytics";
  private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return sInstance;
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "Recorded exception", throwable);
  }

  public void log(String message) {
    Log.i(TAG, message);
  }
}
