/*
 * Robolectric tests for the app settings, brightness and premium screens, plus the static helpers
 * that AlarmSettingsScreensTest imports. open builds an activity with its whole startup and drains
 * the main looper; pref looks a preference up by key in the activity's mPrefFragment; click,
 * choose, tick, type, slide and press act on preferences and their dialogs as a user would. The
 * helpers that act end by draining the looper, so the next assertion sees dialogs, stored settings
 * and started intents. Tests read results back with storedAppSettings and the device brightness in
 * system settings, and pull started intents off the application's queue.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightInfo;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app settings, display and premium screens, opened and used as the user does from the main
 * screen's settings button. The helpers here serve AlarmSettingsScreensTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    @After
    public void resetStatics() {
        clearStatics();
    }

    /** App statics outlive a Robolectric test; cleared before and after, so class order does not matter. */
    static void clearStatics() {
        // The camera list is static, so without clearing twoCameras would keep adding duplicates
        // across tests.
        FlashLight.flashSupportingCameras.clear();
        // The player is released before the reference is dropped, so its resources are not left
        // held.
        if (SoundManager.mediaPlayer != null)
            SoundManager.mediaPlayer.release();
        SoundManager.mediaPlayer = null;
    }

    /** A device with a back ("0") and a front ("1") camera that have a flash. */
    static void twoCameras() {
        // Camera "0" is named with the back string and "1" with the front string, which tests
        // compare against summaries.
        for (String id : new String[] {"0", "1"}) {
            FlashLightInfo camera = new FlashLightInfo();
            camera.cameraId = id;
            camera.cameraName = app().getString(id.equals("0") ? R.string.Back : R.string.front);
            FlashLight.flashSupportingCameras.add(camera);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent BaseSettingsFragment.openSubSettings makes. */
    static Intent settingsIntent(Class<?> cls, AppSettings appSettings) {
        // Screens read their settings from intent extras; a fresh FullscreenSettings goes along
        // with the given AppSettings, and toIntent writes both.
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        data.mFullscreenSettings = new FullscreenSettings();
        Intent intent = new Intent(app(), cls);
        data.toIntent(intent);
        return intent;
    }

    /**
     * AppSettings built from the application defaults, with 24-hour time on so time summaries are
     * predictable.
     */
    static AppSettings appSettings() {
        AppSettings appSettings = new AppSettings(app());
        appSettings.show24hours = true;
        return appSettings;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; the idle afterwards runs work
        // posted during startup.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Preference pref(BaseSettingsActivity activity, String key) {
        return activity.mPrefFragment.findPreference(key);
    }

    static void click(BaseSettingsActivity activity, String key) {
        // Uses the framework preference click that takes the preference screen, which opens the
        // preference's dialog or starts its intent.
        pref(activity, key).performClick(activity.mPrefFragment.getPreferenceScreen());
        idle();
    }

    static AlertDialog latestDialog() {
        // The most recently shown dialog; the cast fails if it was not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        // Clicking the dialog's own button runs its listener and lets the dialog close.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Opens a list preference and taps the entry of value, as the user picks it. */
    static void choose(BaseSettingsActivity activity, String key, String value) {
        ListPreference list = (ListPreference) pref(activity, key);
        click(activity, key);
        // Taps the entry at the value's index; with a single-choice list that tap alone picks and
        // closes.
        shadowOf(latestDialog()).clickOnItem(list.findIndexOfValue(value));
        idle();
    }

    /** Opens a multi-select list preference, taps the entries of values and confirms. */
    static void tick(BaseSettingsActivity activity, String key, String... values) {
        MultiSelectListPreference list = (MultiSelectListPreference) pref(activity, key);
        click(activity, key);
        AlertDialog dialog = latestDialog();
        for (String value : values)
            shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens a text preference, types text and confirms. */
    static void type(BaseSettingsActivity activity, String key, String text) {
        click(activity, key);
        ((EditTextPreference) pref(activity, key)).getEditText().setText(text);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens a slider preference and moves its slider to fraction; the dialog stays open. */
    static SliderPreference slide(BaseSettingsActivity activity, String key, float fraction) {
        SliderPreference slider = (SliderPreference) pref(activity, key);
        click(activity, key);
        // slider.view is the layout of the open dialog, holding the seek bar and the preview
        // background.
        SeekBar seekBar = (SeekBar) slider.view.findViewById(net.lantavik.android.preference.R.id.slider_preference_seekbar);
        // Progress is the fraction of the bar's maximum, rounded: 0.5 on a bar of 100 gives 50.
        seekBar.setProgress(Math.round(fraction * seekBar.getMax()));
        return slider;
    }

    /** The next started activity aimed at cls, passing over others (e.g. a grant screen). */
    static Intent nextStartedTo(Class<?> cls) {
        Intent intent;
        // Pops started intents until one targets cls; the skipped ones are consumed, so a later
        // lookup will not see them.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        }
        // Reached when the queue is empty without a match.
        throw new AssertionError("no activity started for " + cls.getSimpleName());
    }

    static Intent nextStarted() {
        // Unlike nextStartedTo this takes whatever comes next, so callers clear the queue first.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    static AppSettings storedAppSettings() {
        // A fresh AppSettings loaded from the shared settings, so the result is what was saved.
        AppSettings stored = new AppSettings(app());
        stored.getSettings(Tools.getSettings(app()));
        return stored;
    }

    static int deviceBrightness() {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    static void setDeviceBrightness(int brightness) {
        // Manual mode is set before the value, so tests can tell when a screen gives automatic
        // mode back.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    static int previewColor(SliderPreference slider) {
        // Slider previews colour the dialog view's background with a ColorDrawable, read here as
        // an ARGB int.
        return ((ColorDrawable) slider.view.getBackground()).getColor();
    }

    /**
     * Depth-first, so fields come in layout order and index 0 is the first one shown.
     */
    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    AppSettingsActivity openAppSettings(AppSettings appSettings) {
        return open(AppSettingsActivity.class, settingsIntent(AppSettingsActivity.class, appSettings));
    }

    @Test
    public void clockInfoChoicesAreStoredAndTheSubScreensOpen() {
        AppSettings appSettings = appSettings();
        // Seconds start hidden, so ticking them below turns them on.
        appSettings.showSeconds = false;
        AppSettingsActivity activity = openAppSettings(appSettings);
        MultiSelectListPreference clockInfo = (MultiSelectListPreference) pref(activity, "clockInfo");
        // The date is shown by default, so ticking it below turns it off.
        assertTrue(clockInfo.getValues().contains("showDate"));

        tick(activity, "clockInfo", "showSeconds", "showDate");

        AppSettings stored = storedAppSettings();
        assertTrue(stored.showSeconds);
        assertFalse(stored.showDate);
        // The time was not ticked and keeps its default.
        assertTrue(stored.showTime);
        assertTrue(clockInfo.getValues().contains("showSeconds"));

        // Each sub-screen gets the edited settings and opens.
        click(activity, "brightnessSettings");
        Intent brightness = nextStartedTo(BrightnessSettingsActivity.class);
        // The brightness screen gets the edited settings, not the ones the screen was opened with.
        assertTrue(((AppSettings) brightness.getSerializableExtra("appSettings")).showSeconds);
        open(BrightnessSettingsActivity.class, brightness);
        click(activity, "weatherSettings");
        open(WeatherSettingsActivity.class, nextStartedTo(WeatherSettingsActivity.class));
    }

    @Test
    public void aboutEntriesOpenTheirAddresses() {
        AppSettingsActivity activity = openAppSettings(appSettings());
        // Drops anything started while opening, so each click's intent is the next one.
        shadowOf(app()).clearNextStartedActivities();
        Map<String, String> addresses = new LinkedHashMap<>();
        addresses.put("facebook", "http://page.example/sample.apps");
        addresses.put("twitter", "https://feed.example/sample_user");
        addresses.put("videoDemo", "https://video.example/gentle_wakeup_demo");
        addresses.put("proVersion", BuildConfig.PRO_LINK);
        addresses.put("moreApps", BuildConfig.MORE_APPS_LINK);
        addresses.put("translation", "https://translate.example/gentle_wakeup");
        // LinkedHashMap keeps the entries in insertion order, so each click is matched with its
        // own intent.
        for (Map.Entry<String, String> entry : addresses.entrySet()) {
            click(activity, entry.getKey());
            Intent intent = nextStarted();
            assertEquals(entry.getKey(), Intent.ACTION_VIEW, intent.getAction());
            assertEquals(entry.getKey(), entry.getValue(), intent.getDataString());
        }
    }

    @Test
    public void feedbackDraftsAMailAndRecommendSharesTheLink() {
        // The controller is kept so the screen can be recreated later.
        ActivityController<AppSettingsActivity> controller = Robolectric.buildActivity(AppSettingsActivity.class,
                settingsIntent(AppSettingsActivity.class, appSettings())).setup();
        idle();
        AppSettingsActivity activity = controller.get();
        shadowOf(app()).clearNextStartedActivities();

        // Adds a log line so the mail body can be checked to include the debug log.
        Tools.debugLogger.addLog(app(), "test", "before feedback");
        click(activity, "feedback");
        // The positive button of the feedback dialog drafts the mail.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(BuildConfig.VERSION_NAME) && body.contains("showDate=true"));
        assertTrue(body, body.contains("test: before feedback"));

        click(activity, "recommend");
        // The share screen is started for a result, and the shared text sits in the intent under
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        Intent shared = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(BuildConfig.DOWNLOAD_LINK));
        // One friend is asked for: the share screen's return is reported as done.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(app().getString(R.string.recommendations_send), ShadowToast.getTextOfLatestToast());

        // A screen made anew while the share screen is open takes its return without a crash.
        click(activity, "recommend");
        share = shadowOf(activity).getNextStartedActivityForResult();
        // Recreation builds a new activity, and the share result is delivered to it, not to the
        // old one.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void unlockAsksForACodeAndRefusesIt() {
        AppSettingsActivity activity = openAppSettings(appSettings());
        click(activity, "unlock");
        AlertDialog dialog = latestDialog();
        // The code goes into the first field of the unlock dialog; the screen refuses it.
        editTexts(dialog.getWindow().getDecorView(), new ArrayList<EditText>()).get(0).setText("PREMIUM-2024");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The refusal is checked both on the screen's copy and in storage.
        assertFalse(activity.mPrefFragment.baseSettingsData.mAppSettings.unlocked);
        assertFalse(storedAppSettings().unlocked);
        assertEquals(app().getString(R.string.tools_unlock_code_refused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displaySlidersPreviewStoreAndAbort() {
        twoCameras();
        setDeviceBrightness(100);
        AppSettingsActivity settings = openAppSettings(appSettings());
        click(settings, "brightnessSettings");
        BrightnessSettingsActivity activity = open(BrightnessSettingsActivity.class, nextStartedTo(BrightnessSettingsActivity.class));

        // The clock's alpha: the preview starts at the saved alpha and follows the slider.
        SliderPreference info = slide(activity, "infoAlpha", 0.5f);
        assertEquals(0.55f, info.view.getAlpha(), 0.001f);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.55f, storedAppSettings().infoAlpha, 0.001f);
        assertEquals("55 %", info.getSummary().toString());

        // The lamp light previews grey and device brightness; cancelling gives both back.
        SliderPreference lamp = (SliderPreference) pref(activity, "lightAlpha");
        // Opening the lamp dialog raises the device to full brightness, 255.
        click(activity, "lightAlpha");
        assertEquals(255, deviceBrightness());
        // Half the slider previews grey 140 and device brightness 140.
        slide(activity, "lightAlpha", 0.5f);
        assertEquals(Color.rgb(140, 140, 140), previewColor(lamp));
        assertEquals(140, deviceBrightness());
        // Cancelling restores brightness 100, stores nothing and leaves the summary at 100 %.
        latestDialog().cancel();
        idle();
        assertEquals(100, deviceBrightness());
        assertEquals(1f, storedAppSettings().lightAlpha, 0.001f);
        assertEquals("100 %", lamp.getSummary().toString());
        // Committing gives the device its automatic brightness back, for the lamp and the off light.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        click(activity, "lightAlpha");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // The off light previews the same 140 for half the slider.
        slide(activity, "offAlpha", 0.5f);
        assertEquals(140, deviceBrightness());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, deviceBrightness());
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        choose(activity, "flashLightCameraId", "1");
        assertEquals("1", storedAppSettings().flashLightCameraId);
        assertEquals(app().getString(R.string.front), pref(activity, "flashLightCameraId").getSummary().toString());
        // The screen saver switch starts on, so one click stores false.
        click(activity, "nightModeScreenSaver");
        assertFalse(storedAppSettings().nightModeScreenSaver);

        // Back hands the edited settings to the app settings screen.
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(0.55f, ((AppSettings) shadow.getResultIntent().getSerializableExtra("appSettings")).infoAlpha, 0.001f);
    }

    @Test
    public void premiumReviewNeedsBothFieldsAndOneShareDoesNotUnlock() {
        PremiumPreferenceActivity activity = open(PremiumPreferenceActivity.class,
                settingsIntent(PremiumPreferenceActivity.class, appSettings()));
        shadowOf(app()).clearNextStartedActivities();

        click(activity, "unlockByRateApp");
        // The positive button of the first dialog leads to the review dialog with its two fields.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog review = latestDialog();
        Button ok = review.getButton(DialogInterface.BUTTON_POSITIVE);
        List<EditText> fields = editTexts(review.getWindow().getDecorView(), new ArrayList<EditText>());
        // OK is enabled only while both fields have text; clearing either disables it again.
        assertFalse(ok.isEnabled());
        fields.get(0).setText("5");
        assertFalse(ok.isEnabled());
        fields.get(1).setText("sleeper");
        assertTrue(ok.isEnabled());
        fields.get(0).setText("");
        assertFalse(ok.isEnabled());
        fields.get(0).setText("5");
        press(review, DialogInterface.BUTTON_POSITIVE);
        // The review is sent as a mail draft whose address data carries the entered name.
        String mail = nextStarted().getDataString();
        assertTrue(mail, mail.startsWith("mailto:reviewg@vendor.example"));
        assertTrue(mail, mail.contains("sleeper"));

        click(activity, "unlockByRecommend");
        // The recommend option starts its share screen for a result, as on the app settings
        // screen.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(share);
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
        // One friend of ten: declining to share more reports the failure.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.failed_with_message)));
        assertFalse(activity.mPrefFragment.baseSettingsData.mAppSettings.unlocked);
        assertFalse(storedAppSettings().unlocked);
    }
}
