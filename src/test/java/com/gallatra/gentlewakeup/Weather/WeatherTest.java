/*
 * Drives the weather features under Robolectric in British English, the way the app joins them. A
 * location is chosen by city search or by a GPS fix on the weather settings screen, and changing a
 * unit converts the stored thresholds. The wake-up show runs against a forecast server that the
 * test starts as a separate Java process. Settings go in as Intent extras, and results are read
 * back from the shared preferences and the views on screen. Background work is awaited by idling
 * the main looper while real time passes.
 */
package com.gallatra.gentlewakeup.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The weather location, forecast and show, driven through the settings screen and the wake-up show
 * as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class WeatherTest {
    /**
     * Each test reads stored locations and forecasts back from this preferences store.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences settings = Tools.getSettings(app);

    /** Outside the US and Germany the defaults are °C and m/s. */
    AppSettings metricSettings() {
        // Each call returns a new object, so a test can change its copy without touching the one
        // it passed to a screen.
        return new AppSettings(app);
    }

    WeatherSettingsActivity.WeatherFragment openWeatherSettings() {
        Intent intent = new Intent(app, WeatherSettingsActivity.class);
        intent.putExtra("appSettings", metricSettings());
        intent.putExtra("fullscreenSettings", new FullscreenSettings());
        // setup() runs the activity up to resumed, which creates its preference fragment; the
        // fragment is then read from the activity's field.
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class, intent).setup().get();
        return (WeatherSettingsActivity.WeatherFragment) activity.mPrefFragment;
    }

    static void click(Preference preference) {
        // The listener is called directly instead of clicking the list row, so a test reaches the
        // handler without any layout.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Idles the main looper until the condition holds, giving background threads real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Each round runs the posted main-thread tasks, then sleeps 10 ms so worker threads
            // can post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Opens the location dialog and searches for the typed name. */
    static void searchCity(WeatherSettingsActivity.WeatherFragment fragment, String name) {
        click(fragment.findPreference("weatherLocation"));
        // The dialog the click opened is the latest one, and its custom view is the text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // The search result comes back later, so callers must wait for it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void citySearchListsMatchesAndStoresThePick() throws Exception {
        WeatherSettingsActivity.WeatherFragment fragment = openWeatherSettings();
        searchCity(fragment, "ber");
        // The result list opens as a new latest dialog, so the wait ends once a dialog with a list
        // view is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The three matches must appear in the order the search returned them.
        assertEquals("[Berlin, Germany, Bern, Switzerland, Bergen, Norway]", Arrays.toString(list.getItems()));

        // Index 1 picks Bern, which is saved under the key Location and becomes the preference
        // summary.
        list.clickOnItem(1);
        LocationWithName stored = LocationWithName.loadLocation(settings, "Location");
        assertEquals("Bern, Switzerland", stored.locationDisplayName);
        assertEquals(46.9481, stored.location.getLatitude(), 1e-6);
        assertEquals(7.4474, stored.location.getLongitude(), 1e-6);
        assertEquals("Bern, Switzerland", fragment.findPreference("weatherLocation").getSummary().toString());
    }

    @Test
    public void citySearchWithoutMatchSaysSo() throws Exception {
        WeatherSettingsActivity.WeatherFragment fragment = openWeatherSettings();
        searchCity(fragment, "Xanadu");
        String noCity = app.getString(R.string.no_city_found);
        // A failed search only shows a toast, so the wait compares the toast's text.
        waitFor(() -> noCity.equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was stored, so loading gives null.
        assertEquals(null, LocationWithName.loadLocation(settings, "Location"));
    }

    /** Clicks "Detect" and answers the permission request. */
    WeatherSettingsActivity.WeatherFragment detect(boolean grant) {
        WeatherSettingsActivity.WeatherFragment fragment = openWeatherSettings();
        click(fragment.findPreference("weatherLocation"));
        // The neutral button starts detection, which first asks for the fine location permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the last permission request the activity made.
        String[] asked = shadowOf(fragment.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        if (grant)
            shadowOf(app).grantPermissions(asked);
        // The answer is delivered by hand, with request code 1 and one result for the one
        // requested permission.
        fragment.activity.onRequestPermissionsResult(1, asked, new int[]{
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return fragment;
    }

    @Test
    public void detectTakesAFixNamesAndStoresIt() throws Exception {
        WeatherSettingsActivity.WeatherFragment fragment = detect(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.9481);
        fix.setLongitude(7.4474);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes to the location manager's listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Robolectric's Geocoder finds no address, so the place is named by its coordinates.
        waitFor(() -> LocationWithName.loadLocation(settings, "Location") != null);
        // The name falls back to coordinates with three decimals: 46.9481 gives 46.948 and 7.4474
        // gives 7.447.
        assertEquals("46.948, 7.447", LocationWithName.loadLocation(settings, "Location").locationDisplayName);
        assertEquals("46.948, 7.447", fragment.findPreference("weatherLocation").getSummary().toString());
    }

    @Test
    public void detectDeniedOrWithoutFixCouldNotDetect() throws Exception {
        detect(false);
        // Runs the posted work so that the toast for the denial is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.could_not_detect)));
        // Granted and the GPS on, but no fix comes: the 30 s time-out answers the same.
        detect(true);
        // A minute of looper time passes the 30-second time-out without waiting that long in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Two toasts in all: one for the denial and one for the time-out.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.could_not_detect)));
        assertEquals(null, LocationWithName.loadLocation(settings, "Location"));
    }

    @Test
    public void unitSwitchConvertsThresholdsAndDialogStoresWholeNumber() throws Exception {
        WeatherSettingsActivity.WeatherFragment fragment = openWeatherSettings();
        Preference temperatureUnit = fragment.findPreference("temperatureUnit");
        // The listeners get the new values directly, the same as a pick in each list.
        temperatureUnit.getOnPreferenceChangeListener().onPreferenceChange(temperatureUnit, "fahrenheit");
        Preference windSpeedUnit = fragment.findPreference("windSpeedUnit");
        windSpeedUnit.getOnPreferenceChangeListener().onPreferenceChange(windSpeedUnit, "kmh");

        AppSettings stored = new AppSettings(app);
        stored.getSettings(settings);
        // Absolute temperatures convert with the offset (19 × 9/5 + 32 = 66.2), a difference by
        // the factor alone (3 × 9/5 = 5.4), and wind speed by 3.6 (7 m/s is 25.2 km/h).
        assertEquals(66.2, stored.humiditySymbolTempStart, 1e-3);    // 19 °C
        assertEquals(86.0, stored.humiditySymbolTempOrientation, 1e-3); // 30 °C
        assertEquals(5.4, stored.feelsLikeMinDiff, 1e-3);            // a 3 K difference
        assertEquals(25.2, stored.windySymbolMinSpeed, 1e-3);        // 7 m/s
        assertEquals(45, stored.humiditySymbolMinRH);                // no unit, unchanged
        // The summary rounds 25.2 to a whole 25.
        assertTrue(fragment.findPreference("windySymbolMinSpeed").getSummary().toString().contains("25 km/h"));

        Preference start = fragment.findPreference("humiditySymbolTempStart");
        click(start);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("70");
        // The typed 70 must come back as exactly 70.0, so the check allows no tolerance.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading into the same object overwrites the fields from the store.
        stored.getSettings(settings);
        assertEquals(70.0, stored.humiditySymbolTempStart, 0);
        assertTrue(start.getSummary().toString().contains("70 °F"));
    }

    /** Starts the show as the main screen does and runs it to its end; returns the texts it showed. */
    List<String> runShow(AppSettings appSettings) throws Exception {
        Intent intent = new Intent(app, WakeupShow.class);
        intent.putExtra("appSettings", appSettings);
        intent.putExtra("brightness", 0.8f);
        // Focus is given after setup, as a device's window gains it once shown.
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, intent).setup().windowFocusChanged(true).get();
        List<String> texts = new ArrayList<>();
        // The loop is capped at 30 seconds of wall-clock time in case the show never finishes.
        long end = System.currentTimeMillis() + 30000;
        while (!show.isFinishing()) {
            if (System.currentTimeMillis() > end)
                fail("the show did not end; it showed " + texts);
            // Each round moves looper time on by 250 ms, so timed slide changes run without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            CharSequence title = ((TextView) show.findViewById(R.id.titleText)).getText();
            // Each sample gives one line: the title, a bar, the part of the day, the maximum
            // temperature, the weather and windy icon names, the feels-like text if its row shows,
            // and no-humid if the humid symbol is hidden. trim drops the blanks that empty fields
            // leave.
            String text = (title + " | "
                    + ((TextView) show.findViewById(R.id.timeOfDayText)).getText() + " "
                    + ((TextView) show.findViewById(R.id.maxTempText)).getText() + " "
                    + iconName((ImageView) show.findViewById(R.id.weatherIcon)) + " "
                    + iconName((ImageView) show.findViewById(R.id.windy)) + " "
                    // The layout shows the row and the humid symbol until the show hides them.
                    + (show.findViewById(R.id.feelsLikeLayout).getVisibility() == View.VISIBLE
                            ? ((TextView) show.findViewById(R.id.feelsLikeText)).getText() : "")
                    + (show.findViewById(R.id.humid).getVisibility() == View.VISIBLE ? "" : " no-humid")).trim();
            // Samples with an empty title are skipped, and a line equal to the one before is
            // dropped, so each slide appears once.
            if (title.length() > 0 && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)))
                texts.add(text);
            // A short real sleep gives background threads time between rounds.
            Thread.sleep(5);
        }
        return texts;
    }

    String iconName(ImageView icon) {
        // An absent or hidden icon counts as empty text.
        if (icon.getDrawable() == null || icon.getVisibility() != View.VISIBLE)
            return "";
        // Gives the name of the resource the drawable was made from, such as w_windy.
        return app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    void storeBerlin() {
        // The location is saved under the key Location, the same key that the search and detect
        // tests read.
        LocationWithName berlin = new LocationWithName("ExampleVendor");
        berlin.location.setLatitude(52.5244);
        berlin.location.setLongitude(13.4105);
        berlin.locationDisplayName = "Berlin, Germany";
        berlin.saveLocation(settings, "Location");
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, and closing the socket releases it for the
        // server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void wakeupShowSlidesThroughTheForecastFromTheStandIn() throws Exception {
        int port = freePort();
        // The running JDK's java launcher runs the server straight from its source file, and the
        // server's error output is discarded.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/weather/WeatherServer.java", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The show groups by the clock and so does the expectation below: 13:30 keeps both in one part.
        TimeZone zone = WeatherRulesTest.zoneWhereItIs(System.currentTimeMillis(), 13 * 3600000L + 1800000);
        try {
            // The stand-in prints one line once it listens.
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // The first output line must be the ready message; null means the server exited before
            // printing it.
            assertTrue(ready, ready != null && ready.startsWith("WeatherServer listening"));
            storeBerlin();
            // The app takes its forecast address from this key, which here points to the local
            // server.
            settings.edit().putString("WeatherServer", "http://127.0.0.1:" + port + "/forecast").commit();
            AppSettings fahrenheit = metricSettings();
            fahrenheit.temperatureUnit = "fahrenheit";
            // Feels-like row and windy symbol must show, the humid symbol must not.
            fahrenheit.feelsLikeMinDiff = 0;
            fahrenheit.windySymbolMinSpeed = 0;
            fahrenheit.windySymbolMinSpeed2 = 1000;
            fahrenheit.humiditySymbolTempStart = fahrenheit.humiditySymbol2TempStart = 1000;

            List<String> texts = runShow(fahrenheit);

            // The forecast the show saved under WeatherForecast is parsed again, so the expected
            // lines come from the same data.
            WeatherForecast forecast = new WeatherForecast(settings.getString("WeatherForecast", ""), null, 0);
            String title = String.format(app.getString(R.string.your_weather_for), "Berlin, Germany") + " | ";
            List<String> expected = new ArrayList<>();
            // The first slide is now: its maximum temperature, the icon name with dashes turned
            // into underscores to match the drawable's name, and the feels-like temperature alone.
            expected.add(title + app.getString(R.string.now) + " " + f(forecast.now.maxTemp)
                    + " w_" + forecast.now.iconName.replace('-', '_') + " w_windy " + f(forecast.now.maxTempFelt) + " no-humid");
            // Then come three parts of the day, starting at periodStart and wrapping with modulo
            // 4; each shows feels-like as maximum over minimum.
            for (int i = 0; i < 3; i++) {
                WeatherForecastPeriod part = forecast.periodTimeOfDay[i];
                expected.add(title + WeatherForecast.getTimeOfDayString(app, WeatherForecast.TimeOfDay.values()[(forecast.periodStart.ordinal() + i) % 4])
                        + " " + f(part.maxTemp) + " w_" + part.iconName.replace('-', '_') + " w_windy "
                        + f(part.maxTempFelt) + " / " + f(part.minTempFelt) + " no-humid");
            }
            // The slides must match in content, count and order.
            assertEquals(expected, texts);
        } finally {
            TimeZone.setDefault(zone);
            // The server is stopped and waited for, so it is gone before the next test.
            server.destroy();
            server.waitFor();
        }
    }

    /** Whole degrees Fahrenheit, worked out here rather than by the app. */
    static String f(double celsius) {
        // For example, 21.3 °C gives 70.34, which rounds to 70°F.
        return Math.round(celsius * 9 / 5 + 32) + "°F";
    }

    @Test
    public void wakeupShowWithoutLocationSaysCouldNotDetect() throws Exception {
        // Permission granted, but the GPS gives no fix: the time-out answers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no stored location the show tries to detect one, and the time-out's message is the
        // only slide.
        List<String> texts = runShow(metricSettings());
        // Every other field is empty, so trim leaves the title followed by a bare bar.
        assertEquals("[" + app.getString(R.string.could_not_detect) + " |]", texts.toString());
    }

    @Test
    public void wakeupShowWithoutForecastSaysSo() throws Exception {
        storeBerlin();
        // Nothing listens on a port that was just released, so the forecast request cannot
        // connect.
        settings.edit().putString("WeatherServer", "http://127.0.0.1:" + freePort() + "/forecast").commit();
        List<String> texts = runShow(metricSettings());
        // The failure message is the title of the only slide.
        assertEquals("[" + app.getString(R.string.could_not_retrieve_forecast) + " |]", texts.toString());
    }
}
