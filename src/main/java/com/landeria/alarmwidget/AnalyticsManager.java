/*
 * Wraps one Mixpanel client and turns app actions into named Mixpanel events. Each track method
 * builds a property map keyed by the Properties constants and passes it through trackEvent. The
 * instance is a lazily created static singleton. Its constructor opts out of tracking on test
 * devices, ties the people profile to the event distinct id, and records the app name and the
 * 24-hour setting once. The methods for added and deleted widgets also update people-profile
 * counters and flush straight away rather than waiting for the next batch.
 */
package com.landeria.alarmwidget;

import android.content.Context;
import android.text.format.DateFormat;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
  private MixpanelAPI mMixpanel;
  public static AnalyticsManager sInstance;

  private static final String MP_TOKEN = "YOUR_MIXPANEL_TOKEN";
  private static final String MP_DEBUG_TOKEN = "YOUR_MIXPANEL_DEBUG_TOKEN";
  private static final boolean DEBUG_TRACKING = true;

  /**
   * Values for the source property, chosen by getSource from the fromApp flag.
   */
  static class PropertyValues {
    public static final String WIDGET = "widget";
    public static final String APP = "app";
  }

  static class Properties {
    public static final String TOTAL_WIDGETS = "total_widgets";
    public static final String SOURCE = "source";
    public static final String SHAPE = "shape";
    public static final String ADDED_WIDGETS = "added_widgets";
    public static final String PINNED = "pinned";
    public static final String NUM = "num";
    public static final String APP_NAME = "app_name";
    public static final String IS_24_HOUR = "is_24_hour";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String CLASS = "class";
    public static final String PACKAGE = "package";
  }

  static class Events {
    public static final String OPEN_PREFERENCES = "open_preferences";
    public static final String TAPPED_PREVIEW = "tapped_preview_image";
    public static final String TAPPED_SETTINGS = "tapped_settings";
    public static final String TAPPED_SEND_FEEDBACK = "tapped_send_feedback";
    public static final String TAPPED_RATE_ME = "tapped_rate_me";
    public static final String TAPPED_WIDGET = "tapped_widget";
    public static final String WIDGET_ADDED = "widget_added";
    public static final String PREFERENCE_CHANGED = "preference_changed";
    public static final String WIDGET_DELETED = "widget_deleted";
    public static final String UPGRADE_TO_PRO = "tapped_upgrade_to_proo";
    public static final String SHOW_ALARM_NOT_FOUND = "show_alarm_intent_not_found";
    public static final String MANUAL_NOT_FOUND = "manual_intent_not_found";
    public static final String MANUAL_FOUND = "manual_intent_found";
    public static final String LAUNCHED_REVIEW_FLOW = "launched_review_flow";
    public static final String LAUNCHED_REVIEW_FLOW_FINISHED = "launched_review_flow_finished";
  }

  AnalyticsManager(Context context) {
    mMixpanel = MixpanelAPI.getInstance(context, getMixpanelToken());
    // Util.isTestDevice reads the system setting that test-lab devices set, so runs on such
    // devices are opted out.
    if (Util.getInstance(context).isTestDevice()) {
      disableTracking();
    }
    // Identifying the people profile by the event distinct id lets profile updates and events
    // attach to the same user.
    mMixpanel.getPeople().identify(mMixpanel.getDistinctId());
    Map<String, Object> properties = new HashMap<>();
    properties.put(Properties.APP_NAME, context.getString(R.string.app_name));
    // The once variant attaches app_name to every later event without replacing a value that is
    // already registered.
    mMixpanel.registerSuperPropertiesOnceMap(properties);
    mMixpanel.getPeople().setOnceMap(properties);
    // The same map is reused, so this second setOnceMap sends app_name again along with
    // is_24_hour. Set-once means the profile keeps the clock format from its first run.
    properties.put(Properties.IS_24_HOUR, DateFormat.is24HourFormat(context));
    mMixpanel.getPeople().setOnceMap(properties);
  }

  public static AnalyticsManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new AnalyticsManager(context);
    }

    return sInstance;
  }

  public void trackOpenPreferences(boolean fromApp, int totalWidgets, boolean isCircle) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(Properties.SOURCE, getSource(fromApp));
    properties.put(Properties.TOTAL_WIDGETS, totalWidgets);
    // Shape is only known when preferences are opened from a widget, so app-opened events leave it
    // out.
    if (!fromApp) {
      properties.put(Properties.SHAPE, isCircle ? "circle" : "rectangle");
    }
    // The profile total is overwritten with the caller's count here, while trackWidgetAdded
    // increments it by one.
    mMixpanel.getPeople().set(Properties.TOTAL_WIDGETS, totalWidgets);
    trackEvent(Events.OPEN_PREFERENCES, properties);
  }

  public void trackTappedPreviewImage(boolean fromApp) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(Properties.SOURCE, getSource(fromApp));
    trackEvent(Events.TAPPED_PREVIEW, properties);
  }

  public void trackTappedSettings() {
    trackEvent(Events.TAPPED_SETTINGS);
  }

  public void trackTappedRateMe() {
    trackEvent(Events.TAPPED_RATE_ME);
  }

  public void trackTappedSendFeedback() {
    trackEvent(Events.TAPPED_SEND_FEEDBACK);
  }

  public void trackTappedWidget() {
    trackEvent(Events.TAPPED_WIDGET);
  }

  /**
   * Changes the caller's map in place. The map is expected to hold a shape entry.
   */
  public void trackWidgetAdded(Map<String, Object> props, boolean pinned, boolean fromApp) {
    mMixpanel.getPeople().increment(Properties.ADDED_WIDGETS, 1);
    mMixpanel.getPeople().increment(Properties.TOTAL_WIDGETS, 1);
    // The profile receives the raw preference values before pinned and source are added, so those
    // two keys go only to the event.
    mMixpanel.getPeople().setMap(props);

    props.put(Properties.PINNED, pinned);
    props.put(Properties.SOURCE, getSource(fromApp));
    // For circle widgets, corner_radius is removed from the event only. The profile has already
    // received it through setMap.
    if (props.get(Properties.SHAPE).equals("circle") && props.containsKey("corner_radius")) {
      props.remove("corner_radius");
    }
    trackEvent(Events.WIDGET_ADDED, props);
    mMixpanel.flush();
  }

  public void trackPreferenceChanged(String newPref, Object value) {
    Map<String, Object> properties = new HashMap<>();
    properties.put(Properties.NAME, newPref);
    properties.put(Properties.VALUE, value);
    trackEvent(Events.PREFERENCE_CHANGED, properties);
  }

  /**
   * num is the count of ids removed in one call, so deleting two widgets at once sends num 2. The
   * profile total is set from the caller's count.
   */
  public void trackWidgetsDeleted(int[] appWidgetIds, int totalWidgets) {
    mMixpanel.getPeople().set(Properties.TOTAL_WIDGETS, totalWidgets);
    Map<String, Object> properties = new HashMap<>();
    properties.put(Properties.NUM, appWidgetIds.length);
    trackEvent(Events.WIDGET_DELETED, properties);
    mMixpanel.flush();
  }

  public void trackOpenGooglePlayPro(String utmSource) {
    HashMap<String, Object> params = new HashMap<>();
    params.put(Properties.SOURCE, utmSource);
    trackEvent(Events.UPGRADE_TO_PRO, params);
  }

  public void trackShowAlarmIntentNotFound() {
    trackEvent(Events.SHOW_ALARM_NOT_FOUND);
  }

  public void trackManualIntentNotFound() {
    trackEvent(Events.MANUAL_NOT_FOUND);
  }

  public void trackManualIntentFound(String packageName, String className) {
    HashMap<String, Object> params = new HashMap<>();
    params.put(Properties.PACKAGE, packageName);
    params.put(Properties.CLASS, className);
    trackEvent(Events.MANUAL_FOUND, params);
  }

  public void trackLaunchedReviewFlow() {
    trackEvent(Events.LAUNCHED_REVIEW_FLOW);
  }

  public void trackLaunchedReviewFlowFinished() {
    trackEvent(Events.LAUNCHED_REVIEW_FLOW_FINISHED);
  }

  public void disableTracking() {
    mMixpanel.optOutTracking();
  }

  /**
   * Opts in only when the user is currently opted out.
   */
  public void enableTracking() {
    if (mMixpanel.hasOptedOutTracking()) {
      mMixpanel.optInTracking();
    }
  }

  /**
   * Passes null as the property map, so the event carries only the registered super properties.
   */
  private void trackEvent(String tag) {
    trackEvent(tag, null);
  }

  private void trackEvent(String tag, Map<String, Object> properties) {
    mMixpanel.trackMap(tag, properties);
  }

  private static String getMixpanelToken() {
    return MP_TOKEN;
  }

  private String getSource(boolean fromApp) {
    return fromApp ? PropertyValues.APP : PropertyValues.WIDGET;
  }
}
