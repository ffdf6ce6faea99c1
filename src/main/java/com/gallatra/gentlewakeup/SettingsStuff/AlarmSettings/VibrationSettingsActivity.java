/*
 * Lets the user edit the vibration part of one alarm's settings. The activity creates a
 * VibrationFragment, attaches it through addAlarmSettingsFragment and then hands it the system
 * Vibrator. The fragment fills each preference from baseAlarmSettingsData.mAlarmSettings. Each
 * listener writes the chosen value back into that object and calls onAlarmSettingChanged. Interval
 * and length changes also play a short preview vibration. updateUI then greys out every option
 * except the on/off switch while vibration is off, and refreshes the summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Hosts VibrationFragment. It adds no settings logic of its own beyond supplying the Vibrator.
 */
public class VibrationSettingsActivity extends BaseAlarmSettingsActivity {

    static final int RESULT_PREMIUM=3;

    /**
     * Keeps the preference widgets in step with the alarm settings object. Every change goes
     * straight into mAlarmSettings rather than being read back from the preferences later.
     */
    public static class VibrationFragment extends BaseAlarmSettingsFragment {
        SwitchPreference vibrationActive;
        ListPreference vibrationStartMinutes;
        ListPreference vibrationRampDurationMinutes;
        ListPreference vibrationStartIntervalSeconds;
        ListPreference vibrationFinalIntervalSeconds;
        ListPreference vibrationStartLengthMilliseconds;
        ListPreference vibrationFinalLengthMilliseconds;
        /**
         * Set by the activity after the fragment is created, not in onCreate. The listeners read
         * it only when the user changes a value, so the field must be assigned before any interval
         * or length change arrives.
         */
        public Vibrator vibrator;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference keys looked up below must exist in this XML, otherwise findPreference
            // returns null and the casts and setters fail.
            addPreferencesFromResource(R.xml.pref_vibration);

            //--- vibrationActive
            vibrationActive=(SwitchPreference) findPreference("vibrationActive");
            // The switch shows the stored alarm setting rather than whatever the preference
            // framework last saved under this key.
            vibrationActive.setChecked(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // newValue is the Boolean the switch is about to take, unboxed here into the
                // settings object.
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationActive=(boolean) newValue;
                    onAlarmSettingChanged();
                    // Returning true lets the switch accept the new state; false would keep the
                    // old one on screen.
                    return true;
                }
            });

            //--- vibrationStartMinutes
            vibrationStartMinutes=(ListPreference) findPreference("vibrationStartMinutes");
            // ListPreference works with strings, so the int setting is turned into the matching
            // entry value, for example 10 becomes "10".
            vibrationStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes));
            // Unlike the other lists, this one does not set its listener directly. The listener is
            // passed to Tools.lockPreference together with the app settings and the premium result
            // code from BaseSettingsFragment.
            Tools.lockPreference(vibrationStartMinutes,context,activity,baseSettingsData.mAppSettings, BaseSettingsFragment.RESULT_PREMIUM,new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parses the chosen entry value back into an int. A non-numeric entry value in
                    // the XML would throw NumberFormatException here.
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            //--- vibrationRampDurationMinutes
            vibrationRampDurationMinutes=(ListPreference) findPreference("vibrationRampDurationMinutes");
            vibrationRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes));
            vibrationRampDurationMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            //--- vibrationStartIntervalSeconds
            vibrationStartIntervalSeconds=(ListPreference) findPreference("vibrationStartIntervalSeconds");
            vibrationStartIntervalSeconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds));
            vibrationStartIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds = Integer.valueOf((String) newValue);
                    // Called before the preview, so the stored setting is already updated even if
                    // the vibration call fails.
                    onAlarmSettingChanged();

                    // The preview plays only for intervals up to 5 seconds; longer gaps are saved
                    // without feedback.
                    if (baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds<=5) {
                        // Vibrator patterns alternate off and on times in milliseconds, starting
                        // with a delay. With length 500 and interval 3 this gives
                        // {0,500,3000,500}: buzz at once, pause 3 s, buzz again, about 4 s in all.
                        long[] pattern={0,baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds,baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds*1000,baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds};
                        // A repeat index of -1 plays the pattern once instead of looping.
                        vibrator.vibrate(pattern,-1);
                    }
                    return true;
                }
            });

            //--- vibrationFinalIntervalSeconds
            vibrationFinalIntervalSeconds=(ListPreference) findPreference("vibrationFinalIntervalSeconds");
            vibrationFinalIntervalSeconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds));
            vibrationFinalIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();

                    if (baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds<=5) {
                        // Same preview as the start interval, built from the final length and
                        // final interval.
                        long[] pattern={0,baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds,baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds*1000,baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds};
                        vibrator.vibrate(pattern,-1);
                    }
                    return true;
                }
            });

            //--- vibrationStartLengthMilliseconds
            vibrationStartLengthMilliseconds=(ListPreference) findPreference("vibrationStartLengthMilliseconds");
            vibrationStartLengthMilliseconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds));
            vibrationStartLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();

                    // A single buzz of the chosen length, so the user can feel the new value.
                    vibrator.vibrate(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds);
                    return true;
                }
            });

            //--- vibrationFinalLengthMilliseconds
            vibrationFinalLengthMilliseconds=(ListPreference) findPreference("vibrationFinalLengthMilliseconds");
            vibrationFinalLengthMilliseconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds));
            vibrationFinalLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();

                    // Previews the final length the same way the start length is previewed.
                    vibrator.vibrate(baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds);
                    return true;
                }
            });

            // Runs last because updateUI dereferences every preference field assigned above.
            updateUI();
        }

        /**
         * Refreshes enabled state and summaries from mAlarmSettings. The switch itself always
         * stays enabled so vibration can be turned back on.
         */
        @Override public void updateUI() {
            vibrationStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            // The two minute options wrap the entry label in an explanatory format string. The
            // four interval and length options below show the bare label instead.
            vibrationStartMinutes.setSummary(String.format(context.getString(R.string.startToRiseExplain), Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes,vibrationStartMinutes)));
            vibrationRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationRampDurationMinutes.setSummary(String.format(context.getString(R.string.rise_duration_explain), Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes,vibrationRampDurationMinutes)));

            vibrationStartIntervalSeconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationStartIntervalSeconds.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds,vibrationStartIntervalSeconds));
            vibrationFinalIntervalSeconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationFinalIntervalSeconds.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds,vibrationFinalIntervalSeconds));

            vibrationStartLengthMilliseconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationStartLengthMilliseconds.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds,vibrationStartLengthMilliseconds));
            vibrationFinalLengthMilliseconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationFinalLengthMilliseconds.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds,vibrationFinalLengthMilliseconds));

        }
    }

    /**
     * Creates and attaches the fragment, then gives it the Vibrator.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VibrationFragment prefFragment=new VibrationFragment();
        addAlarmSettingsFragment(prefFragment,savedInstanceState);

        // Assigned after addAlarmSettingsFragment, which is why the fragment does not use the
        // vibrator in its own onCreate.
        prefFragment.vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

}
