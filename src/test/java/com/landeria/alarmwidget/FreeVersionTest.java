/*
 * Tests how the free app gates pro features and how the settings screen shows each lock. When
 * nothing is served, circle is unlocked and rectangle is locked. Each test can serve its own
 * feature gates: serveFeatureGates writes them to a temporary file and points
 * FirebaseRemoteConfig's URL property at it. After that, either restartApp or Util's
 * syncRemoteConfig fetches the file. Checks read the screen's preferences through SettingsTest's
 * lookups, and they idle the loopers first so that posted work has already run.
 */
package com.landeria.alarmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FreeVersionTest extends AppTest {
  /**
   * Store page of the pro app whose URL-encoded referrer ends with an open utm_medium. Tests
   * append a medium and an encoded campaign, so "add%26utm_campaign%3Dadd" decodes to
   * add&utm_campaign=add, and each entry point can be told apart.
   */
  static final String PRO_PAGE = "http://play.google.com/store/apps/details?id=com.landeria.alarmwidgetpro"
      + "&referrer=utm_source%3Dfree_app%26utm_medium%3D";

  /**
   * JUnit creates this folder before each test and deletes it after, so every served config file
   * lasts only as long as its test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The remote config server answers with these feature gates. */
  private void serveFeatureGates(String featureGates) throws Exception {
    // Each call makes a new file, so a second call in the same test leaves the first file alone
    // and moves the property to the newer one.
    File config = folder.newFile();
    Files.writeString(config.toPath(), "{\"feature_gates\": " + featureGates + "}");
    // The property holds a file: URI, so the fetch reads this file. It stays set until AppTest's
    // endTest clears it.
    System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, config.toURI().toString());
  }

  private static View proLabel(Activity screen) {
    // The label that appears over the preview while the chosen shape is locked.
    return screen.findViewById(R.id.only_pro_preview);
  }

  private static void chooseShape(Activity screen, String shape) {
    ((DropDownPreference) SettingsTest.preference(screen, "shape")).setValue(shape);
    // Idling lets the screen react to the new value, for example by showing the label, before the
    // caller checks the result.
    idle();
  }

  @Test
  public void aLockedShapeShowsTheProLabelGreysItsSettingsAndItsAddOpensTheStore() throws Exception {
    // Without pin support the add setting is not selectable, as addButtonSaysWhyItCannotAdd shows,
    // so its pro-gated title could not be checked.
    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
    Activity screen = HomeScreen.startLauncherActivity().get();
    // No config is served, so the default circle shape is unlocked and the label starts hidden.
    assertEquals(View.GONE, proLabel(screen).getVisibility());

    chooseShape(screen, "rectangle");

    assertEquals(View.VISIBLE, proLabel(screen).getVisibility());
    // The label is laid out right of the preview, so its RIGHT_OF rule must hold the preview's id.
    int[] rules = ((RelativeLayout.LayoutParams) proLabel(screen).getLayoutParams()).getRules();
    assertEquals(SettingsTest.preview(screen).getId(), rules[RelativeLayout.RIGHT_OF]);
    // Each setting that depends on the locked shape is disabled and gets the not-available
    // summary. The shape setting stays enabled so the user can switch back.
    for (String key : new String[] {"color_bg", "color_day", "same_color_day_hour", "corner_radius"}) {
      Preference setting = SettingsTest.preference(screen, key);
      assertFalse(key, setting.isEnabled());
      assertEquals(app.getString(R.string.not_avaible_free), setting.getSummary());
    }
    assertTrue(SettingsTest.preference(screen, "shape").isEnabled());
    Preference add = SettingsTest.preference(screen, "add_widget");
    assertEquals(app.getString(R.string.add_widget_pro_gated), add.getTitle());
    assertEquals(R.drawable.open_new, shadowOf(add.getIcon()).getCreatedFromResId());

    // On a locked shape the add button opens the pro store page with the add medium instead of
    // pinning. So no rectangle widget is bound and the screen stays open.
    add.performClick();
    assertEquals(PRO_PAGE + "add%26utm_campaign%3Dadd",
        shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals(0, AppWidgetManager.getInstance(app).getAppWidgetIds(
        new ComponentName(app, WidgetTest.RECTANGLE)).length);
    assertFalse(screen.isFinishing());

    // Switching back to the unlocked circle restores everything, and the summary becomes empty
    // rather than keeping the not-available text.
    chooseShape(screen, "circle");
    assertEquals(View.GONE, proLabel(screen).getVisibility());
    assertTrue(SettingsTest.preference(screen, "color_bg").isEnabled());
    assertEquals("", SettingsTest.preference(screen, "color_bg").getSummary());
    assertEquals(app.getString(R.string.addWidget), add.getTitle());
  }

  @Test
  public void aSettingWithALockedGateIsDisabledUntilASyncUnlocksIt() throws Exception {
    // Only color_day gets a gate here. color_hour has none, so it stays enabled.
    serveFeatureGates("{\"color_day\": {\"enabled\": false}}");
    // The restart makes the fetch at process start read the served file before the screen opens.
    restartApp();
    Activity screen = HomeScreen.startLauncherActivity().get();
    Preference day = SettingsTest.preference(screen, "color_day");
    assertFalse(day.isEnabled());
    assertEquals(app.getString(R.string.not_avaible_free), day.getSummary());
    assertTrue(SettingsTest.preference(screen, "color_hour").isEnabled());

    // The preference found above is checked again after the sync, so the open screen must update
    // that same object.
    serveFeatureGates("{\"color_day\": {\"enabled\": true}}");
    Util.getInstance(app).syncRemoteConfig();
    idle();

    assertTrue(day.isEnabled());
    assertEquals("", day.getSummary());
  }

  @Test
  public void theRemoteValueFetchedAtStartWinsOverTheBundledConfig() throws Exception {
    serveFeatureGates("{\"rectangle\": {\"enabled\": true}}");
    restartApp();

    // The served object replaces the defaults: rectangle becomes unlocked, and circle, which the
    // file leaves out, has no gate at all.
    assertTrue(FeatureGates.getInstance(app).getFeatureGate("rectangle").isEnabled());
    assertNull(FeatureGates.getInstance(app).getFeatureGate("circle"));
  }

  @Test
  public void aSyncWithNewValuesRefreshesTheOpenScreen() throws Exception {
    // Nothing is served yet, so rectangle starts locked.
    Activity screen = HomeScreen.startLauncherActivity().get();
    chooseShape(screen, "rectangle");
    assertEquals(View.VISIBLE, proLabel(screen).getVisibility());

    serveFeatureGates("{\"rectangle\": {\"enabled\": true}}");
    Util.getInstance(app).syncRemoteConfig();
    idle();

    assertEquals(View.GONE, proLabel(screen).getVisibility());
    assertTrue(SettingsTest.preference(screen, "color_bg").isEnabled());
    // A sync that activates new values sends the INTENT_SYNC_FINISHED broadcast.
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(sent -> Util.INTENT_SYNC_FINISHED.equals(sent.getAction())));

    // The same values again activate nothing new: no second broadcast.
    shadowOf(app).clearBroadcastIntents();
    Util.getInstance(app).syncRemoteConfig();
    idle();
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void aFailedFetchOrMalformedGatesChangeNothing() throws Exception {
    // No URL property is set, so this fetch fails. The gate string below lacks its closing brace.
    Util.getInstance(app).syncRemoteConfig();
    idle();
    FeatureGates gates = FeatureGates.getInstance(app);
    gates.updateFeatureGates("{\"rectangle\": {\"enabled\": true}");

    // Neither failure changes anything: circle stays unlocked, rectangle stays locked, and nothing
    // is broadcast.
    assertTrue(gates.getFeatureGate("circle").isEnabled());
    assertFalse(gates.getFeatureGate("rectangle").isEnabled());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void aGateWithoutEnabledThrowsAfterTheGatesBeforeItAreStored() {
    FeatureGates gates = FeatureGates.getInstance(app);
    try {
      // The test expects rectangle, which comes first, to be stored before circle's missing
      // enabled field raises the NullPointerException.
      gates.updateFeatureGates("{\"rectangle\": {\"enabled\": true}, \"circle\": {}}");
      fail();
    } catch (NullPointerException expected) {
      assertTrue(gates.getFeatureGate("rectangle").isEnabled());
    }
  }

  @Test
  public void aMissingShapeGateCountsAsUnlocked() throws Exception {
    // Only circle is served, so rectangle has no gate, and the screen treats that as unlocked.
    serveFeatureGates("{\"circle\": {\"enabled\": true}}");
    restartApp();
    // Pin support is turned on so the add title can show the normal add text.
    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
    Activity screen = HomeScreen.startLauncherActivity().get();

    chooseShape(screen, "rectangle");

    assertNull(FeatureGates.getInstance(app).getFeatureGate("rectangle"));
    assertEquals(View.GONE, proLabel(screen).getVisibility());
    assertEquals(app.getString(R.string.addWidget), SettingsTest.preference(screen, "add_widget").getTitle());
  }

  @Test
  public void theDefaultShapePrefersAnUnlockedOne() throws Exception {
    // Circle is locked and rectangle is not, so the default shape falls to rectangle.
    serveFeatureGates("{\"circle\": {\"enabled\": false}, \"rectangle\": {\"enabled\": true}}");
    restartApp();
    Activity screen = HomeScreen.startLauncherActivity().get();
    assertEquals("rectangle", ((DropDownPreference) SettingsTest.preference(screen, "shape")).getValue());
  }
}
