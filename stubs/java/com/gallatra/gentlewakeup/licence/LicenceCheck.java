/*
 * Stand-in for the licence server that confirms unlock codes. The scheme by which unlock codes
 * are issued is not the project's to know, so this stand-in confirms no code at all: every code
 * is refused, and the refusal says why. Tools.enterUnlockCode hands the typed code to it.
 */
package com.gallatra.gentlewakeup.licence;

public final class LicenceCheck {
    /** Why every code is refused; it goes to the debug log. */
    public static final String REFUSAL = "licence check stand-in: unlock codes cannot be confirmed here, code refused";

    private LicenceCheck() {
    }

    /**
     * Always false: no code is confirmed.
     */
    public static boolean accepts(String code) {
        return false;
    }
}
