/*
 * A bare callback; FullscreenActivity uses it to start ticking once the sun is drawn.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerEvent {
    void onEvent();
}
