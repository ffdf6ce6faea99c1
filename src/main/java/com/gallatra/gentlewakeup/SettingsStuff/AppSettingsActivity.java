/*
 * Hosts the main settings screen, where the activity wraps a preference fragment and the
 * preference listeners edit the fragment's shared baseSettingsData in place. The base activity
 * fills that data from the launching intent or from saved state. The fragment mirrors app-wide
 * display flags in a multi-select list and shows every alarm as a switch row sorted by wake-up
 * time. It opens sub-screens for brightness, weather and single alarms, each with its own request
 * code, and onActivityResult reloads or replaces the shared data when they return. After creation
 * the activity also launches a grant screen whenever Tools reports that one is needed.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsFragment;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.GrantIntentListener;
import com.gallatra.gentlewakeup.Tools.OnUnlockedListener;
import com.gallatra.gentlewakeup.Tools.SendToFriendsResponse;
import com.gallatra.gentlewakeup.Tools.SwitchSettingsPreference;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class AppSettingsActivity extends BaseSettingsActivity {

    /**
     * Request codes for the screens launched from here; the values differ so onActivityResult can
     * tell which screen returned.
     */
    final static int CODE_BRIGHTNESS_SETTINGS = 1;
    final static int SHOW_APP_SETTINGS = 0;
    final static int ASK_WRITE_PERMISSION = 2;
    final static int CODE_WEATHER_SETTINGS = 3;

    final static int SHOW_ALARM_SETTINGS = 4;

    /**
     * Kept so onPostCreate can reach the fragment's baseSettingsData, which addSettingsFragment
     * has already filled from the intent or saved state.
     */
    SettingsFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new SettingsFragment();
        // Must follow super.onCreate; the base class loads the fragment's data before committing
        // the fragment, so the fragment's onCreate already sees filled settings.
        addSettingsFragment(prefFragment,savedInstanceState);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the alarm management and app settings passed to the grant check
        // are already loaded.
        super.onPostCreate(savedInstanceState);
        final Activity activity = this;
        Tools.grantIntentIfUsesAnyDeviceBrightnessNotAllowed(this, prefFragment.baseSettingsData.mAlarmManagement, prefFragment.baseSettingsData.mAppSettings,
                new GrantIntentListener() {
                    @Override
                    public void intentIfNeeded(boolean intentNeeded, Intent grantIntent) {
                        // When Tools reports that no intent is needed, nothing is launched.
                        if(intentNeeded) {
                            // ActivityNotFoundException means no screen on the device handles the
                            // grant intent; it is caught and reported only when
                            // Tools.notifyExceptionFixed() returns true.
                            try {
                                startActivityForResult(grantIntent, ASK_WRITE_PERMISSION);
                            } catch (ActivityNotFoundException ex) {
                                if (Tools.notifyExceptionFixed()) {
                                    Tools.sendExceptionWithAllInfos(activity, new Exception(), "startActivityForResult ACTION_MANAGE_WRITE_SETTINGS", ex.getMessage(), prefFragment.baseSettingsData.mAlarmManagement, prefFragment.baseSettingsData.mAppSettings, false);
                                }
                            }
                        }
                    }
                });

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Preference fragment for the main screen; each listener edits baseSettingsData in place and
     * then calls onAppSettingChanged or updateAlarmList to push the change to the UI.
     */
    public static class SettingsFragment extends BaseSettingsFragment {

        /**
         * about is the category that holds the info entries; it is assigned only when mAppSettings
         * is non-null, and both updateUI and the unlock callback use it.
         */
        PreferenceCategory about;
        Preference unlock;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_settings);

            {
                MultiSelectListPreference clockInfo = (MultiSelectListPreference) findPreference("clockInfo");

                // Each key matches a boolean flag in AppSettings and is in the set exactly when
                // that flag is true; for example, with only showTime and show24hours true the set
                // is {showTime, show24hours}.
                Set<String> clockInfoSet = new HashSet<String>();

                // All wiring below needs mAppSettings; when it is null, the else branch only shows
                // an error dialog and attaches no listener.
                if (baseSettingsData.mAppSettings != null) {

                    if (baseSettingsData.mAppSettings.showDate)
                        clockInfoSet.add("showDate");
                    if (baseSettingsData.mAppSettings.showDayOfWeek)
                        clockInfoSet.add("showDayOfWeek");
                    if (baseSettingsData.mAppSettings.showTime)
                        clockInfoSet.add("showTime");
                    if (baseSettingsData.mAppSettings.showSeconds)
                        clockInfoSet.add("showSeconds");
                    if (baseSettingsData.mAppSettings.show24hours)
                        clockInfoSet.add("show24hours");
                    if (baseSettingsData.mAppSettings.showNextAlarm)
                        clockInfoSet.add("showNextAlarm");
                    if (baseSettingsData.mAppSettings.showNextAlarmStartMinutes)
                        clockInfoSet.add("showNextAlarmStartMinutes");
                    if (baseSettingsData.mAppSettings.osNotification)
                        clockInfoSet.add("osNotification");
                    if (baseSettingsData.mAppSettings.chargingAdvices)
                        clockInfoSet.add("chargingAdvices");

                    clockInfo.setValues(clockInfoSet);
                    // The listener gets the full new selection, so all nine flags are rewritten
                    // and any key missing from the set turns its flag false. Returning true lets
                    // the list keep the new values.
                    clockInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            HashSet<String> s = (HashSet<String>) newValue;
                            baseSettingsData.mAppSettings.showDate = s.contains("showDate");
                            baseSettingsData.mAppSettings.showDayOfWeek = s.contains("showDayOfWeek");
                            baseSettingsData.mAppSettings.showTime = s.contains("showTime");
                            baseSettingsData.mAppSettings.showSeconds = s.contains("showSeconds");
                            baseSettingsData.mAppSettings.show24hours = s.contains("show24hours");
                            baseSettingsData.mAppSettings.showNextAlarm = s.contains("showNextAlarm");
                            baseSettingsData.mAppSettings.showNextAlarmStartMinutes = s.contains("showNextAlarmStartMinutes");
                            baseSettingsData.mAppSettings.osNotification = s.contains("osNotification");
                            baseSettingsData.mAppSettings.chargingAdvices = s.contains("chargingAdvices");

                            onAppSettingChanged();
                            return true;
                        }
                    });

                    // Brightness and weather each open their own screen; on RESULT_OK,
                    // onActivityResult replaces mAppSettings with the serialized copy that screen
                    // returns.
                    Preference brightnessSettings = findPreference("brightnessSettings");
                    brightnessSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            openSubSettings(CODE_BRIGHTNESS_SETTINGS, BrightnessSettingsActivity.class);
                            return true;
                        }
                    });

                    Preference weatherSettings = findPreference("weatherSettings");
                    weatherSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            openSubSettings(CODE_WEATHER_SETTINGS, WeatherSettingsActivity.class);
                            return true;
                        }
                    });


                    about = (PreferenceCategory) findPreference("about");

                    // The link entries each start a view intent for a fixed web address, and the
                    // system picks the app that opens it.
                    Preference facebook = findPreference("facebook");
                    facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://page.example/sample.apps")));
                            return true;
                        }
                    });

                    Preference twitter = findPreference("twitter");
                    twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://feed.example/sample_user")));
                            return true;
                        }
                    });

                    Preference video = findPreference("videoDemo");
                    video.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.demoVideo(context);
                            return true;
                        }
                    });

                    Preference proVersion = findPreference("proVersion");
                    // When hideProButton is set the entry is removed from the about category, so a
                    // listener is attached only when the entry is shown.
                    if (baseSettingsData.mAppSettings.hideProButton)
                        about.removePreference(proVersion);
                    else {
                        proVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                Tools.launchProPageFromFreeVersion(context);
                                return true;
                            }
                        });
                    }

                    Preference moreApps = findPreference("moreApps");
                    moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.moreApps(context);
                            return true;
                        }
                    });

                    Preference recommend = findPreference("recommend");
                    recommend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // sendToFriends reports back through this callback: on failure its
                            // message is shown on a new line below the failure text, and on
                            // success the sent text is shown.
                            SendToFriendsResponse sendToFriendsResponse = new SendToFriendsResponse() {
                                @Override
                                public void onSendToFriendsResponse(boolean success, String msg) {
                                    if (!success)
                                        Tools.showMessage(context.getString(R.string.failed_with_message) + "\n" + msg, context);
                                    else
                                        Tools.showMessage(context.getString(R.string.recommendations_send), context);
                                }
                            };
                            Tools.sendToFriends(context, 1, sendToFriendsResponse, activity);
                            return true;
                        }
                    });

                    Preference feedback = findPreference("feedback");
                    feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // A confirmation dialog comes first. setCancelable(false) stops back
                            // presses and outside taps from closing it, so the user must choose
                            // send or cancel, and cancel, with its null listener, only dismisses
                            // the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.feedback);
                            builder.setMessage(R.string.askSendFeedback);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.sendFeedback,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Tools.sendFeedback(context, baseSettingsData.mAlarmManagement, baseSettingsData.mAppSettings);
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel, null);

                            AlertDialog alert = builder.create();
                            alert.show();
                            return true;
                        }
                    });


                    // unlock is kept as a field so the callback below can remove this same
                    // preference after a successful unlock.
                    unlock = findPreference("unlock");
                    unlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // The entry is removed and the change pushed only when enterUnlockCode
                            // calls onUnlocked; otherwise the screen stays as it is.
                            Tools.enterUnlockCode(context, baseSettingsData.mAppSettings, new OnUnlockedListener() {
                                @Override
                                public void onUnlocked() {
                                    about.removePreference(unlock);
                                    onAppSettingChanged();
                                }
                            });
                            return true;
                        }
                    });

                    // Settings that are already unlocked hide the entry from the start.
                    if (baseSettingsData.mAppSettings.unlocked)
                        about.removePreference(unlock);

                    Preference translation = findPreference("translation");
                    translation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.openTranslationSupport(context);
                            return true;
                        }
                    });

                    // Last step of setup: push the current settings to the UI, then build the
                    // alarm rows, which needs the preference screen already loaded from XML.
                    onAppSettingChanged();
                    updateAlarmList();
                } else {
                    // Without settings the screen stays unwired, and the dialog only offers
                    // sending feedback or cancelling.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Critical Error");
                    builder.setMessage("Error: baseSettingsData.mAppSettings==0!\nThe error happens rarely and the reason is currently unknown. You can support the developer by reporting this issue and describing the steps you did before it happened.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.sendFeedback,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Tools.sendFeedback(context, baseSettingsData.mAlarmManagement, baseSettingsData.mAppSettings);
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Wraps one alarm and its position in alarmSettingsList, then opens the alarm screen with
         * SHOW_ALARM_SETTINGS so that its result reloads the data and rebuilds the list.
         */
        public void showSettingsForAlarm(AlarmSettings alarmSettings, int alarmSettingsIndex){
            BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();

            baseAlarmSettingsData.mAlarmSettings = alarmSettings;
            baseAlarmSettingsData.mAlarmSettingsIndex = alarmSettingsIndex;
            BaseAlarmSettingsFragment.openAlarmSubSettings(this,baseSettingsData,baseAlarmSettingsData, SHOW_ALARM_SETTINGS, AlarmSettingsActivity.class);
        }


        @Override
        public void updateUI() {
            // The title becomes the About text followed by the app name and version from Tools;
            // this needs about, which only onCreate's non-null branch assigns.
            about.setTitle(context.getString(R.string.About)+" "+Tools.getAppNameAndVersion(context, true, baseSettingsData.mAppSettings));
        }

        /**
         * Rebuilds the alarms group from scratch: old rows are removed, one switch row per alarm
         * is added in time order, and an add button goes last.
         */
        public void updateAlarmList() {
            PreferenceGroup alarmsGroup = (PreferenceGroup)getPreferenceScreen().findPreference("alarms");
            alarmsGroup.removeAll();


            // A sorted copy is used so that alarmSettingsList keeps its own order; every index
            // passed on is looked up with indexOf in the original list.
            ArrayList<AlarmSettings> sortedAlarmSettingsList = new ArrayList<>();
            for(AlarmSettings alarmSettingsItem : baseSettingsData.mAlarmManagement.alarmSettingsList){
                sortedAlarmSettingsList.add(alarmSettingsItem);
            }
            // The sort key is hour*100+minute, so 6:59 gives 659 and 7:05 gives 705, and the
            // difference of -46 puts 6:59 first. Collections.sort is stable, so alarms with equal
            // times keep their list order.
            Collections.sort(sortedAlarmSettingsList, new Comparator<AlarmSettings>() {
                @Override
                public int compare(AlarmSettings alarm1, AlarmSettings alarm2) {
                    return (alarm1.wakeUpHour*100+alarm1.wakeUpMinute) - (alarm2.wakeUpHour*100+alarm2.wakeUpMinute);
                }
            });

            for(AlarmSettings alarmSettingsItem : sortedAlarmSettingsList){
                SwitchSettingsPreference alarmSettingsPreference = new SwitchSettingsPreference(context);
                String startMinutesText = "";
                int startMinutes = alarmSettingsItem.getMinStartMinutes();
                // A zero start offset leaves out the bracketed part, so the title is only the
                // time, four spaces and the name.
                if(startMinutes!=0)
                    startMinutesText = "    ("+Tools.getOffsetTimeString(context, startMinutes)+")";
                alarmSettingsPreference.setTitle(Tools.getTimeString(alarmSettingsItem, baseSettingsData.mAppSettings)+startMinutesText+"    "+alarmSettingsItem.name);
                alarmSettingsPreference.setSummary(Tools.getRepeatString(context,alarmSettingsItem,""));
                // The row keeps a reference to its alarm so that the listeners below edit that
                // exact object.
                alarmSettingsPreference.alarmSettings = alarmSettingsItem;
                alarmSettingsPreference.setChecked(alarmSettingsItem.alarmActive);
                // Toggling the switch sets alarmActive and saves the whole alarm management to the
                // shared preferences with a synchronous commit. It then resets skipTimeStamp to 0
                // and passes the alarm and its index to updateAlarmSettings. Returning true lets
                // the switch show the new state.
                alarmSettingsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchSettingsPreference)preference).alarmSettings.alarmActive = (Boolean)newValue;

                        {
                            final SharedPreferences.Editor editor = Tools.getSettings(context).edit();
                            baseSettingsData.mAlarmManagement.putSettings(editor);
                            editor.commit();
                        }

                        baseSettingsData.mAppSettings.skipTimeStamp = 0;

                        BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();
                        baseAlarmSettingsData.mAlarmSettings = ((SwitchSettingsPreference)preference).alarmSettings;
                        baseAlarmSettingsData.mAlarmSettingsIndex = baseSettingsData.mAlarmManagement.alarmSettingsList.indexOf(((SwitchSettingsPreference)preference).alarmSettings);
                        Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);
                        return true;
                    }
                });
                // The settings part of the row opens the alarm screen for that alarm, at its index
                // in the original list.
                alarmSettingsPreference.onSettingsListener = new SwitchSettingsPreference.OnSettingsListener() {
                    @Override
                    public void onSettingsClick(SwitchSettingsPreference switchSettingsPreference) {
                        showSettingsForAlarm(switchSettingsPreference.alarmSettings, baseSettingsData.mAlarmManagement.alarmSettingsList.indexOf(switchSettingsPreference.alarmSettings));
                    }
                };
                alarmsGroup.addPreference(alarmSettingsPreference);
            }

            // The + button creates an alarm, appends it to the list and opens its screen.
            ButtonPreference addSettingsPreference = new ButtonPreference(context, "+", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmSettings alarmSettings;

                    // If alarms exist, the new one copies the first alarm in list order through
                    // cloneForNewAlarm. Otherwise it starts from defaults: localized texts,
                    // vibration off on a device without a vibrator, and the flashlight either off
                    // or bound to the first flash-capable camera.
                    if (baseSettingsData.mAlarmManagement.alarmSettingsList.size()>0) {
                        alarmSettings = baseSettingsData.mAlarmManagement.alarmSettingsList.get(0).cloneForNewAlarm();
                    } else {
                        alarmSettings = new AlarmSettings();
                        alarmSettings.alarmText = context.getString(R.string.tapsun);
                        alarmSettings.snoozeText = context.getString(R.string.snooze_text);
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (!vibrator.hasVibrator())
                            alarmSettings.vibrationActive = false;
                        if (FlashLight.flashSupportingCameras.size() == 0)
                            alarmSettings.lightUseFlashlight = false;
                        else
                            alarmSettings.flashLightCameraId = FlashLight.flashSupportingCameras.get(0).cameraId;
                    }

                    // Whichever way it was made, the alarm's wake-up time starts at the current
                    // local hour and minute; for example, 14:37 gives wakeUpHour 14 and
                    // wakeUpMinute 37.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    alarmSettings.wakeUpHour = calendar.get(Calendar.HOUR_OF_DAY);
                    alarmSettings.wakeUpMinute = calendar.get(Calendar.MINUTE);

                    baseSettingsData.mAlarmManagement.alarmSettingsList.add(alarmSettings);

                    BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();
                    baseAlarmSettingsData.mAlarmSettings = alarmSettings;
                    // The alarm was appended last, so its index is size-1; with 3 alarms before,
                    // the list now holds 4 and the index is 3.
                    baseAlarmSettingsData.mAlarmSettingsIndex = baseSettingsData.mAlarmManagement.alarmSettingsList.size() - 1;

                    Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);

                    showSettingsForAlarm(alarmSettings, baseSettingsData.mAlarmManagement.alarmSettingsList.size()-1);
                }
            } );
            alarmsGroup.addPreference(addSettingsPreference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The share screen's return goes to its waiting response, as BaseSettingsFragment does.
            if (requestCode == RESULT_ACTIVITY_PROVIDER)
                super.onActivityResult(requestCode, resultCode, data);
            // The app settings result is read back whatever the result code.
            if(requestCode==SHOW_APP_SETTINGS) {
                baseSettingsData.fromIntent(data, context);
                onAppSettingChanged();
            }

            // The alarm screen result is read back whatever the result code, and the list is
            // rebuilt because times, names or active flags may have changed.
            if(requestCode==SHOW_ALARM_SETTINGS) {
                baseSettingsData.fromIntent(data, context);
                updateAlarmList();
                onAppSettingChanged();
            }
            else if (resultCode == Activity.RESULT_OK) {
                if(requestCode==CODE_BRIGHTNESS_SETTINGS||requestCode==CODE_WEATHER_SETTINGS) {
                    baseSettingsData.mAppSettings = (AppSettings)data.getSerializableExtra("appSettings");
                    onAppSettingChanged();
                }
            }
            if(requestCode==ASK_WRITE_PERMISSION) {
                // Once the grant screen returns, BrightnessManager checks again whether brightness
                // changes are allowed.
                BrightnessManager.checkAllowed(context);
            }
        }
    }
}
