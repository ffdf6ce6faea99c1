/*
 * Saves a Location together with a display name in SharedPreferences, under keys built from a
 * prefix the caller passes, so that several locations can be stored side by side. loadLocation
 * rebuilds an instance only when a provider string was stored for that prefix, and returns null
 * otherwise. putLocation writes the five keys into an editor that the caller must commit, and
 * saveLocation wraps it with its own editor and commit.
 */
package com.gallatra.gentlewakeup.Weather.LocationProvider;

import android.content.SharedPreferences;
import android.location.Location;

public class LocationWithName
{
    public LocationWithName(String provider)
    {
        this.location = new Location(provider);
        this.locationDisplayName = "";
    }
    public LocationWithName(Location location,String locationDisplayName)
    {
        this.location=location;
        this.locationDisplayName=locationDisplayName;
    }
    public static LocationWithName loadLocation(SharedPreferences settings, String preFix)
    {
        LocationWithName locationWithName=null;
        // An empty or missing provider means nothing was saved under this prefix, so callers must
        // handle a null result.
        if (!settings.getString(preFix+"Provider","").isEmpty())
        {
            locationWithName=new LocationWithName(settings.getString(preFix+"Provider",""));
            // Each missing key falls back to the value of the freshly built Location, so a partly
            // saved entry still loads.
            locationWithName.location.setTime(settings.getLong(preFix+"Time",locationWithName.location.getTime()));
            // Coordinates are stored as text because SharedPreferences has no double type, and
            // parseDouble throws if the stored text is not a number.
            locationWithName.location.setLatitude(Double.parseDouble(settings.getString(preFix+"Latitude",String.valueOf(locationWithName.location.getLatitude()))));
            locationWithName.location.setLongitude(Double.parseDouble(settings.getString(preFix+"Longitude",String.valueOf(locationWithName.location.getLongitude()))));
            locationWithName.locationDisplayName=settings.getString(preFix+"weatherLocationDisplay","");
        }
        return locationWithName;
    }
    public void putLocation(SharedPreferences.Editor editor,String preFix)
    {
        editor.putString(preFix+"Provider",location.getProvider());
        editor.putLong(preFix+"Time",location.getTime());
        editor.putString(preFix+"Latitude",String.valueOf(location.getLatitude()));
        editor.putString(preFix+"Longitude",String.valueOf(location.getLongitude()));
        editor.putString(preFix+"weatherLocationDisplay",locationDisplayName);
    }
    public void saveLocation(SharedPreferences settings, String preFix)
    {
        SharedPreferences.Editor editor = settings.edit();
        putLocation(editor,preFix);
        // commit writes synchronously; its boolean result is ignored here.
        editor.commit();
    }

    public Location location;
    public String locationDisplayName;
};
