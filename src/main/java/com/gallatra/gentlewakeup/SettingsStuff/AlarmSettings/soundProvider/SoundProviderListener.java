/*
 * A single no-argument callback, onMenuActionFinished, that passes no result to its listener.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

public interface SoundProviderListener {
    void onMenuActionFinished();
}
