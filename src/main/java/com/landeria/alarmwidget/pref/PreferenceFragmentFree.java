/*
 * Restricts settings in the free build according to feature gates. Each refresh first lets the
 * base class update the UI, then records every persistent preference's summary once. It then
 * enables or disables each preference from its own gate and either restores that summary or shows
 * the "not available" text. If the selected shape's gate is off, the add button turns into an
 * upgrade entry and every recorded preference except the shape one is disabled.
 */
package com.landeria.alarmwidget.pref;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.landeria.alarmwidget.FeatureGates;
import com.landeria.alarmwidget.R;

import java.util.HashMap;

public class PreferenceFragmentFree extends PreferenceFragment {

    /**
     * Maps each preference key to the summary it had when first seen. This lets a preference
     * disabled on one refresh get its own summary back once it is enabled again. Keys are only
     * added, never removed.
     */
    private HashMap<String, String> mCurrentPreferencesAndSummary;

    public PreferenceFragmentFree() {
        super();
        mCurrentPreferencesAndSummary = new HashMap<>();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // This must run before both loops below, because they only visit keys collected here.
        updatePreferencesKeysAndSummary(getPreferenceScreen());
        for (String key : mCurrentPreferencesAndSummary.keySet()) {
            updatePreferenceGated(key);
        }

        FeatureGates.FeatureGate fg = FeatureGates.getInstance(getContext()).getFeatureGate(getSelectedShape());
        // A null gate means the shape has no gate, so nothing is locked.
        if(fg != null && !fg.isEnabled()) {
            mAddButton.setSummary("");
            mAddButton.setEnabled(true);
            mAddButton.setSelectable(true);
            mAddButton.setIcon(R.drawable.open_new);
            mAddButton.setTitle(getString(R.string.add_widget_pro_gated));
            for (String key : mCurrentPreferencesAndSummary.keySet()) {
                // The shape preference stays usable so the user can still pick a different shape.
                if(key.equals(getString(R.string.key_shape)))
                    continue;
                Preference pref = findPreference(key);
                if(pref != null) {
                    pref.setEnabled(false);
                    pref.setSummary(getString(R.string.not_avaible_free));
                }
            }
        }
    }

    private void updatePreferenceGated(String key) {
        Preference pref = findPreference(key);
        if(pref == null)
            return;

        FeatureGates.FeatureGate fg = FeatureGates.getInstance(getContext()).getFeatureGate(key);
        // A key without a gate counts as enabled.
        pref.setEnabled(fg != null ? fg.isEnabled() : true);
        // Preferences with a summary provider compute their own summary, so only the others get
        // the stored text or the "not available" text.
        if(pref.getSummaryProvider() == null) {
            if(pref.isEnabled())
                pref.setSummary(mCurrentPreferencesAndSummary.get(key));
            else
                pref.setSummary(getString(R.string.not_avaible_free));
        }
    }

    /**
     * Recurses into groups so that leaf preferences at any depth are found. The containsKey check
     * keeps the first summary, so "not available" text written later by updatePreferenceGated
     * never replaces it. A null summary is stored as "".
     */
    private void updatePreferencesKeysAndSummary(PreferenceGroup pref) {
        for (int index = 0; index < pref.getPreferenceCount(); ++index) {
            Preference p = pref.getPreference(index);
            if (p instanceof PreferenceGroup) {
                updatePreferencesKeysAndSummary((PreferenceGroup) p);
            } else if (p.isPersistent() && !mCurrentPreferencesAndSummary.containsKey(p.getKey())) {
                mCurrentPreferencesAndSummary.put(p.getKey(), p.getSummary() != null ? p.getSummary().toString() : "");
            }
        }
    }
}
