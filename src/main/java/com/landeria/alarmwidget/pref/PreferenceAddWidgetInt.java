/*
 * Callbacks the preference fragment uses to query the hosting activity and trigger widget adding.
 */
package com.landeria.alarmwidget.pref;

interface PreferenceAddWidgetInt {

    boolean isFromApp();

    boolean hasWidgetsOnHomeScreen();

    boolean canPinWidget();

    boolean canAddWidget();

    boolean isCircleShape();

    void onAddWidget();
}
