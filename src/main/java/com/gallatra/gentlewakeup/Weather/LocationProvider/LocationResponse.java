package com.gallatra.gentlewakeup.Weather.LocationProvider;

public interface LocationResponse {
    /**
     * The location, or null when none could be had.
     */
    void locationResponse(LocationWithName location);
}
