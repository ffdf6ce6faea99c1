/*
 * Passed to WakeupShowImplementer.init; its onSubShowEnd ends each sub-animation that part shows.
 */
package com.gallatra.gentlewakeup.WakeupShow;

public interface WakeupShowCallback {
    void onInitFinished();
    void onSubShowEnd();
}
