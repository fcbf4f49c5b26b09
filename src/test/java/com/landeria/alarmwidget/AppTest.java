package com.landeria.alarmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mixpanel.android.mpmetrics.MPConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Each test is a new process of the app on a phone that Robolectric plays. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected Application app;

  @Before
  public void startProcess() {
    app = RuntimeEnvironment.getApplication();
    // The phone's clock, which the framework reads, is set to this machine's.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    // Mixpanel's uploads go to this machine, where nothing answers: what it records stays queued.
    MPConfig.getInstance(app).setServerURL("http://127.0.0.1:9");
  }

  @After
  public void endTest() {
    endProcess();
    System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
  }

  private static void endProcess() {
    ReflectionHelpers.setStaticField(Util.class, "sInstance", null);
    ReflectionHelpers.setStaticField(Util.class, "sLocalConfig", null);
    ReflectionHelpers.setStaticField(AnalyticsManager.class, "sInstance", null);
    ReflectionHelpers.setStaticField(FeatureGates.class, "sInstance", null);
    ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "sInstance", null);
  }

  /** The app's process starts again, as after the phone killed it. */
  protected void restartApp() {
    endProcess();
    app.onCreate();
    idle();
  }

  protected void setAlarm(long triggerTime) {
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null),
        PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
  }

  /** Runs what the main thread and the background threads (Mixpanel's worker) have pending. */
  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The JSON of each queued Mixpanel record of a table: events or people. */
  protected List<String> queued(String table) {
    idle();
    List<String> records = new ArrayList<>();
    File db = app.getDatabasePath("mixpanel");
    if (!db.exists()) {
      return records;
    }
    try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT data FROM " + table, null)) {
      while (cursor.moveToNext()) {
        records.add(cursor.getString(0));
      }
    }
    return records;
  }

  /** The queued events with that name. */
  protected List<String> events(String name) {
    List<String> found = new ArrayList<>();
    for (String event : queued("events")) {
      if (event.contains("\"event\":\"" + name + "\"")) {
        found.add(event);
      }
    }
    return found;
  }
}
