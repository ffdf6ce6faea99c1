/*
 * Plays alarm and preview sounds through one static MediaPlayer on the music stream. startSound
 * resets the error count and calls start, which stops any current playback, creates a player from
 * a resource, a URI or the default resource, and optionally forces the speakerphone and takes over
 * the stream volume. stop undoes the volume and audio-routing changes and releases the player. On
 * a playback error, onError stops and, outside preview, retries once with the default resource.
 */
package com.gallatra.gentlewakeup.HardwareManager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

public class SoundManager implements MediaPlayer.OnErrorListener {

    Context mContext;
    int beforeAudioMode;
    boolean beforeIsSpeakerPhoneOn;
    float startVolume;
    boolean startRepeat;
    int mDefaultResId;
    boolean startSoundUseSystemVolume;
    boolean mSoundUseSystemVolume;
    /**
     * Shared by all instances; null means no player exists, and stop releases it and sets it back
     * to null.
     */
    public static MediaPlayer mediaPlayer;
    AudioManager audioManager;
    int maxVolume = 0;
    int storedUserVolume = 0;
    public boolean mPreview = false;
    public boolean playing = false;
    boolean mForceSpeakers = false;
/**
 * Counts errors since the last startSound, so onError retries the default sound only on the first
 * error.
 */
int errorCounter=0;
    AppSettings mAppSettings;
    AlarmManagement mAlarmManagement;
    public String errorMsg = "";

    public SoundManager(Context context,AlarmManagement alarmManagement,AppSettings appSettings) {
        mContext = context;
        Tools.debugLogger.addLog(mContext, "SoundManager", "SoundManager");
        mAlarmManagement=alarmManagement;
        mAppSettings=appSettings;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Tools.debugLogger.addLog(mContext, "SoundManager", "SoundManager: maxVolume "+maxVolume);
        playing=false;
    }

    /**
     * Preview playback does not count as an alarm playing.
     */
    public boolean isPlaying() {
        return playing && !mPreview;
    }

    public void startSound(Context context,float volume, boolean repeat, boolean soundUseSystemVolume, SoundProvider soundProvider,boolean soundForceSpeakers,  boolean preview) {
        Tools.debugLogger.addLog(mContext, "SoundManager", "startSound");
        // Reset here and not in start, which onError calls for its one retry of the default.
        errorCounter=0;
        start(volume, repeat, soundUseSystemVolume, soundProvider.getResId(context), soundProvider.getUri(), R.raw.birds, soundForceSpeakers, preview);

    }


    /**
     * Parameters are saved first so that onError can replay with the same volume, looping and
     * system-volume choice.
     */
    public void start(float volume,boolean repeat, boolean soundUseSystemVolume,int resId,Uri uri,int defaultResId,boolean forceSpeakers,boolean preview) {
        Tools.debugLogger.addLog(mContext, "SoundManager", "start: entry");
        startVolume=volume;
        startRepeat=repeat;
        startSoundUseSystemVolume=soundUseSystemVolume;
        mDefaultResId=defaultResId;
        mPreview=preview;
        if( playing ) {
            stop();
            Tools.debugLogger.addLog(mContext, "SoundManager", "start: need to stop");
        }
        // Assigned after stop so that stop restores volume, speaker and mode according to the
        // previous session's settings.
        mSoundUseSystemVolume=soundUseSystemVolume;
        mForceSpeakers=forceSpeakers;
        // A new player is built only when none exists; after a stop it is always null.
        if( mediaPlayer==null ) {
            Tools.debugLogger.addLog(mContext, "SoundManager", "start: creating new mediaPlayer");

            // A nonzero resource id wins over the URI; when the URI is null or cannot be opened,
            // the default resource is used.
            if (resId != 0)
                mediaPlayer = MediaPlayer.create(mContext, resId);
            else {
                if( uri!=null)
                    mediaPlayer = MediaPlayer.create(mContext, uri);


                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(mContext, defaultResId); //If there is a problem with an external file, there is still the default file, which should work.
                }

            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Previous mode and speakerphone state are saved so stop can put them back; the
            // speakerphone is only switched off later if it was off now.
            if( mForceSpeakers ) {
                beforeAudioMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                beforeIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
                if (!beforeIsSpeakerPhoneOn) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
            mediaPlayer.setLooping(repeat);



        }

        // The user's stream volume is saved before setVolume overwrites it, and stop writes it
        // back.
        if( mSoundUseSystemVolume ) {
            storedUserVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Tools.debugLogger.addLog(mContext, "SoundManager", "getStreamVolume: storedUserVolume "+storedUserVolume);
        }
        setVolume(volume);


        Tools.debugLogger.addLog(mContext, "SoundManager", "start: starting playback");

        // Set before starting so that stop, which acts only while playing is true, cleans up if an
        // error arrives.
        playing = true;

        mediaPlayer.start();
        Tools.debugLogger.addLog(mContext, "SoundManager", "start: exit");
    }



    /**
     * Scales the player by volume and, in system-volume mode, sets the stream to a share of its
     * maximum: with maxVolume 15 and volume 0.5, (int) 7.5 gives level 7.
     */
    public void setVolume(float volume) {
        Tools.debugLogger.addLog(mContext, "SoundManager", "setVolume: "+volume);
        if( mediaPlayer!=null ) {
            mediaPlayer.setVolume(volume, volume);
            if (mSoundUseSystemVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * volume), 0);
        }
    }



    /**
     * Only halts output: no reset, release or volume and speaker restore, and playing stays true.
     */
    public void stopPlayingForDestroy() {
        if( playing && mediaPlayer!=null )
            mediaPlayer.stop();
    }

    /**
     * Returns -1 when marked as playing but no player exists, otherwise 0. Volume is restored
     * first, then the player is stopped and reset, audio routing is restored, and the player is
     * released last.
     */
    public int stop() {
        int res=0;

        Tools.debugLogger.addLog(mContext, "SoundManager", "stop: playing "+playing);

        if( playing ) {
            if( mSoundUseSystemVolume ) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, storedUserVolume, 0);
                Tools.debugLogger.addLog(mContext, "SoundManager", "stop: setStreamVolume "+storedUserVolume);
            }

            Tools.debugLogger.addLog(mContext, "SoundManager", "stop: stopping and releasing mediaPlayer!=null"+(mediaPlayer!=null));
            if (mediaPlayer != null) {
                Tools.debugLogger.addLog(mContext, "SoundManager", "stop: mediaPlayer isPlaying "+mediaPlayer.isPlaying());
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
            } else
                res=-1;
            if( mForceSpeakers ) {
                if (!beforeIsSpeakerPhoneOn) audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(beforeAudioMode);
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playing = false;

        }
        Tools.debugLogger.addLog(mContext, "SoundManager", "stop: exit");

        return res;
    }

    /**
     * Returning false tells MediaPlayer the error was not handled here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        errorCounter++;
        // Previews only show a message; the retry is kept for alarms.
        if( mPreview ) try {
            Tools.showMessage("There was an error playing the media you selected. You may try another media.", mContext);
        }  catch (Exception e) {
            // A failure while showing the message is reported only when notifyExceptionFixed
            // returns true.
            if (Tools.notifyExceptionFixed())
                Tools.sendExceptionDebugLogger(mContext, new Exception(""), "SoundManager onError", true);
        }
        else {
            // The retry passes the default resource as both the sound and the fallback with no
            // URI. The counter is not reset, so a second error ends playback.
            if( errorCounter==1 ) //try once to play default sound
                start(startVolume,startRepeat,startSoundUseSystemVolume,mDefaultResId,null,mDefaultResId,mForceSpeakers,mPreview);
        }
        return false;
    }
}
