/*
 * Builds the alarm light settings screen. The activity attaches a LightFragment and hands it a
 * BrightnessManager. The fragment loads pref_light, seeds each preference from
 * baseAlarmSettingsData.mAlarmSettings, and installs listeners that write edits back and call
 * onAlarmSettingChanged. The two brightness sliders preview their value live: a click stores the
 * current brightness and applies the saved level, onProgressChanged follows the drag, and
 * committing or aborting restores the stored level and releases control. Flashlight items stay on
 * screen only when FlashLight.flashSupportingCameras is large enough, so later code null-checks
 * them, and updateUI keeps enabled states and summaries in step with the settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightInfo;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class LightSettingsActivity extends BaseAlarmSettingsActivity
{
    static final int RESULT_PREMIUM = 3;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LightFragment prefFragment = new LightFragment();
        addAlarmSettingsFragment(prefFragment, savedInstanceState);
        // The fragment's slider listeners call brightnessManager whenever lightUseBrightness is
        // on, so it must be set before the user can click or drag a slider; it is assigned here
        // after the fragment is added, not inside the fragment.
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(),this);
    }

    /**
     * Registered as the slider change listener of both lightFinalAlpha and snoozeAlpha, so
     * onProgressChanged and onAbort serve both sliders, working on the view passed in and the
     * shared brightnessManager.
     */
    public static class LightFragment extends BaseAlarmSettingsFragment implements SliderChangeListener {
        SwitchPreference lightActive, lightUseBrightness, lightUseFlashlight;
        ListPreference lightStartMinutes, lightRampDurationMinutes, snoozeLight, flashLightCameraId;
        SliderPreference lightFinalAlpha, snoozeAlpha;
        /**
         * Filled in by the enclosing activity after the fragment is created; the fragment never
         * creates one itself.
         */
        public BrightnessManager brightnessManager;
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_light);
            lightActive = (SwitchPreference) findPreference("lightActive");
            lightActive.setChecked(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightActive = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            lightStartMinutes = (ListPreference) findPreference("lightStartMinutes");
            lightStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.lightStartMinutes));
            // The change listener is passed to Tools.lockPreference together with the app settings
            // and BaseSettingsFragment.RESULT_PREMIUM instead of being set directly, unlike the
            // ramp duration list below.
            Tools.lockPreference(lightStartMinutes, context, activity,
                    baseSettingsData.mAppSettings, BaseSettingsFragment.RESULT_PREMIUM, new Preference.OnPreferenceChangeListener() {
                        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // ListPreference values are strings, so the entry value is parsed; a
                            // non-numeric entry value in pref_light would throw
                            // NumberFormatException here.
                            baseAlarmSettingsData.mAlarmSettings.lightStartMinutes = Integer.valueOf(((String) newValue));
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
            lightRampDurationMinutes = (ListPreference) findPreference("lightRampDurationMinutes");
            lightRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes));
            lightRampDurationMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes = Integer.valueOf(((String) newValue));
                    onAlarmSettingChanged();
                    return true;
                }
            });
            lightFinalAlpha = (SliderPreference) findPreference("lightFinalAlpha");
            lightFinalAlpha.setValue(baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha);
            lightFinalAlpha.sliderChangeListener = this;
            lightFinalAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha = (Float) newValue;
                    // Alpha runs from 0 to 1 and is stored twice, as the fraction and as a 0..255
                    // brightness rounded to nearest, e.g. 0.5 gives round(127.5) = 128.
                    baseAlarmSettingsData.mAlarmSettings.lightFinalBrightness = (int)Math.round(((Float) newValue)*255.0);
                    // The value is now committed, so the preview ends. The screen returns to the
                    // brightness saved when the slider was opened, and control is released as on
                    // abort.
                    if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                    onAlarmSettingChanged();
                    return true;
                }
            });
            lightFinalAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // Paints the slider row in the grey of the saved level, truncated rather than
                    // rounded, so 0.5 gives grey 127 while the stored brightness is 128.
                    int col = (int)(baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha*255.0);
                    lightFinalAlpha.view.setBackgroundColor(Color.rgb(col,col,col));
                    if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) {
                        // Storing first lets the commit and abort paths return the screen to the
                        // brightness it had before this preview.
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseAlarmSettingsData.mAlarmSettings.lightFinalBrightness);
                    }
                    return true;
                }
            });
            lightUseBrightness = (SwitchPreference) findPreference("lightUseBrightness");
            lightUseBrightness.setChecked(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness);
            lightUseBrightness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightUseBrightness = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            lightUseFlashlight = (SwitchPreference) findPreference("lightUseFlashlight");
            // With no flash-capable camera the switch is removed and the field set to null, which
            // is why updateUI checks it for null.
            if(FlashLight.flashSupportingCameras.size()<=0) {
                getPreferenceScreen().removePreference(lightUseFlashlight);
                lightUseFlashlight = null;
            } else {
                lightUseFlashlight.setChecked(baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight);
                lightUseFlashlight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight = (Boolean) newValue;
                        onAlarmSettingChanged();
                        return true;
                    }
                });
            }
            flashLightCameraId = (ListPreference) findPreference("flashLightCameraId");
            // The camera chooser needs at least two cameras; with exactly one, the flashlight
            // switch stays but no chooser is shown.
            if(FlashLight.flashSupportingCameras.size()<=1) {
                getPreferenceScreen().removePreference(flashLightCameraId);
                flashLightCameraId = null;
            } else {
                ArrayList<String> flashLightCameraEntries = new ArrayList<>();
                ArrayList<String> flashLightCameraEntryValues = new ArrayList<>();
                // Names and ids are added in the same order, so each displayed name lines up with
                // its camera id by index.
                for (FlashLightInfo flashLightInfo : FlashLight.flashSupportingCameras) {
                    flashLightCameraEntries.add(flashLightInfo.cameraName);
                    flashLightCameraEntryValues.add(flashLightInfo.cameraId);
                }
                flashLightCameraId.setEntries(flashLightCameraEntries.toArray(new CharSequence[flashLightCameraEntries.size()]));
                flashLightCameraId.setEntryValues(flashLightCameraEntryValues.toArray(new CharSequence[flashLightCameraEntryValues.size()]));
                // Set only after entries and values are in place, so the stored id can be matched
                // to a displayed name.
                flashLightCameraId.setValue(baseAlarmSettingsData.mAlarmSettings.flashLightCameraId);
                flashLightCameraId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseAlarmSettingsData.mAlarmSettings.flashLightCameraId = (String) newValue;
                        onAlarmSettingChanged();
                        return true;
                    }
                });
            }
            snoozeAlpha = (SliderPreference) findPreference("snoozeAlpha");
            snoozeAlpha.setValue(baseAlarmSettingsData.mAlarmSettings.snoozeAlpha);
            snoozeAlpha.sliderChangeListener = this;
            snoozeAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeAlpha = (Float) newValue;
                    // Same conversion as the final alpha, e.g. 0.2 gives round(51.0) = 51.
                    baseAlarmSettingsData.mAlarmSettings.snoozeBrightness = (int)Math.round(((Float) newValue)*255.0);
                    // Committing ends the preview exactly as for the final brightness slider.
                    if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                    onAlarmSettingChanged();
                    return true;
                }
            });
            snoozeAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    int col = (int)(baseAlarmSettingsData.mAlarmSettings.snoozeAlpha*255.0);
                    snoozeAlpha.view.setBackgroundColor(Color.rgb(col,col,col));
                    if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) {
                        // Previews the snooze level, saving the current brightness first so commit
                        // or abort can restore it.
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseAlarmSettingsData.mAlarmSettings.snoozeBrightness);
                    }
                    return true;
                }
            });
            // Run once here so enabled states and summaries match the loaded settings before the
            // screen is shown.
            updateUI();
        }
        /**
         * Everything except the master switch is disabled while lightActive is off, and the camera
         * chooser also needs lightUseFlashlight. Summaries show the chosen list entries and the
         * sliders as whole percents, e.g. 0.75 becomes "75 %".
         */
        @Override public void updateUI() {
            lightStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightStartMinutes.setSummary(String.format(context.getString(R.string.startToRiseExplain),
                    Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.lightStartMinutes, lightStartMinutes)));
            lightRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightRampDurationMinutes.setSummary(String.format(context.getString(R.string.rise_duration_explain),
                    Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes, lightRampDurationMinutes)));
            lightFinalAlpha.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightFinalAlpha.setSummary(String.format("%.0f %%",baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha*100));
            snoozeAlpha.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            snoozeAlpha.setSummary(String.format("%.0f %%",baseAlarmSettingsData.mAlarmSettings.snoozeAlpha*100));
            lightUseBrightness.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            // The brightness summary always starts with the same label, then adds the text for the
            // mode the current switch state gives.
            String summary = context.getString(R.string.useDeviceBrightness)+".\n";
            if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness)
                summary += context.getString(R.string.max_brightness_possible);
            else
                summary += context.getString(R.string.only_current_brightness);
            lightUseBrightness.setSummary(summary);
            // Null when removed in onCreate for lack of flash-capable cameras.
            if(lightUseFlashlight!=null) lightUseFlashlight.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            if(flashLightCameraId!=null) flashLightCameraId.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive && baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight);
            if(flashLightCameraId!=null) flashLightCameraId.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.flashLightCameraId,flashLightCameraId.getEntries(),flashLightCameraId.getEntryValues()));
        }
        @Override public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // Converts the 0..1 progress to a grey and brightness level by truncation, e.g. 0.8
            // gives 204; device brightness follows the drag only when lightUseBrightness is on.
            int col = (int)(progress*255.0);
            view.setBackgroundColor(Color.rgb(col,col,col));
            if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) brightnessManager.setBrightness(col);
        }
        /**
         * Slider closed without committing: restores the brightness stored on click and releases
         * control, the same steps as a commit but without saving the value.
         */
        @Override public void onAbort() {
            if(baseAlarmSettingsData.mAlarmSettings.lightUseBrightness) {
                brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                brightnessManager.uncontrolBrightness();
            }
        }
    }

}
