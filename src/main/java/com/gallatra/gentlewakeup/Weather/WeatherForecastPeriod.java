/*
 * Holds one forecast interval's readings. The min and max fields start at opposite sentinel
 * extremes, so the first Math.min or Math.max during grouping takes the real value.
 */
package com.gallatra.gentlewakeup.Weather;

public class WeatherForecastPeriod {

    public long dt;
    public double maxTemp = -99999;
    public double maxTempFelt = -99999;
    public double minTemp = +99999;
    public double minTempFelt = +99999;
    public int humidity;
    public double windSpeed;
    public double windDirection;
    public double precipProbability;
    public double precipIntensity; // mm/hour
    public double precipVolume;
    public String iconName = "";

}
