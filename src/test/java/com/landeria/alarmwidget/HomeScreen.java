package com.landeria.alarmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * The phone's part, as the launcher and the widget service do it: starts activities that the
 * manifest declares and places widgets from the provider XML that each receiver names.
 */
public final class HomeScreen {
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  private static int sNextId = 100;

  private HomeScreen() {
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public static AppWidgetManager widgetManager() {
    return AppWidgetManager.getInstance(context());
  }

  /** Starts the activity that answers the intent, as the system resolves it from the manifest. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
    ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
    Class<T> activity = (Class<T>) Class.forName(info.activityInfo.name);
    return Robolectric.buildActivity(activity, intent).setup();
  }

  public static <T extends Activity> ActivityController<T> startLauncherActivity() throws Exception {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context().getPackageName()));
  }

  /** The provider info that the receiver's android.appwidget.provider meta-data points at. */
  public static AppWidgetProviderInfo providerInfo(String receiverClass) throws Exception {
    ComponentName provider = new ComponentName(context(), receiverClass);
    ActivityInfo receiver = context().getPackageManager()
        .getReceiverInfo(provider, PackageManager.GET_META_DATA);
    XmlResourceParser xml = context().getResources()
        .getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    while (xml.next() != XmlPullParser.START_TAG) {
      // skip to <appwidget-provider>
    }
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = provider;
    info.initialLayout = xml.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
    String configure = xml.getAttributeValue(ANDROID_NS, "configure");
    info.configure = configure == null ? null : new ComponentName(context(), configure);
    return info;
  }

  /** Binds a widget id to the provider without telling the provider, as before configuring. */
  public static int bind(String receiverClass) throws Exception {
    int id = sNextId++;
    shadowOf(widgetManager()).addBoundWidget(id, providerInfo(receiverClass));
    return id;
  }

  /** Places a widget: binds it, enables the provider for its first widget, then updates it. */
  public static int place(String receiverClass) throws Exception {
    int id = bind(receiverClass);
    ComponentName provider = new ComponentName(context(), receiverClass);
    if (widgetManager().getAppWidgetIds(provider).length == 1) {
      send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
    }
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    return id;
  }

  /** Removes a widget: unbinds it, then tells its provider, disabling it after its last one. */
  public static void remove(int id) {
    ComponentName provider = widgetManager().getAppWidgetInfo(id).provider;
    Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(widgetManager()), "widgetInfos");
    widgets.remove(id);
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    if (widgetManager().getAppWidgetIds(provider).length == 0) {
      send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
    }
  }

  /** What the home screen shows for the widget. */
  public static View view(int id) {
    return shadowOf(widgetManager()).getViewFor(id);
  }

  public static void send(Intent intent) {
    context().sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
