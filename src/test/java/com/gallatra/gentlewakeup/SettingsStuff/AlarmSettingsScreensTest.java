/*
 * Robolectric tests that drive the alarm screens through the clicks a user makes, then check both
 * what the screens show and what was persisted. openNewAlarm opens the app settings screen, taps
 * the add button on the last row of the "alarms" group and opens the alarm screen from the intent
 * that tap starts. openFromAlarm goes one step further, through an entry of that new alarm.
 * storedAlarm reads the first alarm back from the app's shared settings, so assertions check saved
 * state and not only the preference objects. The UI helpers come from SettingsScreensTest and
 * drain the main looper before returning, so dialogs and started intents can be inspected at once.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.app;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.appSettings;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.choose;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.clearStatics;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.click;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.deviceBrightness;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.idle;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.latestDialog;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.nextStartedTo;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.open;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.pref;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.press;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.previewColor;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.settingsIntent;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.setDeviceBrightness;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.slide;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.tick;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.type;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.twoCameras;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.LightSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.SnoozeSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.SoundSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.VibrationSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import net.lantavik.android.preference.SliderPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm screens, reached as the user reaches them: the "+" row of the app settings adds an
 * alarm and opens it, and its entries open light, sound, vibration and snooze.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsScreensTest {

    /**
     * Runs both before and after each test, so a media player or camera list left in statics by
     * any test of either class cannot reach the next one.
     */
    @Before
    @After
    public void resetStatics() {
        clearStatics();
    }

    /**
     * Adds one alarm exactly as the user does and returns its screen; each call adds another
     * alarm, so call it once per test for storedAlarm to see the new one.
     */
    static AlarmSettingsActivity openNewAlarm(AppSettings appSettings) {
        AppSettingsActivity settings = open(AppSettingsActivity.class, settingsIntent(AppSettingsActivity.class, appSettings));
        PreferenceGroup alarms = (PreferenceGroup) pref(settings, "alarms");
        // The add row is taken to be the last preference of the group, so this depends on that row
        // being appended after all alarm rows.
        Preference plus = alarms.getPreference(alarms.getPreferenceCount() - 1);
        // The preference is not on screen, so its view is built with a throwaway LinearLayout
        // parent; the click on addButton is what adds the alarm and starts its screen.
        plus.getView(null, new LinearLayout(settings)).findViewById(R.id.addButton).performClick();
        // Lets the work the click posted run, so the start of the alarm screen is queued before it
        // is looked for.
        idle();
        // nextStartedTo skips over any other started activities before the alarm screen.
        return open(AlarmSettingsActivity.class, nextStartedTo(AlarmSettingsActivity.class));
    }

    /**
     * key is the preference key on the alarm screen that opens the wanted sub-screen, for example
     * "lightSettings" for LightSettingsActivity.
     */
    static <T extends BaseSettingsActivity> T openFromAlarm(AppSettings appSettings, String key, Class<T> cls) {
        AlarmSettingsActivity alarm = openNewAlarm(appSettings);
        click(alarm, key);
        return open(cls, nextStartedTo(cls));
    }

    /**
     * Builds a new AlarmManagement and loads it from the shared settings, so the result is what
     * was saved, not the screen's copy; null when no alarm is stored, as after a removal.
     */
    static AlarmSettings storedAlarm() {
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.getSettings(Tools.getSettings(app()));
        return alarmManagement.alarmSettingsList.isEmpty() ? null : alarmManagement.alarmSettingsList.get(0);
    }

    @Test
    public void wakeUpTimeRepeatAndNameAreStoredAndShown() {
        // appSettings() turns on 24-hour time, which is why the summary below reads "06:30" with a
        // leading zero.
        AlarmSettingsActivity activity = openNewAlarm(appSettings());

        click(activity, "wakeupTime");
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        // The picker only changes on updateTime; the alarm is stored when the positive button is
        // pressed.
        picker.updateTime(6, 30);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, storedAlarm().wakeUpHour);
        assertEquals(30, storedAlarm().wakeUpMinute);
        assertEquals("06:30", pref(activity, "wakeupTime").getSummary().toString());

        MultiSelectListPreference repeat = (MultiSelectListPreference) pref(activity, "repeat");
        // A new alarm repeats on no day, and an empty set is summarised with the "no" string.
        assertEquals(app().getString(R.string.no), repeat.getSummary().toString());
        // Only Monday and Friday are ticked, so Sunday is checked to stay false as a guard against
        // ticking every day.
        tick(activity, "repeat", "repeatMondays", "repeatFridays");
        AlarmSettings stored = storedAlarm();
        assertTrue(stored.repeatMondays && stored.repeatFridays && !stored.repeatSundays);
        // The summary is expected to match Tools.getRepeatString with "-" as separator for the
        // stored alarm.
        assertEquals(Tools.getRepeatString(app(), stored, "-"), repeat.getSummary().toString());

        type(activity, "alarmName", "Work");
        assertEquals("Work", storedAlarm().name);
        assertEquals("Work", pref(activity, "alarmName").getSummary().toString());
    }

    @Test
    public void maxWakeUpBelowFullIntensityWarnsUntilDisabled() {
        AlarmSettingsActivity activity = openNewAlarm(appSettings());
        ListPreference max = (ListPreference) pref(activity, "maxWakeUpMinutes");

        // The defaults reach full intensity 10 minutes after the wake-up time.
        choose(activity, "maxWakeUpMinutes", "5");
        // Five minutes is below the ten the defaults need, so a warning appears; declining it
        // keeps the old value, 120, both in the list and in storage.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("120", max.getValue());
        assertEquals(120, storedAlarm().maxWakeUpMinutes);

        choose(activity, "maxWakeUpMinutes", "5");
        // Confirming the warning stores 5 and sets the stored flag WarnMaxWakeUpMinutes to false.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, storedAlarm().maxWakeUpMinutes);
        assertFalse(Tools.getSettings(app()).getBoolean("WarnMaxWakeUpMinutes", true));
        assertEquals("The alarm ends by itself after 5 minutes.", max.getSummary().toString());
    }

    @Test
    public void removeAsksThenDeletesTheAlarm() {
        AlarmSettingsActivity activity = openNewAlarm(appSettings());
        // An edit makes the new alarm active and scheduled.
        choose(activity, "maxWakeUpMinutes", "180");
        // The shadow alarm manager lists what was scheduled, so removal can be checked to cancel
        // it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        ButtonPreference remove = null;
        // Walks the top-level preferences and keeps the last ButtonPreference, which is taken to
        // be the remove button.
        for (int i = 0; i < activity.mPrefFragment.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = activity.mPrefFragment.getPreferenceScreen().getPreference(i);
            if (p instanceof ButtonPreference) remove = (ButtonPreference) p;
        }
        // The remove row reuses the addButton view id; its view is built with a throwaway parent
        // as in openNewAlarm.
        remove.getView(null, new LinearLayout(activity)).findViewById(R.id.addButton).performClick();
        idle();
        // The positive button of the confirmation dialog deletes the alarm; the asserts then check
        // storage, the schedule, the screen closing and its result.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(storedAlarm());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
        // The result intent carries no alarmSettings extra, so the caller gets no alarm back to
        // keep.
        assertNull(shadowOf(activity).getResultIntent().getSerializableExtra("alarmSettings"));
    }

    @Test
    public void deviceBrightnessAsksForTheWriteGrantAndAlarmChangesWarnOnce() {
        AppSettings appSettings = appSettings();
        // With this off the alarm light goes through the device brightness, which needs the
        // write-settings grant.
        appSettings.lightUseBrightness = false;
        AlarmSettingsActivity activity = openNewAlarm(appSettings);
        // The user has not granted writing system settings, and the new alarm uses the device
        // brightness.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // Reopening the app settings screen with these settings, while the grant is refused, is
        // what makes it start the grant screen.
        open(AppSettingsActivity.class, settingsIntent(AppSettingsActivity.class, appSettings));
        // The grant screen must be the very next started activity, so nothing else may be queued
        // before it.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // Robolectric does not ignore battery optimisation for the app, and notifications are
        // switched off: one warning each, not one a change.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Two separate changes each pass the checks; the warnings must still show once each, not
        // twice.
        choose(activity, "maxWakeUpMinutes", "180");
        choose(activity, "maxWakeUpMinutes", "240");
        // For each warning title, counts the shown alert dialogs with that title among all dialogs
        // shown in the test; each count must be exactly 1.
        for (int title : new int[] {R.string.tools_alarm_killer_title, R.string.tools_notification_killer_title}) {
            int warnings = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && app().getString(title).equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
                    warnings++;
            assertEquals(app().getString(title), 1, warnings);
        }
    }

    @Test
    public void lockedStartMinutesOpenPremiumAndKeepTheValue() {
        LightSettingsActivity activity = openFromAlarm(appSettings(), "lightSettings", LightSettingsActivity.class);
        ListPreference start = (ListPreference) pref(activity, "lightStartMinutes");
        // A locked option carries the premium note in its title; trim removes the note's
        // surrounding spaces before the contains check.
        assertTrue(start.getTitle().toString().contains(app().getString(R.string.premiumNote).trim()));

        // Minus thirty is a locked choice, so the premium screen opens and the stored value stays
        // at the default of minus twenty.
        choose(activity, "lightStartMinutes", "-30");
        // Throws if the premium screen was never started.
        nextStartedTo(PremiumPreferenceActivity.class);
        assertEquals(-20, storedAlarm().lightStartMinutes);
        assertEquals("-20", start.getValue());
    }

    @Test
    public void finalLightSliderPreviewsAndCameraChoiceIsStored() {
        // Gives the camera list a front camera "1" for the camera choice at the end.
        twoCameras();
        // setDeviceBrightness switches to manual mode at 100; the next line then turns automatic
        // mode back on, so commit can be checked to restore it.
        setDeviceBrightness(100);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        LightSettingsActivity activity = openFromAlarm(appSettings(), "lightSettings", LightSettingsActivity.class);

        SliderPreference light = (SliderPreference) pref(activity, "lightFinalAlpha");
        // Opening the slider dialog previews the saved full light: a white preview and device
        // brightness 255.
        click(activity, "lightFinalAlpha");
        assertEquals(Color.rgb(255, 255, 255), previewColor(light));
        assertEquals(255, deviceBrightness());
        // Half the slider previews grey 127 and sets device brightness 127 while the dialog is
        // open.
        slide(activity, "lightFinalAlpha", 0.5f);
        assertEquals(Color.rgb(127, 127, 127), previewColor(light));
        assertEquals(127, deviceBrightness());
        // Committing stores alpha 0.5 and brightness 128, then gives back the device brightness of
        // 100 and automatic mode.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5f, storedAlarm().lightFinalAlpha, 0.001f);
        assertEquals(128, storedAlarm().lightFinalBrightness);
        assertEquals(100, deviceBrightness());
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals("50 %", light.getSummary().toString());
        // The snooze light too gives the automatic brightness back on commit.
        click(activity, "snoozeAlpha");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // Camera "1" is the front camera from twoCameras, so the summary shows the front name.
        choose(activity, "flashLightCameraId", "1");
        assertEquals("1", storedAlarm().flashLightCameraId);
        assertEquals(app().getString(R.string.front), pref(activity, "flashLightCameraId").getSummary().toString());
    }

    @Test
    public void volumeSliderPlaysTheTestSoundAndLockedChoicesOpenPremium() {
        // Every media source is reported as 1500 ms long, so the shadow media player can prepare
        // and play the test sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        SoundSettingsActivity activity = openFromAlarm(appSettings(), "soundSettings", SoundSettingsActivity.class);
        // Moving the volume slider plays the test sound at the slider's level, 0.3 on the left
        // channel.
        slide(activity, "soundFinalVolume", 0.3f);
        assertTrue(SoundManager.mediaPlayer.isPlaying());
        assertEquals(0.3f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001f);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.3f, storedAlarm().soundFinalVolume, 0.001f);

        // A locked switch or melody opens the premium screen and keeps the old value; a melody
        // plays once first.
        click(activity, "soundForceSpeakers");
        nextStartedTo(PremiumPreferenceActivity.class);
        // The locked switch stays off both in storage and on screen.
        assertFalse(storedAlarm().soundForceSpeakers);
        assertFalse(((SwitchPreference) pref(activity, "soundForceSpeakers")).isChecked());
        ListPreference sound = (ListPreference) pref(activity, "soundProvider0");
        String note = app().getString(R.string.premiumNote);
        // Locked melodies get the premium note appended to their entry; free ones such as "birds"
        // keep their plain name.
        assertEquals("Chimes" + note, sound.getEntries()[sound.findIndexOfValue("chimes")].toString());
        assertEquals("Birds", sound.getEntries()[sound.findIndexOfValue("birds")].toString());

        // Choosing a locked melody plays it, then opens the premium screen, leaving "birds" as
        // value, summary and stored name.
        choose(activity, "soundProvider0", "chimes");
        assertTrue(SoundManager.mediaPlayer.isPlaying());
        nextStartedTo(PremiumPreferenceActivity.class);
        assertEquals("birds", storedAlarm().soundInternalName[0]);
        assertEquals("birds", sound.getValue());
        assertEquals("Birds", sound.getSummary().toString());
        // Leaving the screen releases the player and clears SoundManager.mediaPlayer.
        activity.onBackPressed();
        assertNull(SoundManager.mediaPlayer);
    }

    @Test
    public void ownMediaAsksForStorageThenTakesThePickedTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // A content address for a song picked from the device's media.
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // Registers a title for that source, so the summary can show "Morning song" after the
        // pick.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), song),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning song");
        SoundSettingsActivity activity = openFromAlarm(appSettings(), "soundSettings", SoundSettingsActivity.class);

        // Choosing "select" for slot 1 first requests storage reading, before any picker starts.
        choose(activity, "soundProvider1", "select");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is given by calling the activity's result handler directly, with the request's
        // own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after the grant is the pick screen started.
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Delivers the picked song to the activity as the pick screen's result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        idle();
        AlarmSettings stored = storedAlarm();
        assertEquals(AlarmSettings.SoundProviderType.EXTERN, stored.soundProviderType[1]);
        assertEquals(song.toString(), stored.soundExternalName[1]);
        assertEquals("Morning song", pref(activity, "soundProvider1").getSummary().toString());
        // Slot 0 keeps its internal melody; only slot 1 turns external.
        assertEquals("birds", stored.soundInternalName[0]);
    }

    @Test
    public void vibrationChoicesAreStoredShownAndPreviewed() {
        VibrationSettingsActivity activity = openFromAlarm(appSettings(), "vibrationSettings", VibrationSettingsActivity.class);
        // The shadow vibrator records the last pattern and length, which the previews set.
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        choose(activity, "vibrationStartIntervalSeconds", "3");
        assertEquals(3, storedAlarm().vibrationStartIntervalSeconds);
        assertEquals("Every 3 seconds", pref(activity, "vibrationStartIntervalSeconds").getSummary().toString());
        // Every 3 seconds gives a pattern of a 50 ms pulse, a 3000 ms pause and another 50 ms
        // pulse.
        assertArrayEquals(new long[] {0, 50, 3000, 50}, vibrator.getPattern());

        choose(activity, "vibrationFinalLengthMilliseconds", "1000");
        assertEquals(1000, storedAlarm().vibrationFinalLengthMilliseconds);
        // The final length is previewed as a single vibration of 1000 ms.
        assertEquals(1000, vibrator.getMilliseconds());

        // The new alarm vibrates, so this click turns vibration off and disables the settings that
        // depend on it.
        click(activity, "vibrationActive");
        assertFalse(storedAlarm().vibrationActive);
        assertFalse(pref(activity, "vibrationStartIntervalSeconds").isEnabled());
    }

    @Test
    public void snoozeChoicesAreStoredAndShown() {
        SnoozeSettingsActivity activity = openFromAlarm(appSettings(), "snoozeSettings", SnoozeSettingsActivity.class);

        // Thirty minutes is stored as a number and shown as "30 minutes".
        choose(activity, "snoozePossibleMinutes", "30");
        assertEquals(30, storedAlarm().snoozePossibleMinutes);
        assertEquals("30 minutes", pref(activity, "snoozePossibleMinutes").getSummary().toString());

        type(activity, "snoozeText", "Later");
        assertEquals("Later", storedAlarm().snoozeText);
        assertEquals("Later", pref(activity, "snoozeText").getSummary().toString());

        // Snoozing is on for a new alarm; this click turns it off and disables the snooze length.
        click(activity, "snoozePossible");
        assertFalse(storedAlarm().snoozePossible);
        assertFalse(pref(activity, "snoozeLengthMinutes").isEnabled());
    }
}
