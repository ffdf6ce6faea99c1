/*
 * Restores alarm state after a reboot or a time zone change. It loads the app settings and the
 * alarm list from SharedPreferences, has Tools fill fullscreenSettings with the saved current
 * alarm, then branches on the broadcast action. On boot, when an alarm is selected, it reschedules
 * that alarm if its start is not yet missed. If only the start is missed, it starts the app;
 * otherwise it passes everything to communicateAnyMissedAndScheduleAnyNext. A time zone change
 * always goes to that method, and other actions do nothing.
 */
package com.gallatra.gentlewakeup.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings= Tools.getSettings(context);
        AppSettings appSettings=new AppSettings(context);
        appSettings.getSettings(settings);
        FullscreenSettings fullscreenSettings=new FullscreenSettings();
        AlarmManagement alarmManagement=new AlarmManagement();
        // The alarm list is loaded before getSavedAlarmSettings receives alarmManagement, so that
        // call sees the stored alarms.
        alarmManagement.getSettings(settings);
        Tools.getSavedAlarmSettings(context,alarmManagement,fullscreenSettings);
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("AutoStart","ACTION_BOOT_COMPLETED");
            // A negative index means no alarm is selected, so nothing is rescheduled on boot.
            if (fullscreenSettings.mAlarmSettingsIndex>=0) {
                long currentTime = System.currentTimeMillis();
                // If the start has not been missed, the alarm is scheduled again from now, since
                // registered system alarms do not survive a reboot.
                if (!Tools.missedAlarmStart(currentTime, fullscreenSettings)) {
                    alarmManagement.scheduleSingleAlarm(context,currentTime,fullscreenSettings.mAlarmSettings, appSettings.osNotification, appSettings, fullscreenSettings);
                }
                else if (Tools.missedAlarmStart(currentTime, fullscreenSettings) && !Tools.missedAlarm(currentTime,fullscreenSettings))
                    Tools.startApp(context);
                else
                    Tools.communicateAnyMissedAndScheduleAnyNext(context, true, true, alarmManagement, appSettings, fullscreenSettings);
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.d("AutoStart","ACTION_TIMEZONE_CHANGED");
            // Times stored as timestamps stay the same, but alarm times may shift with the new
            // zone, so missed alarms are reported and the next one is scheduled again.
            Tools.communicateAnyMissedAndScheduleAnyNext(context, true, false, alarmManagement, appSettings, fullscreenSettings);
        }
    }
}
