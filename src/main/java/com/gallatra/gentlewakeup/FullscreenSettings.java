/*
 * Serializable holder passing an alarm's settings, its list index and wake-up timing values
 * between components.
 */
package com.gallatra.gentlewakeup;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import java.io.Serializable;

public class FullscreenSettings implements Serializable {
    public AlarmSettings mAlarmSettings= null;
    public long wakeUpStartTime=0,wakeUpTime=0;
    public int mAlarmSettingsIndex=0;
}
