package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's settings: only the minimum fetch interval. */
public class FirebaseRemoteConfigSettings {
  private final long mMinimumFetchIntervalInSeconds;

  private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
    mMinimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
  }

  public static class Builder {
    private long mMinimumFetchIntervalInSeconds;

    public Builder setMinimumFetchIntervalInSeconds(long seconds) {
      mMinimumFetchIntervalInSeconds = seconds;
      return this;
    }

    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings(mMinimumFetchIntervalInSeconds);
    }
  }
}
