package com.gallatra.gentlewakeup.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.WeatherForecast.TimeOfDay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    static TimeOfDay partOf(int hour) {
        return hour < 6 ? TimeOfDay.Night : hour < 12 ? TimeOfDay.Morning : hour < 18 ? TimeOfDay.AfterNoon : TimeOfDay.Evening;
    }

    /**
     * The grouping reads the clock itself, so the tests choose the time of day through the default
     * zone: one without summer time in which it is now the given local time (to the minute; whole
     * minutes, so times in seconds fall into the same local hour). Returns the old zone.
     */
    static TimeZone zoneWhereItIs(long now, long localMillisOfDay) {
        TimeZone old = TimeZone.getDefault();
        long offset = Math.floorMod(localMillisOfDay - now / 60000 * 60000, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000 ? offset - 86400000 : offset), "test"));
        return old;
    }

    /**
     * Each part of the day mixes two icons in alternating hours: the worse one wins, rain gets its
     * intensity suffix, and the night's clear sky follows the majority of its hours.
     */
    static JSONObject hour(long millis) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int h = c.get(Calendar.HOUR_OF_DAY);
        String icon;
        switch (partOf(h)) {
            case Morning: icon = h % 2 == 0 ? "rain" : "partly-cloudy-day"; break;
            case AfterNoon: icon = h % 2 == 0 ? "cloudy" : "thunderstorm"; break;
            case Evening: icon = h % 2 == 0 ? "clear-night" : "fog"; break;
            default: icon = h % 3 == 0 ? "clear-day" : "clear-night";
        }
        return new JSONObject().put("time", millis / 1000).put("icon", icon)
                .put("precipProbability", 0.5).put("precipIntensity", icon.equals("rain") ? 1.0 : 0)
                .put("temperature", h + 0.5).put("apparentTemperature", h - 0.5)
                .put("humidity", 0.5).put("windSpeed", 3);
    }

    @Test
    public void forecastGroupsHoursIntoPartsOfTheDayAndRanksIcons() throws Exception {
        // At 23:30 the evening ends within the hour, so it is passed over and the parts wrap
        // from Night to Morning; the next part boundary is hours away.
        long now = System.currentTimeMillis();
        TimeZone zone = zoneWhereItIs(now, 23 * 3600000L + 1800000);
        try {
            JSONArray hours = new JSONArray();
            for (int i = 0; i < 48; i++)
                hours.put(hour(now - 1800000 + i * 3600000L));
            String body = new JSONObject().put("currently", hour(now)).put("hourly", new JSONObject().put("data", hours)).toString();

            WeatherForecast forecast = new WeatherForecast();
            assertTrue(forecast.init(body, null, now));
            assertEquals(TimeOfDay.Night, forecast.periodStart);
            String[] iconOfPart = {"clear-night", "rainl", "thunderstorm", "fog"};
            for (int i = 0; i < 4; i++) {
                assertEquals(iconOfPart[i], forecast.periodTimeOfDay[i].iconName);
                assertEquals(i * 6 + 0.5, forecast.periodTimeOfDay[i].minTemp, 1e-9);
                assertEquals(i * 6 + 5.5, forecast.periodTimeOfDay[i].maxTemp, 1e-9);
                assertEquals(i * 6 - 0.5, forecast.periodTimeOfDay[i].minTempFelt, 1e-9);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        assertFalse(new WeatherForecast().init("{\"hourly\":{}}", null, now));
    }

    @Test
    public void humidSymbolLevelFallsFromFullAtStartToMinimumAtOrientation() {
        AppSettings celsius = new AppSettings(RuntimeEnvironment.getApplication());
        celsius.temperatureUnit = "celsius";
        // From 19 °C: 100 % needed there, 45 % from 30 °C on, 70 % at 25 °C.
        assertTrue(Tools.checkHumid(100, 19, 45, 30, 19, celsius));
        assertFalse(Tools.checkHumid(99, 19, 45, 30, 19, celsius));
        assertFalse(Tools.checkHumid(100, 18, 45, 30, 19, celsius));
        assertTrue(Tools.checkHumid(71, 25, 45, 30, 19, celsius));
        assertFalse(Tools.checkHumid(69, 25, 45, 30, 19, celsius));
        assertTrue(Tools.checkHumid(46, 35, 45, 30, 19, celsius));
        assertFalse(Tools.checkHumid(44, 35, 45, 30, 19, celsius));

        // The thresholds are in the user's unit: 20 °C is 68 °F, where 94.5 % is needed.
        AppSettings fahrenheit = new AppSettings(RuntimeEnvironment.getApplication());
        fahrenheit.temperatureUnit = "fahrenheit";
        assertTrue(Tools.checkHumid(95, 20, 45, 86, 66, fahrenheit));
        assertFalse(Tools.checkHumid(94, 20, 45, 86, 66, fahrenheit));
    }

    @Test
    public void unitConversionsGoBothWays() {
        assertEquals(212, Tools.celsiusToUnit(100, "fahrenheit"), 1e-9);
        assertEquals(-40, Tools.unitToCelsius(-40, "fahrenheit"), 1e-9);
        assertEquals(21.5, Tools.celsiusToUnit(21.5, "celsius"), 1e-9);
        assertEquals(36, Tools.mpsToUnit(10, "kmh"), 1e-9);
        assertEquals(22.369, Tools.mpsToUnit(10, "mph"), 1e-3);
        assertEquals(10, Tools.unitToMps(22.369, "mph"), 1e-3);
        assertEquals(10, Tools.unitToMps(36, "kmh"), 1e-9);
        assertEquals(7, Tools.mpsToUnit(7, "meterPerS"), 1e-9);
    }
}
