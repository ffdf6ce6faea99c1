/*
 * Holds one alarm and its index, and copies both to and from an Intent or a saved-state Bundle
 * under the keys alarmSettings and alarmSettingsIndex.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;
import android.os.Bundle;

public class BaseAlarmSettingsData {

    public AlarmSettings mAlarmSettings;
    public int mAlarmSettingsIndex;

    public void toIntent(Intent intent) {
        intent.putExtra("alarmSettings", mAlarmSettings);
        intent.putExtra("alarmSettingsIndex", mAlarmSettingsIndex);
    }

    public void fromIntent(Intent data) {
        mAlarmSettings = (AlarmSettings)data.getSerializableExtra("alarmSettings");
        // A missing index reads as -1 here.
        mAlarmSettingsIndex = data.getIntExtra("alarmSettingsIndex", -1);
    }

    public void toSavedInstance(Bundle outState) {
        outState.putSerializable("alarmSettings", mAlarmSettings);
        outState.putInt("alarmSettingsIndex", mAlarmSettingsIndex);
    }

    public void fromSavedInstance(Bundle savedInstanceState) {
        mAlarmSettings = (AlarmSettings)savedInstanceState.getSerializable("alarmSettings");
        // Bundle.getInt returns 0 when the key is missing, unlike the -1 default used for intents.
        mAlarmSettingsIndex = savedInstanceState.getInt("alarmSettingsIndex");
    }
}
