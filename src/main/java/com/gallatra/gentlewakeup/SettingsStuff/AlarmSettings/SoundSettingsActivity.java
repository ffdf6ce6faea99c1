/*
 * Alarm sound settings screen: a preference fragment copies one alarm's sound fields into switch,
 * list and slider preferences. Each user edit is written back into
 * baseAlarmSettingsData.mAlarmSettings, followed by onAlarmSettingChanged. A SoundManager, which
 * the activity builds after adding the fragment, plays test sounds when a volume slider is clicked
 * or a sound is picked, follows a slider while it is dragged, and is stopped when a value is
 * committed, a slide is aborted, or the screen is left. A sound choice goes through a
 * SoundProvider whose onMenuAction reports back through a listener; only then is the choice
 * stored, or the premium screen opened instead. updateUI redraws enabled states and summaries from
 * the stored settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundExternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.ArrayList;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class SoundSettingsActivity extends BaseAlarmSettingsActivity {

    /**
     * Kept so onBackPressed and onDestroy can reach the fragment's soundManager.
     */
    SoundFragment prefFragment;
    static final int RESULT_SELECT = 1;
    static final int RESULT_PREMIUM = 3;

    /**
     * Holds the preference references. Every edit goes into the shared mAlarmSettings object, and
     * the fragment itself never creates its soundManager; every use of it sits inside a listener
     * or callback.
     */
    public static class SoundFragment extends BaseAlarmSettingsFragment implements SliderChangeListener {


        int storedUserVolume = 0;
        int maxVolume = 0;
        SwitchPreference soundActive, soundForceSpeakers, soundUseSystemVolume;
        ListPreference soundRampDurationMinutes, soundStartMinutes;
        /**
         * Index 0 is the start sound and index 1 the second sound; they map to the keys
         * "soundProvider0" and "soundProvider1" and to the same index in getSoundProvider and
         * setSoundProvider.
         */
        ListPreference soundProviders[] = new ListPreference[2];
        SliderPreference soundFinalVolume;
        SliderPreference soundSnoozeVolume;


        /**
         * addPreferencesFromResource must run before any findPreference, or every lookup returns
         * null. updateUI runs last because it reads every preference field assigned above.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_sound);
            soundActive = (SwitchPreference) findPreference("soundActive");
            // setChecked and setValue only show the stored value. The change listener runs on user
            // edits, and returning true lets the preference keep the new value.
            soundActive.setChecked(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundActive.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.soundActive = (boolean) newValue;
                            onAlarmSettingChanged();
                            return true;
                        }
                    });

            soundStartMinutes = (ListPreference) findPreference("soundStartMinutes");
            // List preferences hold strings, so the stored int is shown as its text form, for
            // example 5 as "5". If that text is not among the entry values, no entry appears
            // selected.
            soundStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.soundStartMinutes));
            // Start time and force speakers go through Tools.lockPreference instead of
            // setOnPreferenceChangeListener. They pass RESULT_PREMIUM, the same code the sound lists
            // use when they open PremiumPreferenceActivity.
            Tools.lockPreference(soundStartMinutes, context, activity, baseSettingsData.mAppSettings, BaseSettingsFragment.RESULT_PREMIUM,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The String cast holds because a ListPreference reports its chosen
                            // entry value as a String. Integer.valueOf turns "5" back into 5 and
                            // throws on non-numeric entry values.
                            baseAlarmSettingsData.mAlarmSettings.soundStartMinutes = Integer.valueOf((String) newValue);
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
            soundRampDurationMinutes = (ListPreference) findPreference("soundRampDurationMinutes");
            soundRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes));
            soundRampDurationMinutes.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes = Integer.valueOf((String) newValue);
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
            // Both sound lists get the same setup. The only difference is the extra "same" entry
            // for index 1.
            for (int i =0; i< 2; i++){
                soundProviders[i] = (ListPreference) findPreference("soundProvider"+i);
                // the second sound may keep the start sound:
                if (i == 1){
                    // Entries and entry values are both copied into lists so one item can be
                    // inserted at the front of each.
                    ArrayList<String> entryValues = Tools.charSequencesToArrayList(soundProviders[i].getEntryValues());
                    ArrayList<String> entries = Tools.charSequencesToArrayList(soundProviders[i].getEntries());
                    // Inserting at index 0 in both lists keeps labels and values aligned. For
                    // example, values [a, b] become [same, a, b] and labels shift the same way.
                    entryValues.add(0,"same");
                    entries.add(0, context.getString(R.string.keep_start_sound));
                    soundProviders[i].setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
                    soundProviders[i].setEntries(entries.toArray(new CharSequence[entries.size()]));
                }

                // Runs after the entries are rebuilt, so a stored "same" can already be matched.
                updateSoundNameListView(i);
                setSoundNameOnPreferenceChangeListener(i);

                // lock sound Names:
                if (!baseSettingsData.mAppSettings.unlocked) {
                    // mark the premium melodies:
                    CharSequence[] entryValues = soundProviders[i].getEntryValues();
                    CharSequence[] entries = soundProviders[i].getEntries();

                    // Only the visible labels get the premium note. The entry values stay
                    // unchanged, so stored values and later isPremiumMelody checks still match. j
                    // indexes both arrays, so they must be of equal length.
                    ArrayList<String> entries_possibleSelection = new ArrayList<String>();
                    for (int j = 0; j < entries.length; j++) {
                        String entry = entries[j].toString();
                        // This also runs after "same" was inserted, so that value passes through
                        // isPremiumMelody as well.
                        if (Tools.isPremiumMelody(entryValues[j].toString())) {
                            entry += context.getString(R.string.premiumNote);
                        }
                        entries_possibleSelection.add(entry);
                    }
                    soundProviders[i].setEntries(entries_possibleSelection.toArray(new CharSequence[entries_possibleSelection.size()]));
                }

            }
            soundUseSystemVolume = (SwitchPreference) findPreference("soundUseSystemVolume");
            soundUseSystemVolume.setChecked(baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume);
            soundUseSystemVolume.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume = (boolean)newValue;
                            onAlarmSettingChanged();
                            return true;
                        }
                    });

            soundFinalVolume = (SliderPreference) findPreference("soundFinalVolume");
            soundFinalVolume.setValue(baseAlarmSettingsData.mAlarmSettings.soundFinalVolume);
            // Routes slider drags and aborts to onProgressChanged and onAbort below.
            soundFinalVolume.sliderChangeListener = this;
            soundFinalVolume.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The test sound started by a click is stopped once the new volume is
                            // committed.
                            baseAlarmSettingsData.mAlarmSettings.soundFinalVolume = (float) newValue;
                            soundManager.stop();
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
            soundFinalVolume.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A click previews the start sound (provider 0) at the stored final
                        // volume, using the stored system-volume and speaker choices.
                        soundManager.startSound(context,
                                baseAlarmSettingsData.mAlarmSettings.soundFinalVolume,
                                true,
                                baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume,
                                baseAlarmSettingsData.mAlarmSettings.getSoundProvider(0),
                                baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers,
                                true);
                        return true;
                    }
                });
            soundSnoozeVolume = (SliderPreference) findPreference("soundSnoozeVolume");
            soundSnoozeVolume.setValue(baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume);
            soundSnoozeVolume.sliderChangeListener = this;
            soundSnoozeVolume.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume = (float) newValue;
                            soundManager.stop();
                            onAlarmSettingChanged();
                            return true;
                        }
                    });

            soundSnoozeVolume.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The snooze preview also plays provider 0, not provider 1, at the
                            // stored snooze volume.
                            soundManager.startSound(context,
                                    baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume,
                                    true,
                                    baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume,
                                    baseAlarmSettingsData.mAlarmSettings.getSoundProvider(0),
                                    baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers,
                                    true);
                            return true;
                        }
                    });

            soundForceSpeakers = (SwitchPreference) findPreference("soundForceSpeakers");
            soundForceSpeakers.setChecked(baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers);
            // Same locking path as the start time. Once the new value is accepted, the listener
            // stores it.
            Tools.lockPreference(soundForceSpeakers, context, activity, baseSettingsData.mAppSettings, BaseSettingsFragment.RESULT_PREMIUM,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers = (boolean) newValue;
                            onAlarmSettingChanged();
                            return true;
                        }
                    });

            updateUI();
        }

        /**
         * index is final so the listener and the inner callback both capture the list this
         * listener belongs to.
         */
        void setSoundNameOnPreferenceChangeListener(final int index){
            soundProviders[index].setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String newEntryValue = (String) newValue;
                            // Any test sound already playing is stopped before a new choice is
                            // handled.
                            soundManager.stop();

                            SoundProvider soundProvider = baseAlarmSettingsData.mAlarmSettings.getSoundProvider(index);
                            // if new Sound is selected, use new sound:
                            if (!soundProvider.getEntryValue().equalsIgnoreCase(newEntryValue)){
                                if (newEntryValue.equalsIgnoreCase("select")){
                                    soundProvider = new SoundExternal("", "");
                                }
                                else{
                                    soundProvider = new SoundInternal(newEntryValue);
                                }
                            }
                            final SoundProvider finalSoundProvider = soundProvider;
                            // Everything in onMenuActionFinished runs when the provider reports
                            // back, not during this change call.
                            finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                                @Override
                                public void onMenuActionFinished() {
                                    // "same" has no sound of its own, so the preview plays
                                    // provider 0 instead. This check is case-sensitive, while the
                                    // one above ignores case.
                                    if (!finalSoundProvider.getEntryValue().equals("same")){
                                        // Previews always play at a fixed volume of 0.5.
                                        soundManager.startSound(context,
                                                0.5f,
                                                false,
                                                baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume,
                                                finalSoundProvider,
                                                baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers,
                                                true);
                                    }else{
                                        soundManager.startSound(context,
                                                0.5f,
                                                false,
                                                baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume,
                                                baseAlarmSettingsData.mAlarmSettings.getSoundProvider(0),
                                                baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers,
                                                true);
                                    }

                                    // check if sound is premium:
                                    if (!baseSettingsData.mAppSettings.unlocked && Tools.isPremiumMelody(finalSoundProvider.getEntryValue())) {
                                        // locked: open the premium settings instead of taking the sound
                                        activity.mPrefFragment.openSubSettings(BaseSettingsFragment.RESULT_PREMIUM, PremiumPreferenceActivity.class);
                                    }else{
                                        // take the selected sound:
                                        baseAlarmSettingsData.mAlarmSettings.setSoundProvider(finalSoundProvider, index);
                                    }

                                    // Re-reads the stored provider into the list. If the premium
                                    // screen was opened, the list shows the old choice again.
                                    updateSoundNameListView(index);
                                    onAlarmSettingChanged();
                                }
                            });
                            // Returning false stops the ListPreference from keeping newValue
                            // itself. Its value only changes through updateSoundNameListView,
                            // after the callback.
                            return false;
                        }

                    });
        }

        public void updateSoundNameListView(int index) {
            // Shows the stored provider's entry value. A value not among the entry values leaves
            // no entry selected.
            soundProviders[index].setValue(baseAlarmSettingsData.mAlarmSettings.getSoundProvider(index).getEntryValue());
        }
        /**
         * When soundActive is off, every dependent control is disabled but keeps its value.
         * Summaries are rebuilt from the stored settings on each call.
         */
        @Override
        public void updateUI() {
            // Sound Active:
            soundStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // entryForValue turns the stored minutes into the list's label, and that label fills
            // the placeholder in the explanation text.
            soundStartMinutes.setSummary(String.format(context.getString(R.string.startToRiseExplain), Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.soundStartMinutes, soundStartMinutes)));
            soundRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundRampDurationMinutes.setSummary(String.format(context.getString(R.string.rise_duration_explain), Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes, soundRampDurationMinutes)));

            // Names:
            updateUISoundName(0);
            updateUISoundName(1);

            soundUseSystemVolume.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // The summary is the setting name plus a sentence that depends on whether system
            // volume is used.
            String summary = context.getString(R.string.useSystemVolume) + ".\n";
            if (baseAlarmSettingsData.mAlarmSettings.soundUseSystemVolume){
                summary += context.getString(R.string.max_sound_possible);
            }else {
                summary += context.getString(R.string.only_current_sound_possible);
            }
            soundUseSystemVolume.setSummary(summary);

            soundFinalVolume.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // The stored volume is a fraction. For example, 0.75 becomes "75 %", where %% prints a
            // literal percent sign.
            soundFinalVolume.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.soundFinalVolume*100.0));
            soundSnoozeVolume.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundSnoozeVolume.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume*100.0));
            soundForceSpeakers.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // Re-syncs the switch from the stored flag, which the premium lock path may leave
            // unchanged.
            soundForceSpeakers.setChecked(baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers);
        }
        void updateUISoundName(int index){
            ListPreference soundProviderPreference = soundProviders[index];
            soundProviderPreference.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // The provider builds its summary from the list's current labels and values, which
            // include the premium note when the app is locked.
            soundProviderPreference.setSummary(baseAlarmSettingsData.mAlarmSettings.getSoundProvider(index).getDisplayName(
                    soundProviderPreference.getEntries(),
                    soundProviderPreference.getEntryValues()));
        }

        /**
         * Assigned by the enclosing activity after the fragment is added.
         */
        public SoundManager soundManager;
        // adjust the test sound volume while sliding:
        @Override
        public void onProgressChanged(SeekBar seek, float newValue, boolean fromTouch, View rootView) {
            // While a volume slider is dragged, the playing test sound follows the slider value.
            soundManager.setVolume(newValue);
        }

        @Override
        public void onAbort() {
            // An aborted slide stops the test sound, so no preview keeps playing.
            soundManager.stop();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is added first, and then its SoundManager is built from the fragment's app
        // settings and the "alarmManagement" intent extra, cast to AlarmManagement. A missing
        // extra passes null.
        super.onCreate(savedInstanceState);

        // setup fragment
        prefFragment = new SoundFragment();

        // add fragment
        addAlarmSettingsFragment(prefFragment, savedInstanceState);

        // sound manager for test playback
        prefFragment.soundManager = new SoundManager(this, (AlarmManagement) getIntent().getSerializableExtra("alarmManagement"), prefFragment.baseSettingsData.mAppSettings);
    }

    @Override
    public void onBackPressed() {
        // The test sound is stopped before super handles back, which can finish the activity.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A screen left other than by back, e.g. turned, still stops its test sound.
        prefFragment.soundManager.stop();
        // Stopped again before super.onDestroy, so leaving the screen any other way also ends
        // playback.
        super.onDestroy();
    }
}
