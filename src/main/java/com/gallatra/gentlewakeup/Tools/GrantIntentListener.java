/*
 * Tools calls it with true and the write-settings grant intent, otherwise false and null.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Intent;

public interface GrantIntentListener {
    void intentIfNeeded(boolean intentNeeded, Intent grantIntent);
}
