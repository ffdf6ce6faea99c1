package com.gallatra.gentlewakeup.Tools;

/**
 * The button a dialog was closed with.
 */
public interface AlertResult {
    void onPositive();
    void onNegative();
    void onNeutral();
}
