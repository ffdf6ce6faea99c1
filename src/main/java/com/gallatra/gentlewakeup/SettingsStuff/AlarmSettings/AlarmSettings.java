/*
 * Holds every option of one alarm as public fields, loads and saves them under keys numbered by an
 * alarm slot, and works out when the alarm's first effect should begin. Light, sound and vibration
 * each have a start offset in minutes from the wake-up time and a ramp length. getMinStartMinutes
 * and getWakeUpTime give getStartTime, and getNextStartTime moves that start forward day by day
 * using the weekday repeat flags. Each sound choice is kept in parallel two-element arrays indexed
 * by a time context, and getSoundProvider and setSoundProvider turn these into SoundProvider
 * objects and back. getSettings and putSettings use the same key names, so the two must be changed
 * together.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundExternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Serializable, so every field type kept here must stay serializable, including the enum and
 * String arrays used for the sound choice.
 */
public class AlarmSettings implements Serializable {
    public String name = "";
    public boolean alarmActive = false;

    public int wakeUpHour = 7; //time of target wakeup time (later than now)
    public int wakeUpMinute = 0;
    /**
     * Read and written with the other settings but not used by any code in this class.
     */
    public int maxWakeUpMinutes = 120; //from when it is activated on, the maximum time we are sleeping

    public boolean snoozePossible = true; //may we snooze
    public int snoozeLengthMinutes = 5; //snooze time
    public String snoozeText = "Snooze";
    public float soundSnoozeVolume = 0.2f;

    public int rampDurationMinutesAfterSnooze = 5;//time till reaching the full brightness after snooze

    public int snoozePossibleMinutes = 15; //from now, how long will "Snooze" be available
    public float snoozeAlpha = 0.3f;
    /**
     * Computed once from the starting snoozeAlpha, giving (int)(0.3f * 255) = 76; later changes to
     * snoozeAlpha do not update it, and getSettings loads both values separately.
     */
    public int snoozeBrightness = (int) (snoozeAlpha *255);

    //weekdays
    public boolean repeatMondays = false;
    public boolean repeatTuesdays = false;
    public boolean repeatWednesdays = false;
    public boolean repeatThursdays = false;
    public boolean repeatFridays = false;
    public boolean repeatSaturdays = false;
    public boolean repeatSundays = false;

    // lighton at the end, times in minutes relative to wakeup time, negative is before
    public boolean lightActive = true;
    /**
     * With the defaults, light starts 20 minutes before wake-up, sound at wake-up and vibration 5
     * minutes after.
     */
    public int lightStartMinutes = -20;
    public int lightRampDurationMinutes = 20; //time to go from start to end value
    public float lightFinalAlpha = 1;
    public boolean lightUseBrightness = true;
    public int lightFinalBrightness = 255;
    public boolean lightUseFlashlight = true;
    public String flashLightCameraId = "";

    // sound
    public boolean soundActive = true;
    public int soundStartMinutes = 0;
    public int soundRampDurationMinutes = 5;
    public boolean soundUseSystemVolume = true; //use the system media volume, rather than assigning a number from 0 to 1.
    public float soundFinalVolume = 1.0f; //0...1.0
    public boolean soundForceSpeakers = false;

    // vibration
    public boolean vibrationActive = true;
    public int vibrationStartMinutes = 5;
    public int vibrationRampDurationMinutes = 5;
    public int vibrationStartIntervalSeconds = 30;
    public int vibrationFinalIntervalSeconds = 5;
    public int vibrationStartLengthMilliseconds = 50;
    public int vibrationFinalLengthMilliseconds = 2000;

    public String alarmText = "";
    public String overTimeText = "";

    public boolean showInfo = true;

    /**
     * putSettings stores these values by ordinal and getSettings reads them back by ordinal, so
     * reordering or inserting constants changes the meaning of values already saved.
     */
    public enum SoundProviderType {
        INTERN,
        EXTERN,
        PLAYLIST
    }

    /**
     * These six arrays run in parallel and each has length 2, one entry per time context (index 0
     * or 1); all of them are created in the constructor and are never replaced.
     */
    public SoundProviderType[] soundProviderType;
    public String[] soundInternalName;
    public String[] soundExternalName;
    public String[] soundExternalDisplayName;
    public String[] soundPlaylistName;
    public String[] soundPlaylistDisplayName;

    /**
     * Sets up the parallel sound arrays: both contexts use the internal sound type, with internal
     * names "birds" and "same" and empty external and playlist names.
     */
    public AlarmSettings() {
        soundProviderType = new SoundProviderType[] {SoundProviderType.INTERN, SoundProviderType.INTERN};
        soundInternalName = new String[] {"birds", "same"};
        soundExternalName = new String[] {"",""};
        soundExternalDisplayName = new String[] {"",""};
        soundPlaylistName = new String[] {"",""};
        soundPlaylistDisplayName = new String[] {"",""};
    }
    /**
     * Builds a new provider object from the stored entries of one time context; timeContext must
     * be 0 or 1, or the array access throws.
     */
    public SoundProvider getSoundProvider(int timeContext) {
        SoundProvider soundProvider = null;
        switch (soundProviderType[timeContext]) {
            case INTERN: soundProvider = new SoundInternal(soundInternalName[timeContext]); break;
            case EXTERN: soundProvider = new SoundExternal(soundExternalName[timeContext],soundExternalDisplayName[timeContext]); break;
            // SoundPlaylist is built with no arguments and only its name is filled in;
            // soundPlaylistDisplayName is not passed to it.
            case PLAYLIST: soundProvider = new SoundPlaylist(); ((SoundPlaylist)soundProvider).playListName = soundPlaylistName[timeContext]; break;
        }
        return soundProvider;
    }
    /**
     * Reverses getSoundProvider by recording the provider's type and names in the slot for
     * timeContext; null or an unknown subclass matches no branch and leaves the slot unchanged.
     */
    public void setSoundProvider(SoundProvider soundProvider, int timeContext) {
        if (soundProvider instanceof SoundInternal) {
            soundProviderType[timeContext] = SoundProviderType.INTERN;
            soundInternalName[timeContext] = ((SoundInternal)soundProvider).soundName;
        } else if (soundProvider instanceof SoundExternal) {
            soundProviderType[timeContext] = SoundProviderType.EXTERN;
            soundExternalName[timeContext] = ((SoundExternal)soundProvider).soundName;
            soundExternalDisplayName[timeContext] = ((SoundExternal)soundProvider).soundDisplayName;
        } else if (soundProvider instanceof SoundPlaylist) {
            soundProviderType[timeContext] = SoundProviderType.PLAYLIST;
            soundPlaylistName[timeContext] = ((SoundPlaylist)soundProvider).playListName;
        }
    }

    public boolean weatherAnimation = true;

    public boolean lightOnAfterWakeup = false;

    /**
     * Gives the earliest start offset among the active channels. The first pass lifts the running
     * value to the largest active offset, so the second pass is not held back by the starting 0.
     * With the defaults, the max pass goes 0, 0, 5 and the min pass goes -20, -20, -20, so the
     * result is -20. If no channel is active the result is 0.
     */
    public int getMinStartMinutes() {
        //this function returnes the minimum start time in minutes before wakeup time
        // which should be negative
        int minStartMinutes = 0;
        if (lightActive) minStartMinutes = Math.max(lightStartMinutes, minStartMinutes);
        if (soundActive) minStartMinutes = Math.max(soundStartMinutes, minStartMinutes);
        if (vibrationActive) minStartMinutes = Math.max(vibrationStartMinutes, minStartMinutes);
        // At this point the value is at least every active offset, so each min below can only
        // lower it toward the smallest active one.
        if (lightActive) minStartMinutes = Math.min(lightStartMinutes, minStartMinutes);
        if (soundActive) minStartMinutes = Math.min(soundStartMinutes, minStartMinutes);
        if (vibrationActive) minStartMinutes = Math.min(vibrationStartMinutes, minStartMinutes);
        return minStartMinutes;
    }
    /**
     * Same two-pass pattern as getMinStartMinutes but mirrored: the min pass goes first, so the
     * max pass returns the latest active start + ramp end. With the defaults light ends at
     * -20+20=0, sound at 0+5=5 and vibration at 5+5=10, giving 10; with no active channel it gives
     * 0.
     */
    public int getMaxIntensityMinutes() {
        //this function returnes the maximum time when all is on, minutes before wakeup time
        int maxIntensityMinutes = 0;
        if (lightActive) maxIntensityMinutes = Math.min(lightStartMinutes + lightRampDurationMinutes, maxIntensityMinutes);
        if (soundActive) maxIntensityMinutes = Math.min(soundStartMinutes + soundRampDurationMinutes, maxIntensityMinutes);
        if (vibrationActive) maxIntensityMinutes = Math.min(vibrationStartMinutes + vibrationRampDurationMinutes, maxIntensityMinutes);
        if (lightActive) maxIntensityMinutes = Math.max(lightStartMinutes + lightRampDurationMinutes, maxIntensityMinutes);
        if (soundActive) maxIntensityMinutes = Math.max(soundStartMinutes + soundRampDurationMinutes, maxIntensityMinutes);
        if (vibrationActive) maxIntensityMinutes = Math.max(vibrationStartMinutes + vibrationRampDurationMinutes, maxIntensityMinutes);

        return maxIntensityMinutes;
    }

    /**
     * Returns the wake-up hour and minute on the same calendar day as nowTime, in the default time
     * zone. The result can lie before nowTime, because the day is never advanced here.
     */
    public long getWakeUpTime(long nowTime) {
        Calendar intendedWakeUpTime = Calendar.getInstance();
        intendedWakeUpTime.setTimeInMillis(nowTime);
        // Setting the fields on the instance set to nowTime keeps the year, month and day of
        // nowTime; seconds and milliseconds are cleared so the result falls exactly on a whole
        // minute.
        intendedWakeUpTime.set(Calendar.HOUR_OF_DAY, wakeUpHour);
        intendedWakeUpTime.set(Calendar.MINUTE, wakeUpMinute);
        intendedWakeUpTime.set(Calendar.SECOND, 0);
        intendedWakeUpTime.set(Calendar.MILLISECOND, 0);
        return intendedWakeUpTime.getTimeInMillis();
    }
    /**
     * Moves the wake-up time of nowTime's day by the earliest channel offset. For example, wake-up
     * at 07:00 with offset -20 gives 06:40 on that day.
     */
    long getStartTime(long nowTime) {
        return getWakeUpTime(nowTime) + getMinStartMinutes() *60*1000;
    }
    /**
     * Maps a Calendar day constant to its repeat flag; any value outside the seven constants
     * matches no case and returns false.
     */
    boolean dayOfWeekActive(int dayOfWeek) { //day from 1 to 7, and better use Calendar.WEDNESDAY, SUNDAY
        boolean active = false;
        switch (dayOfWeek) {
            case Calendar.MONDAY: active = repeatMondays; break;
            case Calendar.TUESDAY: active = repeatTuesdays; break;
            case Calendar.WEDNESDAY: active = repeatWednesdays; break;
            case Calendar.THURSDAY: active = repeatThursdays; break;
            case Calendar.FRIDAY: active = repeatFridays; break;
            case Calendar.SATURDAY: active = repeatSaturdays; break;
            case Calendar.SUNDAY: active = repeatSundays; break;
        }
        return active;
    }
    /**
     * True when no weekday is chosen, which getNextStartTime treats as a one-time alarm on the
     * next possible day.
     */
    public boolean noRepeat() {
        return !repeatMondays && !repeatTuesdays && !repeatWednesdays && !repeatThursdays && !repeatFridays && !repeatSaturdays && !repeatSundays;
    }
    public boolean allRepeat() {
        return repeatMondays && repeatTuesdays && repeatWednesdays && repeatThursdays && repeatFridays && repeatSaturdays && repeatSundays;
    }
    /**
     * Matches only exactly Saturday and Sunday with no workday set; a mixed selection makes both
     * this and repeatWorkdays false.
     */
    public boolean repeatWeekend() {
        return !repeatMondays && !repeatTuesdays && !repeatWednesdays && !repeatThursdays && !repeatFridays && repeatSaturdays && repeatSundays;
    }
    public boolean repeatWorkdays() {
        return repeatMondays && repeatTuesdays && repeatWednesdays && repeatThursdays && repeatFridays && !repeatSaturdays && !repeatSundays;
    }
    /**
     * Wraps forward through Calendar's numbering, where SUNDAY is 1 and SATURDAY is 7. For
     * example, Saturday plus one day is (7 - 1 + 1) % 7 + 1 = 1, Sunday. numberDays is expected to
     * be non-negative.
     */
    int nextDayOfWeek(int dayOfWeek, int numberDays) {
        return (dayOfWeek -1 + numberDays) % 7 +1;
    }
    /**
     * Finds the next start time at or after now. Today counts only while its start lies ahead;
     * otherwise the checks try the following days in order, up to the same weekday one week later.
     * Each later candidate shifts nowTime by whole days, and getStartTime then sets the hour and
     * minute again. For example, on Wednesday 08:00 with wake-up 07:00, offset -20 and Monday to
     * Friday chosen, today's 06:40 has passed, so Thursday 06:40 is returned.
     */
    public long getNextStartTime(long nowTime) {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(nowTime);
        int dayOfWeek = nowCal.get(Calendar.DAY_OF_WEEK);
        // With no repeat day chosen, the start is today if it lies ahead, else tomorrow; the
        // noRepeat checks on this line and the next are what make this happen.
        if (nowTime < getStartTime(nowTime) && (dayOfWeekActive(dayOfWeek) || noRepeat())) return getStartTime(nowTime);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 1)) || noRepeat()) return getStartTime(nowTime+24*3600*1000);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 2))) return getStartTime(nowTime+2*24*3600*1000);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 3))) return getStartTime(nowTime+3*24*3600*1000);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 4))) return getStartTime(nowTime+4*24*3600*1000);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 5))) return getStartTime(nowTime+5*24*3600*1000);
        else if (dayOfWeekActive(nextDayOfWeek(dayOfWeek, 6))) return getStartTime(nowTime+6*24*3600*1000);
        else if (dayOfWeekActive(dayOfWeek)) return getStartTime(nowTime+7*24*3600*1000);
        return 0;
    }

    /**
     * Loads this slot's values, each key being the field name, an underscore and the slot number,
     * for example "wakeUpHour_2". Every read falls back to the current field value, so a missing
     * key leaves the field as set by the constructor or an earlier load. SharedPreferences throws
     * ClassCastException if a key holds a different type than the one read here.
     */
    public void getSettings(SharedPreferences settings, int alarmSlot) {
        String s = String.valueOf(alarmSlot);
        name = settings.getString("name_" + s, name);
        alarmActive = settings.getBoolean("alarmActive_" + s, alarmActive);
        wakeUpHour = settings.getInt("wakeUpHour_" + s, wakeUpHour);
        wakeUpMinute = settings.getInt("wakeUpMinute_" + s, wakeUpMinute);
        maxWakeUpMinutes = settings.getInt("maxWakeUpMinutes_" + s,maxWakeUpMinutes);

        snoozePossible = settings.getBoolean("snoozePossible_" + s, snoozePossible);
        snoozeLengthMinutes = settings.getInt("snoozeLengthMinutes_" + s, snoozeLengthMinutes);
        snoozePossibleMinutes = settings.getInt("snoozePossibleMinutes_" + s, snoozePossibleMinutes);
        // snoozeBrightness and snoozeAlpha are read as separate keys, so the stored brightness is
        // kept as it is rather than recomputed from the alpha.
        snoozeBrightness = settings.getInt("snoozeBrightness_" + s, snoozeBrightness);
        snoozeAlpha = settings.getFloat("snoozeAlpha_" + s, snoozeAlpha);
        rampDurationMinutesAfterSnooze = settings.getInt("rampDurationMinutesAfterSnooze_" + s, rampDurationMinutesAfterSnooze);

        repeatMondays = settings.getBoolean("repeatMondays_" + s, repeatMondays);
        repeatTuesdays = settings.getBoolean("repeatTuesdays_" + s, repeatTuesdays);
        repeatWednesdays = settings.getBoolean("repeatWednesdays_" + s, repeatWednesdays);
        repeatThursdays = settings.getBoolean("repeatThursdays_" + s, repeatThursdays);
        repeatFridays = settings.getBoolean("repeatFridays_" + s, repeatFridays);
        repeatSaturdays = settings.getBoolean("repeatSaturdays_" + s, repeatSaturdays);
        repeatSundays = settings.getBoolean("repeatSundays_" + s, repeatSundays);

        lightActive = settings.getBoolean("lightActive_" + s, lightActive);
        lightStartMinutes = settings.getInt("lightStartMinutes_" + s, lightStartMinutes);
        lightRampDurationMinutes = settings.getInt("lightRampDurationMinutes_" + s, lightRampDurationMinutes);
        lightFinalAlpha = settings.getFloat("lightFinalAlpha_" + s, lightFinalAlpha);
        lightUseBrightness = settings.getBoolean("lightUseBrightness_" + s, lightUseBrightness);
        lightFinalBrightness = settings.getInt("lightFinalBrightness_" + s, lightFinalBrightness);
        lightUseFlashlight = settings.getBoolean("lightUseFlashlight_" + s, lightUseFlashlight);
        flashLightCameraId = settings.getString("flashLightCameraId_" + s, flashLightCameraId);

        soundActive = settings.getBoolean("soundActive_" + s, soundActive);
        soundStartMinutes = settings.getInt("soundStartMinutes_" + s, soundStartMinutes);
        soundUseSystemVolume = settings.getBoolean("soundUseSystemVolume_" + s, soundUseSystemVolume);
        soundRampDurationMinutes = settings.getInt("soundRampDurationMinutes_" + s, soundRampDurationMinutes);
        soundFinalVolume = settings.getFloat("soundFinalVolume_" + s, soundFinalVolume);
        soundSnoozeVolume = settings.getFloat("soundSnoozeVolume_" + s, soundSnoozeVolume);
        soundForceSpeakers = settings.getBoolean("soundForceSpeakers_" + s, soundForceSpeakers);

        vibrationActive = settings.getBoolean("vibrationActive_" + s, vibrationActive);
        vibrationStartMinutes = settings.getInt("vibrationStartMinutes_" + s, vibrationStartMinutes);
        vibrationRampDurationMinutes = settings.getInt("vibrationRampDurationMinutes_" + s, vibrationRampDurationMinutes);
        vibrationStartIntervalSeconds = settings.getInt("vibrationStartIntervalSeconds_" + s, vibrationStartIntervalSeconds);
        vibrationFinalIntervalSeconds = settings.getInt("vibrationFinalIntervalSeconds_" + s, vibrationFinalIntervalSeconds);
        vibrationStartLengthMilliseconds = settings.getInt("vibrationStartLengthMilliseconds_" + s, vibrationStartLengthMilliseconds);
        vibrationFinalLengthMilliseconds = settings.getInt("vibrationFinalLengthMilliseconds_" + s, vibrationFinalLengthMilliseconds);

        alarmText = settings.getString("alarmText_" + s, alarmText);
        snoozeText = settings.getString("snoozeText_" + s, snoozeText);
        overTimeText = settings.getString("overTimeText_" + s, overTimeText);
        showInfo = settings.getBoolean("showInfo_" + s, showInfo);

        // The loop bound 2 matches the length of the parallel sound arrays.
        for (int i = 0; i < 2; i++) {
            // The stored int is used as an index into values(), so a saved number outside 0..2
            // throws ArrayIndexOutOfBoundsException.
            soundProviderType[i] = SoundProviderType.values()[settings.getInt("soundProviderType_" + s + "_" + i, soundProviderType[i].ordinal())];
            // Context 0 reads its internal name from "soundName_" plus the slot, with no context
            // suffix, while context 1 uses "soundInternalName_" plus slot and index; putSettings
            // writes the same two forms.
            if (i == 0) {
                soundInternalName[i] = settings.getString("soundName_" + s, soundInternalName[i]);
            } else {
                soundInternalName[i] = settings.getString("soundInternalName_" + s + "_" + i, soundInternalName[i]);
            }
            soundExternalName[i] = settings.getString("soundExternalName_" + s + "_" + i, soundExternalName[i]);
            soundExternalDisplayName[i] = settings.getString("soundExternalDisplayName_" + s + "_" + i, soundExternalDisplayName[i]);
            soundPlaylistName[i] = settings.getString("soundPlaylistName_" + s + "_" + i, soundPlaylistName[i]);
            soundPlaylistDisplayName[i] = settings.getString("soundPlaylistDisplayName_" + s + "_" + i, soundPlaylistDisplayName[i]);
        }
        weatherAnimation = settings.getBoolean("weatherAnimation_" + s, weatherAnimation);

        lightOnAfterWakeup = settings.getBoolean("lightOnAfterWakeup_" + s, lightOnAfterWakeup);
    }

    /**
     * Writes this slot's values under the same keys that getSettings reads. The values are only
     * stored in the editor, and nothing is saved until the caller applies or commits it.
     */
    public void putSettings(SharedPreferences.Editor editor, int alarmSlot) {
        String s = String.valueOf(alarmSlot);
        editor.putString("name_" + s, name);
        editor.putBoolean("alarmActive_" + s, alarmActive);
        editor.putInt("wakeUpHour_" + s, wakeUpHour);
        editor.putInt("wakeUpMinute_" + s, wakeUpMinute);
        editor.putInt("maxWakeUpMinutes_" + s,maxWakeUpMinutes);

        editor.putBoolean("snoozePossible_" + s, snoozePossible);
        editor.putInt("snoozeLengthMinutes_" + s, snoozeLengthMinutes);
        editor.putInt("snoozePossibleMinutes_" + s, snoozePossibleMinutes);
        // snoozeAlpha and snoozeBrightness are both written, matching the two separate reads in
        // getSettings.
        editor.putFloat("snoozeAlpha_" + s, snoozeAlpha);
        editor.putInt("snoozeBrightness_" + s, snoozeBrightness);
        editor.putInt("rampDurationMinutesAfterSnooze_" + s, rampDurationMinutesAfterSnooze);

        editor.putBoolean("repeatMondays_" + s, repeatMondays);
        editor.putBoolean("repeatTuesdays_" + s, repeatTuesdays);
        editor.putBoolean("repeatWednesdays_" + s, repeatWednesdays);
        editor.putBoolean("repeatThursdays_" + s, repeatThursdays);
        editor.putBoolean("repeatFridays_" + s, repeatFridays);
        editor.putBoolean("repeatSaturdays_" + s, repeatSaturdays);
        editor.putBoolean("repeatSundays_" + s, repeatSundays);

        editor.putBoolean("lightActive_" + s, lightActive);
        editor.putInt("lightStartMinutes_" + s, lightStartMinutes);
        editor.putInt("lightRampDurationMinutes_" + s, lightRampDurationMinutes);
        editor.putFloat("lightFinalAlpha_" + s, lightFinalAlpha);
        editor.putBoolean("lightUseBrightness_" + s, lightUseBrightness);
        editor.putInt("lightFinalBrightness_" + s, lightFinalBrightness);
        editor.putBoolean("lightUseFlashlight_" + s, lightUseFlashlight);
        editor.putString("flashLightCameraId_" + s, flashLightCameraId);

        editor.putBoolean("soundActive_" + s, soundActive);
        editor.putInt("soundStartMinutes_" + s, soundStartMinutes);
        editor.putInt("soundRampDurationMinutes_" + s, soundRampDurationMinutes);
        editor.putBoolean("soundUseSystemVolume_" + s, soundUseSystemVolume);
        editor.putFloat("soundFinalVolume_" + s, soundFinalVolume);
        editor.putFloat("soundSnoozeVolume_" + s, soundSnoozeVolume);
        editor.putBoolean("soundForceSpeakers_" + s, soundForceSpeakers);

        editor.putBoolean("vibrationActive_" + s, vibrationActive);
        editor.putInt("vibrationStartMinutes_" + s, vibrationStartMinutes);
        editor.putInt("vibrationRampDurationMinutes_" + s, vibrationRampDurationMinutes);
        editor.putInt("vibrationStartIntervalSeconds_" + s, vibrationStartIntervalSeconds);
        editor.putInt("vibrationFinalIntervalSeconds_" + s, vibrationFinalIntervalSeconds);
        editor.putInt("vibrationStartLengthMilliseconds_" + s, vibrationStartLengthMilliseconds);
        editor.putInt("vibrationFinalLengthMilliseconds_" + s, vibrationFinalLengthMilliseconds);

        editor.putString("alarmText_" + s, alarmText);
        editor.putString("snoozeText_" + s, snoozeText);
        editor.putString("overTimeText_" + s, overTimeText);
        editor.putBoolean("showInfo_" + s, showInfo);

        for (int i = 0; i < 2; i++) {
            // The enum is saved by ordinal, which getSettings turns back into a constant through
            // values().
            editor.putInt("soundProviderType_" + s + "_" + i, soundProviderType[i].ordinal());
            // Must keep the same special key for context 0 as getSettings, or that context's
            // internal sound name would be lost between saves.
            if (i == 0) {
                editor.putString("soundName_" + s, soundInternalName[i]);
            } else {
                editor.putString("soundInternalName_" + s + "_" + i, soundInternalName[i]);
            }
            editor.putString("soundExternalName_" + s + "_" + i, soundExternalName[i]);
            editor.putString("soundExternalDisplayName_" + s + "_" + i, soundExternalDisplayName[i]);
            editor.putString("soundPlaylistName_" + s + "_" + i, soundPlaylistName[i]);
            editor.putString("soundPlaylistDisplayName_" + s + "_" + i, soundPlaylistDisplayName[i]);
        }
        editor.putBoolean("weatherAnimation_" + s, weatherAnimation);

        editor.putBoolean("lightOnAfterWakeup_" + s, lightOnAfterWakeup);
    }

    /**
     * Copies the tuning of this alarm into a new one, leaving out the name, the active flag, the
     * wake-up hour and minute, and the weekday repeats. Those fields keep the constructor
     * defaults. The new instance keeps its own arrays from its constructor, and only their
     * elements are copied, so changing one alarm's sound choice later does not affect the other.
     */
    public AlarmSettings cloneForNewAlarm() {
        // important handover from one alarm to the other
        AlarmSettings neu = new AlarmSettings();
        neu.maxWakeUpMinutes = maxWakeUpMinutes;
        neu.snoozePossible = snoozePossible;
        neu.snoozeLengthMinutes = snoozeLengthMinutes;
        neu.snoozePossibleMinutes = snoozePossibleMinutes;
        neu.snoozeAlpha = snoozeAlpha;
        neu.snoozeBrightness = snoozeBrightness;
        neu.rampDurationMinutesAfterSnooze = rampDurationMinutesAfterSnooze;

        neu.lightActive = lightActive;
        neu.lightStartMinutes = lightStartMinutes;
        neu.lightRampDurationMinutes = lightRampDurationMinutes;
        neu.lightFinalAlpha = lightFinalAlpha;
        neu.lightUseBrightness = lightUseBrightness;
        neu.lightFinalBrightness = lightFinalBrightness;
        neu.lightUseFlashlight = lightUseFlashlight;
        neu.flashLightCameraId = flashLightCameraId;

        neu.soundActive = soundActive;
        neu.soundStartMinutes = soundStartMinutes;
        neu.soundRampDurationMinutes = soundRampDurationMinutes;
        neu.soundUseSystemVolume = soundUseSystemVolume;
        neu.soundFinalVolume = soundFinalVolume;
        neu.soundSnoozeVolume = soundSnoozeVolume;
        neu.soundForceSpeakers = soundForceSpeakers;

        neu.vibrationActive = vibrationActive;
        neu.vibrationStartMinutes = vibrationStartMinutes;
        neu.vibrationRampDurationMinutes = vibrationRampDurationMinutes;
        neu.vibrationStartIntervalSeconds = vibrationStartIntervalSeconds;
        neu.vibrationFinalIntervalSeconds = vibrationFinalIntervalSeconds;
        neu.vibrationStartLengthMilliseconds = vibrationStartLengthMilliseconds;
        neu.vibrationFinalLengthMilliseconds = vibrationFinalLengthMilliseconds;

        neu.alarmText = alarmText;
        neu.snoozeText = snoozeText;
        neu.overTimeText = overTimeText;
        neu.showInfo = showInfo;

        // Copies element by element into the new object's own arrays rather than assigning the
        // array references, which would make the two alarms share sound settings.
        for (int i = 0; i < 2; i++) {
            neu.soundProviderType[i] = soundProviderType[i];
            neu.soundInternalName[i] = soundInternalName[i];
            neu.soundExternalName[i] = soundExternalName[i];
            neu.soundExternalDisplayName[i] = soundExternalDisplayName[i];
            neu.soundPlaylistName[i] = soundPlaylistName[i];
            neu.soundPlaylistDisplayName[i] = soundPlaylistDisplayName[i];
        }
        neu.weatherAnimation = weatherAnimation;

        neu.lightOnAfterWakeup = lightOnAfterWakeup;
        return neu;
    }
    /**
     * Lists both time contexts one after the other, each part beginning with ", ", so it can be
     * appended right after another field in toString.
     */
    public String soundProviderToString() {
        String s = "";
        for (int i = 0; i < 2; i++) {
            s += ", soundProviderType=" + soundProviderType[i] +
                    ", soundInternalName=" + soundInternalName[i] +
                    ", soundExternalName=" + soundExternalName[i] +
                    ", soundExternalDisplayName=" + soundExternalDisplayName[i] +
                    ", soundPlaylistName=" + soundPlaylistName[i] +
                    ", soundPlaylistDisplayName=" + soundPlaylistDisplayName[i];
        }
        return s;

    }

    /**
     * Lists the scalar fields, adds both sound contexts through soundProviderToString, and ends
     * with lightOnAfterWakeup; weatherAnimation and lightOnAfterWakeup are shown inside single
     * quotes.
     */
    @Override
    public String toString() {
        return "AlarmSettings{" +
                "  name='" + name + '\'' +
                ", alarmActive=" + alarmActive +
                ", wakeUpHour=" + wakeUpHour +
                ", wakeUpMinute=" + wakeUpMinute +
                ", maxWakeUpMinutes=" + maxWakeUpMinutes +
                ", snoozePossible=" + snoozePossible +
                ", snoozeLengthMinutes=" + snoozeLengthMinutes +
                ", snoozePossibleMinutes=" + snoozePossibleMinutes +
                ", snoozeText='" + snoozeText + '\'' +
                ", snoozeAlpha=" + snoozeAlpha +
                ", snoozeBrightness=" + snoozeBrightness +
                ", rampDurationMinutesAfterSnooze=" + rampDurationMinutesAfterSnooze +
                ", repeatMondays=" + repeatMondays +
                ", repeatTuesdays=" + repeatTuesdays +
                ", repeatWednesdays=" + repeatWednesdays +
                ", repeatThursdays=" + repeatThursdays +
                ", repeatFridays=" + repeatFridays +
                ", repeatSaturdays=" + repeatSaturdays +
                ", repeatSundays=" + repeatSundays +
                ", lightActive=" + lightActive +
                ", lightStartMinutes=" + lightStartMinutes +
                ", lightRampDurationMinutes=" + lightRampDurationMinutes +
                ", lightFinalAlpha=" + lightFinalAlpha +
                ", lightUseBrightness=" + lightUseBrightness +
                ", lightFinalBrightness=" + lightFinalBrightness +
                ", lightUseFlashlight=" + lightUseFlashlight +
                ", flashLightCameraId='" + flashLightCameraId + '\'' +
                ", soundActive=" + soundActive +
                ", soundStartMinutes=" + soundStartMinutes +
                ", soundRampDurationMinutes=" + soundRampDurationMinutes +
                ", soundUseSystemVolume=" + soundUseSystemVolume +
                ", soundFinalVolume=" + soundFinalVolume +
                ", soundSnoozeVolume=" + soundSnoozeVolume +
                ", soundForceSpeakers=" + soundForceSpeakers +
                ", vibrationActive=" + vibrationActive +
                ", vibrationStartMinutes=" + vibrationStartMinutes +
                ", vibrationRampDurationMinutes=" + vibrationRampDurationMinutes +
                ", vibrationStartIntervalSeconds=" + vibrationStartIntervalSeconds +
                ", vibrationFinalIntervalSeconds=" + vibrationFinalIntervalSeconds +
                ", vibrationStartLengthMilliseconds=" + vibrationStartLengthMilliseconds +
                ", vibrationFinalLengthMilliseconds=" + vibrationFinalLengthMilliseconds +
                ", alarmText='" + alarmText + '\'' +
                ", overTimeText='" + overTimeText + '\'' +
                ", weatherAnimation='" + weatherAnimation + '\'' +
                ", showInfo=" + showInfo +
                soundProviderToString() +
                ", lightOnAfterWakeup='" + lightOnAfterWakeup + '\'' +
                '}';
    }
}
