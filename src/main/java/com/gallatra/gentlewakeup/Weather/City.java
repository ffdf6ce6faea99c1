/*
 * Holds a city's id, name, country code and coordinates. toString prints the name followed by the
 * country's display name in the default locale.
 */
package com.gallatra.gentlewakeup.Weather;

import java.util.Locale;

/**
 * Holds the informations of a city
 */
public class City {
    public int id;
    public String name;
    public String country;
    public double lat;
    public double lon;

    @Override
    public String toString() {
        Locale locale = new Locale("", country);
        return String.format("%s, %s", name, locale.getDisplayCountry());
    }
}
