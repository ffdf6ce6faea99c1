package com.gallatra.gentlewakeup.Tools.StartActivityProxy;

import android.content.Intent;

/**
 * Starts an activity for a result and hands that result to the given response.
 */
public interface StartActivityProvider {
    void startActivity(Intent intent, StartActivityResponse startActivityResponse);
}
