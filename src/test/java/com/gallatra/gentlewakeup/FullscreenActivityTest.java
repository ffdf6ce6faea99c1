/*
 * Robolectric tests of FullscreenActivity in a simulated device. clearStatics and setUp reset the
 * app's static player and camera list and give manual brightness 100, two back cameras with a
 * flash on ids "0" and "1", and media info for any sound source. Helpers store app and alarm
 * settings in the app's preferences before launch() builds the activity through create, start and
 * resume; saveDueAlarm also stores the next-alarm keys, so the launched activity is already in its
 * alarm run. Time moves only through tick(time) with computed instants, and the results are read
 * from the light colour, system brightness, torch modes, player and vibrator through shadows.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;

import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * The main screen as the launcher and the alarm open it. The alarm run is stepped through by
 * handing tick() the times to look at.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * One minute in milliseconds, the unit the alarm settings count in.
     */
    static final long MINUTE = 60000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() throws Exception {
        // Also run first, so statics left by any earlier test in the same process are cleared
        // before this test's host is set up.
        clearStatics();
        // A device in manual brightness at 100, with two back cameras with a flash.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // Two cameras, so the flashlight test can check that only the chosen id is switched.
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
            shadowBack.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(cameraManager()).addCamera(id, back);
            // Sets a known starting torch state, so later getTorchMode checks read false rather
            // than an unset mode.
            cameraManager().setTorchMode(id, false);
        }
        // The host's media player knows every bundled melody.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void clearStatics() {
        // The player and the camera list are static in the app's classes, which outlive each
        // test's host.
        if (SoundManager.mediaPlayer != null)
            SoundManager.mediaPlayer.release();
        // Set to null after release, so the next start builds a new player and a released one is
        // never reused.
        SoundManager.mediaPlayer = null;
        // Cleared so the camera list is rebuilt from this test's simulated cameras.
        FlashLight.flashSupportingCameras.clear();
    }

    static CameraManager cameraManager() {
        return (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
    }

    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    static int brightness() {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * The light view's background is a plain colour; tests compare it with grey(level), where a
     * level of 255 times the light fraction gives the expected value.
     */
    static int light(FullscreenActivity activity) {
        return ((ColorDrawable) activity.mLight.getBackground()).getColor();
    }

    static int grey(int level) {
        return Color.rgb(level, level, level);
    }

    /**
     * The resource id the sun image was made from, which tells the sun drawable from the moon.
     */
    static int drawable(FullscreenActivity activity) {
        return shadowOf(activity.mSun.getDrawable()).getCreatedFromResId();
    }

    static void saveAppSettings(AppSettings appSettings) {
        Tools.saveAppSettings(app(), appSettings);
    }

    /** Stores the alarm list as the settings screens do. */
    static void saveAlarm(AlarmSettings alarm) {
        // Only an active alarm is scheduled and run, so every stored alarm is made active.
        alarm.alarmActive = true;
        // A fresh list holds just this alarm, at index 0, which saveDueAlarm's next-alarm index
        // points to.
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.alarmSettingsList.add(alarm);
        SharedPreferences.Editor editor = Tools.getSettings(app()).edit();
        // Written with the same putSettings the app uses, so the activity reads it back as it
        // would a user's alarm.
        alarmManagement.putSettings(editor);
        editor.commit();
    }

    /**
     * Stores the alarm with its wake-up time at the current minute, saved as the next alarm as its
     * scheduling did, so that its run is due now. Returns the wake-up time.
     */
    static long saveDueAlarm(AlarmSettings alarm) {
        // Seconds and milliseconds are dropped so the stored hour and minute describe exactly the
        // instant returned.
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);
        alarm.wakeUpHour = wakeUp.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = wakeUp.get(Calendar.MINUTE);
        saveAlarm(alarm);
        // The start time lies getMinStartMinutes minutes from the wake-up time, so a negative
        // minimum puts it before; with both keys stored, launch finds the run already due.
        Tools.getSettings(app()).edit()
                .putInt(Tools.KEY_NEXT_ALARM_INDEX, 0)
                .putLong(Tools.KEY_NEXT_ALARM_START_TIME, wakeUp.getTimeInMillis() + alarm.getMinStartMinutes() * MINUTE)
                .putLong(Tools.KEY_NEXT_ALARM_WAKEUP_TIME, wakeUp.getTimeInMillis())
                .commit();
        return wakeUp.getTimeInMillis();
    }

    static FullscreenActivity launch() {
        // The launcher intent is how the app is opened by hand; setup() runs create, start and
        // resume before the activity is handed back.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), FullscreenActivity.class);
        return Robolectric.buildActivity(FullscreenActivity.class, launcher).setup().get();
    }

    @Test
    public void startShowsTheCurrentTimeAndSchedulesTheNextAlarm() {
        // Fixed to 24 hours so the first info line can be compared with an HH:mm format.
        ShadowSettings.set24HourTimeFormat(true);
        saveAlarm(new AlarmSettings());
        long before = System.currentTimeMillis();
        FullscreenActivity activity = launch();
        long after = System.currentTimeMillis();

        // Only the first line of the info is the time; the rest depend on other settings.
        String time = activity.mInfo.getText().toString().split("\n")[0];
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // The minute may turn between before and after, so either reading is accepted.
        assertTrue(time, time.equals(format.format(new Date(before))) || time.equals(format.format(new Date(after))));
        // Starting the activity schedules the alarm's run with the system, at the wake-up start
        // time the activity computed.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(activity.mData.mFullscreenSettings.wakeUpStartTime, scheduled.triggerAtTime);
        assertTrue(scheduled.triggerAtTime > before);
    }

    @Test
    public void clockInfoShowsTheChosenParts() {
        AppSettings appSettings = new AppSettings(app());
        appSettings.show24hours = false;
        appSettings.showSeconds = true;
        appSettings.textColor = Color.argb(200, 0, 255, 0);
        appSettings.infoAlphaNightMode = 0.3f;
        saveAppSettings(appSettings);
        saveAlarm(new AlarmSettings());
        FullscreenActivity activity = launch();
        Calendar calendar = Calendar.getInstance();
        // A Tuesday before the saved alarm's start, so the tick takes the clock's path.
        calendar.set(2020, Calendar.JANUARY, 14, 13, 5, 9);

        // The tick's own time is shown, not the device clock, which makes the text fixed.
        activity.tick(calendar.getTimeInMillis());
        String[] lines = activity.mInfo.getText().toString().split("\n");
        // 13:05:09 in 12-hour form with seconds, since show24hours is false and showSeconds true.
        assertEquals("1:05:09 PM", lines[0]);
        assertEquals("Tuesday", lines[1]);
        assertEquals(DateFormat.getDateInstance().format(calendar.getTime()), lines[2]);
        // The default alarm's line, built by the activity, with its wake-up time and offset at the
        // end.
        assertTrue(lines[3], lines[3].startsWith("Next alarm: ") && lines[3].endsWith(" 7:00 AM (-20 min)"));
        // Shown because no charger has been reported yet.
        assertEquals(app().getString(R.string.main_charging_advice), lines[4]);
        assertEquals(appSettings.textColor, activity.mInfo.getCurrentTextColor());
        assertEquals(0.3f, activity.mInfo.getAlpha(), 0.001);

        // Charging, the advice goes; in 24 hours without seconds the time reads so.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        activity.mData.mAppSettings.show24hours = true;
        activity.mData.mAppSettings.showSeconds = false;
        activity.tick(calendar.getTimeInMillis());
        lines = activity.mInfo.getText().toString().split("\n");
        assertEquals("13:05", lines[0]);
        // Time, day, date and next alarm remain: four lines once the advice is gone.
        assertEquals(4, lines.length);
    }

    @Test
    public void sunSwitchesTheLampAndNightMode() {
        FullscreenActivity activity = launch();
        // Night mode: the off light, the moon, the info dimmed and moving each minute.
        long now = activity.mLastTick;
        // The off light is half of full, which gives grey 127.
        assertEquals(grey(127), light(activity));
        assertEquals(R.drawable.moon, drawable(activity));
        assertEquals(0.5f, activity.mSun.getAlpha(), 0.001);
        assertEquals(0.25f, activity.mInfo.getAlpha(), 0.001);
        float[] place = {activity.mInfo.getTranslationX(), activity.mInfo.getTranslationY()};
        now += MINUTE;
        // One minute on, the night-mode info must have moved, which keeps it from resting on one
        // spot.
        activity.tick(now);
        assertFalse(Arrays.equals(place, new float[]{activity.mInfo.getTranslationX(), activity.mInfo.getTranslationY()}));

        // The lamp rises to lightAlpha and lightBrightness within rampLampSpeed (6) seconds.
        activity.mSun.performClick();
        // Three seconds is half the six-second ramp, so the light is half way from grey 127 to
        // 255, that is 191.
        activity.tick(now + 3000);
        assertEquals(grey(191), light(activity));
        assertEquals(178, brightness());
        activity.tick(now + 6000);
        // At six seconds the ramp is done: full light, the sun image, brighter info and the info
        // back at its rest place.
        assertEquals(grey(255), light(activity));
        assertEquals(255, brightness());
        assertEquals(R.drawable.sun, drawable(activity));
        assertEquals(0.5f, activity.mInfo.getAlpha(), 0.001);
        assertEquals(0f, activity.mInfo.getTranslationY(), 0.001);

        // A long press switches the flashlight of the chosen camera.
        activity.mData.mAppSettings.flashLightCameraId = "1";
        activity.mSun.performLongClick();
        assertTrue(shadowOf(cameraManager()).getTorchMode("1"));
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        // A second long press switches the same camera off again.
        activity.mSun.performLongClick();
        assertFalse(shadowOf(cameraManager()).getTorchMode("1"));

        // A second click starts the ramp down from the time of the last tick.
        activity.mSun.performClick();
        // Six seconds after that click the lamp is back at its off levels: grey 127 and brightness
        // 10.
        activity.tick(now + 12000);
        assertEquals(grey(127), light(activity));
        assertEquals(10, brightness());
        assertEquals(R.drawable.moon, drawable(activity));
    }

    @Test
    public void settingsButtonOpensAppSettingsAndItsResultIsApplied() {
        saveAlarm(new AlarmSettings());
        FullscreenActivity activity = launch();
        // The settings button opens AppSettingsActivity for a result, which the test then plays
        // out by hand.
        activity.mSettings.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsActivity.class.getName(), request.intent.getComponent().getClassName());

        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, request.intent).setup().get();
        // The clock info choice as its dialog hands it on: time in 24 hours with seconds only.
        Preference clockInfo = settings.mPrefFragment.findPreference("clockInfo");
        // The listener is called directly with the set of chosen parts, as the dialog would hand
        // it on.
        clockInfo.getOnPreferenceChangeListener().onPreferenceChange(clockInfo,
                new HashSet<>(Arrays.asList("showTime", "showSeconds", "show24hours")));
        // Going back finishes the settings screen with its result intent.
        settings.onBackPressed();
        // The schedule made at the start is taken away, so that only the new one is left.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        while (alarms.getNextScheduledAlarm() != null) ;
        // The settings screen's result is fed back to the main activity as if the system returned
        // it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        // With only time, seconds and 24 hours chosen, the info is a single HH:mm:ss line for the
        // last tick.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(activity.mLastTick)), activity.mInfo.getText());
        assertEquals(activity.mData.mFullscreenSettings.wakeUpStartTime, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmRunRampsLightBrightnessFlashlightSoundAndVibration() {
        AlarmSettings alarm = new AlarmSettings();
        // The light starts five minutes before wake-up and ramps for ten, so it is full five
        // minutes after wake-up.
        alarm.lightStartMinutes = -5;
        alarm.lightRampDurationMinutes = 10;
        alarm.alarmText = "Wake up";
        alarm.showInfo = false;
        long wakeUp = saveDueAlarm(alarm);
        FullscreenActivity activity = launch();
        // During a run the settings button is hidden.
        assertEquals(View.GONE, activity.mSettings.getVisibility());

        // 2.5 minutes after wake-up is 7.5 of the light's 10 ramp minutes, three quarters of the
        // way.
        activity.tick(wakeUp + 150000);
        assertEquals("Wake up", activity.mInfo.getText().toString());
        // Light and brightness at 3/4 of their ramp, from the off levels (0.5 and 10).
        assertEquals(grey(223), light(activity));
        assertEquals(194, brightness());
        // Off at 2.5 minutes and on at 7.5 minutes, so the flashlight's start lies between the two
        // ticks.
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        // Sound half way: volume 0.5 of the system's 15 steps.
        assertEquals(R.raw.birds, shadowOf(SoundManager.mediaPlayer).getSourceResId());
        assertEquals(0.5f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);
        // Half of the music stream's 15 steps is 7.5, and the test expects 7.
        assertEquals(7, ((android.media.AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertFalse(vibrator().isVibrating());

        // 7.5 minutes after wake-up the light ramp, which ended at 5, is full.
        activity.tick(wakeUp + 450000);
        assertEquals(grey(255), light(activity));
        assertEquals(255, brightness());
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
        assertEquals(1f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);
        // Vibration half way: 50 to 2000 ms gives 1025 ms.
        assertTrue(vibrator().isVibrating());
        assertEquals(1025, vibrator().getMilliseconds());
    }

    @Test
    public void snoozeQuietsAndDimsThenRisesWithTheSecondSound() {
        AlarmSettings alarm = new AlarmSettings();
        alarm.lightStartMinutes = -5;
        // The light starts five minutes early and is full at wake-up, so at two minutes after it
        // the flashlight is already on.
        alarm.lightRampDurationMinutes = 5;
        alarm.vibrationStartMinutes = 0;
        alarm.soundStartMinutes = 8;
        alarm.snoozeText = "Later";
        // Index 1 is the sound played after a snooze.
        alarm.soundInternalName[1] = "bells";
        long wakeUp = saveDueAlarm(alarm);
        FullscreenActivity activity = launch();
        activity.tick(wakeUp + 2 * MINUTE);
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
        assertEquals(View.VISIBLE, activity.mSnooze.getVisibility());
        assertEquals("Later", activity.mSnooze.getText().toString());

        // Five minutes of quiet at the snooze light (0.3) and brightness (76).
        activity.mSnooze.performClick();
        // The brightness moves at most lightMaxChangeSpeed (8) a second.
        activity.tick(wakeUp + 2 * MINUTE + 1000);
        assertEquals(247, brightness());
        // A minute after the snooze, sound, vibration and flashlight are off, and the light and
        // brightness have reached the snooze levels; 0.3 of 255 is 76.5, expected as grey 76.
        activity.tick(wakeUp + 3 * MINUTE);
        assertFalse(activity.mSoundManager.isPlaying());
        assertTrue(vibrator().isCancelled());
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        // The snooze button stays hidden while the snooze lasts.
        assertEquals(View.GONE, activity.mSnooze.getVisibility());
        assertEquals(grey(76), light(activity));
        assertEquals(76, brightness());
        // A snooze before the sound's start (8) does not bring the sound forward.
        activity.tick(wakeUp + 7 * MINUTE + 30000);
        assertFalse(activity.mSoundManager.isPlaying());

        // Then half way up over rampDurationMinutesAfterSnooze, with the second sound.
        activity.tick(wakeUp + 9 * MINUTE + 30000);
        assertEquals(grey(165), light(activity));
        assertEquals(R.raw.bells, shadowOf(SoundManager.mediaPlayer).getSourceResId());
        assertEquals(0.6f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);

        // "same" keeps the first sound.
        alarm = activity.mData.mFullscreenSettings.mAlarmSettings;
        alarm.soundInternalName[1] = "same";
        activity.mSnooze.performClick();
        assertFalse(activity.mSoundManager.isPlaying());
        // After this snooze the ramp resumes by 15 minutes with the first sound, birds.
        activity.tick(wakeUp + 15 * MINUTE);
        assertEquals(R.raw.birds, shadowOf(SoundManager.mediaPlayer).getSourceResId());

        // Without weatherAnimation the stop starts no show.
        alarm.weatherAnimation = false;
        activity.mSun.performClick();
        // getNextStartedActivity gives null when no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playlistAndBrokenMelodiesRingTheDefaultOnceAndSpeakersAreGivenBack() {
        // A playlist has no melody of its own, so the alarm rings with the default one.
        AlarmSettings alarm = new AlarmSettings();
        // The first sound source is a playlist, which has no melody of its own to load.
        alarm.soundProviderType[0] = AlarmSettings.SoundProviderType.PLAYLIST;
        saveDueAlarm(alarm);
        FullscreenActivity activity = launch();
        assertEquals(R.raw.birds, shadowOf(SoundManager.mediaPlayer).getSourceResId());
        // When the default fails too, the retry is not repeated.
        shadowOf(SoundManager.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(R.raw.birds, shadowOf(SoundManager.mediaPlayer).getSourceResId());
        // A second error ends the sound: the player is released and set to null.
        shadowOf(SoundManager.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(SoundManager.mediaPlayer);

        // A restart without forced speakers gives back what the forced one took.
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The seventh argument forces the speakers; the first start turns the speakerphone on.
        activity.mSoundManager.start(1f, true, false, R.raw.bells, null, R.raw.birds, true, true);
        assertTrue(audio.isSpeakerphoneOn());
        // Restarting without it turns the speakerphone off and puts the audio mode back to normal.
        activity.mSoundManager.start(1f, true, false, R.raw.bells, null, R.raw.birds, false, true);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void tapOnTheSunStopsTheRunAndStartsTheWakeupShow() {
        AppSettings appSettings = new AppSettings(app());
        // The show's brightness extra is taken from this setting, as the 0.8 checked below shows.
        appSettings.infoAlphaWakeupShow = 0.8f;
        saveAppSettings(appSettings);
        AlarmSettings alarm = new AlarmSettings();
        alarm.lightOnAfterWakeup = true;
        alarm.alarmText = "Up";
        long wakeUp = saveDueAlarm(alarm);
        FullscreenActivity activity = launch();
        long start = activity.mData.mFullscreenSettings.wakeUpStartTime;
        activity.tick(wakeUp + 2 * MINUTE);
        // With showInfo the clock shows below the alarm text.
        assertTrue(activity.mInfo.getText().toString().startsWith("Up\n"));
        assertTrue(activity.mSoundManager.isPlaying());
        // Two minutes after wake-up the run has brought the brightness to full.
        assertEquals(255, brightness());

        // Tapping the sun ends the run: sound and vibration stop and the brightness goes back to
        // the 100 from setUp.
        activity.mSun.performClick();
        assertFalse(activity.mSoundManager.isPlaying());
        assertTrue(vibrator().isCancelled());
        assertEquals(100, brightness());
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(WakeupShow.class.getName(), show.getComponent().getClassName());
        // The app settings travel to the show in the intent as a serializable extra.
        assertTrue(show.getSerializableExtra("appSettings") instanceof AppSettings);
        assertEquals(0.8f, show.getFloatExtra("brightness", 0), 0.001);
        // Ending the run schedules the next alarm, which has a later start time.
        assertTrue(activity.mData.mFullscreenSettings.wakeUpStartTime > start);

        // The lamp stays on, and the brightness stays the user's.
        activity.tick(wakeUp + 2 * MINUTE + 6000);
        assertFalse(activity.mRunning);
        assertEquals(grey(255), light(activity));
        assertEquals(R.drawable.sun, drawable(activity));
        assertEquals(100, brightness());
    }

    @Test
    public void overTimeEndsTheRunWithoutTheShow() {
        AlarmSettings alarm = new AlarmSettings();
        // The run may last 30 minutes from its start time.
        alarm.maxWakeUpMinutes = 30;
        alarm.overTimeText = "Too late";
        saveDueAlarm(alarm);
        FullscreenActivity activity = launch();
        long start = activity.mData.mFullscreenSettings.wakeUpStartTime;
        assertTrue(activity.mSoundManager.isPlaying());

        // Exactly 30 minutes after the start the run is ended as over time.
        activity.tick(start + 30 * MINUTE);
        assertFalse(activity.mRunning);
        assertFalse(activity.mSoundManager.isPlaying());
        assertEquals(100, brightness());
        // The over-time text is the first line of the info, above the clock.
        assertTrue(activity.mInfo.getText().toString().startsWith("Too late\n"));
        // Ending by over time starts no wake-up show.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The next alarm is scheduled with a later start, as after a normal end.
        assertTrue(activity.mData.mFullscreenSettings.wakeUpStartTime > start);
    }
}
