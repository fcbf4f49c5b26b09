package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, whose client needs a Firebase project and Google's build
 * plugins. It keeps the defaults and the active values as strings. fetchAndActivate reads one
 * JSON object of key to value from the URL in the system property firebase.remoteconfig.url (a
 * file: URL, or http on this machine).
 */
public class FirebaseRemoteConfig {
  public static final String URL_PROPERTY = "firebase.remoteconfig.url";

  private static FirebaseRemoteConfig sInstance;

  private final Map<String, String> mDefaults = new HashMap<>();
  private Map<String, String> mActive = new HashMap<>();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (sInstance == null) {
      sInstance = new FirebaseRemoteConfig();
    }
    return sInstance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    return Tasks.forResult(null);
  }

  public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
    mDefaults.clear();
    for (Map.Entry<String, Object> entry : defaults.entrySet()) {
      mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return Tasks.forResult(null);
  }

  /** The active value, else the default, else "". */
  public String getString(String key) {
    if (mActive.containsKey(key)) {
      return mActive.get(key);
    }
    return mDefaults.containsKey(key) ? mDefaults.get(key) : "";
  }

  /** Succeeds with true only when the fetched values differ from the active ones. */
  public Task<Boolean> fetchAndActivate() {
    String url = System.getProperty(URL_PROPERTY);
    if (url == null) {
      return Tasks.forException(new IllegalStateException("No remote config URL in " + URL_PROPERTY));
    }
    Map<String, String> fetched = new HashMap<>();
    try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
      JsonObject values = JsonParser.parseReader(reader).getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
        JsonElement value = entry.getValue();
        fetched.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
      }
    } catch (Exception e) {
      return Tasks.forException(e);
    }
    boolean changed = !fetched.equals(mActive);
    mActive = fetched;
    return Tasks.forResult(changed);
  }
}
