package com.gallatra.gentlewakeup;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightApi15;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightApi23;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.AppCompatActivityWithPermissionProxy;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * The bedside clock and the screen the alarm opens: a full-screen light, the sun as lamp switch
 * and stop button, the clock info, and the alarm run with snooze. Every level is computed from the
 * time tick() is given, so the ramps follow the clock and not the number of ticks.
 */
public class FullscreenActivity extends AppCompatActivityWithPermissionProxy {

    static final int CODE_APP_SETTINGS = 1;

    final BaseSettingsData mData = new BaseSettingsData();
    BrightnessManager mBrightnessManager;
    SoundManager mSoundManager;
    FlashLight mFlashLight;
    Vibrator mVibrator;

    View mLight;
    ImageViewWithDrawEvent mSun;
    TextView mInfo;
    Button mSnooze;
    Button mSettings;

    final Handler mHandler = new Handler(Looper.getMainLooper());
    final Random mRandom = new Random();
    boolean mTicking = false;
    /**
     * The time of the latest tick; taps use it too, so the whole screen runs on the tick's clock.
     */
    long mLastTick;
    long mMovedMinute = 0;

    // The lamp ramps from the levels it had when switched to the levels of its new state.
    boolean mLampOn = false;
    long mLampSince = 0;
    float mLampFromLight, mLampFromBrightness;
    float mLevel;
    /**
     * Kept as a float, so that a slow ramp still moves although the device takes whole steps.
     */
    float mBrightness;

    boolean mRunning = false;
    /**
     * 0 until the first snooze; from then on the run rises from the snooze levels.
     */
    long mSnoozeEnd;
    float mVolume;
    long mLastBuzz;
    /**
     * The camera switched on, or null; off must reach the camera that was switched on.
     */
    String mFlashCameraId = null;
    /**
     * The over-time text, shown until the sun is tapped or the next run begins.
     */
    String mMessage = "";

    final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            tick(now);
            // Aligned to the next full second, so the seconds of the clock change on time.
            mHandler.postDelayed(this, 1000 - now % 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened by the alarm, the screen has to come on over the lock screen and stay on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_fullscreen);

        SharedPreferences settings = Tools.getSettings(this);
        mData.mAppSettings = new AppSettings(this);
        mData.mAppSettings.getSettings(settings);
        mData.mAlarmManagement = new AlarmManagement();
        mData.mAlarmManagement.getSettings(settings);
        mData.mFullscreenSettings = new FullscreenSettings();
        Tools.getSavedAlarmSettings(this, mData.mAlarmManagement, mData.mFullscreenSettings);

        mBrightnessManager = new BrightnessManager(getContentResolver(), this);
        mSoundManager = new SoundManager(this, mData.mAlarmManagement, mData.mAppSettings);
        // Either one fills FlashLight.flashSupportingCameras, which the settings screens offer.
        if (Build.VERSION.SDK_INT >= 23)
            mFlashLight = new FlashLightApi23(this, mData.mAlarmManagement, mData.mAppSettings, false);
        else
            mFlashLight = new FlashLightApi15(this);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mLight = findViewById(R.id.light);
        mInfo = (TextView) findViewById(R.id.info);
        mSnooze = (Button) findViewById(R.id.snooze);
        mSettings = (Button) findViewById(R.id.settings);
        mSun = (ImageViewWithDrawEvent) findViewById(R.id.sun);
        // The clock ticks once the screen is really drawn.
        mSun.onDrawEvent = new ListenerEvent() {
            @Override
            public void onEvent() {
                if (!mTicking) {
                    mTicking = true;
                    mHandler.post(mTick);
                }
            }
        };
        mSun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRunning)
                    stop(mLastTick, true);
                else
                    switchLamp(mLastTick);
            }
        });
        mSun.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // During the run the flashlight belongs to the alarm.
                if (!mRunning)
                    setFlash(mData.mAppSettings.flashLightCameraId, mFlashCameraId == null);
                return true;
            }
        });
        mSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze(mLastTick);
            }
        });
        final FullscreenActivity activity = this;
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseSettingsFragment.openSubSettings(activity, mData, CODE_APP_SETTINGS, AppSettingsActivity.class);
            }
        });

        mLevel = mData.mAppSettings.offAlpha;
        long now = System.currentTimeMillis();
        mLastTick = now;
        // The launcher, the alarm broadcast and AutoStart all open this screen: a due alarm
        // begins in the first tick, otherwise missed alarms are told and the schedule is renewed.
        if (!alarmDue(now))
            scheduleNext(true);
        tick(now);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_APP_SETTINGS && data != null) {
            mData.fromIntent(data, this);
            // Any alarm may have changed in the settings.
            scheduleNext(false);
            if (!mData.mAppSettings.lightUseBrightness)
                mBrightnessManager.uncontrolBrightness();
            // The lamp takes its new levels.
            setLamp(mLampOn, mLastTick);
            tick(mLastTick);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        // Nothing of the alarm or the lamp outlives the screen.
        quiet();
        mBrightnessManager.uncontrolBrightness();
        super.onDestroy();
    }

    /**
     * One step of the screen at the time now: begins, runs or ends the alarm, moves the lamp and
     * shows the info.
     */
    void tick(long now) {
        FullscreenSettings fs = mData.mFullscreenSettings;
        // The seconds since the last tick bound how far brightness and volume may move.
        float seconds = Math.max(0, (now - mLastTick) / 1000f);
        mLastTick = now;
        if (alarmDue(now)) {
            if (Tools.missedAlarm(now, fs))
                scheduleNext(true);
            else
                startRun();
        }
        if (mRunning && Tools.missedAlarm(now, fs)) {
            mMessage = fs.mAlarmSettings.overTimeText;
            stop(now, false);
        }
        if (mRunning)
            runStep(now, seconds);
        else
            lampStep(now);
        show(now);
    }

    boolean alarmDue(long now) {
        return !mRunning && Tools.missedAlarmStart(now, mData.mFullscreenSettings);
    }

    void scheduleNext(boolean communicateMissed) {
        Tools.communicateAnyMissedAndScheduleAnyNext(this, true, communicateMissed,
                mData.mAlarmManagement, mData.mAppSettings, mData.mFullscreenSettings);
    }

    void startRun() {
        AlarmSettings alarm = mData.mFullscreenSettings.mAlarmSettings;
        mRunning = true;
        mMessage = "";
        mSnoozeEnd = 0;
        mVolume = 0;
        mLastBuzz = 0;
        if (alarm.lightActive && alarm.lightUseBrightness)
            takeBrightness();
    }

    void runStep(long now, float seconds) {
        AppSettings app = mData.mAppSettings;
        AlarmSettings alarm = mData.mFullscreenSettings.mAlarmSettings;
        float minutes = (now - mData.mFullscreenSettings.wakeUpTime) / 60000f;
        boolean snoozing = now < mSnoozeEnd;
        boolean soundOn = alarm.soundActive && !snoozing;
        boolean vibrationOn = alarm.vibrationActive && !snoozing;
        float lightRamp, soundRamp, vibrationRamp, light, brightness, volume;
        int soundProvider = 0;
        if (mSnoozeEnd == 0) {
            lightRamp = ramp(minutes, alarm.lightStartMinutes, alarm.lightRampDurationMinutes);
            light = mix(app.offAlpha, alarm.lightFinalAlpha, lightRamp);
            brightness = mix(app.offBrightness, alarm.lightFinalBrightness, lightRamp);
            soundRamp = ramp(minutes, alarm.soundStartMinutes, alarm.soundRampDurationMinutes);
            volume = alarm.soundFinalVolume * soundRamp;
            vibrationRamp = ramp(minutes, alarm.vibrationStartMinutes, alarm.vibrationRampDurationMinutes);
        } else {
            // While snoozing this ramp is 0, which holds the snooze levels; afterwards everything
            // rises together from them.
            lightRamp = soundRamp = vibrationRamp =
                    ramp((now - mSnoozeEnd) / 60000f, 0, alarm.rampDurationMinutesAfterSnooze);
            light = mix(alarm.snoozeAlpha, alarm.lightFinalAlpha, lightRamp);
            brightness = mix(alarm.snoozeBrightness, alarm.lightFinalBrightness, lightRamp);
            volume = mix(alarm.soundSnoozeVolume, alarm.soundFinalVolume, soundRamp);
            // "same" keeps the first sound after a snooze too.
            if (!alarm.getSoundProvider(1).getEntryValue().equals("same"))
                soundProvider = 1;
        }

        // A snooze before a part's start does not bring that part forward.
        soundOn &= minutes >= alarm.soundStartMinutes;
        vibrationOn &= minutes >= alarm.vibrationStartMinutes;

        mLevel = alarm.lightActive ? light : app.offAlpha;
        if (alarm.lightActive && alarm.lightUseBrightness)
            moveBrightness(brightness, app.lightMaxChangeSpeed * seconds);
        setFlash(alarm.flashLightCameraId, alarm.lightActive && alarm.lightUseFlashlight && lightRamp >= 1);

        if (soundOn) {
            mVolume += limit(volume - mVolume, app.soundMaxChangeSpeed / 100f * seconds);
            if (mSoundManager.isPlaying())
                mSoundManager.setVolume(mVolume);
            else
                mSoundManager.startSound(this, mVolume, true, alarm.soundUseSystemVolume,
                        alarm.getSoundProvider(soundProvider), alarm.soundForceSpeakers, false);
        }
        if (vibrationOn && now - mLastBuzz >= 1000 * mix(alarm.vibrationStartIntervalSeconds, alarm.vibrationFinalIntervalSeconds, vibrationRamp)) {
            mVibrator.vibrate((long) mix(alarm.vibrationStartLengthMilliseconds, alarm.vibrationFinalLengthMilliseconds, vibrationRamp));
            mLastBuzz = now;
        }
    }

    void snooze(long now) {
        AlarmSettings alarm = mData.mFullscreenSettings.mAlarmSettings;
        mSnoozeEnd = now + alarm.snoozeLengthMinutes * 60000L;
        // The sound comes back at the snooze volume, not from silence.
        mVolume = alarm.soundSnoozeVolume;
        quiet();
        tick(now);
    }

    /**
     * Ends the run: by a tap on the sun with the show, or over time without it.
     */
    void stop(long now, boolean show) {
        AlarmSettings alarm = mData.mFullscreenSettings.mAlarmSettings;
        mRunning = false;
        quiet();
        mBrightnessManager.uncontrolBrightness();
        setLamp(alarm.lightOnAfterWakeup, now);
        if (show && alarm.weatherAnimation) {
            Intent intent = new Intent(this, WakeupShow.class);
            intent.putExtra("appSettings", mData.mAppSettings);
            intent.putExtra("brightness", mData.mAppSettings.infoAlphaWakeupShow);
            startActivity(intent);
        }
        scheduleNext(false);
    }

    void quiet() {
        mSoundManager.stop();
        mVibrator.cancel();
        setFlash(null, false);
    }

    void switchLamp(long now) {
        mMessage = "";
        if (mData.mAppSettings.lightUseBrightness)
            takeBrightness();
        setLamp(!mLampOn, now);
        tick(now);
    }

    void setLamp(boolean on, long now) {
        mLampOn = on;
        mLampSince = now;
        mLampFromLight = mLevel;
        mLampFromBrightness = mBrightness;
    }

    void lampStep(long now) {
        AppSettings app = mData.mAppSettings;
        float r = app.rampLampSpeed <= 0 ? 1 : clamp((now - mLampSince) / (app.rampLampSpeed * 1000f));
        mLevel = mix(mLampFromLight, mLampOn ? app.lightAlpha : app.offAlpha, r);
        if (app.lightUseBrightness)
            moveBrightness(mix(mLampFromBrightness, mLampOn ? app.lightBrightness : app.offBrightness, r), 255);
    }

    void takeBrightness() {
        if (!mBrightnessManager.brightnessIsControlled()) {
            mBrightnessManager.storeAndControlBrightness();
            // The ramps start where the device is, so nothing jumps.
            mBrightness = mBrightnessManager.getStoredBrightness();
        }
    }

    void moveBrightness(float target, float maxStep) {
        mBrightness += limit(target - mBrightness, maxStep);
        if (mBrightnessManager.brightnessIsControlled())
            mBrightnessManager.setBrightness(Math.round(mBrightness));
    }

    void setFlash(String cameraId, boolean on) {
        if (on == (mFlashCameraId != null) || FlashLight.flashSupportingCameras.isEmpty())
            return;
        // The camera lists offer a choice only from two cameras on, so an empty id means the
        // first camera.
        if (on)
            mFlashCameraId = cameraId.isEmpty() ? FlashLight.flashSupportingCameras.get(0).cameraId : cameraId;
        mFlashLight.setFlashLight(this, mFlashCameraId, on, mData.mAlarmManagement, mData.mAppSettings, mRunning);
        if (!on)
            mFlashCameraId = null;
    }

    void show(long now) {
        AppSettings app = mData.mAppSettings;
        AlarmSettings alarm = mData.mFullscreenSettings.mAlarmSettings;
        boolean night = !mRunning && !mLampOn;
        int grey = (int) (mLevel * 255);
        mLight.setBackgroundColor(Color.rgb(grey, grey, grey));
        mSun.setImageResource(night ? R.drawable.moon : R.drawable.sun);
        mSun.setAlpha(night ? app.infoAlphaNightModeMoon : 1f);

        StringBuilder text = new StringBuilder(mRunning ? alarm.alarmText : mMessage);
        if (!mRunning || alarm.showInfo)
            appendClock(text, now);
        mInfo.setText(text.toString().trim());
        mInfo.setTextColor(app.textColor);
        mInfo.setAlpha(night ? app.infoAlphaNightMode : app.infoAlpha);
        // In night mode the info moves once a minute, so that it burns into no screen.
        if (night && app.nightModeScreenSaver) {
            if (now / 60000 != mMovedMinute) {
                mMovedMinute = now / 60000;
                View parent = (View) mInfo.getParent();
                mInfo.setTranslationX((mRandom.nextFloat() - 0.5f) * Math.max(0, parent.getWidth() - mInfo.getWidth()));
                mInfo.setTranslationY(mRandom.nextFloat() * Math.max(0, parent.getHeight() - mInfo.getBottom()));
            }
        } else {
            mMovedMinute = 0;
            mInfo.setTranslationX(0);
            mInfo.setTranslationY(0);
        }

        boolean snooze = mRunning && alarm.snoozePossible && now >= mSnoozeEnd
                && now - mData.mFullscreenSettings.wakeUpTime <= alarm.snoozePossibleMinutes * 60000L;
        if (snooze && !alarm.snoozeText.isEmpty())
            mSnooze.setText(alarm.snoozeText);
        Tools.setVisibility(mSnooze, snooze);
        Tools.setVisibility(mSettings, !mRunning);
    }

    void appendClock(StringBuilder text, long now) {
        AppSettings app = mData.mAppSettings;
        FullscreenSettings fs = mData.mFullscreenSettings;
        Date date = new Date(now);
        String timeFormat = app.getNextTimeFormatString();
        if (app.showTime)
            line(text, new SimpleDateFormat(app.showSeconds ? timeFormat.replace(":mm", ":mm:ss") : timeFormat).format(date));
        if (app.showDayOfWeek)
            line(text, new SimpleDateFormat("EEEE").format(date));
        if (app.showDate)
            line(text, DateFormat.getDateInstance().format(date));
        if (app.showNextAlarm && !mRunning && fs.mAlarmSettings != null) {
            String next = Tools.formatAlarmTime(fs.wakeUpTime, app);
            int startMinutes = fs.mAlarmSettings.getMinStartMinutes();
            if (app.showNextAlarmStartMinutes && startMinutes != 0)
                next += " (" + Tools.getOffsetTimeString(this, startMinutes) + ")";
            line(text, getString(R.string.main_next_alarm, next));
        }
        if (app.chargingAdvices && !charging())
            line(text, getString(R.string.main_charging_advice));
    }

    boolean charging() {
        // The battery state is a sticky broadcast, so no receiver is needed to read it.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    static void line(StringBuilder text, String line) {
        text.append('\n').append(line);
    }

    /**
     * How far (0..1) a ramp of duration minutes that starts at start has come at minutes; one of
     * no duration is full at its start.
     */
    static float ramp(float minutes, int start, int duration) {
        return duration <= 0 ? (minutes >= start ? 1 : 0) : clamp((minutes - start) / duration);
    }

    static float mix(float from, float to, float r) {
        return from + (to - from) * r;
    }

    static float clamp(float r) {
        return Math.max(0, Math.min(1, r));
    }

    static float limit(float step, float max) {
        return Math.max(-max, Math.min(max, step));
    }
}
