/*
 * Supplies forecasts to a delegate. getWeather rebuilds the last forecast from SharedPreferences
 * and either hands it back or calls getWeatherFromServer. That method builds a request from
 * latitude and longitude and runs HttpClient with this object as its callback. onHttpResponse
 * parses the reply, caches the raw text, time and location on success, and passes the forecast or
 * null to the delegate saved by getWeather. searchCity is a separate static helper that scans a
 * JSON city list.
 */
package com.gallatra.gentlewakeup.Weather;

import android.content.SharedPreferences;
import android.util.JsonReader;

import com.gallatra.gentlewakeup.Tools.httpClient.HttpClient;
import com.gallatra.gentlewakeup.Tools.httpClient.HttpClientResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationProvider;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class WeatherInfo implements HttpClientResponse {
    City[] city;
    SharedPreferences settings;
    WeatherForecast mWeatherForecast;
    LocationWithName location;

    final boolean forceServer = false;

    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
     */
    final int LocationMaxOldness = 1000 * 60 * 30;

    public WeatherInfo(SharedPreferences settings) {
        this.settings = settings;
    }

    LocationProvider locationProvider = new LocationProvider();

    /**
     * Expects a top-level array of objects whose fields come in a fixed order: id, name, country,
     * then a nested object holding lon and then lat. Field names are read but never checked. A
     * match is a case-insensitive prefix, so an empty pattern matches every name. Returns at most
     * maxResult cities, trimmed to the number found. On IOException it returns the matches
     * gathered so far.
     */
    static public City[] searchCity(String pattern, InputStream inputStream, int maxResult) {
        InputStreamReader isr = new InputStreamReader(inputStream);

        JsonReader jreader = new JsonReader(isr);
        City[] city = new City[maxResult];

        String name, country;
        int id;
        double lon, lat;
        int i = 0;

        try {
            jreader.beginArray();
            // Once: after the array the document ends, and reading on would throw.
            if (jreader.hasNext() && i < maxResult) {
                while (jreader.hasNext() && i < maxResult) {
                    jreader.beginObject();
                    jreader.nextName();
                    id = jreader.nextInt();
                    jreader.nextName();
                    name = jreader.nextString();
                    jreader.nextName();
                    country = jreader.nextString();
                    jreader.nextName();
                    jreader.beginObject();
                    jreader.nextName();
                    lon = jreader.nextDouble();
                    jreader.nextName();
                    lat = jreader.nextDouble();

                    if (name.regionMatches(true, 0, pattern, 0, pattern.length())) {
                        city[i] = new City();
                        city[i].id = id;
                        city[i].name = name;
                        city[i].country = country;
                        city[i].lon = lon;
                        city[i].lat = lat;
                        i++;
                    }

                    // Once maxResult cities are found, reading stops, so closing the current
                    // objects is skipped.
                    if (i < maxResult) {
                        jreader.endObject();
                        jreader.endObject();
                    }
                }
                if (i < maxResult)
                    jreader.endArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Arrays.copyOf(city, i);
    }

    WeatherClientResponse mWeatherDelegate;

    /**
     * The cached forecast is rebuilt on every call. If the stored text fails to parse, time stays
     * 0, so the age check is true and a server request is made before the distance check is
     * reached.
     */
    public void getWeather(LocationWithName location, WeatherClientResponse delegate) {
        mWeatherDelegate = delegate;
            String bufferS = settings.getString("WeatherForecast", "");
            if (!bufferS.isEmpty()) {
                mWeatherForecast = new WeatherForecast(bufferS,
                        LocationWithName.loadLocation(settings, "WeatherForecastLocation"),
                        settings.getLong("WeatherForecastTime", 0));
            }

            long now = System.currentTimeMillis();

            // reuse the cached forecast if it is at most ten minutes old and within 50 km
            if (forceServer || mWeatherForecast == null ||
                    Math.abs(now - mWeatherForecast.time) > 600000L ||
                    location.location.distanceTo(mWeatherForecast.location.location) > 50000.0F)
                getWeatherFromServer(location, delegate);
            else {
                // In this branch the delegate is answered at once. In the server branch it is
                // answered later from onHttpResponse.
                if (mWeatherDelegate != null)
                    mWeatherDelegate.weatherResponse(mWeatherForecast);
            }

    }


    /**
     * The location is stored because onHttpResponse attaches it to the parsed forecast and caches
     * it.
     */
    void getWeatherFromServer(LocationWithName location, WeatherClientResponse delegate) {
        this.location = location;
        // "WeatherServer" lets a run point the forecast requests at a stand-in server.
        final String BASE_URL = settings.getString("WeatherServer", "https://api.darksky.net/forecast");
        final String API_KEY = "YOUR_DARKSKY_API_KEY";
        final String CELSIUS = "si";
        URL url;
        try {
            // Locale.US makes %f use a dot as the decimal separator, with six decimals, for
            // example "48.137154,11.576124". units=si requests metric values.
            url = new URL(String.format(Locale.US,"%s/%s/%f,%f?units=%s", BASE_URL, API_KEY, location.location.getLatitude(), location.location.getLongitude(), CELSIUS));
            HttpClient task = new HttpClient();
            task.delegate = this;



            // The reply arrives through onHttpResponse, because the task's delegate is this
            // object.
            task.execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delegate receives null when the body is null or fails to parse, and in those cases the
     * cache is left as it was. On success, commit writes the text, time and location
     * synchronously.
     */
    @Override
    public void onHttpResponse(String bufferS) {
        WeatherForecast weatherForecast = null;
        if (bufferS != null) {

            weatherForecast = new WeatherForecast();
            boolean result = weatherForecast.init(bufferS, location, System.currentTimeMillis());

            if (result) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("WeatherForecast", weatherForecast.bufferS);
                editor.putLong("WeatherForecastTime", weatherForecast.time);
                weatherForecast.location.putLocation(editor, "WeatherForecastLocation");
                editor.commit();
            }
            else
                weatherForecast = null;
        }

        if (mWeatherDelegate != null) {
            mWeatherDelegate.weatherResponse(weatherForecast);
        }

    }

}
