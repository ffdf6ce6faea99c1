/*
 * Answers one location request through a LocationResponse, taking the saved location or detecting
 * one by GPS. getLocation keeps its arguments in fields, then answers at once with the location
 * saved under "Location" unless detect is set, or goes to takeFix, first through the
 * PermissionRequester when fine-location permission is missing. takeFix answers null without an
 * enabled GPS provider, names a recent last-known fix, or asks for one update while a time-out
 * waits on the same main-looper handler; whichever of the update and the time-out comes first
 * cancels the other. nameAndAnswer names the fix on a worker thread, then saves and answers on the
 * activity's UI thread.
 */
package com.gallatra.gentlewakeup.Weather.LocationProvider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionResponse;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.List;
import java.util.Locale;

/**
 * Finds the weather location: the saved one, or a GPS fix named by the Geocoder. One instance
 * serves one request at a time; the answer always comes on the main thread.
 */
public class LocationProvider implements PermissionResponse, LocationListener {
    /**
     * Same code as WeatherSettingsActivity.PERMISSION_LOCATION.
     */
    static final int PERMISSION_LOCATION = 1;
    /**
     * A last-known fix younger than this is taken as it is, without waking the GPS.
     */
    static final long MAX_FIX_AGE_MILLIS = 30 * 60 * 1000;
    /**
     * A fix that has not come within this time answers null, so the wake-up show never hangs.
     */
    static final long FIX_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Overwritten by each getLocation call; the permission result, the fix, the time-out and the
     * naming all answer through whatever was set last.
     */
    LocationResponse mResponse;
    Activity mActivity;
    Context mContext;
    SharedPreferences mSettings;
    /**
     * Set only in takeFix; the time-out and onLocationChanged read it, and neither can run before
     * takeFix has set it.
     */
    LocationManager mLocationManager;
    /**
     * Bound to the main looper, the same looper requestSingleUpdate delivers on, so the time-out
     * and onLocationChanged never run at the same time.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by takeFix just before the update request; stopping the updates first means a fix
     * arriving after the time-out is not delivered and no second answer is given.
     */
    final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            mLocationManager.removeUpdates(LocationProvider.this);
            Tools.debugLogger.addLog(mContext, "LocationProvider", "no fix within the time-out");
            mResponse.locationResponse(null);
        }
    };

    /**
     * With detect false a saved location answers at once, in the caller's thread, without any
     * permission check; with detect true, or with nothing saved, a fresh fix is taken and then
     * saved over the old one.
     */
    public void getLocation(LocationResponse response, Activity activity, Context context,
                            PermissionRequester permissionRequester, SharedPreferences settings,
                            boolean detect) {
        mResponse = response;
        mActivity = activity;
        mContext = context;
        mSettings = settings;

        // When loadLocation finds nothing it gives null, and the code falls through to detection
        // exactly as if detect were set.
        if (!detect) {
            LocationWithName saved = LocationWithName.loadLocation(settings, "Location");
            if (saved != null) {
                response.locationResponse(saved);
                return;
            }
        }
        // With the permission already granted the fix is taken straight away; otherwise the answer
        // waits for the user's choice.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            takeFix();
        } else {
            // This object is passed as the listener, so the user's choice comes back to
            // onRequestPermissionsResult under PERMISSION_LOCATION.
            permissionRequester.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, as only one permission was asked for; an empty result
        // array counts as a refusal and answers null.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takeFix();
        else
            mResponse.locationResponse(null);
    }

    void takeFix() {
        // Fetched here rather than in getLocation, as only the detecting path needs it.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A device without GPS, or with it switched off, would only run into the time-out.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mResponse.locationResponse(null);
            return;
        }
        // Example: a fix taken 20 minutes ago is 1,200,000 ms old, within the 1,800,000 ms limit,
        // and is named at once; one 31 minutes old waits for a new fix.
        Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null && System.currentTimeMillis() - last.getTime() <= MAX_FIX_AGE_MILLIS) {
            nameAndAnswer(last);
            return;
        }
        // Posted before the request, so even a provider that never delivers ends in a null answer
        // after 30 seconds.
        mHandler.postDelayed(mTimeout, FIX_TIMEOUT_MILLIS);
        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancelled first, so the time-out cannot answer null after this fix has been taken.
        mHandler.removeCallbacks(mTimeout);
        mLocationManager.removeUpdates(this);
        nameAndAnswer(location);
    }

    /**
     * The Geocoder may go to the network, so the name is looked up off the main thread.
     */
    void nameAndAnswer(final Location location) {
        // A fresh thread per call; the Geocoder lookup would block the main thread if run here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LocationWithName named = new LocationWithName(location, nameOf(location));
                // Saving and answering both happen on the UI thread, the save first, so the saved
                // location already holds this fix when the response runs and a later call with
                // detect false returns it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        named.saveLocation(mSettings, "Location");
                        mResponse.locationResponse(named);
                    }
                });
            }
        }).start();
    }

    /**
     * Example: locality "Oslo" with country "Norway" gives "Oslo, Norway"; with no country, just
     * "Oslo". Without a Geocoder, with no address, with a null locality or on any exception, the
     * coordinates are used instead, so a name is always returned.
     */
    String nameOf(Location location) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // Only the first address is asked for and used; an address without a locality is
                // treated like no address.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                    Address address = addresses.get(0);
                    return address.getCountryName() == null ? address.getLocality()
                            : address.getLocality() + ", " + address.getCountryName();
                }
            } catch (Exception e) {
                Tools.debugLogger.addLog(mContext, "LocationProvider", "Geocoder: " + e);
            }
        }
        // Locale.US keeps the decimal point a dot on every device; for example 51.50735, -0.12776
        // gives "51.507, -0.128".
        return String.format(Locale.US, "%.3f, %.3f", location.getLatitude(), location.getLongitude());
    }

    /**
     * Required by LocationListener and left empty: a provider switched off while waiting is not
     * acted on, and the time-out then answers null.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
