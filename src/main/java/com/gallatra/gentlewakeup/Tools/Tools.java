package com.gallatra.gentlewakeup.Tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.Tools.StartActivityProxy.StartActivityResponse;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.gentlewakeup.licence.LicenceCheck;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the receivers and the weather show.
 */
public class Tools {

    /** Screenshot mode shows every weather detail; off in every build. */
    public static final boolean SCREENSHOT = false;

    public static final DebugLogger debugLogger = new DebugLogger();

    /**
     * One private file for everything the app stores. It is not the default preferences file,
     * because the preference screens would persist their own values (list values as strings)
     * there under the same keys AppSettings stores as numbers.
     */
    public static final String SETTINGS_NAME = "GentleWakeupSettings";

    /*
     * The next alarm, as communicateAnyMissedAndScheduleAnyNext chose and scheduled it, kept so
     * that AutoStart and the main screen know it after a restart:
     *   nextAlarmIndex        int,  index into AlarmManagement.alarmSettingsList, -1 for none
     *   nextAlarmStartTime    long, when its first part (light, sound or vibration) starts, ms
     *   nextAlarmWakeUpTime   long, its wake-up time, ms
     * Dialogs shown only once remember it under alarmKillerWarned and notificationKillerWarned.
     */
    public static final String KEY_NEXT_ALARM_INDEX = "nextAlarmIndex";
    public static final String KEY_NEXT_ALARM_START_TIME = "nextAlarmStartTime";
    public static final String KEY_NEXT_ALARM_WAKEUP_TIME = "nextAlarmWakeUpTime";
    static final String KEY_ALARM_KILLER_WARNED = "alarmKillerWarned";
    static final String KEY_NOTIFICATION_KILLER_WARNED = "notificationKillerWarned";

    static final String CHANNEL_NEXT_ALARM = "nextAlarm";
    static final String CHANNEL_MISSED_ALARM = "missedAlarm";
    /** The next-alarm notification is replaced, not stacked, each time the next alarm changes. */
    public static final int NOTIFICATION_NEXT_ALARM = 1;
    public static final int NOTIFICATION_MISSED_ALARM = 2;

    static final String FEEDBACK_ADDRESS = "feedback@vendor.example";
    static final String DEMO_VIDEO_LINK = "https://video.example/gentle_wakeup_demo";
    static final String TRANSLATION_LINK = "https://translate.example/gentle_wakeup";
    static final String WEB_STORE = "https://play.google.com/store/";

    // ---------------------------------------------------------------- settings

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAppSettings(Context context, AppSettings appSettings) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        appSettings.putSettings(editor);
        editor.commit();
    }

    /**
     * Fills fullscreenSettings with the saved next alarm. An index that no longer points into the
     * list counts as no alarm.
     */
    public static void getSavedAlarmSettings(Context context, AlarmManagement alarmManagement, FullscreenSettings fullscreenSettings) {
        SharedPreferences settings = getSettings(context);
        int index = settings.getInt(KEY_NEXT_ALARM_INDEX, -1);
        if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) {
            fullscreenSettings.mAlarmSettingsIndex = index;
            fullscreenSettings.mAlarmSettings = alarmManagement.alarmSettingsList.get(index);
            fullscreenSettings.wakeUpStartTime = settings.getLong(KEY_NEXT_ALARM_START_TIME, 0);
            fullscreenSettings.wakeUpTime = settings.getLong(KEY_NEXT_ALARM_WAKEUP_TIME, 0);
        } else {
            clearNextAlarm(fullscreenSettings);
        }
    }

    static void clearNextAlarm(FullscreenSettings fullscreenSettings) {
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.mAlarmSettings = null;
        fullscreenSettings.wakeUpStartTime = 0;
        fullscreenSettings.wakeUpTime = 0;
    }

    static void saveNextAlarm(Context context, FullscreenSettings fullscreenSettings) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        editor.putInt(KEY_NEXT_ALARM_INDEX, fullscreenSettings.mAlarmSettingsIndex);
        editor.putLong(KEY_NEXT_ALARM_START_TIME, fullscreenSettings.wakeUpStartTime);
        editor.putLong(KEY_NEXT_ALARM_WAKEUP_TIME, fullscreenSettings.wakeUpTime);
        editor.commit();
    }

    /**
     * Puts the edited alarm at its index (a new alarm is already in the list), or removes it when
     * its settings are null, stores the whole list and schedules the next active alarm, which may
     * now be another one.
     */
    public static void updateAlarmSettings(Context context, BaseSettingsData baseSettingsData, BaseAlarmSettingsData baseAlarmSettingsData) {
        ArrayList<AlarmSettings> list = baseSettingsData.mAlarmManagement.alarmSettingsList;
        int index = baseAlarmSettingsData.mAlarmSettingsIndex;
        if (baseAlarmSettingsData.mAlarmSettings == null)
            list.remove(index);
        else
            list.set(index, baseAlarmSettingsData.mAlarmSettings);

        SharedPreferences.Editor editor = getSettings(context).edit();
        baseSettingsData.mAlarmManagement.putSettings(editor);
        editor.commit();

        communicateAnyMissedAndScheduleAnyNext(context, true, false, baseSettingsData.mAlarmManagement,
                baseSettingsData.mAppSettings, baseSettingsData.mFullscreenSettings);
    }

    // ---------------------------------------------------------------- alarms

    /** True once the saved alarm's start has come. */
    public static boolean missedAlarmStart(long currentTime, FullscreenSettings fullscreenSettings) {
        return fullscreenSettings.mAlarmSettingsIndex >= 0 && fullscreenSettings.mAlarmSettings != null
                && currentTime >= fullscreenSettings.wakeUpStartTime;
    }

    /** True once the saved alarm is over: its start plus maxWakeUpMinutes has come. */
    public static boolean missedAlarm(long currentTime, FullscreenSettings fullscreenSettings) {
        return missedAlarmStart(currentTime, fullscreenSettings)
                && currentTime >= fullscreenSettings.wakeUpStartTime + fullscreenSettings.mAlarmSettings.maxWakeUpMinutes * 60L * 1000L;
    }

    /**
     * Tells about the saved alarm when communicateMissed is set and it is over, then picks the
     * next active alarm, saves it into fullscreenSettings and the preferences and schedules it
     * (system alarm id 0), or unschedules when no alarm is active. The next-alarm notification
     * needs both osNotification and the user's AppSettings.osNotification.
     */
    public static void communicateAnyMissedAndScheduleAnyNext(Context context, boolean osNotification, boolean communicateMissed,
                                                              AlarmManagement alarmManagement, AppSettings appSettings,
                                                              FullscreenSettings fullscreenSettings) {
        long currentTime = System.currentTimeMillis();
        if (communicateMissed && missedAlarm(currentTime, fullscreenSettings))
            osNotifyMissedAlarm(context, appSettings, fullscreenSettings);

        // scheduleSingleAlarm never searches before the skip time stamp; the saved times must
        // match the scheduled one.
        long searchFrom = Math.max(currentTime, appSettings.skipTimeStamp);
        int index = alarmManagement.getNextActiveAlarmIndex(searchFrom, false);
        if (index >= 0) {
            AlarmSettings alarmSettings = alarmManagement.alarmSettingsList.get(index);
            fullscreenSettings.mAlarmSettingsIndex = index;
            fullscreenSettings.mAlarmSettings = alarmSettings;
            fullscreenSettings.wakeUpStartTime = alarmSettings.getNextStartTime(searchFrom);
            fullscreenSettings.wakeUpTime = fullscreenSettings.wakeUpStartTime - alarmSettings.getMinStartMinutes() * 60L * 1000L;
            saveNextAlarm(context, fullscreenSettings);
            boolean notify = osNotification && appSettings.osNotification;
            alarmManagement.scheduleSingleAlarm(context, currentTime, alarmSettings, notify, appSettings, fullscreenSettings);
            if (!notify)
                cancelNotification(context, NOTIFICATION_NEXT_ALARM);
        } else {
            clearNextAlarm(fullscreenSettings);
            saveNextAlarm(context, fullscreenSettings);
            alarmManagement.unscheduleSingleAlarm(context);
            cancelNotification(context, NOTIFICATION_NEXT_ALARM);
        }
    }

    /** The alarm broadcast and AutoStart come without a task of the app, hence the new task. */
    public static void startApp(Context context) {
        Intent intent = new Intent(context, FullscreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A notification naming the next alarm's wake-up time and name; a tap opens the app. */
    public static void osNotifyAlarm(Context context, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        if (fullscreenSettings.mAlarmSettings == null)
            return;
        String text = context.getString(R.string.tools_next_alarm,
                formatAlarmTime(fullscreenSettings.wakeUpTime, appSettings), fullscreenSettings.mAlarmSettings.name).trim();
        notify(context, CHANNEL_NEXT_ALARM, R.string.tools_channel_next_alarm, NotificationManager.IMPORTANCE_LOW,
                NOTIFICATION_NEXT_ALARM, context.getString(R.string.app_name), text);
    }

    static void osNotifyMissedAlarm(Context context, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        String text = context.getString(R.string.tools_missed_alarm_text,
                formatAlarmTime(fullscreenSettings.wakeUpTime, appSettings), fullscreenSettings.mAlarmSettings.name);
        notify(context, CHANNEL_MISSED_ALARM, R.string.tools_channel_missed_alarm, NotificationManager.IMPORTANCE_DEFAULT,
                NOTIFICATION_MISSED_ALARM, context.getString(R.string.tools_missed_alarm_title), text);
    }

    public static String formatAlarmTime(long time, AppSettings appSettings) {
        return new SimpleDateFormat("EEE " + appSettings.getNextTimeFormatString(), Locale.getDefault()).format(new Date(time));
    }

    static void notify(Context context, String channelId, int channelName, int importance, int id, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            createChannel(context, notificationManager, channelId, channelName, importance);
        // Flags 0 are valid up to targetSdk 30.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, FullscreenActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openApp)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
    }

    @TargetApi(26)
    static void createChannel(Context context, NotificationManager notificationManager, String channelId, int channelName, int importance) {
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(channelName), importance));
    }

    static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    // ---------------------------------------------------------------- texts

    /** The wake-up time in the user's 12 or 24 hour format. */
    public static String getTimeString(AlarmSettings alarmSettings, AppSettings appSettings) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmSettings.wakeUpHour);
        calendar.set(Calendar.MINUTE, alarmSettings.wakeUpMinute);
        return new SimpleDateFormat(appSettings.getNextTimeFormatString(), Locale.getDefault()).format(calendar.getTime());
    }

    /** Every day, weekends, workdays, the set days Monday first, or none when no day is set. */
    public static String getRepeatString(Context context, AlarmSettings alarmSettings, String none) {
        if (alarmSettings.noRepeat())
            return none;
        if (alarmSettings.allRepeat())
            return context.getString(R.string.tools_repeat_every_day);
        if (alarmSettings.repeatWeekend())
            return context.getString(R.string.tools_repeat_weekends);
        if (alarmSettings.repeatWorkdays())
            return context.getString(R.string.tools_repeat_workdays);
        String[] days = context.getResources().getStringArray(R.array.tools_repeat_short_days);
        boolean[] repeat = {alarmSettings.repeatMondays, alarmSettings.repeatTuesdays, alarmSettings.repeatWednesdays,
                alarmSettings.repeatThursdays, alarmSettings.repeatFridays, alarmSettings.repeatSaturdays, alarmSettings.repeatSundays};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (repeat[i]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append(days[i]);
            }
        }
        return result.toString();
    }

    /** Minutes relative to the wake-up time, signed: "-20 min". */
    public static String getOffsetTimeString(Context context, int minutes) {
        return context.getString(R.string.tools_offset_minutes, minutes);
    }

    /**
     * The label of a list value; the value itself when the list does not hold it (or holds no
     * entries yet, as a camera list on a device without cameras).
     */
    public static String entryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        if (entries != null && values != null) {
            for (int i = 0; i < values.length && i < entries.length; i++) {
                if (values[i].toString().equals(value))
                    return entries[i].toString();
            }
        }
        return value;
    }

    public static String entryForValue(int value, ListPreference listPreference) {
        return entryForValue(String.valueOf(value), listPreference.getEntries(), listPreference.getEntryValues());
    }

    public static ArrayList<String> charSequencesToArrayList(CharSequence[] charSequences) {
        ArrayList<String> result = new ArrayList<String>();
        for (CharSequence charSequence : charSequences)
            result.add(charSequence.toString());
        return result;
    }

    /**
     * App name, with its variant (Free, Premium or Pro) when withVariant is set, and version.
     */
    public static String getAppNameAndVersion(Context context, boolean withVariant, AppSettings appSettings) {
        String name = withVariant ? getAppNameAndVariant(context, false, appSettings) : context.getString(R.string.app_name);
        return name + " " + BuildConfig.VERSION_NAME;
    }

    /**
     * App name and variant; withStore adds the store the app came from. appSettings may be null
     * (the critical-error feedback), which counts as locked.
     */
    public static String getAppNameAndVariant(Context context, boolean withStore, AppSettings appSettings) {
        int variant = BuildConfig.PRO_VERSION ? R.string.tools_variant_pro
                : (appSettings != null && appSettings.unlocked) ? R.string.tools_variant_premium : R.string.tools_variant_free;
        String result = context.getString(R.string.app_name) + " " + context.getString(variant);
        if (withStore)
            result += " (" + BuildConfig.STORE + ")";
        return result;
    }

    // ---------------------------------------------------------------- units

    public static int round(float value) {
        return Math.round(value);
    }

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static double mpsToMph(double mps) {
        return mps * 3600.0 / 1609.344;
    }

    public static double mpsToKmh(double mps) {
        return mps * 3.6;
    }

    /** unit is "celsius" or "fahrenheit". */
    public static double celsiusToUnit(double celsius, String unit) {
        return "fahrenheit".equals(unit) ? celsiusToFahrenheit(celsius) : celsius;
    }

    public static double unitToCelsius(double value, String unit) {
        return "fahrenheit".equals(unit) ? fahrenheitToCelsius(value) : value;
    }

    /** unit is "meterPerS", "kmh" or "mph". */
    public static double mpsToUnit(double mps, String unit) {
        if ("kmh".equals(unit))
            return mpsToKmh(mps);
        if ("mph".equals(unit))
            return mpsToMph(mps);
        return mps;
    }

    public static double unitToMps(double value, String unit) {
        if ("kmh".equals(unit))
            return value / 3.6;
        if ("mph".equals(unit))
            return value * 1609.344 / 3600.0;
        return value;
    }

    public static String getTemperatureUnitText(String unit) {
        return "fahrenheit".equals(unit) ? "°F" : "°C";
    }

    public static String getWindUnitText(String unit) {
        if ("kmh".equals(unit))
            return "km/h";
        if ("mph".equals(unit))
            return "mph";
        return "m/s";
    }

    /** Rounded to whole degrees in the user's unit, with the unit sign when withUnit is set. */
    public static String formatTemperature(double celsius, String unit, boolean withUnit) {
        String result = String.valueOf(Math.round(celsiusToUnit(celsius, unit)));
        return withUnit ? result + getTemperatureUnitText(unit) : result;
    }

    /**
     * Humid enough to show the symbol: the temperature in the user's unit is at least tempStart,
     * and the humidity at least a level falling linearly from 100 % at tempStart to minRH at
     * tempOrientation, and staying at minRH above it. tempStart and tempOrientation are in the
     * user's unit, as the settings store them.
     */
    public static boolean checkHumid(double humidity, double tempCelsius, double minRH, double tempOrientation,
                                     double tempStart, AppSettings appSettings) {
        double temp = celsiusToUnit(tempCelsius, appSettings.temperatureUnit);
        if (temp < tempStart)
            return false;
        double level = minRH;
        if (temp < tempOrientation)
            level = 100 + (minRH - 100) * (temp - tempStart) / (tempOrientation - tempStart);
        return humidity >= level;
    }

    // ---------------------------------------------------------------- views and dialogs

    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The weather show is laid out for a screen whose shorter side is 360 dp; this is how much
     * larger or smaller the actual screen is.
     */
    public static float scaleFraction(DisplayMetrics metrics) {
        return Math.min(metrics.widthPixels, metrics.heightPixels) / (360f * metrics.density);
    }

    /** Scales sizes, margins, paddings and text sizes of the view and all views below it. */
    public static void scaleViewAndChildren(View view, float scale) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
            if (layoutParams.width > 0)
                layoutParams.width = (int) (layoutParams.width * scale);
            if (layoutParams.height > 0)
                layoutParams.height = (int) (layoutParams.height * scale);
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
                margins.leftMargin = (int) (margins.leftMargin * scale);
                margins.topMargin = (int) (margins.topMargin * scale);
                margins.rightMargin = (int) (margins.rightMargin * scale);
                margins.bottomMargin = (int) (margins.bottomMargin * scale);
            }
            view.setLayoutParams(layoutParams);
        }
        view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
                (int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scaleViewAndChildren(group.getChildAt(i), scale);
        }
    }

    /** A toast, since callers pass any kind of context, also outside an activity. */
    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for a whole number. OK hands the text on and is enabled only while the field holds
     * text, so callers can parse it.
     */
    public static void showGetNumberDialog(Context context, String title, String initial, final ListenerStringResult listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(initial);
        input.setSelection(input.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onStringResult(input.getText().toString());
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        final AlertDialog alert = builder.create();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }
        });
        alert.show();
        // The button exists only once the dialog is shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(input.length() > 0);
    }

    /** The raw resource of a bundled melody by its name, 0 when there is none. */
    public static int getRawMp3Resource(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    // ---------------------------------------------------------------- premium

    /**
     * The bundled melodies other than the free "birds" need the unlock. "same" (keep the start
     * sound) and "select" (the user's own media) are not melodies of the app.
     */
    public static boolean isPremiumMelody(String soundName) {
        return !("birds".equals(soundName) || "same".equals(soundName) || "select".equals(soundName));
    }

    /**
     * Unlocked: the listener handles changes. Locked: the title is marked as premium and a change
     * opens the premium screen under requestCode instead of being taken.
     */
    public static void lockPreference(Preference preference, Context context, final BaseSettingsActivity activity,
                                      AppSettings appSettings, final int requestCode,
                                      Preference.OnPreferenceChangeListener listener) {
        if (appSettings.unlocked) {
            preference.setOnPreferenceChangeListener(listener);
        } else {
            preference.setTitle(preference.getTitle() + context.getString(R.string.premiumNote));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    activity.mPrefFragment.openSubSettings(requestCode, PremiumPreferenceActivity.class);
                    return false;
                }
            });
        }
    }

    /**
     * Asks for an unlock code and hands it to the licence check. Only a code the check confirms
     * unlocks; the check in this project confirms none, so the user is told it failed.
     */
    public static void enterUnlockCode(final Context context, final AppSettings appSettings, final OnUnlockedListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tools_unlock_code_title);
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String code = input.getText().toString().trim();
                if (LicenceCheck.accepts(code)) {
                    ArrayList<String> features = new ArrayList<String>();
                    features.add("PREMIUM_FUNCTIONS");
                    unlockFeatures(context, appSettings, listener, features, context.getString(R.string.congrats_unlock), false);
                } else {
                    debugLogger.addLog(context, "unlock", LicenceCheck.REFUSAL);
                    showMessage(context.getString(R.string.tools_unlock_code_refused), context);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Opens the features a confirmed purchase or recommendation earned; callers call it only
     * after such a success. "PREMIUM_FUNCTIONS" unlocks the premium functions. The settings are
     * stored at once, the message is shown unless silent, and the listener (may be null) is told.
     */
    public static void unlockFeatures(Context context, AppSettings appSettings, OnUnlockedListener listener,
                                      ArrayList<String> features, String message, boolean silent) {
        if (features.contains("PREMIUM_FUNCTIONS"))
            appSettings.unlocked = true;
        saveAppSettings(context, appSettings);
        if (!silent)
            showMessage(message, context);
        if (listener != null)
            listener.onUnlocked();
    }

    // ---------------------------------------------------------------- outside

    /**
     * Shares the download link through the activity. Each return from the share screen counts as
     * one friend reached; while fewer than friends are reached the user may share again, and the
     * answer is success only when this call reached them all.
     */
    public static void sendToFriends(final Context context, final int friends, final SendToFriendsResponse response,
                                     final BaseSettingsActivity activity) {
        shareToFriend(context, friends, 0, response, activity);
    }

    static void shareToFriend(final Context context, final int friends, final int reached,
                              final SendToFriendsResponse response, final BaseSettingsActivity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.tools_recommend_text,
                context.getString(R.string.app_name), BuildConfig.DOWNLOAD_LINK));
        activity.startActivity(Intent.createChooser(share, context.getString(R.string.tools_recommend_chooser)),
                new StartActivityResponse() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        final int nowReached = reached + 1;
                        if (nowReached >= friends) {
                            response.onSendToFriendsResponse(true, "");
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.tools_recommend_more, nowReached, friends));
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                shareToFriend(context, friends, nowReached, response, activity);
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                response.onSendToFriendsResponse(false,
                                        context.getString(R.string.tools_recommend_too_few, nowReached, friends));
                            }
                        });
                        builder.create().show();
                    }
                });
    }

    /** A mail draft with app, version, device, settings and the debug log. */
    public static void sendFeedback(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {
        sendMail(context, context.getString(R.string.tools_feedback_subject, getAppNameAndVersion(context, true, appSettings)),
                "\n\n\n" + getReport(context, alarmManagement, appSettings));
    }

    static String getReport(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {
        StringBuilder report = new StringBuilder();
        report.append("App: ").append(getAppNameAndVariant(context, true, appSettings))
                .append(" ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        report.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("Settings: ").append(appSettings).append("\n");
        if (alarmManagement != null) {
            for (AlarmSettings alarmSettings : alarmManagement.alarmSettingsList)
                report.append(alarmSettings).append("\n");
        }
        report.append("Log:\n").append(debugLogger.getLog());
        return report.toString();
    }

    static void sendMail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            showMessage(context.getString(R.string.tools_no_mail_app), context);
        }
    }

    /** Outside an activity a new task is needed. */
    static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a link with ACTION_VIEW; a store link ("market://details?id=...") without a store app
     * falls back to the same page on the web store.
     */
    static void openLink(Context context, String link) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            int schemeEnd = link.indexOf("://");
            if (schemeEnd < 0 || link.startsWith("http"))
                throw e;
            String page = link.substring(schemeEnd + 3);
            if (page.startsWith("details"))
                page = "apps/" + page;
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE + page)));
        }
    }

    public static void demoVideo(Context context) {
        openLink(context, DEMO_VIDEO_LINK);
    }

    public static void launchProPageFromFreeVersion(Context context) {
        openLink(context, BuildConfig.PRO_LINK);
    }

    public static void moreApps(Context context) {
        openLink(context, BuildConfig.MORE_APPS_LINK);
    }

    public static void rateApp(Context context) {
        openLink(context, BuildConfig.RATE_LINK);
    }

    public static void openTranslationSupport(Context context) {
        openLink(context, TRANSLATION_LINK);
    }

    /**
     * The grant screen for writing system settings is needed when any alarm or the lamp uses the
     * device brightness and writing is not allowed (possible only from SDK 23).
     */
    public static void grantIntentIfUsesAnyDeviceBrightnessNotAllowed(Activity activity, AlarmManagement alarmManagement,
                                                                      AppSettings appSettings, GrantIntentListener listener) {
        boolean usesBrightness = alarmManagement.hasUseDeviceBrightness() || appSettings.lightUseBrightness;
        if (usesBrightness && !BrightnessManager.checkAllowed(activity)) {
            Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            listener.intentIfNeeded(true, grantIntent);
        } else {
            listener.intentIfNeeded(false, null);
        }
    }

    /**
     * Battery optimisation may hold the alarm back; warned about once.
     */
    public static void checkForAlarmKillers(Context context, AlertResult alertResult) {
        if (Build.VERSION.SDK_INT < 23)
            return;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (isIgnoringBatteryOptimizations(powerManager, context.getPackageName()))
            return;
        warnOnce(context, KEY_ALARM_KILLER_WARNED, R.string.tools_alarm_killer_title, R.string.tools_alarm_killer_message,
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), alertResult);
    }

    @TargetApi(23)
    static boolean isIgnoringBatteryOptimizations(PowerManager powerManager, String packageName) {
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Notifications turned off hide the next and the missed alarms; warned about once.
     */
    public static void checkForNotificationKillers(Context context, AlertResult alertResult) {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            return;
        Intent settingsIntent;
        if (Build.VERSION.SDK_INT >= 26) {
            settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        warnOnce(context, KEY_NOTIFICATION_KILLER_WARNED, R.string.tools_notification_killer_title,
                R.string.tools_notification_killer_message, settingsIntent, alertResult);
    }

    /** The positive button opens settingsIntent; the result hears which button closed it. */
    static void warnOnce(final Context context, String key, int title, int message, final Intent settingsIntent,
                         final AlertResult alertResult) {
        SharedPreferences settings = getSettings(context);
        if (settings.getBoolean(key, false))
            return;
        settings.edit().putBoolean(key, true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.tools_open_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    startActivity(context, settingsIntent);
                } catch (ActivityNotFoundException e) {
                    debugLogger.addLog(context, "warn", "no settings screen: " + settingsIntent.getAction());
                }
                alertResult.onPositive();
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertResult.onNegative();
            }
        });
        builder.create().show();
    }

    /** Debug builds let exceptions through; release builds report them. */
    public static boolean notifyExceptionFixed() {
        return !BuildConfig.DEBUG;
    }

    /**
     * Puts a report with the exception, the info and all settings into the debug log and, outside
     * an alarm (no one to read a mail draft then), offers it as a mail draft.
     */
    public static void sendExceptionWithAllInfos(Context context, Exception e, String title, String info,
                                                 AlarmManagement alarmManagement, AppSettings appSettings, boolean alarmActive) {
        debugLogger.addLog(context, "Exception", title + "\n" + info + "\n" + stackTrace(e));
        if (!alarmActive)
            sendMail(context, context.getString(R.string.tools_report_subject, getAppNameAndVersion(context, true, appSettings), title),
                    info + "\n" + stackTrace(e) + "\n" + getReport(context, alarmManagement, appSettings));
    }

    /** As sendExceptionWithAllInfos, for callers that hold no settings. */
    public static void sendExceptionDebugLogger(Context context, Exception e, String title, boolean alarmActive) {
        debugLogger.addLog(context, "Exception", title + "\n" + stackTrace(e));
        if (!alarmActive)
            sendMail(context, context.getString(R.string.tools_report_subject, getAppNameAndVersion(context, false, null), title),
                    stackTrace(e) + "\n" + getReport(context, null, null));
    }

    static String stackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
