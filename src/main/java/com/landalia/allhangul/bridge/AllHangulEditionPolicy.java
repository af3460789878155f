/*
 * Marks this edition as non-beta and decides when the route is offered. enabled ignores its watch
 * flag, so only the composing state matters.
 */
package com.landalia.allhangul.bridge;

/**
 * Beta/stable feature boundary.
 *
 * This edition is not a beta: the R60 route is enabled on every device class
 * and is offered whenever no composition is active.
 */
public final class AllHangulEditionPolicy {
    public static final boolean BETA_EDITION = false;
    public static final String DISPLAY_NAME = "새한글";

    private AllHangulEditionPolicy() {}

    public static boolean enabled(boolean isWatch468) {
        return true;
    }

    /**
     * Returns false whenever a composition is active and true otherwise.
     */
    public static boolean shouldOfferRoute(boolean isWatch468, boolean composingActive) {
        return enabled(isWatch468) && !composingActive;
    }
}
