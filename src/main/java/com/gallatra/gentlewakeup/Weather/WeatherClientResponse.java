package com.gallatra.gentlewakeup.Weather;

public interface WeatherClientResponse {
    /**
     * The forecast, or null when none could be had.
     */
    void weatherResponse(WeatherForecast weatherForecast);
}
