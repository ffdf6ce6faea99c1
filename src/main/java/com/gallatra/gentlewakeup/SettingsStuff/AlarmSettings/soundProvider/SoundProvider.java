/*
 * The contract every alarm sound choice implements. It covers listing the choice in the settings,
 * saving it per alarm, copying it for a new alarm and resolving it for playback.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;

public interface SoundProvider {
    /**
     * Returns the label shown in the list; the arrays are the list's titles and values.
     */
    String getDisplayName(CharSequence[] entriesTitle,CharSequence[] entriesValue);
    String getEntryValue();

    /**
     * Reads and writes this choice's fields for one alarm id.
     */
    void getSettings(SharedPreferences settings,int alarmId);
    void putSettings(SharedPreferences.Editor edit,int alarmId);
    SoundProvider cloneForNewAlarm();
    String toString();

    /**
     * Returns a raw resource id, or 0 when the sound is not bundled.
     */
    int getResId(Context context);

    /**
     * Returns the location of the sound, or null when getResId is used instead.
     */
    Uri getUri();

    /**
     * Runs when the choice is picked and must call onMenuActionFinished once done.
     */
    void onMenuAction(BaseSettingsActivity activity,Context context,StartActivityProvider startActivityProvider,SoundProviderListener pSoundProviderListener);

}
