/*
 * Takes over the system screen brightness for the app and later puts back the user's own mode and
 * level. storeAndControlBrightness records the current mode and value and then calls
 * controlBrightness, which switches automatic brightness to manual. uncontrolBrightness later
 * writes the recorded mode and value back. The mBrightnessIsControlled flag makes repeated
 * take-over or restore calls do nothing until the opposite call runs. Every write checks the
 * static allowed flag, which checkAllowed refreshes.
 */
package com.gallatra.gentlewakeup.HardwareManager;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.gallatra.gentlewakeup.Tools.Tools;

public class BrightnessManager {

    private ContentResolver m_Conresolver;
    /**
     * Recorded brightness mode (0 manual, 1 automatic); it stays 0 until storeAndControlBrightness
     * reads it, so controlBrightness alone never switches modes.
     */
    private int m_brightnessMode = 0;
    private int m_brightness;
    Context mContext;
    private int brightnessStored=0;
    /**
     * Set only after control succeeds and cleared on restore, so a second store call cannot
     * overwrite the saved values with the app's own settings.
     */
    boolean mBrightnessIsControlled = false;
    /**
     * Static, so it is shared by all instances, and each constructor call refreshes it.
     */
    protected static boolean allowed = false;

    public BrightnessManager(ContentResolver Conresolver, Context context) {
        m_Conresolver = Conresolver;
        mContext = context;
        checkAllowed(context);
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, which canWrite reports;
     * older versions are treated as always allowed.
     */
    public static boolean checkAllowed(Context context) {
        if( Build.VERSION.SDK_INT >= 23 )
        {
            allowed = Settings.System.canWrite(context);
        }
        else
            allowed = true;
        return allowed;
    }

    //// Get brightness value
    public int getBrightness() {
        // Stays -1 when the setting cannot be read, so callers and the stored value see -1 in that
        // case.
        int brightness=-1;
        try {
            brightness = Settings.System.getInt(m_Conresolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Tools.debugLogger.addLog(mContext, "Error", "Cannot access system brightness");
        }
        return brightness;
    }


    //// Set brightness value
    public void setBrightness(int brightness) {
        // Without permission the write is skipped and only logged, so the brightness stays
        // unchanged.
        if( allowed )
        {
            boolean success = Settings.System.putInt(m_Conresolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            if( !success )
                Tools.debugLogger.addLog(mContext, "Error", "Cannot set system brightness");
        }
        else Tools.debugLogger.addLog(mContext, "Error", "Not allowed to write settings (system brightness)");
    }


    public boolean brightnessIsControlled() {
        return mBrightnessIsControlled;
    }

    public void controlBrightness() {
        if( !mBrightnessIsControlled ) {
            Tools.debugLogger.addLog(mContext, "Brightness", "controlBrightness");
            if( allowed )
            {
                // Only an automatic mode (nonzero) is switched; a manual mode keeps the user's
                // current brightness until the app sets it.
                if( m_brightnessMode != 0 ) {
                    setBrightness(0); // set minimum value before switching to manual mode
                    Settings.System.putInt(m_Conresolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                }
                mBrightnessIsControlled = true;
            }
            else Tools.debugLogger.addLog(mContext, "Error", "Not allowed to write settings (system brightness mode)");
        }
    }

    /**
     * If reading the mode throws, nothing is stored and control is not taken, so
     * uncontrolBrightness stays a no-op.
     */
    public void storeAndControlBrightness() {
        if( !mBrightnessIsControlled ) {
            Tools.debugLogger.addLog(mContext, "Brightness", "storeAndControlBrightness");
            try {
                m_brightnessMode = Settings.System.getInt(m_Conresolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                m_brightness = getBrightness();
                Tools.debugLogger.addLog(mContext, "Brightness", "m_brightnessMode:" + m_brightnessMode + " Brightness value stored: " + m_brightness);
                controlBrightness();
            } catch (Settings.SettingNotFoundException e) {
                Tools.debugLogger.addLog(mContext, "Error", "Cannot access system brightness mode");
            }
        }
    }

    public void uncontrolBrightness() {
        if( mBrightnessIsControlled ) {
            Tools.debugLogger.addLog(mContext, "Brightness", "uncontrolBrightness");
            // Automatic mode is written back before the value, matching the order used when taking
            // control; a manual mode only needs its value back.
            if( m_brightnessMode==1) {
                if( allowed ) {
                    Settings.System.putInt(m_Conresolver, Settings.System.SCREEN_BRIGHTNESS_MODE, m_brightnessMode);
                    Tools.debugLogger.addLog(mContext, "Brightness", "BrightnessMode Automatic restored");
                    Tools.debugLogger.addLog(mContext, "Brightness", "Brightness value before restore:" + getBrightness());
                    setBrightness(m_brightness);
                    Tools.debugLogger.addLog(mContext, "Brightness", "Brightness Value restored:" + m_brightness + " read back:" + getBrightness());
                } else Tools.debugLogger.addLog(mContext, "Error", "Not allowed to write settings (system brightness mode)");

            }
            else
            {
                setBrightness(m_brightness);
                Tools.debugLogger.addLog(mContext, "Brightness", "Brightness Value restored:" + m_brightness + " read back:" + getBrightness());
            }
            // Cleared even when writing was not allowed, so a later store call can record fresh
            // values.
            mBrightnessIsControlled=false;
        }
    }

    public int getStoredBrightness() {
        return m_brightness;
    }
}
