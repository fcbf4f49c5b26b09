/*
 * Draws the alarm widgets. For each widget id, onUpdate builds RemoteViews from that widget's own
 * layout and paints the design preferences into a background bitmap. It then attaches a click
 * intent that opens the alarm app and fills in the next alarm's time and day, or a sleeping state
 * when there is none. Enabling the provider schedules a midnight refresh through
 * AlarmChangedReceiver. Disabling removes it only when no widget remains. sendUpdateAction re-runs
 * onUpdate for all widget ids by broadcast, and the public static helpers can render views without
 * a provider instance.
 */
package com.landeria.alarmwidget.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.landeria.alarmwidget.AlarmChangedReceiver;
import com.landeria.alarmwidget.AnalyticsManager;
import com.landeria.alarmwidget.R;
import com.landeria.alarmwidget.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseAlarmProvider extends AppWidgetProvider {

    /**
     * The border width preference is stored as a percentage of this dp maximum. For example, a 2
     * dp default is stored as 25, and 25 * 8 / 100 gives back 2 dp.
     */
    public static final float MAX_STROKE_WIDTH_DP = 8;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int widgetId = appWidgetIds[i];
            AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(widgetId);
            // Ids that no longer have widget info are skipped instead of being drawn.
            if(providerInfo == null)
                continue;
            // Taking the layout from the provider info gives each shape its own layout, and
            // setDesignPreferences picks rectangle or circle from this layout id.
            RemoteViews views = new RemoteViews(context.getPackageName(), providerInfo.initialLayout);
            setDesignPreferences(context, views);
            PendingIntent pendingIntent = Util.getInstance(context).getAlarmAppPendingIntent();
            if(pendingIntent != null) {
                views.setOnClickPendingIntent(R.id.alarmWidget, pendingIntent);
            }
            updateRemoteView(context, views);
            // Pushes the fully built views, replacing whatever the widget showed before.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first widget of this provider is placed, so the midnight refresh exists
        // while any widget is shown.
        AlarmChangedReceiver.updateMidnightUpdate(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Each shape's provider is disabled with its own last widget; the alarm serves both shapes.
        if(Util.getInstance(context).getAllWidgetIds().length == 0)
            AlarmChangedReceiver.removeMidnightUpdate(context);
    }

    @Override
    public void onDeleted (Context context, int[] appWidgetIds) {
        // The count is read before the base handling runs and is passed to analytics together with
        // the deleted ids.
        int activeAlarmWidgetsCount = Util.getInstance(context).getAllWidgetIds().length;
        AnalyticsManager.getInstance(context).trackWidgetsDeleted(appWidgetIds, activeAlarmWidgetsCount);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Reads colors, corner radius and border settings, each with a resource default; a corner
     * radius of -1 means unset. RemoteViews carries a bitmap rather than a Drawable, so the styled
     * GradientDrawable is drawn off-screen into a bitmap, and the text colors and icon tint are
     * set directly on the views.
     */
    public static void setDesignPreferences(Context context, RemoteViews remote)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int colorBg = prefs.getInt(context.getString(R.string.key_color_bg),
                context.getResources().getColor(R.color.default_widget_background));
        int colorBorder = prefs.getInt(context.getString(R.string.key_color_border),
                context.getResources().getColor(R.color.default_widget_border));
        int colorHour = prefs.getInt(context.getString(R.string.key_color_hour),
                context.getResources().getColor(R.color.default_widget_hour));
        int colorDay = prefs.getInt(context.getString(R.string.key_color_day),
                context.getResources().getColor(R.color.default_widget_day));
        int cornerRadius = prefs.getInt(context.getString(R.string.key_corner_radius), -1);
        boolean showBorder = prefs.getBoolean(context.getString(R.string.key_show_border_line), false);
        int borderStrokeWidth = prefs.getInt(context.getString(R.string.key_border_stroke_width),
                Math.round(context.getResources().getInteger(R.integer.default_border_stroke_width_dp) * 100.0f / MAX_STROKE_WIDTH_DP));
        boolean sameColorHourDay = prefs.getBoolean(context.getString(R.string.key_same_color_day_hour), false);

        // Compositing over opaque white removes any transparency so the text is opaque. For
        // example, 0x80000000 becomes about 0xFF7F7F7F.
        int colorHourText = ColorUtils.compositeColors(colorHour, Color.WHITE);
        int colorDayText = ColorUtils.compositeColors(colorDay, Color.WHITE);

        // Only the main layout is the rectangle; any other layout gets the circle background.
        boolean isRectangle = remote.getLayoutId() == R.layout.main;
        Drawable widget = context.getResources().getDrawable(isRectangle ? R.drawable.background : R.drawable.background_circle);
        GradientDrawable widgetGD = (GradientDrawable)widget;
        widgetGD.setColor(colorBg);
        // Only the rounded-rectangle layout uses the corner radius preference. Unset (-1), the
        // drawable keeps its own radius.
        if(isRectangle && cornerRadius != -1)
            widgetGD.setCornerRadius(cornerRadius);
        // A stroke width of 0 hides the border. For example, a stored 50 gives 50 * 8 / 100 = 4
        // dp, which is 8 px at density 2.
        widgetGD.setStroke(showBorder ? dpToPx((borderStrokeWidth * MAX_STROKE_WIDTH_DP / 100.0f), context) : 0, colorBorder);

        Canvas canvas = new Canvas();
        // The bitmap and the bounds both use the drawable's intrinsic size, so the shape fills the
        // bitmap exactly.
        Bitmap icon = Bitmap.createBitmap(widget.getIntrinsicWidth(), widget.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(icon);
        widget.setBounds(0, 0, widget.getIntrinsicWidth(), widget.getIntrinsicHeight());
        widget.draw(canvas);
        remote.setImageViewBitmap(R.id.bgcolor, icon);
        remote.setTextColor(R.id.hour, colorHourText);
        remote.setTextColor(R.id.ampm, colorHourText);
        // The alarm icon is tinted with the hour text color through its setColorFilter method.
        remote.setInt(R.id.alarm_image, "setColorFilter", colorHourText);
        if(sameColorHourDay)
            remote.setTextColor(R.id.day, colorHourText);
        else
            remote.setTextColor(R.id.day, colorDayText);
        // The loading indicator is hidden once the design has been applied.
        remote.setViewVisibility(R.id.loading, View.GONE);
    }

    public static int dpToPx(float dp, Context context){
        // Rounds to the nearest pixel. For example, 2.5 dp at density 1.5 is 3.75, which rounds to
        // 4 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void updateRemoteView(Context context, RemoteViews remoteView) {

        AlarmManager.AlarmClockInfo nextAlarmInfo = Util.getInstance(context).getNextAlarm();
        if (nextAlarmInfo != null)
        {
            long nextAlarmTime = nextAlarmInfo.getTriggerTime();

            Date date = new Date(nextAlarmTime);

            // The time format follows the 24-hour setting. An alarm at 19:05 shows as "19:05", or
            // as "7:05" with the marker from amPmString.
            String alarmTimeString = DateFormat.format(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm",
                    nextAlarmTime).toString();
            // A null value in 24-hour mode makes updateRemoteViewWithData hide the AM/PM view.
            String amPmString = DateFormat.is24HourFormat(context) ? null : (new SimpleDateFormat("a")).format(date);

            String dayName = null;
            if (DateUtils.isToday(nextAlarmTime)) {
                dayName = context.getString(R.string.today);
            } else if (DateUtils.isToday(nextAlarmTime - DateUtils.DAY_IN_MILLIS)) {
                dayName = context.getString(R.string.tomorrow);
            } else {
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
                dayName = simpleDateformat.format(date);
            }

            // Some devices expose their own formatted next alarm; prefer its time and report the case
            String xiaomiAlarmField = Settings.System.getString(context.getContentResolver(), "next_alarm_clock_formatted");
            if(xiaomiAlarmField != null && xiaomiAlarmField.length() > 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("TriggerTimeLong=" + nextAlarmTime + " ");
                buffer.append("DefaultDisplayedAlarm=" + alarmTimeString + " " + amPmString +" " + dayName + " ");
                buffer.append("XiaomiAlarm=" + xiaomiAlarmField + " ");

                // Accepts hours 0–23 with one or two digits and minutes 00–59. find takes the
                // first match, so "Tue 17:30" yields "17:30". With no match, the computed time
                // stays, and the day and AM/PM text are never replaced.
                final Pattern TIME_PATTERN = Pattern.compile("([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]");
                Matcher m = TIME_PATTERN.matcher(xiaomiAlarmField);
                if(m.find()) {
                    alarmTimeString = m.group();
                    buffer.append("NewDisplayedAlarm=" + alarmTimeString + " ");
                }

                // Records a non-fatal "Xiaomi" exception and logs the raw and chosen values
                // collected in buffer.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Xiaomi"));
                FirebaseCrashlytics.getInstance().log(buffer.toString());
            }

            updateRemoteViewWithData(remoteView, dayName, alarmTimeString, amPmString);
        }
        else
        {
            updateAlarmNoData(context, remoteView);
        }
    }

    /**
     * amPm holds the AM/PM marker; null hides its view.
     */
    public static void updateRemoteViewWithData(RemoteViews remoteViews, String day, String time, String amPm) {
        // Visibility is set explicitly so the result does not depend on the layout's defaults,
        // since updateAlarmNoData hides the day view.
        remoteViews.setImageViewResource(R.id.alarm_image, R.drawable.alarm_on);

        remoteViews.setViewVisibility(R.id.hour, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.day, View.VISIBLE);
        remoteViews.setTextViewText(R.id.day, day);
        remoteViews.setTextViewText(R.id.hour, time);

        if(amPm != null) {
            remoteViews.setTextViewText(R.id.ampm, amPm);
            remoteViews.setViewVisibility(R.id.ampm, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.ampm, View.GONE);
        }
    }


    /**
     * Shows the sleeping state: the off icon, the sleeping text in the hour view, and the day and
     * AM/PM views hidden.
     */
    public static void updateAlarmNoData(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.alarm_image, R.drawable.alarm_off);
        remoteViews.setViewVisibility(R.id.hour, View.VISIBLE);

        remoteViews.setTextViewText(R.id.hour, context.getString(R.string.sleeping));
        remoteViews.setViewVisibility(R.id.ampm, View.GONE);
        remoteViews.setViewVisibility(R.id.day, View.GONE);
    }

    public static void sendUpdateAction(Context context) {
        // onUpdate looks up each id's own layout, so every id in the list is drawn with the layout
        // of the widget it belongs to.
        Intent intent = new Intent(context.getApplicationContext(), BaseAlarmProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = Util.getInstance(context).getAllWidgetIds();
        // No broadcast is sent when there are no widgets.
        if(ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
