/*
 * Checks, under Robolectric, the texts that Tools builds for an alarm and its settings lists: the
 * wake-up time in 12-hour form, the repeat summary, a signed offset, and the label that stands for
 * a stored list value. The tests share only the application context, and each builds its own alarm
 * or lists.
 */
package com.gallatra.gentlewakeup.Tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.ListPreference;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The texts the settings screens show for an alarm and its lists. The alarm list test
// (AlarmSchedulingTest) covers 24 hours, a negative offset and workdays.
@RunWith(RobolectricTestRunner.class)
public class ToolsTextsTest {
    Application context = RuntimeEnvironment.getApplication();

    @Test
    public void timeStringIn12Hours() {
        AlarmSettings alarm = new AlarmSettings();
        // 19:05 with show24hours false becomes 7:05 PM; the minute keeps its leading zero.
        alarm.wakeUpHour = 19;
        alarm.wakeUpMinute = 5;
        AppSettings appSettings = new AppSettings(context);
        appSettings.show24hours = false;
        assertEquals("7:05 PM", Tools.getTimeString(alarm, appSettings));
    }

    @Test
    public void repeatStringNamesEveryDayWeekendsDaysOrNone() {
        AlarmSettings alarm = new AlarmSettings();
        // With no day set, the fallback text passed in comes back unchanged.
        assertEquals("never", Tools.getRepeatString(context, alarm, "never"));
        alarm.repeatSaturdays = alarm.repeatSundays = true;
        assertEquals("Weekends", Tools.getRepeatString(context, alarm, "never"));
        // Saturday and Sunday stay set from the line above, so all seven days are now on.
        alarm.repeatMondays = alarm.repeatTuesdays = alarm.repeatWednesdays = alarm.repeatThursdays = alarm.repeatFridays = true;
        assertEquals("Every day", Tools.getRepeatString(context, alarm, "never"));
        // This leaves Monday, Wednesday and Sunday, which the summary lists from Monday with
        // Sunday last.
        alarm.repeatTuesdays = alarm.repeatThursdays = alarm.repeatFridays = alarm.repeatSaturdays = false;
        assertEquals("Mon, Wed, Sun", Tools.getRepeatString(context, alarm, "never"));
    }

    @Test
    public void positiveOffsetHasItsSign() {
        assertEquals("+5 min", Tools.getOffsetTimeString(context, 5));
    }

    @Test
    public void entryForValueGivesTheLabelOrTheValue() {
        CharSequence[] entries = {"Five minutes", "Two hours"};
        CharSequence[] values = {"5", "120"};
        assertEquals("Two hours", Tools.entryForValue("120", entries, values));
        // A value with no match among the entry values comes back as its own text.
        assertEquals("7", Tools.entryForValue("7", entries, values));
        ListPreference list = new ListPreference(context);
        list.setEntries(entries);
        list.setEntryValues(values);
        // This overload takes an int: 5 matches the value "5" and gives the label at the same
        // index.
        assertEquals("Five minutes", Tools.entryForValue(5, list));
    }
}
