/*
 * Runs the weather step of a wake-up show: it finds the user's location, fetches a forecast for it
 * and slides forecast cards across the screen. init builds the layout and, once the layout has
 * been measured, asks LocationProvider for a location. locationResponse then saves the location
 * and asks WeatherInfo for a forecast, and weatherResponse stores the result and calls
 * onInitFinished. After that, showSubAnimation fills the card for one step, slides it in to the
 * centre, holds it, slides it out to the left and calls onSubShowEnd. If the location or the
 * forecast is missing, the show has a single step that only shows a message.
 */
package com.gallatra.gentlewakeup.Weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowImplementer;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationProvider;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.Locale;

public class WakeupShowWeather implements   WakeupShowImplementer, WeatherClientResponse, LocationResponse {
    Activity mActivity;
    WakeupShowCallback mWakeupShowCallback;
    AppSettings mAppSettings;
    Context mContext;
    DisplayMetrics metrics;
    int mDuration, mStartDelay;
    /**
     * Step index set by showSubAnimation: 0 shows weatherForecast.now, and 1 to 3 show
     * periodTimeOfDay[index - 1].
     */
    int mSubAnimatorCounter; //0...3
    SharedPreferences mSettings;

    WeatherInfo weatherInfo;
    LocationWithName weatherLocation;
    WeatherForecast weatherForecast;
    LocationProvider locationProvider = new LocationProvider();

    float brightness;

    TextView titleText;
    View timeOfDayFrame, timeOfDayMainFrame, feelsLikeLayout;
    TextView timeOfDayText, maxTempText, minTempText, feelsLike, feelsLikeText;
    ImageView weatherIcon, humidIcon, windyIcon;
    /**
     * Set by the location and weather callbacks. Either flag shrinks the show to one message step.
     */
    boolean mCouldNotRetrieveWeatherForecast, mCouldNotDetectLocation;

    @Override
    public int numSubAnimations(){ return (mCouldNotRetrieveWeatherForecast || mCouldNotDetectLocation) ? 1 : 4;}

    @Override
    public void locationResponse(LocationWithName location) {
        Tools.debugLogger.addLog(mContext, "ShowWeather", "locationResponse location:" + location);
        // Without a location, no forecast is requested and init is reported finished at once, so
        // showSubAnimation will show the could-not-detect message.
        if (location == null) {
            mCouldNotDetectLocation = true;
            mWakeupShowCallback.onInitFinished();
        }else {
            // The location is stored under the key "Location" before the forecast request, then
            // kept so setWeatherAnimation can put its display name in the title.
            location.saveLocation(mSettings, "Location");
            this.weatherLocation = location;
            weatherInfo.getWeather(location, this);
        }
    }

    @Override
    public void weatherResponse(WeatherForecast weatherForecast) {
        Tools.debugLogger.addLog(mContext, "ShowWeather", "weatherResponse weatherForecast:"+weatherForecast);
        // A null forecast only sets the flag; control still falls through to onInitFinished at the
        // end.
        if (weatherForecast == null) {
            mCouldNotRetrieveWeatherForecast = true;
        } else {
            Log.d("Weather", "weatherResponse: "+weatherForecast.period[0].iconName);

            // Screenshot mode overwrites the first period with fixed values, hides the system bars
            // and draws a static morning card. It returns before storing the forecast and before
            // onInitFinished.
            if (Tools.SCREENSHOT) {
                weatherLocation.locationDisplayName = mContext.getString(R.string.capital_city_of_language_country);

                // The temperature unit follows the device locale here: a country code of "us"
                // gives fahrenheit, and any other gives celsius.
                if(Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
                    mAppSettings.temperatureUnit = "fahrenheit";
                }else{
                    mAppSettings.temperatureUnit = "celsius";
                }
                weatherForecast.periodStart = WeatherForecast.TimeOfDay.Morning;
                weatherForecast.periodTimeOfDay[0].maxTemp = 22.0d;
                weatherForecast.periodTimeOfDay[0].minTemp = 21.0d;
                weatherForecast.periodTimeOfDay[0].iconName = "partly-cloudy-day";
                weatherForecast.periodTimeOfDay[0].minTempFelt = 21.0d;
                weatherForecast.periodTimeOfDay[0].maxTempFelt = 20.0d;
                weatherForecast.periodTimeOfDay[0].humidity = 0;
                weatherForecast.periodTimeOfDay[0].windSpeed = 0.0d;
                int UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                mActivity.getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS);

                titleText.setText(String.format(mContext.getString(R.string.your_weather_for), weatherLocation.locationDisplayName));
                forecastToUI(weatherForecast.periodTimeOfDay[0], mContext.getString(R.string.morning), true);
                timeOfDayFrame.setX(0);
                timeOfDayFrame.setAlpha(1f);
                return;
            }

            // Stored only on this path; setWeatherAnimation reads it for every step.
            this.weatherForecast = weatherForecast;
        }
        mWakeupShowCallback.onInitFinished();
    }

    @Override
    public void init(SharedPreferences settings, final Activity activity, Context context, final PermissionRequester permissionRequester, AppSettings appSettings, WakeupShowCallback wakeupShowCallback, float brightness) {
        Tools.debugLogger.addLog(context, "ShowWeather", "init begins");

        this.mActivity = activity;
        this.mContext = context;
        this.mAppSettings = appSettings;
        this.mSettings = settings;
        this.mWakeupShowCallback = wakeupShowCallback;
        this.brightness = brightness;

        metrics = new DisplayMetrics();
        // The display metrics feed Tools.scaleFraction, which scales the card's frame and its
        // children to this screen.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        activity.setContentView(R.layout.wakeupshow_weather);
        this.titleText = (TextView) activity.findViewById(R.id.titleText);
        this.timeOfDayText = (TextView) activity.findViewById(R.id.timeOfDayText);
        this.maxTempText = (TextView) activity.findViewById(R.id.maxTempText);
        this.minTempText = (TextView) activity.findViewById(R.id.minTempText);
        this.feelsLike = (TextView) activity.findViewById(R.id.feelsLike);
        this.feelsLikeLayout = activity.findViewById(R.id.feelsLikeLayout);
        this.feelsLikeText = (TextView) activity.findViewById(R.id.feelsLikeText);
        this.weatherIcon = (ImageView) activity.findViewById(R.id.weatherIcon);
        this.timeOfDayFrame = activity.findViewById(R.id.timeOfDayFrame);
        this.timeOfDayMainFrame = activity.findViewById(R.id.timeOfDayMainFrame);
        this.windyIcon = (ImageView) activity.findViewById(R.id.windy);
        this.humidIcon = (ImageView) activity.findViewById(R.id.humid);

        Tools.scaleViewAndChildren(timeOfDayMainFrame, Tools.scaleFraction(metrics));

        weatherInfo = new WeatherInfo(settings);

        // Brightness is applied as the card area's alpha, so a dimmer setting makes the whole card
        // fainter.
        timeOfDayMainFrame.setAlpha(brightness);
        // The card stays invisible until the posted runnable knows the container width. post runs
        // after layout, so getWidth is no longer zero, and the card can be parked just past the
        // right edge before it is made visible.
        timeOfDayFrame.setAlpha(0f);
        timeOfDayMainFrame.post(new Runnable() {
            @Override
            public void run() {
                timeOfDayFrame.setX(timeOfDayMainFrame.getWidth());
                timeOfDayFrame.setAlpha(1f);
                Tools.debugLogger.addLog(mContext, "ShowWeather", "init getLocation "+timeOfDayMainFrame.getWidth());
                locationProvider.getLocation(WakeupShowWeather.this, activity, mContext, permissionRequester, settings, false);
            }
        });

        // These resets run before the posted runnable can start the location request (when init is
        // called on the UI thread), so they cannot wipe a flag that a callback has set.
        mCouldNotRetrieveWeatherForecast = false;
        mCouldNotDetectLocation = false;
    }

    void forecastToUI(WeatherForecastPeriod forecast, String timeOfDay, boolean showTempMin){
        // Icon names map to drawables as "w_" plus the name with hyphens turned into underscores;
        // "partly-cloudy-day" becomes w_partly_cloudy_day. getIdentifier returns 0 when no such
        // drawable exists, which hides the icon.
        int resId = mActivity.getResources().getIdentifier("w_" + forecast.iconName.replace("-","_"), "drawable", mActivity.getPackageName());
        if (resId > 0) {
            weatherIcon.setImageResource(resId);
            Tools.setVisibility(weatherIcon,true);
        }else{
            Tools.setVisibility(weatherIcon, false);
        }
        timeOfDayText.setText(timeOfDay);
        maxTempText.setText(Tools.formatTemperature(forecast.maxTemp, mAppSettings.temperatureUnit, true));
        minTempText.setText(Tools.formatTemperature(forecast.minTemp, mAppSettings.temperatureUnit, true));

        // The current-conditions card passes false, so it shows only the maximum; period cards
        // show both maximum and minimum.
        if (showTempMin){
            Tools.setVisibility(minTempText,true);
        }else{
            Tools.setVisibility(minTempText, false);
        }

        String feel;
        // Produces a felt maximum alone, or "max / min" when the minimum is shown.
        feel = Tools.formatTemperature(forecast.maxTempFelt, mAppSettings.temperatureUnit, true);
        if (showTempMin) {
            feel = feel + " / " + Tools.formatTemperature(forecast.minTempFelt, mAppSettings.temperatureUnit, true);
        }
        feelsLikeText.setText(feel);
        // The differences are compared after conversion to the chosen unit, so feelsLikeMinDiff is
        // measured in that unit. For example, with a threshold of 3, a maximum of 20 and a felt
        // maximum of 16 differ by 4, which shows the feels-like row.
        double fTempMin = Tools.celsiusToUnit(forecast.minTemp, mAppSettings.temperatureUnit);
        double fTempFeltMin = Tools.celsiusToUnit(forecast.minTempFelt, mAppSettings.temperatureUnit);
        double fTempMax = Tools.celsiusToUnit(forecast.maxTemp, mAppSettings.temperatureUnit);
        double fTempFeltMax = Tools.celsiusToUnit(forecast.maxTempFelt, mAppSettings.temperatureUnit);

        Tools.setVisibility(feelsLikeLayout, ( ( Math.abs(fTempMin - fTempFeltMin) >= mAppSettings.feelsLikeMinDiff)
                        || ( Math.abs(fTempMax - fTempFeltMax) >= mAppSettings.feelsLikeMinDiff) || Tools.SCREENSHOT ));

        // The higher threshold is tested first, so a wind speed past both thresholds gets the
        // stronger icon rather than the milder one.
        double windSpeed = Tools.mpsToUnit(forecast.windSpeed, mAppSettings.windSpeedUnit);
        if (windSpeed >= mAppSettings.windySymbolMinSpeed2) {
            windyIcon.setImageResource(R.drawable.w_windy2);
            Tools.setVisibility(windyIcon, true);
        }else if (windSpeed >= mAppSettings.windySymbolMinSpeed) {
            windyIcon.setImageResource(R.drawable.w_windy);
            Tools.setVisibility(windyIcon, true);
        }else {
            Tools.setVisibility(windyIcon, false);
        }

        // The maximum temperature is truncated to an int for the humidity test. The second,
        // stronger rule is checked first, so it wins when both match.
        boolean humid = Tools.checkHumid(forecast.humidity, (int) forecast.maxTemp, mAppSettings.humiditySymbolMinRH, mAppSettings.humiditySymbolTempOrientation, mAppSettings.humiditySymbolTempStart, mAppSettings);
        boolean humid2 = Tools.checkHumid(forecast.humidity, (int) forecast.maxTemp, mAppSettings.humiditySymbolMinRH2, mAppSettings.humiditySymbolTempOrientation2, mAppSettings.humiditySymbol2TempStart, mAppSettings);
        if (humid2) {
            humidIcon.setImageResource(R.drawable.w_humidity2);
            Tools.setVisibility(humidIcon, true);
        }else if (humid) {
            humidIcon.setImageResource(R.drawable.w_humidity);
            Tools.setVisibility(humidIcon, true);
        } else {
            Tools.setVisibility(humidIcon, false);
        }
    }

    @Override
    public void showSubAnimation(int subAnimation, int duration, int startDelay) {
        Tools.debugLogger.addLog(mContext, "ShowWeather", "showSubAnimation subAnimation:"+subAnimation);
        this.mSubAnimatorCounter = subAnimation;
        this.mDuration = duration;
        this.mStartDelay = startDelay;

        if (mCouldNotDetectLocation){
            titleText.setText(String.format(mContext.getString(R.string.could_not_detect)));
            // With nothing to animate, the message stays up for one duration before the step is
            // reported as ended; the Handler posts to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {@Override public void run() {mWakeupShowCallback.onSubShowEnd();   }}, mDuration);
        }else if (mCouldNotRetrieveWeatherForecast){
            titleText.setText(String.format(mContext.getString(R.string.could_not_retrieve_forecast)));
            new Handler().postDelayed(new Runnable() {@Override public void run() {mWakeupShowCallback.onSubShowEnd();   }}, mDuration);
        }else {
            setWeatherAnimation();
        }
    }

    /**
     * Fills the card for the current step, then chains two translate animations: slide in, then
     * hold and slide out.
     */
    void setWeatherAnimation() {
        Tools.debugLogger.addLog(mContext, "ShowWeather", "setWeatherAnimation weatherLocation:"+weatherLocation+"mSubAnimatorCounter:"+mSubAnimatorCounter+"weatherForecast:"+weatherForecast+"numSubAnimations:"+numSubAnimations());
        try {
            titleText.setText(String.format(mContext.getString(R.string.your_weather_for), weatherLocation.locationDisplayName));

            if (mSubAnimatorCounter == 0) {
                forecastToUI(weatherForecast.now, mContext.getString(R.string.now), false);
            }else{
                int index = mSubAnimatorCounter - 1;
                String timeOfDay;
                // The period's name wraps around the four TimeOfDay values. With periodStart
                // ordinal 2 and index 2, (2 + 2) % 4 gives the value at ordinal 0.
                timeOfDay = WeatherForecast.getTimeOfDayString(mContext, WeatherForecast.TimeOfDay.values()[(weatherForecast.periodStart.ordinal() + index) % 4]);
                forecastToUI(weatherForecast.periodTimeOfDay[index], timeOfDay, true);
            }

            Tools.debugLogger.addLog(mContext, "ShowWeather", "animate1 timeOfDayMainFrame.getWidth:" + timeOfDayMainFrame.getWidth() + " timeOfDayFrame.getWidth:" + timeOfDayFrame.getWidth() + " mDuration:" +mDuration);
            // The frame is placed at x = 0 so that the animation's absolute offsets are measured
            // from the container's left edge. It starts one container width to the right and ends
            // at finalX.
            timeOfDayFrame.setX(0);
            // Centres the card horizontally; a 1080-pixel container and a 600-pixel card give
            // finalX = (1080 - 600) / 2 = 240.
            final int finalX = (timeOfDayMainFrame.getMeasuredWidth() - timeOfDayFrame.getMeasuredWidth()) / 2;
            TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, timeOfDayMainFrame.getWidth(), Animation.ABSOLUTE, finalX, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            anim.setDuration(mDuration);
            anim.setFillBefore(true);
            // The fill flags hold the card at the start offset before the animation runs and at
            // the centre afterwards, so it does not jump back to x = 0 between the two animations.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Tools.debugLogger.addLog(mContext, "ShowWeather", "animate2 timeOfDayMainFrame.getWidth:"+timeOfDayMainFrame.getWidth()+" mDuration:"+mDuration+" mStartDelay:"+mStartDelay);

                    // The second animation starts where the first ended, waits mStartDelay as the
                    // hold time, then moves the card one container width to the left of the edge.
                    TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, finalX, Animation.ABSOLUTE, -timeOfDayMainFrame.getWidth(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
                    anim.setDuration(mDuration);
                    anim.setFillBefore(true);
                    anim.setFillAfter(true);
                    anim.setStartOffset(mStartDelay);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The step counts as ended only after the card has slid fully out.
                            mWakeupShowCallback.onSubShowEnd();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    timeOfDayFrame.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            timeOfDayFrame.startAnimation(anim);
        }catch (Exception e) {
            AlarmManagement alarmManagement = new AlarmManagement();
            alarmManagement.getSettings(Tools.getSettings(mContext));

            if (!Tools.notifyExceptionFixed()) throw e;
            Tools.sendExceptionWithAllInfos(mContext, e, "weather-crash", "", alarmManagement, mAppSettings, false);
        }
    }

    @Override
    public void clearSubAnimation(){
        Tools.debugLogger.addLog(mContext, "ShowWeather", "clearSubAnimation");
        // The null check covers a call made before init has found the views.
        if (timeOfDayFrame != null) {
            timeOfDayFrame.clearAnimation();
        }
    }
}
