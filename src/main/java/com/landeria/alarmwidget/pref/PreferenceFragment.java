/*
 * Builds the settings list from R.xml.preferences and keeps its rows and icons in step with the
 * hosting activity, which it reaches through PreferenceAddWidgetInt. Setup happens once in
 * onCreatePreferences. updateUI re-derives the shape icon, border width row, corner radius row and
 * add button, and runs on resume, on shape changes and on the activity's sync broadcast. While the
 * fragment is resumed, both it and the activity listen to shared preference changes.
 */
package com.landeria.alarmwidget.pref;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.landeria.alarmwidget.R;
import com.landeria.alarmwidget.provider.BaseAlarmProvider;
import com.skydoves.colorpickerpreference.ColorPickerPreference;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.flag.FlagMode;

public class PreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cast from getActivity, so the host must implement PreferenceAddWidgetInt.
     */
    protected PreferenceAddWidgetInt mActivityImpl;

    protected Preference mAddButton;

    /**
     * Held in fields, like mBorderStrokeWidth, because these rows are removed from and re-added to
     * the screen, and findPreference cannot reach a removed row.
     */
    protected SeekBarPreference mCornerRadius;

    protected Preference mBorderStrokeWidth;

    @Override
    public void onResume() {
        super.onResume();
        // The activity is registered here by the fragment, so it hears changes only between
        // onResume and onPause; the cast assumes the activity implements the listener.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void updateUI() {
        updateShapeDropdownState();
        // Reads the switch's current state, since updateUI also runs outside a change callback.
        boolean isStrokeOn = ((SwitchPreferenceCompat) findPreference(getString(R.string.key_show_border_line))).isChecked();
        updateBorderSwitchState(isStrokeOn);
        updateRadiusSwitch();
        updateAddButton();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mActivityImpl = (PreferenceAddWidgetInt) getActivity();

        setPreferencesFromResource(R.xml.preferences, rootKey);

        mAddButton = findPreference(getString(R.string.key_add_widget));

        // Set up custom preferences
        mCornerRadius = findPreference(getString(R.string.key_corner_radius));

        // On API 31+ the radius slider starts at the system widget corner radius, which also
        // becomes its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int systemRadius = (int)getResources().getDimension(android.R.dimen.system_app_widget_background_radius);
            mCornerRadius.setMin(systemRadius);
            mCornerRadius.setDefaultValue(systemRadius);
        }

        mBorderStrokeWidth = findPreference(getString(R.string.key_border_stroke_width));
        // Removed at once and kept in mBorderStrokeWidth; updateBorderStrokeWidth re-adds it when
        // the border is on.
        getPreferenceScreen().removePreference(mBorderStrokeWidth);
        // Default width as a percentage of MAX_STROKE_WIDTH_DP: a 2 dp default with an 8 dp
        // maximum gives 100 * 2 / 8 = 25.
        float defaultValue = 100 * getResources().getInteger(R.integer.default_border_stroke_width_dp) / BaseAlarmProvider.MAX_STROKE_WIDTH_DP;
        mBorderStrokeWidth.setDefaultValue(Math.round(defaultValue));

        setupShapeDropdown();
        setupBorderSwitch();
        setupColorPickers();
        updateRadiusSwitch();
    }

    private void setupShapeDropdown() {

        // In app mode the dropdown shows the current shape. In widget mode the shape is fixed by
        // the widget's layout, so the dropdown is removed and the derived shape is committed
        // synchronously so later preference reads see it.
        if (mActivityImpl.isFromApp()) {
            DropDownPreference preference = findPreference(getString(R.string.key_shape));
            preference.setValue(getSelectedShape());
        } else {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.key_shape)));
            SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
            pref.edit().putString(getString(R.string.key_shape), getSelectedShape()).commit();
        }
    }

    protected void updateAddButton() {
        // When adding is possible, the row shows the add action; otherwise it becomes an info line
        // whose summary depends on whether widgets already exist.
        if (mActivityImpl.canAddWidget()) {

            Preference category = findPreference(getString(R.string.key_add_widget_category));
            category.setTitle(getString(R.string.addWidget));
            mAddButton.setTitle(getString(R.string.addWidget));
            mAddButton.setSelectable(true);
            mAddButton.setEnabled(true);
            mAddButton.setIcon(R.drawable.add_circle);
            mAddButton.setSummary("");

        } else {

            Preference category = findPreference(getString(R.string.key_add_widget_category));
            category.setTitle("");
            mAddButton.setTitle("");
            mAddButton.setSelectable(false);
            mAddButton.setIcon(R.drawable.info);

            if (mActivityImpl.hasWidgetsOnHomeScreen()) {
                mAddButton.setSummary(getString(R.string.updates_msg));
            } else {
                mAddButton.setSummary(getString(R.string.info_add_widget));
            }
        }

        // Set only once, so repeated updateUI calls keep the first listener.
        if (mAddButton.getOnPreferenceClickListener() == null) {

            mAddButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mActivityImpl.onAddWidget();
                    return true;
                }
            });
        }
    }

    private void setupBorderSwitch() {
        SwitchPreferenceCompat preference = findPreference(getString(R.string.key_show_border_line));
        // Runs before the new value is saved, so it uses newValue rather than the switch state;
        // returning true accepts the change.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateBorderSwitchState((boolean) newValue);
                return true;
            }
        });
    }

    private void updateRadiusSwitch() {

        // Corner radius applies only to the rectangle, so the row is hidden for circles.
        if (mActivityImpl.isCircleShape()) {
            getPreferenceScreen().removePreference(mCornerRadius);
        } else {
            getPreferenceScreen().addPreference(mCornerRadius);
        }
    }

    private void updateBorderStrokeWidth(boolean newBorderValue) {

        // Both visibility and screen membership are switched, so the row is gone from the list
        // while the border is off.
        if (newBorderValue) {
            mBorderStrokeWidth.setVisible(true);
            getPreferenceScreen().addPreference(mBorderStrokeWidth);
        } else {
            mBorderStrokeWidth.setVisible(false);
            getPreferenceScreen().removePreference(mBorderStrokeWidth);
        }
    }

    private void setupColorPickers() {
        // Each of the four color pickers gets transparent slider borders and its own
        // ColorBubbleFlag, which is always shown.
        int[] colorKeys = {R.string.key_color_bg, R.string.key_color_day, R.string.key_color_hour, R.string.key_color_border};

        for (int key : colorKeys) {
            ColorPickerView colorPickerView = ((ColorPickerPreference) findPreference(getString(key)))
                    .getColorPickerView();

            colorPickerView.getAlphaSlideBar().setBorderColor(Color.TRANSPARENT);
            colorPickerView.getBrightnessSlider().setBorderColor(Color.TRANSPARENT);
            ColorBubbleFlag flagView = new ColorBubbleFlag(getActivity());
            flagView.setFlagMode(FlagMode.ALWAYS);
            colorPickerView.setFlagView(flagView);
        }
    }

    private void updateBorderSwitchState(boolean newBorderValue) {

        final SwitchPreferenceCompat preference = findPreference(getString(R.string.key_show_border_line));
        if (newBorderValue) {
            preference.setIcon(R.drawable.visibility_on);
        } else {
            preference.setIcon(R.drawable.visibility_off);
        }

        updateBorderStrokeWidth(newBorderValue);
    }

    private void updateShapeDropdownState() {
        DropDownPreference dropDown = findPreference(getString(R.string.key_shape));

        // The dropdown is absent in widget mode and may have no value yet, hence the null checks;
        // any value other than circle gets the rectangle icon.
        if (dropDown != null && dropDown.getValue() != null) {
            if (dropDown.getValue().equalsIgnoreCase(getString(R.string.circle))) {
                dropDown.setIcon(R.drawable.shape_circle);
            } else {
                dropDown.setIcon(R.drawable.shape_rect);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the shape affects which rows and actions apply, so other keys skip the full
        // refresh; null keys are ignored.
        if (key != null && key.equalsIgnoreCase(getString(R.string.key_shape))) {
            updateUI();
        }
    }

    protected String getSelectedShape() {
        // Maps the activity's shape test to the string stored under the shape key.
        return getString(mActivityImpl.isCircleShape() ? R.string.circle : R.string.rectangle);
    }
}
