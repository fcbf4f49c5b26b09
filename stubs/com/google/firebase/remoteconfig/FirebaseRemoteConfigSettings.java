package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings. The stand-in fetches on every call, so the
 * minimum fetch interval is accepted and not kept.
 */
public class FirebaseRemoteConfigSettings {
  public static class Builder {
    public Builder setMinimumFetchIntervalInSeconds(long seconds) {
      return this;
    }

    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings();
    }
  }
}
