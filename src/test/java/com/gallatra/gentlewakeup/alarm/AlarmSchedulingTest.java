/*
 * Robolectric tests for how alarms are stored, chosen, scheduled and announced: the alarm list
 * screen, the AutoStart broadcasts and the start-time and missed-alarm rules. Helpers write alarms
 * and a saved "next alarm" record into the app's shared preferences. A test then clicks a row or
 * hands AutoStart a broadcast, and reads the outcome from the shadow alarm manager, the
 * notification manager and the started activities. Each test stores its alarms before it acts,
 * because AutoStart and the screen read them back from preferences.
 */
package com.gallatra.gentlewakeup.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.Tools.SwitchSettingsPreference;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {
    /**
     * One minute in milliseconds, kept long so products like 20 * MINUTE = 1,200,000 ms stay in
     * long arithmetic; 20 minutes is the gap between an alarm's start and its wake-up used
     * throughout.
     */
    static final long MINUTE = 60 * 1000L;

    Application context;
    SharedPreferences settings;
    ShadowAlarmManager alarms;
    NotificationManager notifications;

    /**
     * Runs before each test, taking preferences through Tools.getSettings so the tests read and
     * write the same store the app code uses.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = Tools.getSettings(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** An active one-off alarm whose wake-up is hoursAhead hours from now (minutes zeroed). */
    static AlarmSettings alarmIn(int hoursAhead, String name) {
        // Only the hour survives, so from 14:37 an alarm three hours ahead wakes at 17:00, between
        // 2h23m and 3h away; past midnight the hour wraps, 22:10 plus 3 giving 1.
        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.HOUR_OF_DAY, hoursAhead);
        AlarmSettings alarm = new AlarmSettings();
        alarm.alarmActive = true;
        alarm.name = name;
        alarm.wakeUpHour = wake.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = 0;
        return alarm;
    }

    /**
     * A fresh AlarmManagement is filled, so the stored list is exactly these alarms and each one's
     * index is its position in the arguments; commit writes synchronously so later reads see it.
     */
    void store(AlarmSettings... list) {
        AlarmManagement management = new AlarmManagement();
        for (AlarmSettings alarm : list)
            management.alarmSettingsList.add(alarm);
        SharedPreferences.Editor editor = settings.edit();
        management.putSettings(editor);
        editor.commit();
    }

    /**
     * Fakes the record the app keeps of its chosen next alarm: list index, start time and wake-up
     * time, both in milliseconds.
     */
    void saveNext(int index, long start, long wakeUp) {
        settings.edit().putInt(Tools.KEY_NEXT_ALARM_INDEX, index).putLong(Tools.KEY_NEXT_ALARM_START_TIME, start)
                .putLong(Tools.KEY_NEXT_ALARM_WAKEUP_TIME, wakeUp).commit();
    }

    /** The one system alarm (id 0), or null. */
    ShadowAlarmManager.ScheduledAlarm scheduled() {
        // The app uses a single system alarm, so a second one fails the test, as does a request
        // code other than 0.
        assertTrue(alarms.getScheduledAlarms().size() <= 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null)
            assertEquals(0, shadowOf(alarm.operation).getRequestCode());
        return alarm;
    }

    String notificationText(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Null when no notification with this id is showing; otherwise its EXTRA_TEXT line.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Consumes started intents in order until one targets cls, so intents for other activities
     * before it are dropped.
     */
    static Intent nextStarted(Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        return null;
    }

    /**
     * Builds the preference's row view inside a throwaway FrameLayout, so its buttons and switch
     * can be clicked without a list view.
     */
    static View bind(Preference preference, Activity activity) {
        return preference.getView(null, new FrameLayout(activity));
    }

    // The alarm list adds, shows, sorts and switches alarms; each change is stored and scheduled.
    @Test
    public void alarmListAddsSortsSwitchesAndSchedules() {
        AlarmSettings late = new AlarmSettings();
        late.name = "Late";
        late.wakeUpHour = 9;
        late.wakeUpMinute = 30;
        AlarmSettings early = new AlarmSettings();
        early.name = "Early";
        early.wakeUpHour = 6;
        early.wakeUpMinute = 15;
        early.repeatMondays = early.repeatTuesdays = early.repeatWednesdays = early.repeatThursdays = early.repeatFridays = true;
        store(late, early);
        AppSettings appSettings = new AppSettings(context);
        appSettings.show24hours = true;
        Intent intent = new Intent(context, AppSettingsActivity.class);
        intent.putExtra("appSettings", appSettings);
        intent.putExtra("fullscreenSettings", new FullscreenSettings());
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = activity.mPrefFragment;
        PreferenceGroup rows = (PreferenceGroup) fragment.findPreference("alarms");

        // Two stored alarms plus the row holding the add button, which is last. Early sorts first
        // by wake time although it was stored second, and "-20 min" is the start lead.
        assertEquals(3, rows.getPreferenceCount());
        assertEquals("06:15    (-20 min)    Early", rows.getPreference(0).getTitle().toString());
        assertEquals("Workdays", rows.getPreference(0).getSummary().toString());
        assertEquals("09:30    (-20 min)    Late", rows.getPreference(1).getTitle().toString());

        // "+" adds an alarm at the current time, stores it and opens its settings.
        int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        bind(rows.getPreference(2), activity).findViewById(R.id.addButton).performClick();
        // The new alarm becomes stored index 2, after Late (0) and Early (1), and its settings
        // screen is opened with that index.
        assertEquals(3, settings.getInt("numAlarmSettings", 0));
        int hour = settings.getInt("wakeUpHour_2", -1);
        assertTrue(hour == before || hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Intent opened = nextStarted(activity, AlarmSettingsActivity.class);
        assertNotNull(opened);
        assertEquals(2, opened.getIntExtra("alarmSettingsIndex", -1));
        assertNull(scheduled());

        // Switching "Late" on stores it and schedules it with the system alarm service.
        rows = (PreferenceGroup) fragment.findPreference("alarms");
        // Row 1 shows Late by wake-time order, yet its stored key is index 0, which is why
        // alarmActive_0 is checked below.
        SwitchSettingsPreference lateRow = (SwitchSettingsPreference) rows.getPreference(1);
        // The start time is computed from both the click time and the current time, so either
        // result is accepted.
        long clicked = System.currentTimeMillis();
        findSwitch(bind(lateRow, activity)).performClick();
        assertTrue(settings.getBoolean("alarmActive_0", false));
        long trigger = scheduled().triggerAtTime;
        assertTrue(trigger == late.getNextStartTime(clicked) || trigger == late.getNextStartTime(System.currentTimeMillis()));
        assertEquals(0, settings.getInt(Tools.KEY_NEXT_ALARM_INDEX, -1));

        // And off again: nothing is left scheduled.
        findSwitch(bind(lateRow, activity)).performClick();
        assertFalse(settings.getBoolean("alarmActive_0", true));
        assertNull(scheduled());
        assertEquals(-1, settings.getInt(Tools.KEY_NEXT_ALARM_INDEX, 0));
    }

    /**
     * Depth-first search returning the first Switch in the row's view tree, or null if there is
     * none.
     */
    static Switch findSwitch(View view) {
        if (view instanceof Switch)
            return (Switch) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Switch found = findSwitch(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Reads the stored alarm list back from preferences into a new AlarmManagement.
     */
    AlarmManagement loaded() {
        AlarmManagement management = new AlarmManagement();
        management.getSettings(settings);
        return management;
    }

    // After a time-zone change AutoStart picks the earliest active alarm, saves it over a stale
    // saved index, schedules it and names it in a notification.
    @Test
    public void timeZoneChangeSavesSchedulesAndNotifiesTheNextAlarm() {
        // Off is the earliest alarm but inactive. The stored order is Off 0, Later 1, Sooner 2, so
        // Sooner at index 2 is the earliest active one.
        AlarmSettings off = alarmIn(1, "Off");
        off.alarmActive = false;
        AlarmSettings sooner = alarmIn(3, "Sooner");
        store(off, alarmIn(5, "Later"), sooner);
        // Index 4 does not exist among three alarms, so reading the saved record gives index -1
        // and no alarm.
        saveNext(4, 1, 2);
        FullscreenSettings readBack = new FullscreenSettings();
        Tools.getSavedAlarmSettings(context, loaded(), readBack);
        assertEquals(-1, readBack.mAlarmSettingsIndex);
        assertNull(readBack.mAlarmSettings);

        receive(Intent.ACTION_TIMEZONE_CHANGED);
        long start = sooner.getNextStartTime(System.currentTimeMillis());
        assertEquals(start, scheduled().triggerAtTime);
        Tools.getSavedAlarmSettings(context, loaded(), readBack);
        assertEquals(2, readBack.mAlarmSettingsIndex);
        assertEquals("Sooner", readBack.mAlarmSettings.name);
        assertEquals(start, readBack.wakeUpStartTime);
        // The saved wake-up time is the start plus the 20 minute lead.
        assertEquals(start + 20 * MINUTE, readBack.wakeUpTime);
        assertTrue(notificationText(Tools.NOTIFICATION_NEXT_ALARM).endsWith("Sooner"));

        // Without osNotification no notification names it.
        AppSettings appSettings = new AppSettings(context);
        // With the setting saved off, a second time-zone broadcast leaves no next-alarm
        // notification showing.
        appSettings.osNotification = false;
        Tools.saveAppSettings(context, appSettings);
        receive(Intent.ACTION_TIMEZONE_CHANGED);
        assertNull(notificationText(Tools.NOTIFICATION_NEXT_ALARM));
    }

    // The alarm broadcast opens the main screen in a new task.
    @Test
    public void alarmBroadcastOpensMainScreenInNewTask() {
        store(alarmIn(3, "A"));
        receive(Intent.ACTION_TIMEZONE_CHANGED);
        alarms.fireAlarm(scheduled());
        // Runs the pending main-looper work so the fired alarm's broadcast reaches its receiver
        // before started activities are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Calls AutoStart directly, so everything it does has finished when this returns.
     */
    void receive(String action) {
        new AutoStart().onReceive(context, new Intent(action));
    }

    // After boot, an alarm whose start is ahead is scheduled again.
    @Test
    public void bootReschedulesAlarmNotYetStarted() {
        AlarmSettings alarm = alarmIn(3, "A");
        store(alarm);
        long start = alarm.getNextStartTime(System.currentTimeMillis());
        saveNext(0, start, start + 20 * MINUTE);
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(start, scheduled().triggerAtTime);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void bootDuringAlarmOpensApp() {
        store(alarmIn(3, "A"));
        // Started 10 minutes ago and waking in 10, the alarm is running now, so AutoStart opens
        // the main screen instead of scheduling.
        long start = System.currentTimeMillis() - 10 * MINUTE;
        saveNext(0, start, start + 20 * MINUTE);
        receive(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        assertNull(scheduled());
    }

    @Test
    public void bootAfterAlarmTellsMissedAndSchedulesNext() {
        AlarmSettings alarm = alarmIn(3, "Missed one");
        store(alarm);
        // One minute past the alarm's longest run, so it counts as missed and is announced, and
        // its next start is scheduled.
        long start = System.currentTimeMillis() - (alarm.maxWakeUpMinutes + 1) * MINUTE;
        saveNext(0, start, start + 20 * MINUTE);
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(notificationText(Tools.NOTIFICATION_MISSED_ALARM).contains("Missed one"));
        assertEquals(alarm.getNextStartTime(System.currentTimeMillis()), scheduled().triggerAtTime);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    // Rules.

    static long at(int year, int month, int day, int hour, int minute) {
        // clear() zeroes seconds and milliseconds so results compare exactly; months count from
        // zero and the default time zone applies.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nextStartTimeFollowsRepeatDaysAndTodaysPassedStart() {
        // 15 May 2024 is a Wednesday. With no repeat days, 6:00 gives today's 6:40 start and 10:00
        // gives tomorrow's. A Monday repeat from Wednesday 10:00 gives Monday the 20th; a
        // Wednesday repeat gives today from 6:00 and the 22nd from 10:00.
        AlarmSettings alarm = new AlarmSettings(); // 7:00, start 6:40
        long wednesday10 = at(2024, Calendar.MAY, 15, 10, 0);
        long wednesday6 = at(2024, Calendar.MAY, 15, 6, 0);
        assertEquals(at(2024, Calendar.MAY, 15, 6, 40), alarm.getNextStartTime(wednesday6));
        assertEquals(at(2024, Calendar.MAY, 16, 6, 40), alarm.getNextStartTime(wednesday10));
        alarm.repeatMondays = true;
        assertEquals(at(2024, Calendar.MAY, 20, 6, 40), alarm.getNextStartTime(wednesday10));
        alarm.repeatMondays = false;
        alarm.repeatWednesdays = true;
        assertEquals(at(2024, Calendar.MAY, 15, 6, 40), alarm.getNextStartTime(wednesday6));
        assertEquals(at(2024, Calendar.MAY, 22, 6, 40), alarm.getNextStartTime(wednesday10));
    }

    @Test
    public void missedAlarmEdgesAndEarlierWithOsMissedAlarm() {
        AlarmSettings a = new AlarmSettings(); // wakes 8:00, starts 7:40, runs 120 minutes at most
        a.alarmActive = true;
        a.wakeUpHour = 8;
        FullscreenSettings fullscreenSettings = new FullscreenSettings();
        fullscreenSettings.mAlarmSettingsIndex = 0;
        fullscreenSettings.mAlarmSettings = a;
        long start = fullscreenSettings.wakeUpStartTime = at(2024, Calendar.MAY, 15, 7, 40);
        long end = start + 120 * MINUTE;
        // A counts as started from its start time on, and as missed only from start plus 120
        // minutes, 9:40.
        assertFalse(Tools.missedAlarmStart(start - 1, fullscreenSettings));
        assertTrue(Tools.missedAlarmStart(start, fullscreenSettings));
        assertFalse(Tools.missedAlarm(end - 1, fullscreenSettings));
        assertTrue(Tools.missedAlarm(end, fullscreenSettings));

        AlarmSettings b = new AlarmSettings(); // wakes 9:00, starts 8:40
        b.alarmActive = true;
        b.wakeUpHour = 9;
        AlarmManagement management = new AlarmManagement();
        management.alarmSettingsList.add(b);
        management.alarmSettingsList.add(a);
        // 8:00: a started at 7:40, b starts at 8:40. Without the flag a's passed start drops it,
        // so b at index 0 comes next.
        long eight = start + 20 * MINUTE;
        assertEquals(0, management.getNextActiveAlarmIndex(eight, false));
        // a started 20 minutes ago and may run 120 minutes, so it still ranks first.
        assertEquals(1, management.getNextActiveAlarmIndex(eight, true));
        a.maxWakeUpMinutes = 10;
        // With a 10 minute run a's window closed at 7:50, so b ranks first again; with both
        // inactive no index is found.
        assertEquals(0, management.getNextActiveAlarmIndex(eight, true));
        b.alarmActive = a.alarmActive = false;
        assertEquals(-1, management.getNextActiveAlarmIndex(eight, true));

        // Without a saved alarm neither check reports a start or a miss.
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.mAlarmSettings = null;
        assertFalse(Tools.missedAlarmStart(end, fullscreenSettings));
        assertFalse(Tools.missedAlarm(end, fullscreenSettings));
    }
}
