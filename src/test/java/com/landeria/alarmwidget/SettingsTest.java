/*
 * Tests the settings screen: its preview, the preferences that restyle both the preview and placed
 * widgets, pinning through the add button, and the configure flow for a newly bound widget.
 * fragment, preference and preview are static lookups that other tests reuse. prefs reads the
 * default SharedPreferences, where the screen stores its values. Colors and sizes are read from
 * the drawn backgrounds through WidgetTest's helpers.
 */
package com.landeria.alarmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DropDownPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.landeria.alarmwidget.pref.ColorBubbleFlag;
import com.skydoves.colorpickerpreference.ColorPickerPreference;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.flag.FlagMode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Native graphics draw real bitmaps, which the pixel and width checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {
  static PreferenceFragmentCompat fragment(Activity screen) {
    // The settings fragment lives in the R.id.fragment container. The cast fails if the screen is
    // not a FragmentActivity.
    return (PreferenceFragmentCompat) ((FragmentActivity) screen).getSupportFragmentManager()
        .findFragmentById(R.id.fragment);
  }

  static <T extends Preference> T preference(Activity screen, String key) {
    // Returns null when the key is not on the screen, which is how hidden settings such as
    // corner_radius are detected.
    return fragment(screen).findPreference(key);
  }

  /** The preview that the screen adds after the loading cover and the pro label. */
  static View preview(Activity screen) {
    // Idling first lets a swapped-in preview be added. Index 2 skips the loading cover and the pro
    // label that come before it.
    idle();
    return ((ViewGroup) screen.findViewById(R.id.preview_widget)).getChildAt(2);
  }

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app);
  }

  @Test
  public void launcherOpensTheSettingsWhoseChangesRestyleThePreviewAndThePlacedWidgets() throws Exception {
    // The widget is placed before the screen opens, so a color change must reach an existing
    // widget as well as the preview.
    int widget = HomeScreen.place(WidgetTest.CIRCLE);
    Activity screen = HomeScreen.startLauncherActivity().get();

    // With no alarm set, the preview shows 08:00 AM Tomorrow.
    assertEquals("08:00", WidgetTest.shown(preview(screen), R.id.hour));
    assertEquals("AM", WidgetTest.shown(preview(screen), R.id.ampm));
    assertEquals("Tomorrow", WidgetTest.shown(preview(screen), R.id.day));
    // After two seconds the loading cover has faded to fully transparent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(0f, screen.findViewById(R.id.loading_background).getAlpha(), 0.01f);

    ColorPickerPreference background = preference(screen, "color_bg");
    ColorPickerView picker = background.getColorPickerView();
    // The picker uses the app's bubble flag, always shown, together with alpha and brightness
    // sliders.
    assertTrue(picker.getFlagView() instanceof ColorBubbleFlag);
    assertEquals(FlagMode.ALWAYS, picker.getFlagView().getFlagMode());
    assertNotNull(picker.getAlphaSlideBar());
    assertNotNull(picker.getBrightnessSlider());
    background.performClick();
    idle();
    // Picking a color tints the bubble at once, before the dialog is confirmed.
    picker.selectByHsvColor(Color.MAGENTA);
    assertEquals(Color.MAGENTA, ImageViewCompat.getImageTintList(
        picker.getFlagView().findViewById(R.id.bubble)).getDefaultColor());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    // Confirming stores the color and redraws both views. Pixel (55, 55) is the centre of the
    // circle's 110-pixel-wide background.
    assertEquals(Color.MAGENTA, prefs().getInt("color_bg", 0));
    assertEquals(Color.MAGENTA, WidgetTest.background(preview(screen)).getPixel(55, 55));
    assertEquals(Color.MAGENTA, WidgetTest.background(HomeScreen.view(widget)).getPixel(55, 55));

    ((SwitchPreferenceCompat) preference(screen, "same_color_day_hour")).performClick();
    // With same color on, the day text turns white.
    assertEquals(Color.WHITE, ((TextView) preview(screen).findViewById(R.id.day)).getCurrentTextColor());
  }

  @Test
  public void shapeSwapsThePreviewAndShowsTheRadiusOnlyForTheRectangle() throws Exception {
    Activity screen = HomeScreen.startLauncherActivity().get();
    // Width 110 means the circle preview and 180 means the rectangle. The radius setting exists
    // only while the rectangle is chosen.
    assertEquals(110, WidgetTest.background(preview(screen)).getWidth());
    assertNull(preference(screen, "corner_radius"));

    ((DropDownPreference) preference(screen, "shape")).setValue("rectangle");
    assertEquals(180, WidgetTest.background(preview(screen)).getWidth());
    assertNotNull(preference(screen, "corner_radius"));

    ((DropDownPreference) preference(screen, "shape")).setValue("circle");
    assertEquals(110, WidgetTest.background(preview(screen)).getWidth());
    assertNull(preference(screen, "corner_radius"));
  }

  @Test
  public void borderSwitchShowsTheWidthAndDrawsTheBorder() throws Exception {
    // A red border color is stored first so the drawn border can be recognised.
    prefs().edit().putInt("color_border", Color.RED).commit();
    Activity screen = HomeScreen.startLauncherActivity().get();
    SwitchPreferenceCompat border = preference(screen, "show_border_line");
    assertNull(preference(screen, "border_stroke_width"));
    assertEquals(R.drawable.visibility_off, shadowOf(border.getIcon()).getCreatedFromResId());

    // Turning the border on adds the width setting with 25 stored, swaps the icon, and draws red
    // at (55, 1), near the top of the circle.
    border.performClick();

    assertNotNull(preference(screen, "border_stroke_width"));
    assertEquals(25, prefs().getInt("border_stroke_width", 0));
    assertEquals(R.drawable.visibility_on, shadowOf(border.getIcon()).getCreatedFromResId());
    assertEquals(Color.RED, WidgetTest.background(preview(screen)).getPixel(55, 1));

    border.performClick();
    assertNull(preference(screen, "border_stroke_width"));
  }

  @Test
  public void addButtonPinsAWidgetOfTheChosenShapeAndTheCallbackTracksIt() throws Exception {
    // Pin support must be on for the add button to pin instead of only showing information.
    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
    Activity screen = HomeScreen.startLauncherActivity().get();
    Preference add = preference(screen, "add_widget");
    assertEquals("Add widget", add.getTitle().toString());
    assertEquals(R.drawable.add_circle, shadowOf(add.getIcon()).getCreatedFromResId());

    // Adding binds a circle widget, finishes the screen, and records widget_added with shape
    // circle, pinned true and source app.
    add.performClick();
    idle();

    ComponentName circle = new ComponentName(app, WidgetTest.CIRCLE);
    assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(circle).length);
    assertTrue(screen.isFinishing());
    String added = events("widget_added").get(0);
    assertTrue(added, added.contains("\"shape\":\"circle\"") && added.contains("\"pinned\":true")
        && added.contains("\"source\":\"app\""));
  }

  @Test
  public void tappingThePreviewAndConfirmingAddsTheWidget() throws Exception {
    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
    Activity screen = HomeScreen.startLauncherActivity().get();

    // Tapping the preview asks first; the positive button then adds the widget just as the add
    // button does.
    screen.findViewById(R.id.preview_widget).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    assertEquals(1, AppWidgetManager.getInstance(app)
        .getAppWidgetIds(new ComponentName(app, WidgetTest.CIRCLE)).length);
    assertEquals(1, events("tapped_preview_image").size());
  }

  @Test
  public void addButtonSaysWhyItCannotAdd() throws Exception {
    Activity screen = HomeScreen.startLauncherActivity().get();
    Preference add = preference(screen, "add_widget");
    // Without pin support the add setting shows the info icon and summary and cannot be selected.
    assertEquals(app.getString(R.string.info_add_widget), add.getSummary());
    assertEquals(R.drawable.info, shadowOf(add.getIcon()).getCreatedFromResId());
    assertTrue(!add.isSelectable());

    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
    // Once a widget exists, the summary switches to the updates message and a click leaves the
    // screen open.
    HomeScreen.place(WidgetTest.CIRCLE);
    screen = HomeScreen.startLauncherActivity().get();
    add = preference(screen, "add_widget");
    assertEquals(app.getString(R.string.updates_msg), add.getSummary());
    add.performClick();
    assertTrue(!screen.isFinishing());
  }

  @Test
  public void configuringANewWidgetUsesItsShapeAndReturnsItsIdOnAdd() throws Exception {
    // bind does not tell the provider, so only the add click below makes the widget show its text.
    int id = HomeScreen.bind(WidgetTest.CIRCLE);
    Activity screen = HomeScreen.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
    // In configure mode the shape comes from the bound provider: the shape setting is absent and
    // circle is stored.
    assertNull(preference(screen, "shape"));
    assertEquals("circle", prefs().getString("shape", null));
    assertEquals(110, WidgetTest.background(preview(screen)).getWidth());

    ((Preference) preference(screen, "add_widget")).performClick();
    idle();

    // With no alarm set, the widget shows Sleeping, while the launcher preview showed 08:00.
    assertEquals("Sleeping", WidgetTest.shown(id, R.id.hour));
    // The widget id goes back to the host in an OK result, following the widget-configure
    // contract.
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(screen.isFinishing());
    assertTrue(events("widget_added").get(0).contains("\"source\":\"widget\""));
  }

  @Test
  public void leavingTheConfigurationCancelsIt() throws Exception {
    int id = HomeScreen.bind(WidgetTest.CIRCLE);
    Activity screen = HomeScreen.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();

    // Leaving without adding finishes the screen with RESULT_CANCELED.
    screen.onBackPressed();

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
