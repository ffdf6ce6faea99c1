/*
 * A sound bundled with the app and identified by soundName. That name also serves as the list
 * entry value, is turned into a display label through the list arrays, and is resolved into a raw
 * resource id for playback. getUri returns null, so callers play it by resource id. It is saved
 * under the same "soundName_" key that SoundExternal uses for its URI.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;
import com.gallatra.gentlewakeup.Tools.Tools;

public class SoundInternal implements SoundProvider {
    public String soundName;

    public SoundInternal(String soundName) {
        this.soundName=soundName;
    }

    @Override public String getDisplayName(CharSequence[] entriesTitle,CharSequence[] entriesValue) {
        // Looks up the title whose entry value equals soundName in the two parallel arrays.
        return Tools.entryForValue(soundName,entriesTitle,entriesValue);
    }
    @Override public String getEntryValue() {
        return soundName;
    }

    @Override public void getSettings(SharedPreferences settings,int alarmId) {
        String alarmIdS="_" + alarmId;
        // Keeps the current name when the alarm has no saved value.
        soundName=settings.getString("soundName" + alarmIdS,soundName);
    }
    @Override public void putSettings(SharedPreferences.Editor edit,int alarmId) {
        String alarmIdS="_" + alarmId;
        edit.putString("soundName" + alarmIdS,soundName);
    }
    @Override public SoundProvider cloneForNewAlarm() {
        return new SoundInternal(soundName);
    }
    @Override public String toString() {
        return ", soundName='" + soundName + "'";
    }

    @Override public int getResId(Context context) {
        // Tools.getRawMp3Resource maps the name to the matching raw audio resource.
        return Tools.getRawMp3Resource(context,soundName);
    }

    @Override public Uri getUri() {
        return null;
    }

    @Override public void onMenuAction(BaseSettingsActivity activity,Context context,StartActivityProvider startActivityProvider,SoundProviderListener pSoundProviderListener) {
        // Nothing needs choosing, so the listener is told at once that the action is finished.
        pSoundProviderListener.onMenuActionFinished();
    }
}
