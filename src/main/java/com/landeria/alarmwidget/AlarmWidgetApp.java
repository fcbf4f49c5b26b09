/*
 * Starts a remote config sync each time the application process is created.
 */
package com.landeria.alarmwidget;

import android.app.Application;

public class AlarmWidgetApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Util.getInstance(this).syncRemoteConfig();
  }
}
