/*
 * Shared base for alarm setting fragments: it holds the alarm being edited, launches sub-screens
 * with both app and alarm data in the intent, and reloads both from their result. Edit paths call
 * onAlarmSettingChanged, which refreshes the UI, marks the alarm active, hands it to
 * Tools.updateAlarmSettings and runs the alarm-killer and notification-killer checks with
 * callbacks that do nothing.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.AlertResult;
import com.gallatra.gentlewakeup.Tools.Tools;

public abstract class BaseAlarmSettingsFragment extends BaseSettingsFragment {
    /**
     * Filled by the activity's addAlarmSettingsFragment before the fragment is added.
     */
    BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();

    /**
     * Static so a sub-screen can be launched for any PreferenceFragment; the result returns to
     * that fragment's onActivityResult with the given request code.
     */
    public static void openAlarmSubSettings(PreferenceFragment preferenceFragment, BaseSettingsData baseSettingsData, BaseAlarmSettingsData baseAlarmSettingsData,
                                      int requestCode, Class<?> cls) {
        Intent intent = new Intent(preferenceFragment.getActivity(), cls);

        baseSettingsData.toIntent(intent);
        baseAlarmSettingsData.toIntent(intent);

        preferenceFragment.startActivityForResult(intent, requestCode);
    }

    void openAlarmSubSettings(Class<?> cls) {
        // Request code 1 is used for every sub-screen, so all their results take the same path in
        // onActivityResult.
        openAlarmSubSettings(this, baseSettingsData, baseAlarmSettingsData,
                1, cls);
    }

    public void onAlarmSettingChanged() {
        updateUI();
        // Any edit switches the alarm on before it is handed on, so changing a disabled alarm
        // enables it.
        baseAlarmSettingsData.mAlarmSettings.alarmActive = true;
        Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);
        Tools.checkForAlarmKillers(context, new AlertResult() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        Tools.checkForNotificationKillers(context, new AlertResult() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for the premium and activity-provider codes do not carry settings; every other
        // result replaces both the app settings and the alarm with the returned data.
        if (requestCode != RESULT_PREMIUM && requestCode != RESULT_ACTIVITY_PROVIDER) {
            baseSettingsData.fromIntent(data, context);
            baseAlarmSettingsData.fromIntent(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
