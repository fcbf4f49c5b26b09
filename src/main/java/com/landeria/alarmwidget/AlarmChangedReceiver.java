/*
 * Keeps the widgets in step with the clock: every broadcast this receiver gets triggers a widget
 * refresh through BaseAlarmProvider.sendUpdateAction. A time-set broadcast also reschedules a
 * private alarm for just after the next midnight. That alarm targets this same receiver with the
 * UPDATE_MIDNIGHT action, so the day change also produces a refresh. updateMidnightUpdate and
 * removeMidnightUpdate build matching PendingIntents so that cancel finds the alarm set earlier.
 */
package com.landeria.alarmwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landeria.alarmwidget.provider.BaseAlarmProvider;

import java.util.Calendar;

/**
 * Handles system broadcasts by refreshing the widgets, and reschedules the midnight update when
 * the system time is set.
 */
public class AlarmChangedReceiver extends BroadcastReceiver {
  private static final String TAG = "BroadcastAlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only a time-set broadcast reschedules the midnight alarm, because the alarm is pinned to
    // wall-clock time. Other actions, including the midnight alarm itself, only refresh.
    if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
      updateMidnightUpdate(context);
    }
    BaseAlarmProvider.sendUpdateAction(context);
  }

  public static void updateMidnightUpdate(Context context) {
    removeMidnightUpdate(context);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent midnightIntent = new Intent(context, AlarmChangedReceiver.class);
    midnightIntent.setAction("com.landeria.action.UPDATE_MIDNIGHT");
    // Request code 0 with the same component and action as in removeMidnightUpdate makes both
    // calls resolve to the same PendingIntent, which is how the earlier alarm gets cancelled.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, midnightIntent,
        Util.getDefaultPendingFlags());

    // Today's date is set to 00:00:01.000 and then moved forward one day, so a call at 22:15 or at
    // 00:00:00.5 both target one second past the next midnight.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 1);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.DAY_OF_YEAR, 1);

    // RTC_WAKEUP uses wall-clock time and wakes the device, so the refresh runs even while the
    // screen is off.
    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
  }

  /**
   * PendingIntent matching ignores extras, so an intent with the same component and action is
   * enough to find and cancel the scheduled alarm.
   */
  public static void removeMidnightUpdate(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent midnightIntent = new Intent(context, AlarmChangedReceiver.class);
    midnightIntent.setAction("com.landeria.action.UPDATE_MIDNIGHT");
    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, midnightIntent,
        Util.getDefaultPendingFlags()));
  }
}
