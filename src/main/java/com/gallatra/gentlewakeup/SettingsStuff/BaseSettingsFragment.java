/*
 * Base for preference screens that edit shared settings: a subclass supplies updateUI, each
 * app-setting change is saved and then shown, and sub-screens open with the current settings in
 * their Intent. Results come back through onActivityResult on two paths: RESULT_ACTIVITY_PROVIDER
 * goes to the response kept by startActivity, and any other request code reloads settings from the
 * returned Intent. activity and context are public fields this class never assigns, so they must
 * be set before openSubSettings, onAppSettingChanged or a sub-screen result runs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityResponse;
import com.gallatra.gentlewakeup.Tools.Tools;

public abstract class BaseSettingsFragment extends PreferenceFragment implements StartActivityProvider {
    public static final int RESULT_PREMIUM = 901;
    public final int RESULT_ACTIVITY_PROVIDER = 900;


    public BaseSettingsData baseSettingsData = new BaseSettingsData();

    public BaseSettingsActivity activity;

    public Context context;

    public abstract void updateUI();

    /**
     * The result returns to the given activity, not to this fragment, so onActivityResult here
     * never sees it.
     */
    public static void openSubSettings(Activity activity, BaseSettingsData baseSettingsData, int requestCode, Class<?> cls) {
        Intent requestIntent = new Intent(activity, cls);
        baseSettingsData.toIntent(requestIntent);
        activity.startActivityForResult(requestIntent, requestCode);
    }

    public void openSubSettings(int requestCode, Class<?> cls) {
        Intent requestIntent = new Intent(activity, cls);
        baseSettingsData.toIntent(requestIntent);
        startActivityForResult(requestIntent, requestCode);
    }


    public void onAppSettingChanged() {
        Tools.saveAppSettings(context, baseSettingsData.mAppSettings);
        updateUI();
    }

    public StartActivityResponse startActivityResponse;
    @Override
    public void startActivity(Intent requestIntent, StartActivityResponse response) {
        // Only one response is held, so a second call before the result arrives replaces the
        // first.
        startActivityResponse = response;
        startActivityForResult(requestIntent, RESULT_ACTIVITY_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (requestCode == RESULT_ACTIVITY_PROVIDER) {
            // The response lives only in memory: a fragment made anew after recreation has none.
            if (startActivityResponse != null) startActivityResponse.onActivityResult(resultCode, dataIntent);
        } else {
            // Every other request code is treated as a sub-screen sending its settings back,
            // whatever resultCode is.
            baseSettingsData.fromIntent(dataIntent, context);
            updateUI();
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

}
