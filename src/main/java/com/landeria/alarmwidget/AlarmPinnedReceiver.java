/*
 * Records a widget that was pinned from inside the app as an analytics event. The event carries
 * every stored default preference as its properties, and trackWidgetAdded marks it as pinned and
 * started from the app.
 */
package com.landeria.alarmwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

public class AlarmPinnedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    Map<String, Object> analyticsProperties = (Map<String, Object>) preferences.getAll();
    AnalyticsManager.getInstance(context).trackWidgetAdded(analyticsProperties, true, true);
  }
}
