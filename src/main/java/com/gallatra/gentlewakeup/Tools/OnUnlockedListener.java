/*
 * unlockFeatures calls it after saving settings and showing any message; the listener may be null.
 */
package com.gallatra.gentlewakeup.Tools;

public interface OnUnlockedListener {
    void onUnlocked();
}
