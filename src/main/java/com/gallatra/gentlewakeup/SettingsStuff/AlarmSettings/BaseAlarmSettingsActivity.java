/*
 * Base activity for alarm setting screens that carries one alarm in and out: it loads the
 * fragment's alarm data before adding the fragment, saves it across recreation, and returns it to
 * the caller when the user goes back.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;

public class BaseAlarmSettingsActivity extends BaseSettingsActivity {

    public void addAlarmSettingsFragment(BaseAlarmSettingsFragment prefFragment, Bundle savedInstanceState) {
        // Saved state takes priority over the launch intent, so edits made before a recreation
        // survive it.
        if (savedInstanceState != null) prefFragment.baseAlarmSettingsData.fromSavedInstance(savedInstanceState);
        else prefFragment.baseAlarmSettingsData.fromIntent(getIntent());

        addSettingsFragment(prefFragment, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ((BaseAlarmSettingsFragment)mPrefFragment).baseAlarmSettingsData.toSavedInstance(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so the caller's other extras stay beside
        // the updated alarm; the data is written before super.onBackPressed finishes the activity.
        Intent intent = getIntent();
        ((BaseAlarmSettingsFragment)mPrefFragment).baseAlarmSettingsData.toIntent(intent);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }
}
