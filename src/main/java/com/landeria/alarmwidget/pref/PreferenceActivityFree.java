/*
 * Adds pro-version gating on top of PreferenceActivity. The circle and rectangle shapes each map
 * to a feature gate, and a gate that exists but is disabled blocks adding that shape, shows a
 * pro-only label beside the preview and sends the user to the pro version. A missing gate counts
 * as allowed. getDefaultShape prefers the first enabled gate, so without a saved shape the screen
 * starts on a shape that can be added.
 */
package com.landeria.alarmwidget.pref;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeria.alarmwidget.FeatureGates;
import com.landeria.alarmwidget.R;
import com.landeria.alarmwidget.Util;

public class PreferenceActivityFree extends PreferenceActivity implements PreferenceAddWidgetInt {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.get_pro:
                // Each call site passes its own tag: menu, preview, toolbar or add.
                Util.getInstance(this).openGooglePlayProVersion(this, "menu");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void addPreviewView() {
        // super runs first so the preview with PREVIEW_WIDGET_ID exists before the label is placed
        // RIGHT_OF it. Because addPreviewView runs again on each refresh, the listener and the
        // rule are set again each time.
        super.addPreviewView();
        TextView getProTextView = findViewById(R.id.only_pro_preview);

        String featureId = getString((isCircleShape() ? R.string.circle : R.string.rectangle));
        getProTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getInstance(PreferenceActivityFree.this).openGooglePlayProVersion(PreferenceActivityFree.this, "preview");
            }
        });

        @SuppressLint("CutPasteId") RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) findViewById(R.id.only_pro_preview).getLayoutParams();
        imageParams.addRule(RelativeLayout.RIGHT_OF, PREVIEW_WIDGET_ID);
        findViewById(R.id.only_pro_preview).setLayoutParams(imageParams);

        // The label is visible only when the gate for the current shape exists and is disabled.
        if (FeatureGates.getInstance(this).getFeatureGate(featureId) != null) {
            boolean enabled = FeatureGates.getInstance(this).getFeatureGate(featureId).isEnabled();

            if (!enabled) {
                getProTextView.setVisibility(View.VISIBLE);
            } else {
                getProTextView.setVisibility(View.GONE);
            }
        } else {
            getProTextView.setVisibility(View.GONE);
        }
    }

    public void proToolbarTapped(View v) {
        Util.getInstance(this).openGooglePlayProVersion(this, "toolbar");
    }

    @Override
    protected String getDefaultShape() {
        // Order matters: circle is checked first, so with both gates enabled circle wins. With
        // neither enabled, it falls back to the parent's circle.
        FeatureGates.FeatureGate circleFeatureGate = FeatureGates.getInstance(this).getFeatureGate(getString(R.string.circle));
        FeatureGates.FeatureGate rectangleFeatureGate = FeatureGates.getInstance(this).getFeatureGate(getString(R.string.rectangle));

        if (circleFeatureGate != null && circleFeatureGate.isEnabled()) {
            return getString(R.string.circle);
        } else if (rectangleFeatureGate != null && rectangleFeatureGate.isEnabled()) {
            return getString(R.string.rectangle);
        } else {
            return super.getDefaultShape();
        }
    }

    @Override
    public void onAddWidget() {

        String featureId = getString((isCircleShape() ? R.string.circle : R.string.rectangle));

        // A disabled gate redirects to the pro version instead of adding; a missing or enabled
        // gate proceeds normally.
        if (FeatureGates.getInstance(this).getFeatureGate(featureId) != null && !FeatureGates.getInstance(this).getFeatureGate(featureId).isEnabled()) {
            Util.getInstance(this).openGooglePlayProVersion(this, "add");
        } else {
            super.onAddWidget();
        }
    }

    @Override
    public boolean canAddWidget() {

        String featureId = getString((isCircleShape() ? R.string.circle : R.string.rectangle));
        // A missing gate is treated as enabled, in which case the result equals the parent's.
        boolean isFeatureEnabled = FeatureGates.getInstance(this).getFeatureGate(featureId) != null ? FeatureGates.getInstance(this).getFeatureGate(featureId).isEnabled() : true;

        return super.canAddWidget() && isFeatureEnabled;
    }
}
