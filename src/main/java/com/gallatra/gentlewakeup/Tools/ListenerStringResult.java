/*
 * showGetNumberDialog passes the field text on OK, which is enabled only when the field is
 * non-empty.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerStringResult {
    void onStringResult(String result);
}
