/*
 * Hosts a preference screen for weather display settings: temperature and wind speed units,
 * thresholds for the feels-like, humid and windy symbols, and the weather location. The activity
 * builds the fragment and gives it the activity as the permission requester, plus the shared
 * settings. Each preference reads from and writes straight into baseSettingsData.mAppSettings,
 * then calls onAppSettingChanged. A unit change rescales the stored thresholds into the new unit.
 * The location comes either from a city search run on a worker thread or from LocationProvider,
 * which reports back through locationResponse.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ListenerStringResult;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.City;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationProvider;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;
import com.gallatra.gentlewakeup.Weather.WeatherInfo;

/**
 * The activity only creates the fragment and passes it its collaborators; all preference logic
 * lives in the nested WeatherFragment.
 */
public class WeatherSettingsActivity extends BaseSettingsActivity {

    WeatherFragment prefFragment;
    final int PERMISSION_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefFragment = new WeatherFragment();
        addSettingsFragment(prefFragment, savedInstanceState);
        // The fragment has no other way to reach the activity or the settings, so these two fields
        // are filled in here. The activity itself is the PermissionRequester that LocationProvider
        // uses when detection needs location permission.
        prefFragment.permissionRequester = this;
        prefFragment.settings = Tools.getSettings(this);

    }

    /**
     * Implements LocationResponse so that this fragment can be handed to
     * LocationProvider.getLocation as the callback that receives a detected location.
     */
    public static class WeatherFragment extends BaseSettingsFragment
            implements LocationResponse{
        ListPreference temperatureUnit;
        ListPreference windSpeedUnit;
        Preference feelsLikeMinDiff;
        Preference weatherLocation;
        Preference humiditySymbolTempOrientation;
        Preference humiditySymbolTempOrientation2;
        Preference humiditySymbolTempStart;
        Preference humiditySymbol2TempStart;
        Preference humiditySymbolMinRH;
        Preference humiditySymbolMinRH2;
        Preference windySymbolMinSpeed;
        Preference windySymbolMinSpeed2;

        /**
         * Current weather location, first loaded from settings under the key "Location" and then
         * replaced by a picked city or a detected location. When it is null, updateUI shows an
         * empty summary.
         */
        public LocationWithName weatherLoc;
        /**
         * A single provider instance serves every press of the detect button.
         */
        public LocationProvider locationProvider = new LocationProvider();
        public PermissionRequester permissionRequester;
        public SharedPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML preferences must be inflated before any findPreference call below, or those
            // lookups return null and the setter calls that follow would throw.
            addPreferencesFromResource(R.xml.pref_weather);

            // The "Location" key here must match the key passed to saveLocation when a city is
            // picked from the search results.
            weatherLoc = LocationWithName.loadLocation(settings, "Location");

            temperatureUnit = (ListPreference) findPreference("temperatureUnit");
            // The shown value comes from mAppSettings rather than from the preference's own stored
            // value, so the list matches the app's settings object.
            temperatureUnit.setValue(baseSettingsData.mAppSettings.temperatureUnit);
            temperatureUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Every temperature threshold is re-expressed in the new unit by going to Celsius
                // from the old unit and then from Celsius to the new one. The old unit is read
                // from mAppSettings.temperatureUnit, so these conversions must run before that
                // field is overwritten below. With a linear scale such as x*1.8+32, a feels-like
                // gap of 5 Celsius becomes 41-32 = 9, because subtracting the converted zero
                // removes the offset.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // feelsLikeMinDiff is a difference, so the converted zero point is subtracted
                    baseSettingsData.mAppSettings.feelsLikeMinDiff =
                        (float)Tools.celsiusToUnit(
                                Tools.unitToCelsius(baseSettingsData.mAppSettings.feelsLikeMinDiff,
                                        baseSettingsData.mAppSettings.temperatureUnit),
                                        (String)newValue)
                                - (float)Tools.celsiusToUnit(
                                Tools.unitToCelsius(0,
                                        baseSettingsData.mAppSettings.temperatureUnit),
                                (String)newValue);
                    // The orientation and start thresholds are absolute temperatures, so they are
                    // converted directly, with no zero point subtracted.
                    baseSettingsData.mAppSettings.humiditySymbolTempOrientation =
                            (float)Tools.celsiusToUnit(
                                    Tools.unitToCelsius(baseSettingsData.mAppSettings.humiditySymbolTempOrientation,
                                            baseSettingsData.mAppSettings.temperatureUnit),
                                    (String)newValue);
                    baseSettingsData.mAppSettings.humiditySymbolTempOrientation2 =
                            (float)Tools.celsiusToUnit(
                                    Tools.unitToCelsius(baseSettingsData.mAppSettings.humiditySymbolTempOrientation2,
                                            baseSettingsData.mAppSettings.temperatureUnit),
                                    (String)newValue);
                    baseSettingsData.mAppSettings.humiditySymbolTempStart =
                            (float)Tools.celsiusToUnit(
                                    Tools.unitToCelsius(baseSettingsData.mAppSettings.humiditySymbolTempStart,
                                            baseSettingsData.mAppSettings.temperatureUnit),
                                    (String)newValue);
                    baseSettingsData.mAppSettings.humiditySymbol2TempStart =
                            (float)Tools.celsiusToUnit(
                                    Tools.unitToCelsius(baseSettingsData.mAppSettings.humiditySymbol2TempStart,
                                            baseSettingsData.mAppSettings.temperatureUnit),
                                    (String)newValue);
                    // The unit is switched only after all four thresholds are converted. Moving
                    // this line up would make each conversion treat the old value as already being
                    // in the new unit.
                    baseSettingsData.mAppSettings.temperatureUnit = (String)newValue;
                    onAppSettingChanged();
                    // Returning true accepts the new value, so the list preference keeps the
                    // selection the user made.
                    return true;
                }
            });
            windSpeedUnit = (ListPreference) findPreference("windSpeedUnit");
            windSpeedUnit.setValue(baseSettingsData.mAppSettings.windSpeedUnit);
            // Wind thresholds are rescaled through metres per second, from the old unit to the new
            // one. As with temperature, the old unit must still be in mAppSettings while
            // converting, so the unit is assigned only after both thresholds.
            windSpeedUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.windySymbolMinSpeed =
                            (float)Tools.mpsToUnit(
                                    Tools.unitToMps(baseSettingsData.mAppSettings.windySymbolMinSpeed,
                                            baseSettingsData.mAppSettings.windSpeedUnit),
                                    (String)newValue);
                    baseSettingsData.mAppSettings.windySymbolMinSpeed2 =
                            (float)Tools.mpsToUnit(
                                    Tools.unitToMps(baseSettingsData.mAppSettings.windySymbolMinSpeed2,
                                            baseSettingsData.mAppSettings.windSpeedUnit),
                                    (String)newValue);
                    baseSettingsData.mAppSettings.windSpeedUnit = (String)newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // Each numeric threshold below follows the same pattern. Clicking opens a number
            // dialog pre-filled with the rounded current value, and the entered text is stored and
            // announced through onAppSettingChanged.
            feelsLikeMinDiff = findPreference("feelsLikeMinDiff");
            feelsLikeMinDiff.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Integer.parseInt accepts only whole numbers; text such as "2.5" or an empty
                    // string throws NumberFormatException. A fractional value left by a unit
                    // conversion, such as 4.4, is shown rounded and becomes a whole number once it
                    // is edited and saved.
                    Tools.showGetNumberDialog(context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.feelsLikeMinDiff)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.feelsLikeMinDiff = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    // Returning false leaves the click unmarked as handled, so the preference's
                    // default click handling still runs after the dialog is shown.
                    return false;
                }
            });

            // Temperature in the current unit used for the first humid-symbol orientation. It is
            // one of the values rescaled when the temperature unit changes.
            humiditySymbolTempOrientation = findPreference("humiditySymbolTempOrientation");
            humiditySymbolTempOrientation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempOrientation)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbolTempOrientation = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });
            // Second orientation threshold, edited and rescaled exactly like the first one.
            humiditySymbolTempOrientation2 = findPreference("humiditySymbolTempOrientation2");
            humiditySymbolTempOrientation2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempOrientation2)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbolTempOrientation2 = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });
            // Start temperature for the first humid symbol, in the current temperature unit and
            // rescaled on unit change.
            humiditySymbolTempStart = findPreference("humiditySymbolTempStart");
            humiditySymbolTempStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempStart)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbolTempStart = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });
            // Start temperature for the second humid symbol, handled the same way as the first.
            humiditySymbol2TempStart = findPreference("humiditySymbol2TempStart");
            humiditySymbol2TempStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbol2TempStart)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbol2TempStart = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });

            // Relative humidity threshold. It has no unit, so the unit-change listeners leave it
            // alone.
            humiditySymbolMinRH = findPreference("humiditySymbolMinRH");
            humiditySymbolMinRH.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(
                            context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbolMinRH)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbolMinRH = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });
            // Second relative humidity threshold, with the same handling as the first.
            humiditySymbolMinRH2 = findPreference("humiditySymbolMinRH2");
            humiditySymbolMinRH2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(
                            context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.humiditySymbolMinRH2)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.humiditySymbolMinRH2 = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });

            // Wind speed threshold in the current wind unit. The wind unit listener rescales it.
            windySymbolMinSpeed = findPreference("windySymbolMinSpeed");
            windySymbolMinSpeed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(
                            context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.windySymbolMinSpeed)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.windySymbolMinSpeed = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });
            // Second wind speed threshold, rescaled together with the first.
            windySymbolMinSpeed2 = findPreference("windySymbolMinSpeed2");
            windySymbolMinSpeed2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(
                            context,
                            context.getString(R.string.enter_number),
                            String.valueOf(Tools.round(baseSettingsData.mAppSettings.windySymbolMinSpeed2)),
                            new ListenerStringResult() {
                                @Override
                                public void onStringResult(String result) {
                                    baseSettingsData.mAppSettings.windySymbolMinSpeed2 = Integer.parseInt(result);
                                    onAppSettingChanged();
                                }
                            });
                    return false;
                }
            });

            weatherLocation = findPreference("weatherLocation");
            weatherLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Offers three routes: OK searches the bundled city list for the typed name,
                    // detect asks LocationProvider for the device location, and cancel does
                    // nothing. The dialog cannot be dismissed by tapping outside it.
                    final EditText cityInput = new EditText(context);
                    (new AlertDialog.Builder(context))
                            .setCancelable(false)
                            .setMessage(R.string.enter_city)
                            .setView(cityInput)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The flag is reset on every search because a cancel from an
                                    // earlier search leaves it true, which would make this search
                                    // drop its results.
                                    cancelCitySearch = false;
                                    // The cancel button only raises the flag. The search thread
                                    // keeps running to the end, and its result is dropped at the
                                    // check after searchCity returns.
                                    final AlertDialog pleaseWait =
                                    (new AlertDialog.Builder(context))
                                            .setCancelable(false)
                                            .setMessage(R.string.seraching_wait)
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    cancelCitySearch = true;
                                                }
                                            })
                                            .show()
                                            ;
                                    // The Handler is created inside a dialog click callback, which
                                    // runs on the UI thread, so work posted to it can safely touch
                                    // dialogs after the search finishes.
                                    final Handler handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the worker thread. It reads the raw city
                                            // resource and matches the trimmed input text against
                                            // it.
                                            final City cities[] =
                                            WeatherInfo.searchCity(
                                                            cityInput.getText().toString().trim(),
                                                            getResources().openRawResource(R.raw.city),
                                                            300);
                                            // If the user cancelled, the wait dialog has already
                                            // been closed by its cancel button, so nothing is
                                            // posted and the found cities are discarded.
                                            if (cancelCitySearch) return;
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The wait dialog is closed before either the
                                                            // no-match message or the selection list is shown.
                                                            pleaseWait.dismiss();
                                                            // An empty result only shows a message; weatherLoc
                                                            // and the stored location stay unchanged.
                                                            if (cities.length == 0) {
                                                                Tools.showMessage(context.getString(R.string.no_city_found), context);
                                                            } else
                                                            {
                                                                // List labels come from City.toString in the same
                                                                // order as the array, so the clicked index points
                                                                // straight back into cities.
                                                                CharSequence[] items = new CharSequence[cities.length];
                                                                for (int i=0; i<cities.length; i++)
                                                                    items[i] = cities[i].toString();
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                                builder.setTitle(R.string.make_selection);
                                                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int item) {
                                                                        // The picked city's coordinates and label go into a
                                                                        // fresh location object, and the same toString text
                                                                        // becomes the summary that updateUI shows.
                                                                        weatherLoc = new LocationWithName("ExampleVendor");
                                                                        weatherLoc.location.setLatitude(cities[item].lat);
                                                                        weatherLoc.location.setLongitude(cities[item].lon);
                                                                        weatherLoc.locationDisplayName = cities[item].toString();
                                                                        // Persisted under "Location", the key that onCreate
                                                                        // reads, so the choice is still there when the
                                                                        // screen is opened again.
                                                                        weatherLoc.saveLocation(settings, "Location");
                                                                        onAppSettingChanged();
                                                                    }
                                                                });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    };
                                    // The search runs on its own thread so the UI thread is not
                                    // blocked while the raw file is read. The wait dialog stays up
                                    // until the posted runnable dismisses it.
                                    new Thread(runnable).start();
                                }
                            })
                            .setNeutralButton(R.string.detect, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Passes this fragment as the callback, so the result arrives
                                    // in locationResponse. The activity and the permission
                                    // requester let the provider ask for location permission if it
                                    // needs to.
                                    locationProvider.getLocation(
                                            WeatherFragment.this,
                                            activity,
                                            context,
                                            permissionRequester,
                                            settings,
                                            true
                                    );
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                // No action is needed; the button dismisses the dialog on its own.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show()
                            ;
                    // Unlike the numeric preferences, this click is reported as handled, so no
                    // default click handling follows the dialog.
                    return true;
                }
            });

            // Called after every listener is installed, so each summary shows the stored value as
            // soon as the screen opens.
            updateUI();
        }

        /**
         * Rebuilds every summary from mAppSettings and weatherLoc. Temperatures and speeds are
         * shown rounded, next to the text for the current unit, so after a unit change the
         * summaries reflect the converted values once this runs.
         */
        public void updateUI() {
            // Maps the stored unit value to its human-readable entry, using the list's parallel
            // entries and entry values.
            temperatureUnit.setSummary(
                    Tools.entryForValue(
                            baseSettingsData.mAppSettings.temperatureUnit,
                            temperatureUnit.getEntries(),
                            temperatureUnit.getEntryValues()));
            windSpeedUnit.setSummary(
                    Tools.entryForValue(
                            baseSettingsData.mAppSettings.windSpeedUnit,
                            windSpeedUnit.getEntries(),
                            windSpeedUnit.getEntryValues()));
            // The show_feels_like format takes the rounded difference and the temperature unit
            // text.
            feelsLikeMinDiff.setSummary(
                    String.format(
                            context.getString(R.string.show_feels_like),
                            Tools.round(baseSettingsData.mAppSettings.feelsLikeMinDiff),
                            Tools.getTemperatureUnitText(baseSettingsData.mAppSettings.temperatureUnit)));
            // Both windy thresholds share one format string and the current wind unit text.
            windySymbolMinSpeed.setSummary(
                    String.format(
                            context.getString(R.string.show_windy),
                            Tools.round(baseSettingsData.mAppSettings.windySymbolMinSpeed),
                            Tools.getWindUnitText(baseSettingsData.mAppSettings.windSpeedUnit)));
            windySymbolMinSpeed2.setSummary(
                    String.format(
                            context.getString(R.string.show_windy),
                            Tools.round(baseSettingsData.mAppSettings.windySymbolMinSpeed2),
                            Tools.getWindUnitText(baseSettingsData.mAppSettings.windSpeedUnit)));
            // Orientation and start temperatures use the temperature unit text, so they read
            // correctly only when their values have been rescaled together with the unit.
            humiditySymbolTempOrientation.setSummary(
                    String.format(
                            context.getString(R.string.show_humid_temp),
                            Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempOrientation),
                            Tools.getTemperatureUnitText(baseSettingsData.mAppSettings.temperatureUnit)));
            humiditySymbolTempOrientation2.setSummary(
                    String.format(
                            context.getString(R.string.show_humid_temp),
                            Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempOrientation2),
                            Tools.getTemperatureUnitText(baseSettingsData.mAppSettings.temperatureUnit)));
            humiditySymbolTempStart.setSummary(
                    String.format(
                            context.getString(R.string.humid_start_temp),
                            Tools.round(baseSettingsData.mAppSettings.humiditySymbolTempStart),
                            Tools.getTemperatureUnitText(baseSettingsData.mAppSettings.temperatureUnit)));
            humiditySymbol2TempStart.setSummary(
                    String.format(
                            context.getString(R.string.humid_start_temp),
                            Tools.round(baseSettingsData.mAppSettings.humiditySymbol2TempStart),
                            Tools.getTemperatureUnitText(baseSettingsData.mAppSettings.temperatureUnit)));
            // Humidity values are passed to the format without rounding and without a unit
            // argument, unlike the temperature and wind summaries.
            humiditySymbolMinRH.setSummary(
                    String.format(
                            context.getString(R.string.show_humid_rh),
                            baseSettingsData.mAppSettings.humiditySymbolMinRH));
            humiditySymbolMinRH2.setSummary(
                    String.format(
                            context.getString(R.string.show_humid_rh),
                            baseSettingsData.mAppSettings.humiditySymbolMinRH2));
            // The summary stays empty until a location has been loaded, picked or detected.
            String weatherLocationSummary = "";
            if (weatherLoc != null) {
                weatherLocationSummary = weatherLoc.locationDisplayName;
            }
            weatherLocation.setSummary(weatherLocationSummary);
        }

        /**
         * Callback from LocationProvider. Null means detection failed, and the user is shown a
         * message pointing to GPS. Otherwise the detected location replaces the current one and
         * onAppSettingChanged is called.
         */
        public void locationResponse(LocationWithName mLocation) {
            if (mLocation == null) {
                Tools.showMessage(
                        getString(R.string.could_not_detect) + "\n\n" + getString(R.string.gps_only),
                        context);
            } else {
                weatherLoc = mLocation;
                onAppSettingChanged();
            }
        }

        /**
         * Written by the cancel button on the UI thread and read by the search thread. Making it
         * volatile ensures the worker sees the latest value.
         */
        volatile boolean cancelCitySearch;
    }

}
