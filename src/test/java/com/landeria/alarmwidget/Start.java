package com.landeria.alarmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Starts the app on a phone that Robolectric plays, with the next alarm from -Dalarm ("HH:mm" for
 * its next occurrence, "yyyy-MM-dd HH:mm", or none), and prints what the settings screen and a
 * widget of each provider that the manifest declares show. Run by the README's start command,
 * not by mvn test.
 */
public class Start extends AppTest {
  @Test
  public void start() throws Exception {
    String alarm = System.getProperty("alarm", "none");
    if (!alarm.equals("none")) {
      Calendar time = Calendar.getInstance();
      if (alarm.length() == 5) {
        time.setTime(new SimpleDateFormat("HH:mm").parse(alarm));
        time = todayAt(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
      } else {
        time.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(alarm));
      }
      setAlarm(time.getTimeInMillis());
      System.out.println("Next alarm: " + time.getTime());
    }

    Activity screen = HomeScreen.startLauncherActivity().get();
    System.out.println("\nSettings screen (" + screen.getClass().getSimpleName() + ")");
    System.out.println("  preview: " + texts(screen.findViewById(R.id.preview_widget)));
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) screen)
        .getSupportFragmentManager().findFragmentById(R.id.fragment);
    print(fragment.getPreferenceScreen(), "  ");

    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, 0)) {
      String provider = receiver.activityInfo.name;
      int id = HomeScreen.place(provider);
      System.out.println("\nWidget " + id + " of " + provider.substring(provider.lastIndexOf('.') + 1)
          + ": " + texts(HomeScreen.view(id)));
    }
  }

  private static Calendar todayAt(int hour, int minute) {
    Calendar time = Calendar.getInstance();
    time.set(Calendar.HOUR_OF_DAY, hour);
    time.set(Calendar.MINUTE, minute);
    time.set(Calendar.SECOND, 0);
    if (time.getTimeInMillis() < System.currentTimeMillis()) {
      time.add(Calendar.DAY_OF_YEAR, 1);
    }
    return time;
  }

  private static String texts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      return "[" + ((TextView) view).getText() + "]";
    }
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
      int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
      return icon > 0 ? "(" + view.getResources().getResourceEntryName(icon) + ")" : "";
    }
    StringBuilder shown = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        shown.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return shown.toString();
  }

  private static void print(PreferenceGroup group, String indent) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      System.out.println(indent + preference.getTitle() + (preference.isEnabled() ? "" : " (disabled)")
          + (preference.getSummary() == null || preference.getSummary().length() == 0 ? "" : ": " + preference.getSummary()));
      if (preference instanceof PreferenceGroup) {
        print((PreferenceGroup) preference, indent + "  ");
      }
    }
  }
}
