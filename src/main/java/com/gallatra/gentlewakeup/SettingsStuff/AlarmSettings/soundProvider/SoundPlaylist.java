/*
 * A playlist choice shown in the sound list under the fixed entry value "playlist". It has no
 * resource id and no URI, so it cannot be played directly through getResId or getUri. getSettings
 * and putSettings are empty, so neither playListName nor the list is stored per alarm by this
 * class. Copying it for a new alarm carries over only the name.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;

import java.util.ArrayList;

public class SoundPlaylist implements SoundProvider {
    /**
     * cloneForNewAlarm does not copy this list, so a cloned playlist starts empty.
     */
    ArrayList<SoundProvider> playList=new ArrayList<SoundProvider>();
    public String playListName="";

    @Override public String getDisplayName(CharSequence[] entriesTitle,CharSequence[] entriesValue) {
        return playListName;
    }
    @Override public String getEntryValue() {
        return "playlist";
    }

    @Override public void getSettings(SharedPreferences settings,int alarmId) {
    }
    @Override public void putSettings(SharedPreferences.Editor edit,int alarmId) {
    }
    @Override public SoundProvider cloneForNewAlarm() {
        SoundPlaylist dst = new SoundPlaylist();
        // Only the name is copied; the new object's playList is a fresh empty list.
        dst.playListName=playListName;
        return dst;
    }
    @Override public String toString() {
        return ", playListName='" + playListName + "'";
    }

    @Override public int getResId(Context context) {
        return 0;
    }

    @Override public Uri getUri() {
        return null;
    }

    @Override public void onMenuAction(BaseSettingsActivity activity,Context context,StartActivityProvider startActivityProvider,SoundProviderListener pSoundProviderListener) {
        // Finishes immediately without opening any screen.
        pSoundProviderListener.onMenuActionFinished();
    }

}
