package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.PermissionRequester;

/**
 * One part of the wake-up show: it prepares itself in init, then shows its sub-animations one by
 * one, each ended through WakeupShowCallback.onSubShowEnd.
 */
public interface WakeupShowImplementer {
    void init(SharedPreferences settings, Activity preActivity, Context context, PermissionRequester permissionRequester, AppSettings appSettings, WakeupShowCallback wakeupShowCallback, float brightness);
    int numSubAnimations();
    void showSubAnimation(int subAnimation, int duration, int startDelay);
    void clearSubAnimation();
}
