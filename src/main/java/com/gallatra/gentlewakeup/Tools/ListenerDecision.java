/*
 * Package-private callback that reports a yes/no result through one method.
 */
package com.gallatra.gentlewakeup.Tools;

interface ListenerDecision {
    void onDecided(boolean decision);
}
