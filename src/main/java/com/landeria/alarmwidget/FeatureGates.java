/*
 * Keeps a process-wide map of feature gates by name, each with an enabled flag and a default
 * value. On first creation it reads the feature_gates remote config string. When that string is
 * empty, it falls back to the feature_gates entry of the local asset config. Later
 * updateFeatureGates calls, such as the one Util makes after a successful fetch, add or replace
 * gates by key. Gates missing from the new data are kept.
 */
package com.landeria.alarmwidget;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeatureGates {
  private static FeatureGates sInstance;
  private HashMap<String, FeatureGate> mFeatureGates;

  private FeatureGates(Context context) {
    mFeatureGates = new HashMap<>();
    String fgPref = FirebaseRemoteConfig.getInstance().getString("feature_gates");
    // An empty string means the remote config has no value yet, so the local asset config fills
    // in.
    if (fgPref == null || "".equals(fgPref)) {
      // The local config is already parsed into nested maps, so the map overload is used directly
      // without a JSON step.
      updateFeatureGates((Map<String, Object>) Util.getInstance(context).getLocalConfig().get("feature_gates"));
    } else {
      updateFeatureGates(fgPref);
    }
  }

  public static FeatureGates getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FeatureGates(context);
    }
    return sInstance;
  }

  /**
   * Returns a fresh list in HashMap order, which has no defined sequence.
   */
  public ArrayList<FeatureGate> getFeatureGates() {
    return new ArrayList<>(mFeatureGates.values());
  }

  public FeatureGate getFeatureGate(String key) {
    return mFeatureGates.get(key);
  }

  public void updateFeatureGates(String featureGatesString) {
    if (featureGatesString == null || featureGatesString.equals("")) {
      return;
    }
    Gson gson = new Gson();
    Map<String, Object> fgsSimple = null;
    try {
      fgsSimple  = gson.fromJson(featureGatesString, Map.class);
    } catch (JsonSyntaxException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      return;
    }
    updateFeatureGates(fgsSimple);
  }

  /**
   * For example, {"new_ui":{"enabled":true,"default_val":3}} stores gate new_ui as enabled, with
   * default 3.0, because Gson reads untyped numbers as Double.
   */
  public void updateFeatureGates(Map<String, Object> fgsSimple) {
    Gson gson = new Gson();
    for (String key : fgsSimple.keySet()) {
      Map<String, Object> fg = new HashMap<>();
      // A gate value may arrive as a JsonObject or as an already-parsed Map. Any other type leaves
      // fg empty.
      if (fgsSimple.get(key) instanceof JsonObject) {
        fg = gson.fromJson((JsonObject) fgsSimple.get(key), Map.class);
      } else if (fgsSimple.get(key) instanceof Map) {
        fg = (Map<String, Object>) fgsSimple.get(key);
      }
      // Each gate must carry a boolean enabled field, which Gson maps from JSON true or false.
      boolean enabled = (boolean) fg.get("enabled");
      Object defaultVal = fg.get("default_val");
      mFeatureGates.put(key, new FeatureGate(key, enabled, defaultVal));
    }
  }

  public class FeatureGate {
    private String mName;
    private boolean mEnabled;
    private Object mDefVal;

    public FeatureGate(String name, boolean enabled, Object defVal) {
      mName = name;
      mEnabled = enabled;
      mDefVal = defVal;
    }

    public String getKey() {
      return mName;
    }

    public boolean isEnabled() {
      return mEnabled;
    }

    public Object getDefaultValue() {
      return mDefVal;
    }
  }
}
