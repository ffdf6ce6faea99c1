/*
 * Builds the editing screen for one alarm: the activity loads the alarm into the nested fragment's
 * data holder, and the fragment fills each preference from that alarm and writes every change back
 * into it. Each edit goes through onAlarmSettingChanged, which refreshes all summaries via
 * updateUI and hands the alarm to Tools.updateAlarmSettings. Light, sound, vibration and snooze
 * settings open as separate activities. The fragment reads the injected Vibrator in its onCreate,
 * so that field must be set before the callback runs. Removing the alarm nulls it, passes that on,
 * and leaves through the activity's back handling.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TimePicker;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.HashSet;
import java.util.Set;

public class AlarmSettingsActivity extends BaseAlarmSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlarmSettingsFragment prefFragment = new AlarmSettingsFragment();

        // The alarm data is loaded from the saved state or the launch intent inside this call,
        // before the fragment is added.
        addAlarmSettingsFragment(prefFragment, savedInstanceState);

        // The fragment's onCreate calls hasVibrator() on this field, so the assignment must take
        // effect before that callback runs.
        prefFragment.vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * The fragment is its own time-set listener, so the wake-up time dialog reports straight back
     * into onTimeSet.
     */
    public static class AlarmSettingsFragment extends BaseAlarmSettingsFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Kept as fields because updateUI rewrites their summaries after every change; they are
         * looked up once in onCreate.
         */
        Preference wakeupTime;
        Preference lightSettings;
        Preference soundSettings;
        Preference vibrationSettings;
        Preference snoozeSettings;
        /**
         * Set by the activity rather than fetched here, and null until then.
         */
        public Vibrator vibrator;
        ListPreference maxWakeUpMinutes;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the preference tree first; every findPreference below relies on the keys
            // defined there and returns null for a missing key.
            addPreferencesFromResource(R.xml.pref_alarm);

            wakeupTime = findPreference("wakeupTime");
            // Captured so the anonymous listener can hand the fragment itself to TimePickerDialog
            // as the OnTimeSetListener.
            final BaseAlarmSettingsFragment fragment = this;
            wakeupTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Seeds the dialog with the stored hour and minute and the app's 24-hour
                    // preference; the chosen time arrives in onTimeSet, which stores it.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, (TimePickerDialog.OnTimeSetListener)fragment,
                            baseAlarmSettingsData.mAlarmSettings.wakeUpHour, baseAlarmSettingsData.mAlarmSettings.wakeUpMinute,
                            baseSettingsData.mAppSettings.show24hours);
                    // Not cancelable by back or an outside touch, so the dialog is closed only
                    // through its buttons.
                    timePickerDialog.setCancelable(false);
                    timePickerDialog.show();
                    return true;
                }
            });

            MultiSelectListPreference repeat = (MultiSelectListPreference)findPreference("repeat");
            // Converts the seven per-day flags into the set of value strings the multi-select list
            // shows as checked; an alarm repeating Mondays and Fridays yields {repeatMondays,
            // repeatFridays}. These strings must match the list's entry values for the checks to
            // appear.
            Set<String> repeatDays = new HashSet<String>();
            if (baseAlarmSettingsData.mAlarmSettings.repeatMondays) repeatDays.add("repeatMondays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatTuesdays) repeatDays.add("repeatTuesdays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatWednesdays) repeatDays.add("repeatWednesdays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatThursdays) repeatDays.add("repeatThursdays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatFridays) repeatDays.add("repeatFridays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatSaturdays) repeatDays.add("repeatSaturdays");
            if (baseAlarmSettingsData.mAlarmSettings.repeatSundays) repeatDays.add("repeatSundays");
            repeat.setValues(repeatDays);
            repeat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list reports the whole new selection as a HashSet, so each flag is
                    // recomputed from membership; an empty selection clears all seven days.
                    HashSet selectedDays = (HashSet)newValue;

                    baseAlarmSettingsData.mAlarmSettings.repeatMondays = selectedDays.contains("repeatMondays");
                    baseAlarmSettingsData.mAlarmSettings.repeatTuesdays = selectedDays.contains("repeatTuesdays");
                    baseAlarmSettingsData.mAlarmSettings.repeatWednesdays = selectedDays.contains("repeatWednesdays");
                    baseAlarmSettingsData.mAlarmSettings.repeatThursdays = selectedDays.contains("repeatThursdays");
                    baseAlarmSettingsData.mAlarmSettings.repeatFridays = selectedDays.contains("repeatFridays");
                    baseAlarmSettingsData.mAlarmSettings.repeatSaturdays = selectedDays.contains("repeatSaturdays");
                    baseAlarmSettingsData.mAlarmSettings.repeatSundays = selectedDays.contains("repeatSundays");
                    
                    // Called only after all seven flags are written, so the refresh and the save
                    // see the complete selection.
                    onAlarmSettingChanged();
                    
                    return true;
                }
            });

            // Sub-screens are separate activities; their results come back through
            // onActivityResult in the base fragment.
            lightSettings = findPreference("lightSettings");
            lightSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(LightSettingsActivity.class);
                    return true;
                }
            });

            soundSettings = findPreference("soundSettings");
            soundSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(SoundSettingsActivity.class);
                    return true;
                }
            });

            vibrationSettings = findPreference("vibrationSettings");
            // Without vibration hardware the entry is removed from its category and gets no click
            // handler; updateUI checks hasVibrator again so it skips this entry's summary.
            if (!vibrator.hasVibrator()) {
                PreferenceCategory wakeUpMethods = (PreferenceCategory)findPreference("wakeUpMethods");
                wakeUpMethods.removePreference(vibrationSettings);
            }
            else {
                vibrationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openAlarmSubSettings(VibrationSettingsActivity.class);
                        return true;
                    }
                });
            }

            snoozeSettings = findPreference("snoozeSettings");
            snoozeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(SnoozeSettingsActivity.class);
                    return true;
                }
            });

            // Each switch and text field below follows the same pattern: show the stored value,
            // and on change write the new value into the alarm and call onAlarmSettingChanged;
            // returning true lets the preference keep the new value.
            SwitchPreference showInfo = (SwitchPreference) findPreference("showInfo");
            showInfo.setChecked(baseAlarmSettingsData.mAlarmSettings.showInfo);
            showInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showInfo = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            EditTextPreference alarmText = (EditTextPreference) findPreference("alarmText");
            alarmText.setText(baseAlarmSettingsData.mAlarmSettings.alarmText);
            alarmText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.alarmText = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            EditTextPreference overTimeText = (EditTextPreference) findPreference("overTimeText");
            overTimeText.setText(baseAlarmSettingsData.mAlarmSettings.overTimeText);
            overTimeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.overTimeText = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            EditTextPreference alarmName = (EditTextPreference) findPreference("alarmName");
            alarmName.setText(baseAlarmSettingsData.mAlarmSettings.name);
            alarmName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.name = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // The list stores minutes as strings, so the current int is converted for display and
            // parsed back on change.
            maxWakeUpMinutes = (ListPreference)findPreference("maxWakeUpMinutes");
            maxWakeUpMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes));
            maxWakeUpMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Integer.valueOf throws NumberFormatException if the selected entry value is
                    // not a decimal number.
                    final int newMaxWakeUpMinutes = Integer.valueOf((String)newValue);
                    boolean setNewValue = true;
                    // Warns only when the new limit is below the minutes the alarm needs to reach
                    // full intensity, and only while WarnMaxWakeUpMinutes is unset or true.
                    // Example: if getMaxIntensityMinutes() returns 30 and the user picks 20, the
                    // dialog appears and the value is not yet applied; picking 45 applies it at
                    // once.
                    if (newMaxWakeUpMinutes < baseAlarmSettingsData.mAlarmSettings.getMaxIntensityMinutes()) {
                        final SharedPreferences settings = Tools.getSettings(context);
                        if (settings.getBoolean("WarnMaxWakeUpMinutes", true)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.alarm_off_before_max);
                            // Not cancelable, so the user must press one of the two buttons and
                            // the pending value is either applied or rolled back.
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.disable_warning, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Accepting both turns the warning off for later changes and
                                    // applies the deferred value.
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("WarnMaxWakeUpMinutes", false);
                                    editor.commit();
                                    baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes = newMaxWakeUpMinutes;
                                    onAlarmSettingChanged();
                                }
                            });

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The listener already returned true, so the list shows the
                                    // rejected value; this resets it to the stored minutes, which
                                    // were left unchanged.
                                    maxWakeUpMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes));
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            // Defers the save to the dialog buttons.
                            setNewValue = false;
                        }
                    }
                    if (setNewValue) {
                        baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes = newMaxWakeUpMinutes;
                        onAlarmSettingChanged();
                    }
                    // Returns true even when the dialog defers the change, so the list shows the
                    // new value until a button is pressed.
                    return true;
                }
            });

            SwitchPreference weatherAnimation = (SwitchPreference) findPreference("weatherAnimation");
            weatherAnimation.setChecked(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            weatherAnimation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.weatherAnimation = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });


            SwitchPreference lightOnAfterWakeup = (SwitchPreference) findPreference("lightOnAfterWakeup");
            lightOnAfterWakeup.setChecked(baseAlarmSettingsData.mAlarmSettings.lightOnAfterWakeup);
            lightOnAfterWakeup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightOnAfterWakeup = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // Built in code and appended to the screen; its click asks for confirmation before
            // removing the alarm.
            ButtonPreference removeSettingsPreference = new ButtonPreference(
                    context, context.getString(R.string.remove), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.sureDelete);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Nulling the alarm is how removal is passed on: the null goes to
                            // Tools.updateAlarmSettings and, through onBackPressed, into the
                            // result intent. context must be the AlarmSettingsActivity itself for
                            // the cast that follows to succeed.
                            baseAlarmSettingsData.mAlarmSettings = null;
                            Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);
                            ((AlarmSettingsActivity)context).onBackPressed();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // Order 99 sorts the button after preferences with smaller order values.
            removeSettingsPreference.setOrder(99);
            getPreferenceScreen().addPreference(removeSettingsPreference);

            // Runs last because updateUI dereferences every preference field assigned above.
            updateUI();
        }

        /**
         * The light summary depends on the sign of lightStartMinutes: inactive gives no, 0 gives
         * yes, -10 gives yesRiseMinutesEarlier formatted with 10, and 15 gives yesStartRiseLater
         * formatted with 15.
         */
        void updateLightSummary() {
            String lightSummary = "";
            if (!baseAlarmSettingsData.mAlarmSettings.lightActive) lightSummary = context.getString(R.string.no);
            else if (baseAlarmSettingsData.mAlarmSettings.lightStartMinutes == 0) lightSummary = context.getString(R.string.yes);
            else if (baseAlarmSettingsData.mAlarmSettings.lightStartMinutes < 0) {
                lightSummary = String.format(context.getString(R.string.yesRiseMinutesEarlier), -baseAlarmSettingsData.mAlarmSettings.lightStartMinutes);
            }
            else if (baseAlarmSettingsData.mAlarmSettings.lightStartMinutes > 0) {
                lightSummary = String.format(context.getString(R.string.yesStartRiseLater), baseAlarmSettingsData.mAlarmSettings.lightStartMinutes);
            }
            lightSettings.setSummary(lightSummary);
        }

        /**
         * Same rules as the light summary, applied to soundActive and soundStartMinutes.
         */
        void updateSoundSummary() {
            String soundSummary = "";
            if (!baseAlarmSettingsData.mAlarmSettings.soundActive) soundSummary = context.getString(R.string.no);
            else if (baseAlarmSettingsData.mAlarmSettings.soundStartMinutes == 0) soundSummary = context.getString(R.string.yes);
            else if (baseAlarmSettingsData.mAlarmSettings.soundStartMinutes < 0) {
                soundSummary = String.format(context.getString(R.string.yesRiseMinutesEarlier), -baseAlarmSettingsData.mAlarmSettings.soundStartMinutes);
            }
            else if (baseAlarmSettingsData.mAlarmSettings.soundStartMinutes > 0) {
                soundSummary = String.format(context.getString(R.string.yesStartRiseLater), baseAlarmSettingsData.mAlarmSettings.soundStartMinutes);
            }
            soundSettings.setSummary(soundSummary);
        }

        /**
         * Same rules again for vibration; called only when the device has a vibrator, since the
         * entry is removed otherwise.
         */
        void updateVibrationSummary() {
            String vibrationSummary = "";
            if (!baseAlarmSettingsData.mAlarmSettings.vibrationActive) vibrationSummary = context.getString(R.string.no);
            else if (baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes == 0) vibrationSummary = context.getString(R.string.yes);
            else if (baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes < 0) {
                vibrationSummary = String.format(context.getString(R.string.yesRiseMinutesEarlier), -baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes);
            }
            else if (baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes > 0) {
                vibrationSummary = String.format(context.getString(R.string.yesStartRiseLater), baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes);
            }
            vibrationSettings.setSummary(vibrationSummary);
        }

        /**
         * When snoozing is allowed, the slilentMinutes format receives snoozeLengthMinutes first
         * and snoozePossibleMinutes second, so its placeholders must take them in that order.
         */
        void updateSnoozeSummary() {
            String snoozeSummary;
            if (!baseAlarmSettingsData.mAlarmSettings.snoozePossible) snoozeSummary = context.getString(R.string.no);
            else {
                snoozeSummary = String.format(context.getString(R.string.slilentMinutes), baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes,
                        baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes);
            }
            snoozeSettings.setSummary(snoozeSummary);
        }

        /**
         * Rebuilds every summary from the alarm held in baseAlarmSettingsData;
         * onAlarmSettingChanged calls it after each edit so the screen matches the in-memory
         * alarm.
         */
        @Override
        public void updateUI() {
            wakeupTime.setSummary(Tools.getTimeString(baseAlarmSettingsData.mAlarmSettings, baseSettingsData.mAppSettings));
            findPreference("repeat").setSummary(Tools.getRepeatString(context, baseAlarmSettingsData.mAlarmSettings,
                    context.getString(R.string.no)));
            updateLightSummary();
            updateSoundSummary();
            if (vibrator.hasVibrator()) updateVibrationSummary();
            updateSnoozeSummary();
            findPreference("alarmText").setSummary(baseAlarmSettingsData.mAlarmSettings.alarmText);
            findPreference("overTimeText").setSummary(baseAlarmSettingsData.mAlarmSettings.overTimeText);
            findPreference("alarmName").setSummary(baseAlarmSettingsData.mAlarmSettings.name);

            // Passes the stored minutes and the list to Tools.entryForValue and formats the result
            // into maxWakeUpExplain.
            maxWakeUpMinutes.setSummary(String.format(context.getString(R.string.maxWakeUpExplain),
                    Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes, maxWakeUpMinutes)));
        }

        /**
         * Receives the choice from the wake-up time dialog opened in onCreate; hour and minute are
         * stored before onAlarmSettingChanged refreshes and passes the alarm on.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            baseAlarmSettingsData.mAlarmSettings.wakeUpHour = hourOfDay;
            baseAlarmSettingsData.mAlarmSettings.wakeUpMinute = minute;
            onAlarmSettingChanged();
        }
    }
}
