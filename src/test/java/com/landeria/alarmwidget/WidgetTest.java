/*
 * Robolectric tests that place the rectangle and circle widget providers on a simulated home
 * screen and read the rendered views back. Each test first seeds the state a render depends on
 * (the next alarm, saved style preferences, the 12/24-hour setting), then places or refreshes
 * widgets. It then checks the text, icon, colours, background pixels, click target and update
 * broadcasts. The helpers at the top build local alarm times and pull text, icons and bitmaps out
 * of a widget view. Other tests check the midnight alarm kept in the shadow AlarmManager, and the
 * analytics events recorded when a widget is removed.
 */
package com.landeria.alarmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Native graphics mode makes the background bitmaps really rasterized, so the pixel checks below
 * read drawn colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTest {
  /**
   * Provider class names passed to HomeScreen.place to choose the widget shape.
   */
  static final String RECTANGLE = "com.landeria.alarmwidget.provider.BaseAlarmProvider";
  static final String CIRCLE = "com.landeria.alarmwidget.provider.CircleAlarmProvider";

  /**
   * Local time: the days are added to the day of year, and Calendar normalizes them across month
   * and year ends. The seconds and milliseconds are zeroed, so at(1, 7, 5) is tomorrow at
   * 07:05:00.000.
   */
  static long at(int daysFromToday, int hour, int minute) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /** The text of a view of a widget or of the preview, or null while it is hidden. */
  static String shown(View widget, int viewId) {
    TextView view = widget.findViewById(viewId);
    // A hidden view yields null, so tests can assert an absent field with assertEquals(null, ...).
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  static String shown(int widgetId, int viewId) {
    return shown(HomeScreen.view(widgetId), viewId);
  }

  static int icon(int widgetId) {
    ImageView image = HomeScreen.view(widgetId).findViewById(R.id.alarm_image);
    // Compares the drawable's source resource id rather than its pixels.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  /** The background bitmap of a widget or of the preview. */
  static Bitmap background(View widget) {
    ImageView image = widget.findViewById(R.id.bgcolor);
    // Expects the background image to hold a BitmapDrawable; any other drawable type throws
    // ClassCastException here.
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  private void refresh(String action) {
    // setPackage limits the broadcast to this app's own receivers.
    HomeScreen.send(new Intent(action).setPackage(app.getPackageName()));
  }

  private ShadowAlarmManager alarms() {
    // The shadow exposes the alarms the app has scheduled, including the midnight refresh.
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void rectangleShowsTheNextAlarmInTheSavedStyleAndOpensTheAlarmApp() throws Exception {
    // commit writes synchronously, so the style is stored before place renders the widget.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putInt("color_bg", Color.BLUE).putInt("color_border", Color.RED)
        .putInt("color_hour", Color.YELLOW).putInt("color_day", Color.GREEN)
        .putInt("corner_radius", 30).putBoolean("show_border_line", true)
        .putInt("border_stroke_width", 100).commit();
    setAlarm(at(1, 7, 5));

    int id = HomeScreen.place(RECTANGLE);

    assertEquals("7:05", shown(id, R.id.hour));
    assertEquals("AM", shown(id, R.id.ampm));
    assertEquals("Tomorrow", shown(id, R.id.day));
    assertEquals(R.drawable.alarm_on, icon(id));
    assertEquals(Color.YELLOW, ((TextView) HomeScreen.view(id).findViewById(R.id.hour)).getCurrentTextColor());
    assertEquals(Color.GREEN, ((TextView) HomeScreen.view(id).findViewById(R.id.day)).getCurrentTextColor());
    Bitmap background = background(HomeScreen.view(id));
    // The checks read three pixels: (90, 45) lies in the fill, (90, 2) on the top border line, and
    // (1, 1) in a corner cut away by the radius.
    assertEquals(180, background.getWidth());
    assertEquals(Color.BLUE, background.getPixel(90, 45));
    assertEquals(Color.RED, background.getPixel(90, 2));
    assertEquals(Color.TRANSPARENT, background.getPixel(1, 1));

    HomeScreen.view(id).performClick();
    assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void rectangleWithoutASavedRadiusKeepsItsRoundedCorners() throws Exception {
    int id = HomeScreen.place(RECTANGLE);

    // Even with no corner_radius saved, the corner pixel stays transparent.
    assertEquals(Color.TRANSPARENT, background(HomeScreen.view(id)).getPixel(1, 1));
  }

  @Test
  public void circleShowsTheNextAlarmOnTheOval() throws Exception {
    setAlarm(at(0, 23, 59));

    int id = HomeScreen.place(CIRCLE);

    assertEquals("11:59", shown(id, R.id.hour));
    assertEquals("PM", shown(id, R.id.ampm));
    assertEquals("Today", shown(id, R.id.day));
    Bitmap background = background(HomeScreen.view(id));
    assertEquals(110, background.getWidth());
    assertEquals(110, background.getHeight());
    // The shift by 24 keeps only the alpha byte, so only the opacity of the default background
    // colour is compared at the centre.
    assertEquals(app.getColor(R.color.default_widget_background) >>> 24, background.getPixel(55, 55) >>> 24);
    // The point (3, 3) of the 110 by 110 square lies outside the oval.
    assertEquals(Color.TRANSPARENT, background.getPixel(3, 3));
    HomeScreen.view(id).performClick();
    assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void systemBroadcastsAndMidnightRefreshEveryWidgetOfBothShapes() throws Exception {
    int rectangle = HomeScreen.place(RECTANGLE);
    int circle = HomeScreen.place(CIRCLE);
    String[] actions = {AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED};
    for (int i = 0; i < actions.length; i++) {
      // Each round uses minute 10 + i, so a shown "6:1" + i proves that this round's broadcast
      // re-rendered both widgets.
      setAlarm(at(2, 6, 10 + i));
      // Clearing first lets the count below see only the updates caused by this action: exactly
      // one update broadcast covers both shapes.
      shadowOf(app).clearBroadcastIntents();
      refresh(actions[i]);
      assertEquals("6:1" + i, shown(rectangle, R.id.hour));
      assertEquals("6:1" + i, shown(circle, R.id.hour));
      long updates = shadowOf(app).getBroadcastIntents().stream()
          .filter(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())).count();
      assertEquals(1, updates);
    }

    setAlarm(at(3, 9, 30));
    // Firing the scheduled PendingIntent stands for midnight; idle() then runs the main looper so
    // the receiver handles it before the views are read.
    ShadowAlarmManager.ScheduledAlarm midnight = alarms().peekNextScheduledAlarm();
    midnight.operation.send();
    idle();
    assertEquals("9:30", shown(rectangle, R.id.hour));
    assertEquals("9:30", shown(circle, R.id.hour));
  }

  @Test
  public void midnightAlarmIsArmedByTheFirstWidgetAndATimeChangeAndCancelledWithTheLast() throws Exception {
    // No alarm is scheduled before any widget exists.
    assertEquals(null, alarms().peekNextScheduledAlarm());
    int rectangle = HomeScreen.place(RECTANGLE);
    ShadowAlarmManager.ScheduledAlarm midnight = alarms().peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, midnight.type);
    Calendar expected = Calendar.getInstance();
    expected.add(Calendar.DAY_OF_YEAR, 1);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    // The trigger must be one second past the coming midnight in local time; the first ten
    // characters of the formatted string are the date.
    assertEquals(format.format(expected.getTime()).substring(0, 10) + " 00:00:01.000",
        format.format(midnight.triggerAtTime));

    int circle = HomeScreen.place(CIRCLE);
    midnight = alarms().peekNextScheduledAlarm();
    refresh(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
    // A next-alarm change keeps the same scheduled alarm; a time change replaces it, yet exactly
    // one remains.
    assertSame(midnight, alarms().peekNextScheduledAlarm());
    refresh(Intent.ACTION_TIME_CHANGED);
    assertNotSame(midnight, alarms().peekNextScheduledAlarm());
    assertEquals(1, alarms().getScheduledAlarms().size());

    // The alarm survives while any widget is left and is cancelled with the last.
    HomeScreen.remove(rectangle);
    assertEquals(1, alarms().getScheduledAlarms().size());
    HomeScreen.remove(circle);
    assertEquals(0, alarms().getScheduledAlarms().size());
  }

  @Test
  public void removingAWidgetTracksTheWidgetsLeft() throws Exception {
    int rectangle = HomeScreen.place(RECTANGLE);
    HomeScreen.place(CIRCLE);

    HomeScreen.remove(rectangle);

    assertEquals(1, events("widget_deleted").size());
    // "num" and "total_widgets" count the widgets still placed after the removal: one here.
    assertTrue(events("widget_deleted").get(0).contains("\"num\":1"));
    assertTrue(queued("people").stream().anyMatch(update -> update.contains("\"total_widgets\":1")));
  }

  @Test
  public void timeFollowsTheTwelveOrTwentyFourHourSetting() throws Exception {
    setAlarm(at(1, 19, 5));
    // "24" gives "19:05" with the AM/PM field hidden; after switching to "12", a time-changed
    // refresh renders "7:05" with "PM".
    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    int id = HomeScreen.place(RECTANGLE);
    assertEquals("19:05", shown(id, R.id.hour));
    assertEquals(null, shown(id, R.id.ampm));

    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
    refresh(Intent.ACTION_TIME_CHANGED);
    assertEquals("7:05", shown(id, R.id.hour));
    assertEquals("PM", shown(id, R.id.ampm));
  }

  @Test
  public void dayIsTodayTomorrowOrTheWeekday() throws Exception {
    int id = HomeScreen.place(CIRCLE);
    long inFiveDays = at(5, 8, 0);
    // Alarm times are kept as strings beside the expected day. A 00:01 alarm tomorrow reads
    // "Tomorrow", and one five days out shows the full weekday name in the default locale.
    String[][] cases = {{"" + at(0, 23, 59), "Today"}, {"" + at(1, 0, 1), "Tomorrow"},
        {"" + inFiveDays, new SimpleDateFormat("EEEE").format(inFiveDays)}};
    for (String[] alarmAndDay : cases) {
      setAlarm(Long.parseLong(alarmAndDay[0]));
      refresh(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
      assertEquals(alarmAndDay[1], shown(id, R.id.day));
    }
  }

  @Test
  public void withoutAnAlarmTheWidgetSleeps() throws Exception {
    int id = HomeScreen.place(RECTANGLE);

    // With no alarm set, the hour field reads "Sleeping", the other fields are hidden and the off
    // icon shows.
    assertEquals("Sleeping", shown(id, R.id.hour));
    assertEquals(null, shown(id, R.id.ampm));
    assertEquals(null, shown(id, R.id.day));
    assertEquals(R.drawable.alarm_off, icon(id));
  }

  @Test
  public void theDevicesFormattedAlarmReplacesTheTime() throws Exception {
    setAlarm(at(1, 7, 0));
    // The formatted value's time part "6:45" replaces the 7:00 alarm time, while the day still
    // comes from the alarm time, giving "Tomorrow".
    Settings.System.putString(app.getContentResolver(), "next_alarm_clock_formatted", "Fri 6:45");

    int id = HomeScreen.place(RECTANGLE);

    assertEquals("6:45", shown(id, R.id.hour));
    assertEquals("Tomorrow", shown(id, R.id.day));
  }

  @Test
  public void withoutShowAlarmsTheFirstInstalledListedClockOpens() throws Exception {
    ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
    // A desk clock activity is registered and the app is restarted before a widget is placed. The
    // click then starts that component and records one manual_intent_found event.
    restartApp();

    int id = HomeScreen.place(RECTANGLE);
    HomeScreen.view(id).performClick();

    assertEquals(clock, shadowOf(app).getNextStartedActivity().getComponent());
    assertEquals(1, events("manual_intent_found").size());
  }

  @Test
  public void withNoWidgetPlacedNothingIsRefreshed() {
    // With no widget placed, a next-alarm broadcast must produce no update broadcast at all.
    refresh(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);

    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .noneMatch(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())));
  }
}
