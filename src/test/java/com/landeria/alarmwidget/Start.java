/*
 * Sets the next alarm from a system property, opens the launcher screen, and prints its preview
 * and preference tree. It then places one widget for each update receiver and prints that widget's
 * view. texts flattens a view tree into bracketed texts and parenthesised icon names. print walks
 * preference groups recursively, adding indent at each level.
 */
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
import androidx.preference.PreferenceGroup;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
      long time;
      // Five characters means the HH:mm form. The time is built with 0 and, if that is already
      // past, built again with 1, which gives the next occurrence.
      if (alarm.length() == 5) {
        Calendar clock = Calendar.getInstance();
        // Parsing HH:mm alone gives a date on the epoch day, so the Calendar is used only to pull
        // out hour and minute.
        clock.setTime(new SimpleDateFormat("HH:mm").parse(alarm));
        int hour = clock.get(Calendar.HOUR_OF_DAY);
        int minute = clock.get(Calendar.MINUTE);
        time = WidgetTest.at(0, hour, minute);
        if (time < System.currentTimeMillis()) {
          time = WidgetTest.at(1, hour, minute);
        }
      } else {
        // Any other value must be a full date and time; otherwise parse throws and the run fails.
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(alarm).getTime();
      }
      setAlarm(time);
      System.out.println("Next alarm: " + new Date(time));
    }

    Activity screen = HomeScreen.startLauncherActivity().get();
    System.out.println("\nSettings screen (" + screen.getClass().getSimpleName() + ")");
    System.out.println("  preview: " + texts(screen.findViewById(R.id.preview_widget)));
    print(SettingsTest.fragment(screen).getPreferenceScreen(), "  ");

    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
    // Every receiver in this package that handles widget updates is treated as a provider and gets
    // one placed widget.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, 0)) {
      String provider = receiver.activityInfo.name;
      int id = HomeScreen.place(provider);
      // Only the simple class name, the part after the last dot, is printed.
      System.out.println("\nWidget " + id + " of " + provider.substring(provider.lastIndexOf('.') + 1)
          + ": " + texts(HomeScreen.view(id)));
    }
  }

  private static String texts(View view) {
    // A hidden view prints nothing, and neither do its children.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      return "[" + ((TextView) view).getText() + "]";
    }
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
      // An image prints the entry name of the resource it came from. A drawable with no positive
      // resource id prints nothing.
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
      // A disabled preference is marked as such, and its summary follows only when it is
      // non-empty.
      System.out.println(indent + preference.getTitle() + (preference.isEnabled() ? "" : " (disabled)")
          + (preference.getSummary() == null || preference.getSummary().length() == 0 ? "" : ": " + preference.getSummary()));
      if (preference instanceof PreferenceGroup) {
        // Nested groups are printed beneath their title with two more spaces of indent.
        print((PreferenceGroup) preference, indent + "  ");
      }
    }
  }
}
