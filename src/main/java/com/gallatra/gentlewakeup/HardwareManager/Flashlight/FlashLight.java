/*
 * Abstract base for flashlight backends: a static list of flash-capable cameras that subclass
 * constructors fill, plus one method that switches a given camera's torch on or off.
 */
package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

import android.content.Context;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.ArrayList;

public abstract class FlashLight {
    public static ArrayList<FlashLightInfo> flashSupportingCameras = new ArrayList<FlashLightInfo>();

    public abstract void setFlashLight(Context context, String cameraId, boolean on,
                                       AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive);
}
