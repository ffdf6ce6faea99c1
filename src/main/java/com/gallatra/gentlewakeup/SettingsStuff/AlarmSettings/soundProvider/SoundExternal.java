/*
 * A sound the user picks from the device's external audio library. soundName holds the picked
 * content URI as a string and soundDisplayName holds a readable title. onMenuAction asks for
 * READ_EXTERNAL_STORAGE on API 23 and above when it is missing, and opens the picker only once it
 * is granted. The picker callback fills both fields and then notifies the listener. Both fields
 * are saved per alarm under keys ending in "_" plus the alarm id.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionResponse;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityProvider;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityResponse;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Played through getUri rather than a raw resource id.
 */
public class SoundExternal implements SoundProvider {
    public String soundName="";
    public String soundDisplayName="";

    /**
     * Request code passed with the permission request and checked again in its callback.
     */
    static final int PERMISSION_EXTERNAL_STORAGE=2;

    public SoundExternal(String soundName,String soundDisplayName) {
        this.soundName=soundName;
        this.soundDisplayName=soundDisplayName;
    }

    /**
     * The list arrays are ignored; the name comes from the picked file, not from a list entry.
     */
    @Override public String getDisplayName(CharSequence[] entriesTitle,CharSequence[] entriesValue) {
        return soundDisplayName;
    }
    @Override public String getEntryValue() {
        // A fixed entry value, whichever file was picked, so the list row stands for choosing a
        // file, not for one file.
        return "select";
    }

    @Override public void getSettings(SharedPreferences settings,int alarmId) {
        // Alarm 4 gives keys "soundName_4" and "soundDisplayName_4".
        String alarmIdS="_" + alarmId;
        // The current field is the default, so a missing key leaves the value unchanged.
        soundName=settings.getString("soundName" + alarmIdS,soundName);
        soundDisplayName=settings.getString("soundDisplayName" + alarmIdS,soundDisplayName);
    }
    @Override public void putSettings(SharedPreferences.Editor edit,int alarmId) {
        String alarmIdS="_" + alarmId;
        edit.putString("soundName" + alarmIdS,soundName);
        edit.putString("soundDisplayName" + alarmIdS,soundDisplayName);
    }
    @Override public SoundProvider cloneForNewAlarm() {
        // The new alarm gets a separate object with the same URI and title.
        return new SoundExternal(soundName,soundDisplayName);
    }
    @Override public String toString() {
        return ", soundName='" + soundName + "'";
    }

    @Override public int getResId(Context context) {
        // 0 signals there is no bundled resource; callers use getUri for this provider.
        return 0;
    }

    @Override public Uri getUri() {
        // Parses whatever string is stored; no check is made that it is a valid or readable URI.
        return Uri.parse(soundName);
    }


    /**
     * Opens the audio picker. On RESULT_OK it updates soundName and soundDisplayName from the
     * returned URI and then calls onMenuActionFinished.
     */
    void startSelectActivity(final BaseSettingsActivity activity,final Context context,StartActivityProvider startActivityProvider,final SoundProviderListener pSoundProviderListener) {
        try {
            // ACTION_PICK on the external audio collection returns a content URI for the chosen
            // track.
            Intent intent_select=new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityProvider.startActivity(intent_select, new StartActivityResponse() {
                @Override public void onActivityResult(int resultCode,Intent data) {
                    // On any other result the fields stay as they were and the listener is not
                    // called.
                    if (resultCode==Activity.RESULT_OK) {
                        Uri uri=data.getData();
                        soundName=uri.toString();

                        // prefer the title from the media metadata, fall back to the display name
                        soundDisplayName=null;
                        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(context,uri);
                            // Returns null when the file has no title tag, which sends control to
                            // the DISPLAY_NAME lookup.
                            soundDisplayName=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Released outside the try, so it runs even when setDataSource throws.
                        // From API 29 on, release() declares IOException.
                        try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }

                        if (soundDisplayName==null) {
                            ContentResolver cr=activity.getApplicationContext().getContentResolver();
                            String dataColumn[] = { MediaStore.MediaColumns.DISPLAY_NAME };
                            Cursor cursor=null;

                            try {
                                // Asks for the single DISPLAY_NAME column, which is why index 0 is
                                // read below.
                                cursor=cr.query(uri,dataColumn,null,null,null);
                                if (cursor!=null && cursor.moveToFirst()) {
                                    soundDisplayName=cursor.getString(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Closed outside the try so the cursor is released even when getString
                            // throws. If both lookups fail, soundDisplayName stays null.
                            if (cursor!=null) cursor.close();
                        }

                        pSoundProviderListener.onMenuActionFinished();
                    }
                }
            });


        } catch (Exception e) {
            // Failures from launching the picker are logged first. They are then rethrown unless
            // Tools.notifyExceptionFixed() returns true, in which case they are sent as a debug
            // report instead.
            Tools.debugLogger.addLog(context,"","Exception SoundExternal startSelectActivity " + e.getMessage());
            if (!Tools.notifyExceptionFixed()) {
                throw e;
            } else {
                Tools.sendExceptionDebugLogger(context,e,"Crash SoundExternal startSelectActivity",false);
            }
        }
    }

    @Override public void onMenuAction(final BaseSettingsActivity activity,final Context context,final StartActivityProvider startActivityProvider,final SoundProviderListener pSoundProviderListener) {
        // Before API 23 the permission is granted at install time, so the picker opens straight
        // away.
        if (Build.VERSION.SDK_INT>=23 && ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_EXTERNAL_STORAGE,new PermissionResponse() {
                @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
                    // Only the first grant result is checked, since exactly one permission was
                    // requested. A denial does nothing and never calls the listener.
                    if (requestCode==PERMISSION_EXTERNAL_STORAGE && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        startSelectActivity(activity, context, startActivityProvider, pSoundProviderListener);
                    }
                }
            });
        } else {
            startSelectActivity(activity,context,startActivityProvider,pSoundProviderListener);
        }
    }

}
