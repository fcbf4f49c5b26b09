/*
 * Hosts the widget settings screen and a live preview of the widget, built from the same kind of
 * RemoteViews the providers fill. It runs in two modes: as the configuration screen the launcher
 * starts with a widget id, or opened from the app, where it can ask the launcher to pin a new
 * widget. Preference changes reach onSharedPreferenceChanged through the fragment's registration;
 * that method redraws the preview and, in app mode, pushes updates to existing widgets. A
 * sync-finished broadcast refreshes both the fragment and the preview. mAppWidgetId and
 * mLaunchedFromWidget must be set before any shape or layout lookup, since both depend on them.
 */
package com.landeria.alarmwidget.pref;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.landeria.alarmwidget.AlarmPinnedReceiver;
import com.landeria.alarmwidget.AnalyticsManager;
import com.landeria.alarmwidget.R;
import com.landeria.alarmwidget.Util;
import com.landeria.alarmwidget.provider.BaseAlarmProvider;
import com.landeria.alarmwidget.provider.CircleAlarmProvider;

import java.util.Map;

public class PreferenceActivity extends AppCompatActivity implements PreferenceAddWidgetInt,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Unique per instance, from View.generateViewId. It marks the inflated preview so
     * addPreviewView can find and replace it, and lets subclasses place views relative to it.
     */
    protected final int PREVIEW_WIDGET_ID = View.generateViewId();
    private BroadcastReceiver mSyncCompleteReceiver;
    private RelativeLayout mPreviewWidgetViewGroup;
    private RemoteViews mWidgetRemoteViews;
    /**
     * Stays INVALID_APPWIDGET_ID when opened from the app, so getAppWidgetInfo returns null and
     * shape lookups fall back to the saved preference.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean mLaunchedFromWidget = false;
    private boolean mCanRequestPin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports cancellation by default, so leaving the screen without confirming does not count
        // as a finished configuration; closeActivity replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Refreshes the fragment and rebuilds the preview when a sync finishes; it assumes the
        // fragment sits in R.id.fragment.
        mSyncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Util.INTENT_SYNC_FINISHED)) {
                    ((PreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).updateUI();
                    addPreviewView();
                }
            }
        };
        registerReceiver(mSyncCompleteReceiver, new IntentFilter(Util.INTENT_SYNC_FINISHED));

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The presence of the key, not the id value, decides the mode, so an extra holding
            // INVALID_APPWIDGET_ID still counts as launched from a widget.
            mLaunchedFromWidget = extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }

        // Runs after the id is read because isCircleShape depends on mAppWidgetId.
        AnalyticsManager.getInstance(this).trackOpenPreferences(isFromApp(),
                                                                Util.getInstance(this).getAllWidgetIds().length, isCircleShape());


        // Pinning is offered only on API 26+, only in app mode and only when the launcher supports
        // it. Otherwise mCanRequestPin stays false, and canAddWidget is false in app mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (!mLaunchedFromWidget)
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                    mCanRequestPin = true;
                }
            }
        }

        // Built before the content view because addPreviewView applies these RemoteViews. The
        // layout comes from getPreviewLayout, so it follows the widget's own layout or the saved
        // shape.
        mWidgetRemoteViews = new RemoteViews(getPackageName(), getPreviewLayout());

        setContentView(R.layout.preference_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mPreviewWidgetViewGroup = findViewById(R.id.preview_widget);
        addPreviewView();

        // Fades the loading overlay out over 800 ms after a 500 ms delay, revealing the preview
        // beneath it.
        mPreviewWidgetViewGroup.findViewById(R.id.loading_background).animate()
                .alpha(0f).setStartDelay(500).setDuration(800).start();

        // When adding is possible, tapping the preview asks for confirmation before calling
        // onAddWidget; the tap is tracked either way.
        findViewById(R.id.preview_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (canAddWidget()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
                    builder.setMessage(getString(R.string.confirm_dialog_msg))
                            .setTitle(getString(R.string.confirm_dialog_title))
                            .setPositiveButton(getString(R.string.confirm_dialog_positive), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onAddWidget();
                                }
                            }).setNegativeButton(getString(R.string.confirm_dialog_negative), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                AnalyticsManager.getInstance(PreferenceActivity.this).trackTappedPreviewImage(isFromApp());
            }
        });

        // Called on every creation so the launch counter advances.
        showReviewMeInApp();
    }


    @Override
    protected void onDestroy() {

        // Set to null after unregistering so a second call skips the unregister.
        if (mSyncCompleteReceiver != null) {
            unregisterReceiver(mSyncCompleteReceiver);
            mSyncCompleteReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        AnalyticsManager.getInstance(this).trackTappedSettings();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rate_app:
                Util.getInstance(this).openGooglePlay(this, getPackageName());
                AnalyticsManager.getInstance(this).trackTappedRateMe();
                return true;
            case R.id.send_feedback:
                // ACTION_SENDTO with a bare mailto: URI limits resolution to mail apps. The
                // resolveActivity check skips startActivity when none is installed, which avoids
                // ActivityNotFoundException; the tap is still tracked.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse("mailto:"));
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_mail_to)});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject) + getString(R.string.app_name));
                if (mailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mailIntent);
                }
                AnalyticsManager.getInstance(this).trackTappedSendFeedback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the preview: removes the previous inflated copy by PREVIEW_WIDGET_ID, applies the
     * design preferences, fills in alarm data and inflates the RemoteViews into
     * mPreviewWidgetViewGroup. Without the removal, each call would stack another preview in the
     * container.
     */
    protected void addPreviewView() {
        if (mPreviewWidgetViewGroup.findViewById(PREVIEW_WIDGET_ID) != null) {
            mPreviewWidgetViewGroup.removeView(mPreviewWidgetViewGroup.findViewById(PREVIEW_WIDGET_ID));
        }
        BaseAlarmProvider.setDesignPreferences(this, mWidgetRemoteViews);

        // With no upcoming alarm, the preview shows a placeholder of tomorrow at 08:00. The AM
        // marker is passed only in 12-hour format; in 24-hour format null is passed.
        if (Util.getInstance(this).getNextAlarm() == null) {
            BaseAlarmProvider.updateRemoteViewWithData(mWidgetRemoteViews, getString(R.string.tomorrow),
                                                       "08:00", android.text.format.DateFormat.is24HourFormat(this) ? null : "AM");
        } else {
            BaseAlarmProvider.updateRemoteView(this, mWidgetRemoteViews);
        }

        // apply inflates a fresh view tree. Its id is set to PREVIEW_WIDGET_ID so the next call
        // can find it, and the layout rules center it in the container.
        View previewWidget = mWidgetRemoteViews.apply(getApplicationContext(), mPreviewWidgetViewGroup);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        previewWidget.setId(PREVIEW_WIDGET_ID);
        mPreviewWidgetViewGroup.addView(previewWidget, imageParams);
    }

    private void updateWidget() {
        BaseAlarmProvider.sendUpdateAction(this);
    }

    /**
     * With a real widget id, the widget's own initialLayout wins. Otherwise the shape preference
     * decides, defaulting to getDefaultShape: a case-insensitive match with the rectangle string
     * gives R.layout.main, and any other value, circle included, gives R.layout.main_circle.
     */
    protected int getPreviewLayout() {
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
        if (appWidgetInfo == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String shapeKey = sp.getString(getString(R.string.key_shape), getDefaultShape());
            return shapeKey.equalsIgnoreCase(getString(R.string.rectangle)) ? R.layout.main : R.layout.main_circle;
        } else {
            return appWidgetInfo.initialLayout;
        }
    }

    private void showReviewMeInApp() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The launch counter is incremented and committed synchronously on each onCreate. From the
        // third launch on, every creation requests the in-app review flow, and the flow is
        // launched only when that request succeeds.
        int launches = sp.getInt("launches", 0) + 1;
        sp.edit().putInt("launches", launches).commit();

        if (launches >= 3) {

            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();

            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    AnalyticsManager.getInstance(this).trackLaunchedReviewFlow();

                    flow.addOnCompleteListener(reviewTask ->
                    {
                        AnalyticsManager.getInstance(this).trackLaunchedReviewFlowFinished();
                    });
                }
            });
        }
    }

    /**
     * Picks the provider component passed to requestPinAppWidget, so the pinned widget gets the
     * shape shown in the preview.
     */
    private Class getProviderClass() {

        if (isCircleShape()) {
            //returns circle provider
            return CircleAlarmProvider.class;
        } else {
            return BaseAlarmProvider.class;
        }
    }

    /**
     * Shape used when no shape preference is stored; subclasses override it.
     */
    protected String getDefaultShape() {

        return getString(R.string.circle);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A shape change rebuilds the RemoteViews only when it maps to a different layout id,
        // since a RemoteViews is bound to one layout.
        if (key.equalsIgnoreCase(getString(R.string.key_shape))) {
            int newLayout = getPreviewLayout();
            if (mWidgetRemoteViews.getLayoutId() != newLayout) {

                mWidgetRemoteViews = new RemoteViews(getPackageName(), newLayout);
                addPreviewView();
            }
        }

        // Every change reapplies the design preferences onto the preview. In app mode existing
        // widgets are refreshed at once; in widget mode the widget is updated only when the user
        // confirms through onAddWidget.
        BaseAlarmProvider.setDesignPreferences(this, mWidgetRemoteViews);
        mWidgetRemoteViews.reapply(getApplicationContext(), mPreviewWidgetViewGroup);

        if (isFromApp()) {
            updateWidget();
        }

        AnalyticsManager.getInstance(this).trackPreferenceChanged(key, sharedPreferences.getAll().get(key));
    }

    @Override
    public boolean isFromApp() {
        return !mLaunchedFromWidget;
    }

    @Override
    public boolean hasWidgetsOnHomeScreen() {
        return Util.getInstance(this).getAllWidgetIds().length > 0;
    }

    @Override
    public boolean canPinWidget() {
        return mCanRequestPin;
    }

    /**
     * From a widget this is always true. From the app it needs no widget already on the home
     * screen plus pin support; for example, with one widget placed it is false even when pinning
     * is supported.
     */
    @Override
    public boolean canAddWidget() {
        return !isFromApp() || (!hasWidgetsOnHomeScreen() && canPinWidget());
    }

    @Override
    public boolean isCircleShape() {
        // Mirrors getPreviewLayout, but here a stored shape counts as circle only on an exact,
        // case-sensitive match with the circle string.
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
        if (appWidgetInfo == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String shapeKey = sp.getString(getString(R.string.key_shape), getDefaultShape());
            return shapeKey.equals(getString(R.string.circle));
        } else {
            return appWidgetInfo.initialLayout == R.layout.main_circle;
        }
    }

    @Override
    public void onAddWidget() {
        // In widget mode the widget already exists, so confirming just refreshes it, logs all
        // preferences and returns RESULT_OK.
        if (!isFromApp()) {
            /**
             * AppWidget already configured
             */
            updateWidget();
            Map all = PreferenceManager.getDefaultSharedPreferences(this).getAll();
            AnalyticsManager.getInstance(this).trackWidgetAdded(all, false, isFromApp());
            closeActivity();
        } else {
            /**
             * AppWidget not configured yet, pin new widget
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The preview bundle lets the launcher show the current RemoteViews in its pin
                // dialog.
                Bundle previewBundle = new Bundle();
                previewBundle.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, mWidgetRemoteViews);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                ComponentName myProvider = new ComponentName(this, getProviderClass());

                // Fixed request code for the success PendingIntent. With FLAG_UPDATE_CURRENT, a
                // repeated request updates the matching existing PendingIntent instead of creating
                // another; its broadcast goes to AlarmPinnedReceiver once the launcher places the
                // widget. Below API 26 this branch does nothing.
                final int pinnedCallbackID = 12345;
                Intent intent = new Intent(this, AlarmPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(this, pinnedCallbackID, intent,
                                                                           PendingIntent.FLAG_UPDATE_CURRENT | Util.getDefaultPendingFlags());
                appWidgetManager.requestPinAppWidget(myProvider, previewBundle, successCallback);

                // The activity closes right after the request, before the user answers the
                // launcher's dialog.
                closeActivity();
            }
        }
    }

    private void closeActivity() {
        // The widget configuration contract expects RESULT_OK with EXTRA_APPWIDGET_ID; in app mode
        // the id sent is INVALID_APPWIDGET_ID.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
