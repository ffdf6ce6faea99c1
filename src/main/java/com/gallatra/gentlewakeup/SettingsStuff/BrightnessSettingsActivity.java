/*
 * Builds a settings screen for display alpha levels, use of device brightness, a night-mode switch
 * and the flashlight camera. The activity adds a BrightnessFragment and hands it a
 * BrightnessManager. The fragment ties each preference to a field of mAppSettings, and every
 * committed change goes through onAppSettingChanged, which saves and calls updateUI to refresh the
 * summaries. Alpha sliders move over 0..1 while the stored alpha spans 0.1..1, converted in both
 * directions. The lightAlpha and offAlpha sliders can also drive device brightness: a click stores
 * the current level and takes control, dragging previews, and commit or abort restore the stored
 * level and release control.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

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
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

/**
 * Hosts a single BrightnessFragment, and the base activity's addSettingsFragment also receives the
 * saved state.
 */
public class BrightnessSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrightnessFragment prefFragment = new BrightnessFragment();
        addSettingsFragment(prefFragment, savedInstanceState);
        // This is assigned after the fragment is added; the fragment's onCreate never touches
        // brightnessManager, and only listeners fired by user input do.
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(), this);
    }

    /**
     * Edits the brightness-related fields of baseSettingsData.mAppSettings, which must already be
     * filled before onCreate reads them.
     */
    public static class BrightnessFragment extends BaseSettingsFragment {

        public BrightnessManager brightnessManager;

        /**
         * These are found by key in onCreate and used by the listeners and updateUI, so each key
         * must exist in pref_brightness or the calls on a null preference fail. flashLightCameraId
         * is set to null when the list is removed.
         */
        SliderPreference lightAlpha;
        SliderPreference offAlpha;
        ListPreference flashLightCameraId;
        SliderPreference infoAlpha;
        SliderPreference infoAlphaNightMode;
        SliderPreference infoAlphaWakeupShow;
        SliderPreference infoAlphaNightModeMoon;

        SwitchPreference lightUseBrightness;

        SwitchPreference nightModeScreenSaver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_brightness);

            // Slider position 0..1 maps to alpha 0.1..1
            infoAlpha = (SliderPreference) findPreference("infoAlpha");
            // Alpha 0.55 sets the slider to (0.55 - 0.1) / 0.9 = 0.5, and alpha 1 sets it to 1.
            infoAlpha.setValue((baseSettingsData.mAppSettings.infoAlpha - 0.1F) / 0.9F);
            // Dragging changes only the preview's alpha; nothing is stored until the change
            // listener runs.
            infoAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlpha.view.setAlpha(progress * 0.9F + 0.1F);
                }

                @Override
                public void onAbort() {
                }
            };
            // Commit maps progress back to alpha: 0.5 becomes 0.5 * 0.9 + 0.1 = 0.55, which
            // onAppSettingChanged then saves and shows.
            infoAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.infoAlpha = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    onAppSettingChanged();
                    // Returning true lets the preference keep the new value.
                    return true;
                }
            });
            // The preview starts at the stored alpha, the same value the slider position was set
            // from.
            infoAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlpha.view.setAlpha(baseSettingsData.mAppSettings.infoAlpha);
                    return true;
                }
            });

            // Same pattern as infoAlpha, for the night-mode alpha.
            infoAlphaNightMode = (SliderPreference) findPreference("infoAlphaNightMode");
            infoAlphaNightMode.setValue((baseSettingsData.mAppSettings.infoAlphaNightMode - 0.1F) / 0.9F);
            infoAlphaNightMode.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaNightMode.view.setAlpha(progress * 0.9F + 0.1F);
                }

                @Override
                public void onAbort() {
                }
            };
            infoAlphaNightMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.infoAlphaNightMode = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    onAppSettingChanged();
                    return true;
                }
            });
            infoAlphaNightMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaNightMode.view.setAlpha(baseSettingsData.mAppSettings.infoAlphaNightMode);
                    return true;
                }
            });

            // Same pattern again, for infoAlphaNightModeMoon.
            infoAlphaNightModeMoon = (SliderPreference) findPreference("infoAlphaNightModeMoon");
            infoAlphaNightModeMoon.setValue((baseSettingsData.mAppSettings.infoAlphaNightModeMoon - 0.1F) / 0.9F);
            infoAlphaNightModeMoon.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaNightModeMoon.view.setAlpha(progress * 0.9F + 0.1F);
                }

                @Override
                public void onAbort() {
                }
            };
            infoAlphaNightModeMoon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.infoAlphaNightModeMoon = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    onAppSettingChanged();
                    return true;
                }
            });
            infoAlphaNightModeMoon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaNightModeMoon.view.setAlpha(baseSettingsData.mAppSettings.infoAlphaNightModeMoon);
                    return true;
                }
            });

            // Same pattern again, for infoAlphaWakeupShow.
            infoAlphaWakeupShow = (SliderPreference) findPreference("infoAlphaWakeupShow");
            infoAlphaWakeupShow.setValue((baseSettingsData.mAppSettings.infoAlphaWakeupShow - 0.1F) / 0.9F);
            infoAlphaWakeupShow.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaWakeupShow.view.setAlpha(progress * 0.9F + 0.1F);
                }

                @Override
                public void onAbort() {
                }
            };
            infoAlphaWakeupShow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.infoAlphaWakeupShow = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    onAppSettingChanged();
                    return true;
                }
            });
            infoAlphaWakeupShow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaWakeupShow.view.setAlpha(baseSettingsData.mAppSettings.infoAlphaWakeupShow);
                    return true;
                }
            });

            // Same slider mapping as the info alphas, but the preview is a grey background, and it
            // may also drive device brightness.
            lightAlpha = (SliderPreference) findPreference("lightAlpha");
            lightAlpha.setValue((baseSettingsData.mAppSettings.lightAlpha - 0.1F) / 0.9F);
            lightAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    // Progress 0 gives 0.1 * 255 = 25.5, cast down to grey 25, and progress 1
                    // gives 255.
                    int grey = (int) ((progress * 0.9F + 0.1F) * 255.0);
                    view.setBackgroundColor(Color.rgb(grey, grey, grey));
                    // The flag is read on each move, so the device follows the slider only while
                    // lightUseBrightness is set.
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(grey);
                    }
                }

                @Override
                public void onAbort() {
                    // Abort hands the level from getStoredBrightness back to the device and
                    // releases control, as commit does.
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                }
            };
            lightAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.lightAlpha = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    // lightBrightness is rounded from raw progress, not from alpha: progress 0.5
                    // stores Math.round(127.5) = 128, while dragging there sent grey 140.
                    baseSettingsData.mAppSettings.lightBrightness = (int) Math.round(((Float) newValue).floatValue() * 255.0);
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        // After commit, the device returns to the brightness saved when the slider
                        // was opened, and control is released as on abort.
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                    onAppSettingChanged();
                    return true;
                }
            });
            lightAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The slider's own mapping: alpha 0.55 previews grey 140, as progress 0.5 does.
                    int grey = (int) (baseSettingsData.mAppSettings.lightAlpha * 255.0);
                    lightAlpha.view.setBackgroundColor(Color.rgb(grey, grey, grey));
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        // Only a click starts brightness control; the restore-and-release in
                        // commit and abort expects this to have run first.
                        brightnessManager.storeAndControlBrightness();
                        // The preview starts at the saved lightBrightness, which is on the raw
                        // 0..255 progress scale, for example 128 for progress 0.5.
                        brightnessManager.setBrightness(baseSettingsData.mAppSettings.lightBrightness);
                    }
                    return true;
                }
            });

            // Same as lightAlpha, for offAlpha and offBrightness.
            offAlpha = (SliderPreference) findPreference("offAlpha");
            offAlpha.setValue((baseSettingsData.mAppSettings.offAlpha - 0.1F) / 0.9F);
            offAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    // This is computed in double rather than float: progress 0.2 gives (0.18 +
                    // 0.1) * 255 = 71.4, grey 71.
                    int grey = (int) ((progress * 0.9 + 0.1) * 255.0);
                    view.setBackgroundColor(Color.rgb(grey, grey, grey));
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(grey);
                    }
                }

                @Override
                public void onAbort() {
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                }
            };
            offAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.offAlpha = ((Float) newValue).floatValue() * 0.9F + 0.1F;
                    // Rounded from raw progress like lightBrightness: progress 0.2 stores
                    // Math.round(51.0) = 51.
                    baseSettingsData.mAppSettings.offBrightness = (int) Math.round(((Float) newValue).floatValue() * 255.0);
                    // As for lightAlpha: back to the brightness saved on click, and control released.
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                    onAppSettingChanged();
                    return true;
                }
            });
            offAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The preview grey comes from the stored alpha: 0.28 gives (int) 71.4 = 71.
                    int grey = (int) (baseSettingsData.mAppSettings.offAlpha * 255.0);
                    offAlpha.view.setBackgroundColor(Color.rgb(grey, grey, grey));
                    // The slider previews device brightness, so the current one is stored first.
                    if (baseSettingsData.mAppSettings.lightUseBrightness) {
                        brightnessManager.storeAndControlBrightness();
                        // Previews the saved offBrightness, on the raw progress scale.
                        brightnessManager.setBrightness(baseSettingsData.mAppSettings.offBrightness);
                    }
                    return true;
                }
            });

            // The switch only saves the flag; each brightness branch in the slider listeners reads
            // it when it runs, and updateUI rewrites this switch's summary to match.
            lightUseBrightness = (SwitchPreference) findPreference("lightUseBrightness");
            lightUseBrightness.setChecked(baseSettingsData.mAppSettings.lightUseBrightness);
            lightUseBrightness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The switch value arrives as a Boolean and is unboxed here.
                    baseSettingsData.mAppSettings.lightUseBrightness = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // This is only stored here; nothing else on this screen reads nightModeScreenSaver.
            nightModeScreenSaver = (SwitchPreference) findPreference("nightModeScreenSaver");
            nightModeScreenSaver.setChecked(baseSettingsData.mAppSettings.nightModeScreenSaver);
            nightModeScreenSaver.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeScreenSaver = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            flashLightCameraId = (ListPreference) findPreference("flashLightCameraId");
            // With zero or one flash camera there is nothing to choose, so the list is removed and
            // the field set to null, which updateUI checks before setting a summary.
            if (FlashLight.flashSupportingCameras.size() <= 1) {
                getPreferenceScreen().removePreference(flashLightCameraId);
                flashLightCameraId = null;
            } else {
                ArrayList<String> flashLightCameraEntries = new ArrayList<>();
                ArrayList<String> flashLightCameraEntryValues = new ArrayList<>();
                // Names become the shown entries and ids the stored values, added in the same
                // order so that each index pairs a name with its id.
                for (FlashLightInfo flashLightInfo : FlashLight.flashSupportingCameras) {
                    flashLightCameraEntries.add(flashLightInfo.cameraName);
                    flashLightCameraEntryValues.add(flashLightInfo.cameraId);
                }
                // toArray with an exactly sized array fills that array and returns it as
                // CharSequence[], the type ListPreference takes.
                flashLightCameraId.setEntries(flashLightCameraEntries.toArray(new CharSequence[flashLightCameraEntries.size()]));
                flashLightCameraId.setEntryValues(flashLightCameraEntryValues.toArray(new CharSequence[flashLightCameraEntryValues.size()]));
                // Selects the stored camera id among the values just set.
                flashLightCameraId.setValue(baseSettingsData.mAppSettings.flashLightCameraId);
                flashLightCameraId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The chosen value is one of the cameraId strings the entry values were
                        // built from.
                        baseSettingsData.mAppSettings.flashLightCameraId = (String) newValue;
                        onAppSettingChanged();
                        return true;
                    }
                });
            }

            // Run once here so that the summaries show the loaded values before any change.
            updateUI();
        }

        @Override
        public void updateUI() {
            // Each summary is the stored alpha as a whole percent: 0.55 becomes 55.0 and prints as
            // "55 %", and the lowest alpha, 0.1, prints as "10 %".
            infoAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.infoAlpha * 100));
            infoAlphaNightMode.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.infoAlphaNightMode * 100));
            infoAlphaNightModeMoon.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.infoAlphaNightModeMoon * 100));
            infoAlphaWakeupShow.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.infoAlphaWakeupShow * 100));
            lightAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.lightAlpha * 100));
            offAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.offAlpha * 100));

            // The summary is the label plus a second line chosen by lightUseBrightness, so it
            // changes each time the switch is saved.
            String usage = context.getString(R.string.useDeviceBrightness) + ".\n";
            if (baseSettingsData.mAppSettings.lightUseBrightness) {
                usage += context.getString(R.string.max_brightness_possible);
            } else {
                usage += context.getString(R.string.only_current_brightness);
            }
            lightUseBrightness.setSummary(usage);

            if (flashLightCameraId != null) {
                // Shows the camera name for the stored id, looked up by Tools.entryForValue across
                // the entries and values set in onCreate.
                flashLightCameraId.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.flashLightCameraId, flashLightCameraId.getEntries(), flashLightCameraId.getEntryValues()));
            }
        }
    }
}
