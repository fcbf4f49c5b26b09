/*
 * Provides the circle widget. Its overrides only delegate to BaseAlarmProvider, which gives any
 * layout other than the rectangle one the circle background.
 */
package com.landeria.alarmwidget.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class CircleAlarmProvider extends BaseAlarmProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
}
