/*
 * Carries the settings that a settings screen edits. toIntent and fromIntent pass app and
 * fullscreen settings to and from another screen, while toSavedInstance and fromSavedInstance keep
 * all three objects in a Bundle across recreation. The alarm management is not sent in the Intent:
 * fromIntent rebuilds it from the stored settings instead.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

public class BaseSettingsData {
    public AppSettings mAppSettings;
    public AlarmManagement mAlarmManagement;
    public FullscreenSettings mFullscreenSettings;
    public void toIntent(Intent requestIntent) {
        // These Intent keys must match the ones fromIntent reads.
        requestIntent.putExtra("appSettings", mAppSettings);
        requestIntent.putExtra("fullscreenSettings", mFullscreenSettings);
    }
    public void fromIntent(Intent dataIntent, Context context) {
        mAppSettings = (AppSettings) dataIntent.getSerializableExtra("appSettings");
        mFullscreenSettings = (FullscreenSettings) dataIntent.getSerializableExtra("fullscreenSettings");
        mAlarmManagement = new AlarmManagement();
        mAlarmManagement.getSettings(Tools.getSettings(context));
    }
    public void toSavedInstance(Bundle outState) {
        outState.putSerializable("appSettings", mAppSettings);
        // This is saved under its field name, and fromSavedInstance reads the same key, so the two
        // strings must change together.
        outState.putSerializable("mAlarmManagement", mAlarmManagement);
        outState.putSerializable("fullscreenSettings", mFullscreenSettings);
    }
    public void fromSavedInstance(Bundle savedInstanceState) {
        mAppSettings = (AppSettings) savedInstanceState.getSerializable("appSettings");
        mAlarmManagement = (AlarmManagement) savedInstanceState.getSerializable("mAlarmManagement");
        mFullscreenSettings = (FullscreenSettings) savedInstanceState.getSerializable("fullscreenSettings");
    }
}
