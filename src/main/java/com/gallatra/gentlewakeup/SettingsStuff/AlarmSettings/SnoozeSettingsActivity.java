/*
 * Builds the snooze settings screen for one alarm. The activity attaches a SnoozeFragment, which
 * loads pref_snooze, seeds each preference from baseAlarmSettingsData.mAlarmSettings, and installs
 * change listeners that copy the new value back and call onAlarmSettingChanged. updateUI then
 * disables every snooze option while snoozePossible is off and fills the summaries from the stored
 * values. The three minute lists hold their values as strings in the preferences and as integers
 * in the settings, parsing on each change.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

public class SnoozeSettingsActivity extends BaseAlarmSettingsActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SnoozeFragment prefFragment = new SnoozeFragment();
        addAlarmSettingsFragment(prefFragment, savedInstanceState);
    }

    static final int RESULT_PREMIUM = 3;
    /**
     * Holds the snooze preferences looked up in onCreate; updateUI uses them without null checks,
     * so each key must exist in pref_snooze.
     */
    public static class SnoozeFragment extends BaseAlarmSettingsFragment {
        SwitchPreference snoozePossible;
        ListPreference rampDurationMinutesAfterSnooze, snoozeLengthMinutes,snoozePossibleMinutes;
        EditTextPreference snoozeText;
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_snooze);
            snoozePossible = (SwitchPreference) findPreference("snoozePossible");
            snoozePossible.setChecked(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozePossible.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozePossible = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            snoozeLengthMinutes = (ListPreference) findPreference("snoozeLengthMinutes");
            snoozeLengthMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes));
            // As with the light start time, the snooze length listener goes through
            // Tools.lockPreference with the app settings and premium result code rather than being
            // set directly.
            Tools.lockPreference(snoozeLengthMinutes, context, activity,
                    baseSettingsData.mAppSettings, BaseSettingsFragment.RESULT_PREMIUM, new Preference.OnPreferenceChangeListener() {
                        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // List values arrive as strings; an entry value that is not an integer
                            // would throw NumberFormatException.
                            baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes = Integer.valueOf(((String) newValue));
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
            snoozePossibleMinutes = (ListPreference) findPreference("snoozePossibleMinutes");
            snoozePossibleMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes));
            snoozePossibleMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes = Integer.valueOf(((String) newValue));
                    onAlarmSettingChanged();
                    return true;
                }
            });
            rampDurationMinutesAfterSnooze = (ListPreference) findPreference("rampDurationMinutesAfterSnooze");
            rampDurationMinutesAfterSnooze.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze));
            rampDurationMinutesAfterSnooze.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze = Integer.valueOf(((String) newValue));
                    onAlarmSettingChanged();
                    return true;
                }
            });
            snoozeText = (EditTextPreference) findPreference("snoozeText");
            snoozeText.setText(baseAlarmSettingsData.mAlarmSettings.snoozeText);
            snoozeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeText = (String) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            // Brings enabled states and summaries in line with the loaded settings before first
            // display.
            updateUI();
        }
        /**
         * snoozePossible is the master switch, so it is the only item left enabled when snoozing
         * is off. List summaries show the display entry matching the stored number, and the ramp
         * summary wraps it in the rise-duration text.
         */
        @Override public void updateUI() {
            snoozeLengthMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozeLengthMinutes.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes, snoozeLengthMinutes));
            snoozePossibleMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozePossibleMinutes.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes, snoozePossibleMinutes));
            rampDurationMinutesAfterSnooze.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            rampDurationMinutesAfterSnooze.setSummary(String.format(context.getString(R.string.rise_duration_explain),
                    Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze, rampDurationMinutesAfterSnooze)));
            snoozeText.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // Shows the snooze text itself as its summary, so the current text is visible without
            // opening the editor.
            snoozeText.setSummary(baseAlarmSettingsData.mAlarmSettings.snoozeText);
        }
    }
}
