/*
 * Parses a JSON forecast reply into a current reading and a list of hourly readings, then folds
 * those hours into four time-of-day summaries that begin with the current part of the day. init
 * keeps the raw text and fills `now` and `period` through getForecastData. On success it calls
 * groupWeatherResponseInTimeOfDay, which reads `period` and writes `periodTimeOfDay` and
 * `periodStart`. For most readings the grouping keeps the maximum, it sums accumulation, takes a
 * circular mean of wind direction, and picks the most severe icon by weatherConditionsRanking.
 * getFeltTemp separately adjusts a temperature for wind chill or heat index.
 */
package com.gallatra.gentlewakeup.Weather;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherForecast {

    public long time;
    public LocationWithName location;

    public enum TimeOfDay { Morning, AfterNoon, Evening, Night}
    /**
     * Each constant is the end hour, exclusive, of its part of the day on the 24-hour clock:
     * Morning ends at 12, AfterNoon at 18, Evening at 24, and Night runs past midnight up to 6.
     */
    public static final int MORNING_ENDS = 12;
    public static final int AFTERNOON_ENDS = 18;
    public static final int EVENING_ENDS = 24;
    public static final int NIGHT_ENDS = 6;
    public long sunSetTime;
    public long sunRiseTime;

    public WeatherForecastPeriod now;
    public WeatherForecastPeriod[] period;
    public WeatherForecastPeriod[] periodTimeOfDay;
    public TimeOfDay periodStart;
    /**
     * The unparsed reply text, kept so that WeatherInfo can cache it and rebuild the forecast
     * later.
     */
    public String bufferS;

    public static String getTimeOfDayString(Context context, TimeOfDay timeOfDay) {
        String res = "";
        switch (timeOfDay) {
            case Morning:
                res = context.getString(R.string.morning);
                break;
            case AfterNoon:
                res = context.getString(R.string.noon_afternoon);
                break;
            case Evening:
                res = context.getString(R.string.evening);
                break;
            case Night:
                res = context.getString(R.string.night);
                break;
        }
        return res;
    }

    public WeatherForecast() {

    }
    /**
     * The boolean from init is dropped here, so use the no-argument constructor followed by init
     * when the caller needs to know whether parsing worked.
     */
    public WeatherForecast(String bufferS, LocationWithName location, long time) {
        init(bufferS, location, time);
    }

    /**
     * Returns false on any JSONException, including a missing "currently" object. "hourly" is
     * optional. bufferS is stored before parsing, so it is kept even when parsing fails, while
     * time and location are set only after the text parses as JSON. Grouping runs only when no
     * exception was thrown.
     */
    public boolean init(String bufferS, LocationWithName location, long time) {
        this.bufferS = bufferS;
        try {
            JSONObject responseJSONObject = new JSONObject(bufferS);
            this.time = time;
            this.location = location;

            JSONObject jsonDataCurrently = responseJSONObject.getJSONObject("currently");
            now = new WeatherForecastPeriod();
            getForecastData(jsonDataCurrently, now);

            if (responseJSONObject.has("hourly")) {
                JSONArray jsonDataArray = responseJSONObject.getJSONObject("hourly").getJSONArray("data");
                JSONObject jsonData;
                // An empty hourly array leaves `period` null, and then grouping does nothing.
                if (jsonDataArray.length() > 0) {
                    period = new WeatherForecastPeriod[jsonDataArray.length()];
                    for (int i = 0; i < jsonDataArray.length(); i++) {
                        period[i] = new WeatherForecastPeriod();
                        jsonData = jsonDataArray.getJSONObject(i);
                        getForecastData(jsonData, period[i]);
                    }
                }
            }

        } catch (JSONException e) {
            Tools.debugLogger.addLog(null, "Exception WeatherForecast init", e.getMessage() + bufferS);
            return false;
        }
        groupWeatherResponseInTimeOfDay();
        return true;
    }

    /**
     * Copies one JSON entry into a period. "time" is in seconds and becomes milliseconds, so
     * 1700000000 becomes 1700000000000. A single entry has one temperature, so min and max get the
     * same value, and grouping can later widen them across hours. Humidity arrives as a fraction
     * and is truncated to a percent, so 0.835 gives 83. When precipAccumulation or windBearing is
     * absent, those fields keep their defaults.
     */
    private void getForecastData(JSONObject jsonData, WeatherForecastPeriod weatherForecastPeriod) throws JSONException {
        weatherForecastPeriod.dt = jsonData.getLong("time") * 1000;
        weatherForecastPeriod.iconName = jsonData.getString("icon");
        weatherForecastPeriod.precipProbability = jsonData.getDouble("precipProbability");
        if (jsonData.has("precipAccumulation"))
            weatherForecastPeriod.precipVolume = jsonData.getDouble("precipAccumulation");
        weatherForecastPeriod.precipIntensity = jsonData.getDouble("precipIntensity"); // mm/hour
        weatherForecastPeriod.maxTemp = jsonData.getDouble("temperature");
        weatherForecastPeriod.maxTempFelt = jsonData.getDouble("apparentTemperature");
        weatherForecastPeriod.minTemp = weatherForecastPeriod.maxTemp;
        weatherForecastPeriod.minTempFelt = weatherForecastPeriod.maxTempFelt;
        weatherForecastPeriod.humidity = (int) (jsonData.getDouble("humidity") * 100);
        weatherForecastPeriod.windSpeed = jsonData.getDouble("windSpeed");
        if (jsonData.has("windBearing"))
            weatherForecastPeriod.windDirection = jsonData.getInt("windBearing"); // in degrees from N
    }


    /**
     * hourResolution moves every boundary earlier by that many hours, so an hour close to the end
     * of its part of the day counts as the next part. With resolution 1, hour 11 fails 11 < 11 and
     * gives AfterNoon, hour 5 gives Morning, and hour 23 gives Night. With resolution 0 the plain
     * boundaries apply. The hour is read in Calendar's default time zone.
     */
    public TimeOfDay getTimeOfDay(long time, int hourResolution) {
        TimeOfDay timeOfDay;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int hourNow = c.get(Calendar.HOUR_OF_DAY);

        if (hourNow < NIGHT_ENDS - hourResolution)
            timeOfDay = TimeOfDay.Night;
        else if (hourNow < MORNING_ENDS - hourResolution)
            timeOfDay = TimeOfDay.Morning;
        else if (hourNow < AFTERNOON_ENDS - hourResolution)
            timeOfDay = TimeOfDay.AfterNoon;
        else if (hourNow < EVENING_ENDS - hourResolution)
            timeOfDay = TimeOfDay.Evening;
        else
            timeOfDay = TimeOfDay.Night;
        return timeOfDay;
    }


    /**
     * A lower index means a more severe condition, and that condition wins when hours are
     * combined. Names not in this list rank below every listed one.
     */
    String[] weatherConditionsRanking = new String[] {"thunderstorm", "hail", "sleet", "snow", "rain", "fog", "wind", "cloudy", "partly-cloudy-day", "partly-cloudy-night", "clear-day", "clear-night"};

    /**
     * periodStart is computed with resolution +1, so when less than an hour of the current part of
     * the day remains, the summary starts with the next part. Each of the four buckets takes the
     * consecutive hours whose plain time of day matches loopTime, and loopTime then advances
     * cyclically.
     */
    public void groupWeatherResponseInTimeOfDay() {
        if (period != null && period.length > 0) {
            // New periods carry sentinel min and max values, so the first hour added sets the real
            // temperatures.
            periodTimeOfDay = new WeatherForecastPeriod[4];
            for (int i = 0; i < 4; i++) {
                periodTimeOfDay[i] = new WeatherForecastPeriod();
            }
            long now = System.currentTimeMillis();
            periodStart = getTimeOfDay(now, +1);
            TimeOfDay loopTime = periodStart;
            int periodTimeOfDayIndex = 0;
            int periodIndex = 0;

            Calendar dtC = Calendar.getInstance();
            dtC.setTimeInMillis(period[periodIndex].dt);
            Calendar nowC = Calendar.getInstance();
            nowC.setTimeInMillis(now);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
            Log.d("", "groupWeatherResponseInTimeOfDay: dt " + sdf.format(dtC.getTime()));
            Log.d("", "groupWeatherResponseInTimeOfDay: now " + sdf.format(nowC.getTime()));


            // skip leading hours that don't start the current time of day or are more than half a day away
            int skippedHours = periodIndex;
            while (periodIndex < period.length &&
                    (getTimeOfDay(period[periodIndex].dt, 0) != loopTime || Math.abs(period[periodIndex].dt - now) > AlarmManager.INTERVAL_HALF_DAY))
                periodIndex++;
            // When no hour within twelve hours of now starts in periodStart, periodIndex reaches
            // the end of the array, and all four buckets keep their default values.
            skippedHours = periodIndex - skippedHours;
            Log.d("", "groupWeatherResponseInTimeOfDay: skipped: " + skippedHours);

            // A bucket takes no hours when the data has a gap or has run out. It then keeps its
            // defaults, and loopTime still advances so that the later buckets stay aligned.
            for (int i = 0; i < 4; i++) {
                // handling wind average
                double sumCos = 0;
                double sumSin = 0;
                int numWindDegrees = 0;
                int numDayIcons = 0;
                int numNightIcons = 0;
                // The loop stops at the first hour of a different part of the day, and the next
                // bucket picks up from that index.
                while (periodIndex < period.length && getTimeOfDay(period[periodIndex].dt, 0) == loopTime) {
                    // The bucket's icon starts as "", which is unranked, so the first hour with a
                    // ranked icon always replaces it.
                    if (secondHasHigherRanking(periodTimeOfDay[periodTimeOfDayIndex].iconName, period[periodIndex].iconName))
                        periodTimeOfDay[periodTimeOfDayIndex].iconName = period[periodIndex].iconName;
                    if (period[periodIndex].iconName.compareToIgnoreCase("partly-cloudy-day") == 0 ||  period[periodIndex].iconName.compareToIgnoreCase("clear-day") == 0)
                        numDayIcons++;
                    if (period[periodIndex].iconName.compareToIgnoreCase("partly-cloudy-night") == 0 ||  period[periodIndex].iconName.compareToIgnoreCase("clear-night") == 0)
                        numNightIcons++;
                    periodTimeOfDay[periodTimeOfDayIndex].maxTemp = Math.max(periodTimeOfDay[periodTimeOfDayIndex].maxTemp, period[periodIndex].maxTemp);
                    periodTimeOfDay[periodTimeOfDayIndex].minTemp = Math.min(periodTimeOfDay[periodTimeOfDayIndex].minTemp, period[periodIndex].minTemp);
                    periodTimeOfDay[periodTimeOfDayIndex].maxTempFelt = Math.max(periodTimeOfDay[periodTimeOfDayIndex].maxTempFelt, period[periodIndex].maxTempFelt);
                    periodTimeOfDay[periodTimeOfDayIndex].minTempFelt = Math.min(periodTimeOfDay[periodTimeOfDayIndex].minTempFelt, period[periodIndex].minTempFelt);
                    periodTimeOfDay[periodTimeOfDayIndex].windSpeed = Math.max(periodTimeOfDay[periodTimeOfDayIndex].windSpeed, period[periodIndex].windSpeed);
                    periodTimeOfDay[periodTimeOfDayIndex].precipIntensity = Math.max(periodTimeOfDay[periodTimeOfDayIndex].precipIntensity, period[periodIndex].precipIntensity);
                    periodTimeOfDay[periodTimeOfDayIndex].precipProbability = Math.max(periodTimeOfDay[periodTimeOfDayIndex].precipProbability, period[periodIndex].precipProbability);
                    // Accumulation adds up over the hours, while the other readings keep the
                    // maximum seen.
                    periodTimeOfDay[periodTimeOfDayIndex].precipVolume += period[periodIndex].precipVolume;
                    periodTimeOfDay[periodTimeOfDayIndex].humidity = Math.max(periodTimeOfDay[periodTimeOfDayIndex].humidity, period[periodIndex].humidity);
                    // Wind direction is averaged as unit vectors. For 350° and 10°, the sines
                    // cancel and the cosines are positive, so atan2 gives 0° instead of the
                    // arithmetic 180°.
                    sumCos += Math.cos(Math.toRadians(period[periodIndex].windDirection));
                    sumSin += Math.sin(Math.toRadians(period[periodIndex].windDirection));
                    numWindDegrees++;
                    periodIndex++;
                }
                // calculate wind average
                if (numWindDegrees != 0) {
                    double average_angle = Math.atan2(sumSin / numWindDegrees, sumCos / numWindDegrees);
                    // atan2 returns a value from -180° to 180°, so 340° and 350° average to -15,
                    // not 345.
                    periodTimeOfDay[periodTimeOfDayIndex].windDirection = Math.round(Math.toDegrees(average_angle));
                }

                // A precipitation icon gets the suffix "l" below 2.5 mm/h and "h" above 7.6 mm/h,
                // and keeps no suffix in between. For example, "rain" at 1.2 mm/h becomes "rainl".
                // Each else pairs with the nearest inner if.
                if (periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("sleet") == 0 ||
                        periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("snow") == 0 ||
                        periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("rain") == 0)
                    if (periodTimeOfDay[periodTimeOfDayIndex].precipIntensity < 2.5)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName += "l";
                    else if (periodTimeOfDay[periodTimeOfDayIndex].precipIntensity > 7.6)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName += "h";
                // A day or night icon is flipped when most of the clear and partly-cloudy hours
                // were of the opposite kind. A tie keeps the icon. After a day-to-night flip the
                // night checks below need more day hours, so they cannot flip it back.
                if (periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("partly-cloudy-day") == 0)
                    if (numNightIcons > numDayIcons)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName = "partly-cloudy-night";
                if (periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("clear-day") == 0)
                    if (numNightIcons > numDayIcons)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName = "clear-night";
                if (periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("partly-cloudy-night") == 0)
                    if (numDayIcons > numNightIcons)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName = "partly-cloudy-day";
                if (periodTimeOfDay[periodTimeOfDayIndex].iconName.compareToIgnoreCase("clear-night") == 0)
                    if (numDayIcons > numNightIcons)
                        periodTimeOfDay[periodTimeOfDayIndex].iconName = "clear-day";
                periodTimeOfDayIndex++;
                // Ordinal order is Morning, AfterNoon, Evening, Night, and the modulo wraps Night
                // back to Morning.
                loopTime = TimeOfDay.values()[(loopTime.ordinal() + 1) % TimeOfDay.values().length];
            }
        }
    }








    /**
     * temp is in °C and humidity in percent. The wind-chill term is the index formula with V in
     * km/h. The heat-index regression works in °F, and its result is converted back to °C. Each
     * effect is added as a difference from temp. Wind chill needs temp ≤ 20 °C and heat index
     * needs at least 80 °F, which is about 26.7 °C, so at most one of them applies.
     */
    double getFeltTemp(double temp, double V, double humidity) {
        double tempFelt = temp;
        if (temp <= 20 && V > 4.8) { // wind chill
            double Ta = temp; // in degree Celsius
            double Twc = 13.12 + 0.6215 * Ta - 11.37 * Math.pow(V, 0.16) + 0.3965 * Ta * Math.pow(V, 0.16);
            tempFelt += Twc - temp;
        }
        double T = Tools.celsiusToFahrenheit(temp);
        double R = humidity;
        if (T >= 80 && R >= 40) { // heat index
            double HI = 0;
            HI += -42.379
                    + 2.04901523 * T
                    + 10.14333127 * R
                    + (-0.22475541) * T * R
                    + (-6.83783 * Math.pow(10, -3)) * Math.pow(T, 2)
                    + (-5.481717 * Math.pow(10, -2)) * Math.pow(R, 2)
                    + (1.22874 * Math.pow(10, -3)) * Math.pow(T, 2) * R
                    + (8.5282 * Math.pow(10, -4)) * T * Math.pow(R, 2)
                    + (-1.99 * Math.pow(10, -6)) * Math.pow(T, 2) * Math.pow(R, 2);
            tempFelt += Tools.fahrenheitToCelsius(HI) - temp;
        }

        return tempFelt;
    }

    /**
     * Returns true only when s2 is a listed name and s1 is either unlisted or listed later than
     * s2. Equal names and two unlisted names give false. For example, s1 "rain" at index 4 and s2
     * "snow" at index 3 give true. The scan stops once both names have been found.
     */
    private boolean secondHasHigherRanking(String s1, String s2) {
        int ranking1 = -1;
        int ranking2 = -1;
        for (int i = 0; (ranking1 == -1 || ranking2 == -1) && i < weatherConditionsRanking.length; i++) {
            if (weatherConditionsRanking[i].compareToIgnoreCase(s1) == 0)
                ranking1 = i;
            if (weatherConditionsRanking[i].compareToIgnoreCase(s2) == 0)
                ranking2 = i;
        }
        if (ranking1 == -1 && ranking2 == -1)
            return false;
        if (ranking1 >= 0 && ranking2 == -1)
            return false;
        if (ranking1 == -1 && ranking2 >= 0)
            return true;
        if (ranking2 < ranking1)
            return true;
        else
            return false;
    }

}
