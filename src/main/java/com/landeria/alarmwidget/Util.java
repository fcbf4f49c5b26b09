/*
 * Singleton helper bound to the context of the first getInstance call. It resolves a PendingIntent
 * that opens the clock app, reads the next alarm, and lists widget ids across both providers. It
 * also loads the asset config, syncs Firebase Remote Config into FeatureGates, detects test
 * devices and opens Play Store pages. The asset config is cached after the first read. It serves
 * both as the remote-config defaults and as the fallback list of clock activities.
 */
package com.landeria.alarmwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.landeria.alarmwidget.provider.BaseAlarmProvider;
import com.landeria.alarmwidget.provider.CircleAlarmProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Util {
  private static final String TAG = "AlarmWidgetUtil";

  private final Context mContext;
  private FirebaseRemoteConfig mFirebaseRemoteConfig;
  public static final String INTENT_SYNC_FINISHED = "com.landeria.action.SYNC_FINISHED";

  private static Util sInstance;

  private static final String PRO_PACKAGE_NAME = "com.landeria.alarmwidgetpro";

  private static PendingIntent sAlarmAppIntent;
  private static Map<String, Object> sLocalConfig;
  private static final String CONFIG_FILENAME = "default_config.json";

  /**
   * Keeps the first context passed in. Contexts passed to later getInstance calls are ignored.
   */
  private Util(Context context) {
    mContext = context;
  }

  public static Util getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new Util(context);

      // Resolve the alarm app intent synchronously when the instance is first created.
      Intent showAlarmsIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
      showAlarmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // ACTION_SHOW_ALARMS is the default target. The asset config list is searched only when no
      // activity on the device resolves it.
      sAlarmAppIntent = PendingIntent.getActivity(context, 0, showAlarmsIntent,
              getDefaultPendingFlags());
      // Any exception during the fallback leaves the ACTION_SHOW_ALARMS intent in place.
      try {
        if (showAlarmsIntent.resolveActivity(context.getPackageManager()) == null) {
          AnalyticsManager.getInstance(context).trackShowAlarmIntentNotFound();
          PendingIntent result = findClockImplementation(context);
          if (result != null) {
            sAlarmAppIntent = result;
          }
        }
      } catch (Exception e) {
        // Ignore
      }
    }

    return sInstance;
  }

  /**
   * The clock_impl entry maps package names to lists of activity class names. The first pair whose
   * activity exists on the device wins, tried in map order.
   */
  private static PendingIntent findClockImplementation(Context context) {
    Map<String, List<String>> manualIntents = (Map<String, List<String>>) Util.getLocalConfig(context).get("clock_impl");

    if (manualIntents == null) {
      return null;
    }
    for (String p : manualIntents.keySet()) {
      List<String> classNames = manualIntents.get(p);
      if (classNames == null) return null;

      for (String c : classNames) {
        try {
          ComponentName cn = new ComponentName(p, c);
          // Throws if the activity doesn't exist on this device
          context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
          Intent i = new Intent();
          i.setClassName(p, c);
          AnalyticsManager.getInstance(context).trackManualIntentFound(p, c);
          return PendingIntent.getActivity(context, 0, i,
                  PendingIntent.FLAG_UPDATE_CURRENT | getDefaultPendingFlags());
        } catch (Exception e) {
          // Not installed, try the next one
        }
      }
    }

    AnalyticsManager.getInstance(context).trackManualIntentNotFound();
    return null;
  }

  public PendingIntent getAlarmAppPendingIntent() {
    return sAlarmAppIntent;
  }

  /**
   * AlarmManager returns null when no alarm clock is scheduled, and callers receive that null as
   * is.
   */
  public AlarmManager.AlarmClockInfo getNextAlarm() {
    AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    return manager.getNextAlarmClock();
  }

  /**
   * Ids from the rectangle provider come first, then the circle ids. For example, 2 rectangle
   * widgets and 1 circle widget give an array of length 3 with the circle id last.
   */
  public int[] getAllWidgetIds() {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, BaseAlarmProvider.class));
    int[] circleIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, CircleAlarmProvider.class));

    int[] allIds = new int[ids.length + circleIds.length];
    System.arraycopy(ids, 0, allIds, 0, ids.length);
    System.arraycopy(circleIds, 0, allIds, ids.length, circleIds.length);

    return allIds;
  }

  public void syncRemoteConfig() {
    mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    // Fetch the remote config at most once a day.
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
        .Builder()
        .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(24))
        .build();
    mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    // With the asset config as defaults, getString returns local values until a fetch has been
    // activated.
    mFirebaseRemoteConfig.setDefaultsAsync(getLocalConfig());
    // fetchAndActivate yields true only when newly fetched values were activated, so gates are
    // reloaded and the sync broadcast is sent only in that case.
    Task<Boolean> fetchTask = mFirebaseRemoteConfig.fetchAndActivate();
    fetchTask.addOnCompleteListener(task -> {
      if (task.isSuccessful() && task.getResult()) {
        FeatureGates.getInstance(mContext).updateFeatureGates(mFirebaseRemoteConfig.getString("feature_gates"));
        mContext.sendBroadcast(new Intent(INTENT_SYNC_FINISHED));
      }
    });
  }

  /**
   * The map is cached on first use. If reading the asset fails, the empty map stays cached and
   * later calls do not retry.
   */
  private static Map<String, Object> getLocalConfig(Context context) {
    if (sLocalConfig == null) {
      sLocalConfig = new HashMap<>();
      try {
        InputStream is = context.getAssets().open(CONFIG_FILENAME);
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        Gson gson = new Gson();
        // Gson parses the untyped JSON into nested maps, lists and Double numbers. The casts
        // elsewhere rely on that shape.
        sLocalConfig = gson.fromJson(reader, Map.class);
        is.close();
      } catch (IOException e) {
        Log.e(TAG, "Error reading config file", e);
      }
    }

    return sLocalConfig;
  }

  public Map<String, Object> getLocalConfig() {
    return getLocalConfig(mContext);
  }

  /**
   * Test-lab devices set this system setting to the string "true".
   */
  public boolean isTestDevice() {
    String testLabSetting = Settings.System.getString(mContext
        .getContentResolver(), "firebase.test.lab");
    return "true".equals(testLabSetting);
  }

  /**
   * The referrer is percent-encoded so its own & and = stay inside one query value. With utmSource
   * "settings", the id ends in utm_medium%3Dsettings%26utm_campaign%3Dsettings.
   */
  public void openGooglePlayProVersion(Context context, String utmSource) {
    String id = PRO_PACKAGE_NAME + "&referrer=utm_source%3Dfree_app%26utm_medium%3D" +
        utmSource + "%26utm_campaign%3D" + utmSource;
    openGooglePlay(context, id);
    AnalyticsManager.getInstance(context).trackOpenGooglePlayPro(utmSource);
  }

  public void openGooglePlay(Context context, String id) {
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" +
        "details?id=" + id));
    try {
      // When no app can handle the view intent, the exception is swallowed and nothing opens.
      context.startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
    }
  }

  /**
   * FLAG_IMMUTABLE exists from API 23 (M), so older devices get no flags.
   */
  public static int getDefaultPendingFlags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            PendingIntent.FLAG_IMMUTABLE : 0;
  }
}
