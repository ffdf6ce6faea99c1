/*
 * Holds the user's display, light, sound, flashlight, purchase and weather-unit preferences as
 * public fields, starting from hard-coded defaults. The constructor adapts those defaults to the
 * device: it takes the 24-hour flag from the system and converts the weather units for US and
 * German locales. getSettings then loads each field from SharedPreferences, using the current
 * field value as the fallback, so a missing key keeps the locale-adjusted default. putSettings
 * writes the same keys with the same types. The expected order is construct, then getSettings,
 * then change fields, then putSettings and commit the editor.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.Locale;

/**
* Settings the user can choose (including derived default values)
*/
public class AppSettings implements Serializable{

    public boolean showDayOfWeek = true;
    public boolean showNextAlarm = true;
    public boolean showNextAlarmStartMinutes= true;
    public boolean showTime = true;
    public boolean show24hours = true;
    public boolean showSeconds = false;
    public boolean showDate = true;
    public boolean osNotification = true;
    public boolean chargingAdvices = true;
    /**
     * Packed ARGB int from Color.argb: alpha 128 of 255, full red, no green or blue.
     */
    public int textColor = Color.argb(128,255,0,0);
    public float infoAlpha = .5f;
    public float infoAlphaNightMode = .25f;
    public float infoAlphaNightModeMoon = .5f;
    public float infoAlphaWakeupShow = 1f;
    public boolean nightModeScreenSaver = true;

    public int rampLampSpeed = 6;
    public int lightMaxChangeSpeed = 8;
    public float soundMaxChangeSpeed = 3f;

    public float lightAlpha = 1f;
    public float offAlpha = .5f;
    public boolean lightUseBrightness = true;
    public int lightBrightness = 255;
    public int offBrightness = 10;

    public String flashLightCameraId = "";
    public boolean unlocked = false;
    public boolean removeAds = false;
    public boolean hideProButton = false;

    public String temperatureUnit = "celsius"; //fahrenheit || celsius
    public float feelsLikeMinDiff = 3;
    public float humiditySymbolTempStart = 19;
    public float humiditySymbol2TempStart = 28;
    public float humiditySymbolTempOrientation = 30;
    public float humiditySymbolTempOrientation2 = 30;
    public int humiditySymbolMinRH = 45;
    public int humiditySymbolMinRH2 = 80;
    public float windySymbolMinSpeed = 7;  // m/s
    public float windySymbolMinSpeed2 = 12;  // m/s
    public String windSpeedUnit = "meterPerS";  // mph || kmh || meterPerS
    public String rainVolumeUnit = "mm";  // mm || inch

    public long skipTimeStamp = 0;

    public AppSettings(Context context)
    {
        // This is only the default; a stored show24hours key replaces it in getSettings.
        show24hours = DateFormat.is24HourFormat(context);

        //US
        if (Locale.getDefault().getCountry().compareToIgnoreCase("US") == 0)
        {
            // Country comparison ignores case; in the US branch every weather default is converted
            // to Fahrenheit, mph and inches.
            temperatureUnit = "fahrenheit";
            // feelsLikeMinDiff is a temperature difference, so the converted 0 is subtracted to
            // cancel the converter's offset; with F = 1.8C + 32, 3 gives 37.4 - 32 = 5.4, which is
            // then passed to Tools.round.
            feelsLikeMinDiff =  Tools.round(
                    (float)Tools.celsiusToFahrenheit(feelsLikeMinDiff)-
                            (float)Tools.celsiusToFahrenheit(0)
            );
            // Absolute temperatures are converted directly, and the int cast drops the fraction
            // toward zero, so a converted 66.2 is stored as 66.0.
            humiditySymbolTempStart = (int)Tools.celsiusToFahrenheit(humiditySymbolTempStart);
            humiditySymbol2TempStart = (int)Tools.celsiusToFahrenheit(humiditySymbol2TempStart);
            humiditySymbolTempOrientation = (int)Tools.celsiusToFahrenheit(humiditySymbolTempOrientation);
            humiditySymbolTempOrientation2 = (int)Tools.celsiusToFahrenheit(humiditySymbolTempOrientation2);
            windSpeedUnit = "mph";
            // The wind thresholds go through Tools.round instead of the int cast used for the
            // temperatures.
            windySymbolMinSpeed = Tools.round((float)Tools.mpsToMph(windySymbolMinSpeed));
            windySymbolMinSpeed2 = Tools.round((float)Tools.mpsToMph(windySymbolMinSpeed2));
            rainVolumeUnit = "inch";
        }
        else
            //Germany
            if (Locale.getDefault().getCountry().compareToIgnoreCase("DE") == 0)
            {
                // For Germany only the wind unit and thresholds change; temperature stays Celsius
                // and rain stays in millimetres.
                windSpeedUnit = "kmh";
                windySymbolMinSpeed = Tools.round((float)Tools.mpsToKmh(windySymbolMinSpeed));
                windySymbolMinSpeed2 = Tools.round((float)Tools.mpsToKmh(windySymbolMinSpeed2));
            }
    }

    /**
     * Produces "HH:mm" when show24hours is true and "h:mm a" otherwise; showSeconds plays no part
     * in the result.
     */
    public String getNextTimeFormatString()
    {
        String timeFormatString = "";

        if (show24hours)
        {
            timeFormatString += "H";
            timeFormatString += "H";
        }
        else
            timeFormatString += "h";

        timeFormatString += ":mm";

        if (!show24hours)
            timeFormatString += " a";

        return timeFormatString;
    }

    /**
     * Each read falls back to the field's current value, so this must run after the constructor
     * for the locale defaults to survive on a first run. Each key has to be read with the same
     * type that putSettings wrote, or SharedPreferences throws a ClassCastException.
     */
    public void getSettings(SharedPreferences settings)
    {
        showDayOfWeek = settings.getBoolean("showDayOfWeek", showDayOfWeek);
        showNextAlarm = settings.getBoolean("showNextAlarm", showNextAlarm);
        showNextAlarmStartMinutes = settings.getBoolean("showNextAlarmStartMinutes", showNextAlarmStartMinutes);
        showTime = settings.getBoolean("showTime", showTime);
        show24hours = settings.getBoolean("show24hours", show24hours);
        showSeconds = settings.getBoolean("showSeconds", showSeconds);
        showDate = settings.getBoolean("showDate", showDate);

        chargingAdvices = settings.getBoolean("chargingAdvices", chargingAdvices);
        osNotification = settings.getBoolean("osNotification", osNotification);
        textColor = settings.getInt("textColor", textColor);
        infoAlpha = settings.getFloat("infoAlpha", infoAlpha);
        infoAlphaNightMode = settings.getFloat("infoAlphaNightMode", infoAlphaNightMode);
        infoAlphaNightModeMoon = settings.getFloat("infoAlphaNightModeMoon", infoAlphaNightModeMoon);
        infoAlphaWakeupShow = settings.getFloat("infoAlphaWakeupShow", infoAlphaWakeupShow);
        nightModeScreenSaver = settings.getBoolean("nightModeScreenSaver", nightModeScreenSaver);

        rampLampSpeed = settings.getInt("rampLampSpeed", rampLampSpeed);
        lightMaxChangeSpeed = settings.getInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        soundMaxChangeSpeed = settings.getFloat("soundMaxChangeSpeed", soundMaxChangeSpeed);

        lightAlpha = settings.getFloat("lightAlpha", lightAlpha);
        offAlpha = settings.getFloat("offAlpha", offAlpha);

        lightUseBrightness = settings.getBoolean("lightUseBrightness", lightUseBrightness);
        lightBrightness = settings.getInt("lightBrightness", lightBrightness);
        offBrightness = settings.getInt("offBrightness", offBrightness);
        // Loaded as a plain string; an empty stored value is kept as it is.
        flashLightCameraId = settings.getString("flashLightCameraId", flashLightCameraId);

        // These three flags are read only while they are false in memory, so once any of them is
        // true, a stored false cannot reset it.
        if (!unlocked)
            unlocked = settings.getBoolean("unlocked", unlocked);
        if (!removeAds)
            removeAds = settings.getBoolean("removeAds", removeAds);
        if (!hideProButton)
            hideProButton = settings.getBoolean("hideProButton", hideProButton);

        // The unit strings and thresholds are loaded as stored, with no conversion, so stored
        // values keep the unit they were saved in even if the locale has changed.
        temperatureUnit = settings.getString("temperatureUnit", temperatureUnit);
        feelsLikeMinDiff = settings.getFloat("feelsLikeMinDiff", feelsLikeMinDiff);
        humiditySymbolTempStart = settings.getFloat("humiditySymbolTempStart", humiditySymbolTempStart);
        humiditySymbol2TempStart = settings.getFloat("humiditySymbol2TempStart", humiditySymbol2TempStart);
        humiditySymbolTempOrientation = settings.getFloat("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        humiditySymbolTempOrientation2 = settings.getFloat("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        humiditySymbolMinRH = settings.getInt("humiditySymbolMinRH", humiditySymbolMinRH);
        humiditySymbolMinRH2 = settings.getInt("humiditySymbolMinRH2", humiditySymbolMinRH2);
        windySymbolMinSpeed = settings.getFloat("windySymbolMinSpeed", windySymbolMinSpeed);
        windySymbolMinSpeed2 = settings.getFloat("windySymbolMinSpeed2", windySymbolMinSpeed2);
        windSpeedUnit = settings.getString("windSpeedUnit", windSpeedUnit);
        rainVolumeUnit = settings.getString("rainVolumeUnit", rainVolumeUnit);

        // Stored as a long, so the full millisecond range fits without narrowing.
        skipTimeStamp = settings.getLong("skipTimeStamp", skipTimeStamp);
    }

    /**
     * Writes every field under the key getSettings reads, with matching put types; nothing is
     * saved until the caller commits or applies the editor.
     */
    public void putSettings(SharedPreferences.Editor editor){

        editor.putBoolean("showDayOfWeek",showDayOfWeek);
        editor.putBoolean("showNextAlarm",showNextAlarm);
        editor.putBoolean("showNextAlarmStartMinutes",showNextAlarmStartMinutes);
        editor.putBoolean("showTime",showTime);
        editor.putBoolean("show24hours",show24hours);
        editor.putBoolean("showSeconds",showSeconds);
        editor.putBoolean("showDate",showDate);

        editor.putBoolean("osNotification",osNotification);
        editor.putBoolean("chargingAdvices",chargingAdvices);
        editor.putInt("textColor",textColor);
        editor.putFloat("infoAlpha",infoAlpha);
        editor.putFloat("infoAlphaNightMode",infoAlphaNightMode);
        editor.putFloat("infoAlphaNightModeMoon",infoAlphaNightModeMoon);
        editor.putFloat("infoAlphaWakeupShow",infoAlphaWakeupShow);
        editor.putBoolean("nightModeScreenSaver",nightModeScreenSaver);

        editor.putInt("rampLampSpeed", rampLampSpeed);
        editor.putInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        editor.putFloat("soundMaxChangeSpeed", soundMaxChangeSpeed);

        editor.putFloat("lightAlpha", lightAlpha);
        editor.putFloat("offAlpha", offAlpha);
        editor.putBoolean("lightUseBrightness", lightUseBrightness);
        editor.putInt("lightBrightness", lightBrightness);
        editor.putInt("offBrightness", offBrightness);
        editor.putString("flashLightCameraId", flashLightCameraId);
        // The purchase flags are written as they are, including true values that were set in
        // memory before getSettings ran.
        editor.putBoolean("unlocked", unlocked);
        editor.putBoolean("removeAds", removeAds);
        editor.putBoolean("hideProButton", hideProButton);
        editor.putString("temperatureUnit", temperatureUnit);
        editor.putFloat("feelsLikeMinDiff", feelsLikeMinDiff);
        editor.putFloat("humiditySymbolTempStart", humiditySymbolTempStart);
        editor.putFloat("humiditySymbol2TempStart", humiditySymbol2TempStart);
        editor.putFloat("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        editor.putFloat("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        editor.putInt("humiditySymbolMinRH", humiditySymbolMinRH);
        editor.putInt("humiditySymbolMinRH2", humiditySymbolMinRH2);
        editor.putFloat("windySymbolMinSpeed", windySymbolMinSpeed);
        editor.putFloat("windySymbolMinSpeed2", windySymbolMinSpeed2);
        editor.putString("windSpeedUnit", windSpeedUnit);
        editor.putString("rainVolumeUnit", rainVolumeUnit);
        editor.putLong("skipTimeStamp", skipTimeStamp);

    }

    /**
     * Leaves out unlocked, removeAds, hideProButton, windSpeedUnit and rainVolumeUnit, and appends
     * the current time, so two calls on unchanged settings return different text.
     */
    @Override
    public String toString() {
        return "AppSettings{" +
                "showDayOfWeek=" + showDayOfWeek +
                ", showNextAlarm=" + showNextAlarm +
                ", showNextAlarmStartMinutes=" + showNextAlarmStartMinutes +
                ", showTime=" + showTime +
                ", show24hours=" + show24hours +
                ", showSeconds=" + showSeconds +
                ", showDate=" + showDate +

                ", osNotification=" + osNotification +
                ", chargingAdvices=" + chargingAdvices +
                ", textColor=" + textColor +
                ", infoAlpha=" + infoAlpha +
                ", infoAlphaNightMode=" + infoAlphaNightMode +
                ", infoAlphaNightModeMoon=" + infoAlphaNightModeMoon +
                ", infoAlphaWakeupShow=" + infoAlphaWakeupShow +
                ", nightModeScreenSaver=" + nightModeScreenSaver +
                ", rampLampSpeed=" + rampLampSpeed +
                ", lightMaxChangeSpeed=" + lightMaxChangeSpeed +
                ", soundMaxChangeSpeed=" + soundMaxChangeSpeed +


                ", lightAlpha=" + lightAlpha +
                ", offAlpha=" + offAlpha +
                ", lightUseBrightness=" + lightUseBrightness +
                ", lightBrightness=" + lightBrightness +
                ", offBrightness=" + offBrightness +
                ", flashLightCameraId='" + flashLightCameraId + '\'' +

                ", temperatureUnit='" + temperatureUnit + '\'' +
                ", feelsLikeMinDiff='" + feelsLikeMinDiff + '\'' +
                ", humiditySymbolTempStart='" + humiditySymbolTempStart + '\'' +
                ", humiditySymbol2TempStart='" + humiditySymbol2TempStart + '\'' +
                ", humiditySymbolTempOrientation='" + humiditySymbolTempOrientation + '\'' +
                ", humiditySymbolTempOrientation2='" + humiditySymbolTempOrientation2 + '\'' +
                ", humiditySymbolMinRH='" + humiditySymbolMinRH + '\'' +
                ", humiditySymbolMinRH2='" + humiditySymbolMinRH2 + '\'' +
                ", windySymbolMinSpeed='" + windySymbolMinSpeed + '\'' +
                ", windySymbolMinSpeed2='" + windySymbolMinSpeed2 + '\'' +
                ", skipTimeStamp='" + skipTimeStamp + '\'' +
                ", currentTime='" + System.currentTimeMillis() + '\'';
    }
}
