/*
 * Base for settings screens: a subclass's initFieldsAndXML fills the screen and the summary keys,
 * onCreate then shows each listed value, and the change listener is active only between onResume
 * and onPause. While it is active, each user change first sets the flag preference and then
 * refreshes that key's summary.
 */
package com.mellevan.doppelkopf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Base of the settings screens: shows the current value of each key in mAutoSummaryFields as its
 * summary, and marks every change with the preference "settings_changed".
 */
public abstract class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys whose current value is shown as their summary
     */
    protected String[] mAutoSummaryFields = new String[0];

    /**
     * Adds the screen's XML and sets mAutoSummaryFields
     */
    protected abstract void initFieldsAndXML();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set mAutoSummaryFields here, before the loop below reads it; if it is
        // left as the empty default, no summaries are shown.
        initFieldsAndXML();
        for (String key : mAutoSummaryFields) {
            updateSummary(key);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so changes made while the
        // screen is paused neither set the flag nor touch summaries.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Writing the flag below calls this listener again with the flag's key; returning here
        // stops that write from being treated as a user change.
        if (key == null || key.equals(MyApp.PREFERENCE_SETTINGS_CHANGED)) return;
        prefs.edit().putBoolean(MyApp.PREFERENCE_SETTINGS_CHANGED, true).apply();
        updateSummary(key);
    }

    @SuppressWarnings("deprecation")
    private void updateSummary(final String key) {
        boolean isAutoSummaryField = false;
        for (String field : mAutoSummaryFields) {
            if (field.equals(key)) isAutoSummaryField = true;
        }
        final Preference pref = findPreference(key);
        // A key that is not listed, or has no preference on this screen, keeps its summary.
        if (!isAutoSummaryField || pref == null) return;
        if (pref instanceof ListPreference) {
            // A list shows the label of its chosen entry rather than the stored value.
            pref.setSummary(((ListPreference) pref).getEntry());
        } else {
            // Other listed keys are read as strings, so they must store String values; an unset
            // key shows an empty summary.
            pref.setSummary(pref.getSharedPreferences().getString(key, ""));
        }
    }
}
