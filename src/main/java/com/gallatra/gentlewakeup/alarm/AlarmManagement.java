/*
 * Keeps the list of alarm settings, writes it to and reads it from SharedPreferences, finds the
 * earliest active alarm and registers it with the system AlarmManager. When the system alarm
 * fires, onReceive starts the app again. scheduleSingleAlarm always uses request code 0, and
 * unscheduleSingleAlarm cancels that same code. The system call is chosen by API level:
 * setAlarmClock from 21, setExact on 19 and 20, and set below that.
 */
package com.gallatra.gentlewakeup.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmManagement extends BroadcastReceiver implements Serializable {
    @Override
    public void onReceive(Context context, Intent intent) {
        //This method is called by the system, if the Alarm goes off and starts us.
        Tools.startApp(context);
    }

    /**
     * setAlarmClock fires exactly and shows the alarm to the system as the next alarm clock; the
     * info intent opens FullscreenActivity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleSystemAlarmApi21(Context context,long timeStamp,PendingIntent pi) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmInfoIntent = new Intent(context, FullscreenActivity.class);
        PendingIntent alarmInfoPendingIntent = PendingIntent.getActivity(context, 0, alarmInfoIntent, 0);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeStamp, alarmInfoPendingIntent), pi);
    }
    /**
     * setExact is needed from KitKat on, since plain set may be batched and delivered late there.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleSystemAlarmApi19(Context context,long timeStamp,PendingIntent pi)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, timeStamp, pi);
    }
    /**
     * Before KitKat, set already fires at the requested time.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void scheduleSystemAlarmApi15(Context context,long timeStamp,PendingIntent pi)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, timeStamp, pi);
    }
    /**
     * id becomes the PendingIntent request code; scheduling again with the same id replaces the
     * earlier alarm because the intents match.
     */
    public void scheduleSystemAlarm(Context context,int id,long timeStamp)
    {
        Intent intent = new Intent(context, AlarmManagement.class);
        //The code 'id' will be the id that we can use for the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);

        if (Build.VERSION.SDK_INT>=21)
        {
            scheduleSystemAlarmApi21(context,timeStamp,pi);
        }
        else if (Build.VERSION.SDK_INT>=19) {
            scheduleSystemAlarmApi19(context,timeStamp,pi);
        } else {
            scheduleSystemAlarmApi15(context,timeStamp,pi);
        }
        // The Calendar is used only to write the scheduled time into the debug log in readable
        // form.
        Calendar alarmTime=Calendar.getInstance();
        alarmTime.setTimeInMillis(timeStamp);
        Tools.debugLogger.addLog(context, "alarm", "addAlarm: Alarm id "+id+" scheduled for android dayOfWeek: "+alarmTime.get(Calendar.DAY_OF_WEEK)+" "+alarmTime.get(Calendar.HOUR_OF_DAY)+":"+alarmTime.get(Calendar.MINUTE)+":"+alarmTime.get(Calendar.SECOND)+"."+alarmTime.get(Calendar.MILLISECOND));
    }
    public void scheduleSingleAlarm(Context context, long currentTime, final AlarmSettings alarmSettings, boolean osNotification, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        // Inactive alarms are left unscheduled; an alarm that was already registered is not
        // cancelled here.
        if (!alarmSettings.alarmActive)
            return;
        // The search for the next start begins at whichever is later, now or skipTimeStamp, so a
        // skip time in the future pushes the alarm past it.
        currentTime=Math.max(currentTime,appSettings.skipTimeStamp);
        long timestamp=alarmSettings.getNextStartTime(currentTime);
        // Request code 0 keeps a single pending system alarm, which unscheduleSingleAlarm later
        // cancels.
        scheduleSystemAlarm(context, 0, timestamp);
        if (osNotification)
            Tools.osNotifyAlarm(context,appSettings,fullscreenSettings);
    }
    public void unscheduleSystemAlarm(Context context,int id)
    {
        //Make sure this has the same arguments, as the pendingintent above when we added it.
        Intent intent = new Intent(context, AlarmManagement.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
        // creates one; in that case nothing is cancelled or logged.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmManager.cancel(pi); // cancel the alarm manager of the pending intent

            Tools.debugLogger.addLog(context, "alarm", "cancelAlarm: Alarm id " + id + " removed for android");
        }
    }
    public void unscheduleSingleAlarm(Context context)
    {
        unscheduleSystemAlarm(context, 0);
    }
    /**
     * True as soon as one alarm has both lightActive and lightUseBrightness; an empty list gives
     * false.
     */
    public boolean hasUseDeviceBrightness()
    {
        boolean hasUseDeviceBrightness=false;
        for (final AlarmSettings alarmSettings:alarmSettingsList)
        {
            if (alarmSettings.lightUseBrightness && alarmSettings.lightActive)
            {
                hasUseDeviceBrightness = true;
                break;
            }
        }
        return hasUseDeviceBrightness;
    }

    /**
     * Each alarm is written under its list index 0..n-1, which getSettings reads back in the same
     * order; the caller must commit the editor.
     */
    public void putSettings(final SharedPreferences.Editor editor)
    {
        //save the number of alarm settings
        editor.putInt("numAlarmSettings",alarmSettingsList.size());
        int i=0;
        for (final AlarmSettings alarmSettings:alarmSettingsList)
            alarmSettings.putSettings(editor,i++);
    }

    /**
     * Replaces the whole list; with no stored count the list ends up empty.
     */
    public void getSettings(final SharedPreferences settings)
    {
        alarmSettingsList.clear();
        int numAlarmSettings=settings.getInt("numAlarmSettings",0);
        for (int i=0;i<numAlarmSettings;i++) {
            AlarmSettings addAlarmSettings = new AlarmSettings();
            addAlarmSettings.getSettings(settings,i);
            alarmSettingsList.add(addAlarmSettings);
        }
    }


    /**
     * In missed mode each alarm's search starts maxWakeUpMinutes earlier, so one still inside its
     * wake-up window can win; for example, 30 minutes shifts it back 30*60*1000 = 1,800,000 ms.
     */
    boolean earlier(long currentTime, AlarmSettings alarmSettings, AlarmSettings earliest,boolean osMissedAlarm) {
        if (!osMissedAlarm)
            return alarmSettings.getNextStartTime(currentTime) < earliest.getNextStartTime(currentTime);
        else
            return alarmSettings.getNextStartTime(currentTime-alarmSettings.maxWakeUpMinutes*60*1000) < earliest.getNextStartTime(currentTime-earliest.maxWakeUpMinutes*60*1000);
    }
    /**
     * Returns the index of the active alarm with the earliest next start, or -1 if none is active;
     * the strict comparison keeps the lower index on ties.
     */
    public int getNextActiveAlarmIndex(long currentTime, boolean osMissedAlarm) {
        int result=-1;
        AlarmSettings earliest=null;
        int index=0;
        for (final AlarmSettings alarmSettings:alarmSettingsList) {
            if (alarmSettings.alarmActive) {
                if ((earliest==null)||(earlier(currentTime,alarmSettings,earliest,osMissedAlarm))) {
                    earliest=alarmSettings;
                    result=index;
                }
            }
            index++;
        }
        return result;
    }
    /**
     * Public and changed in place by getSettings, so every holder of this object sees the same
     * list.
     */
    public ArrayList<AlarmSettings> alarmSettingsList=new ArrayList<AlarmSettings>();
}
