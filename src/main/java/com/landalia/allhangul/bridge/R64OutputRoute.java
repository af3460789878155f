/*
 * Maps a saved route label to the route name, transport mode and display label, treating any value
 * other than the exact NATIVE string, including null, as the old-Jamo route.
 */
package com.landalia.allhangul.bridge;

/** R6-4 output-route labels. */
public final class R64OutputRoute {
    public static final String OLDJAMO = "OLDJAMO_DIRECT";
    public static final String NATIVE = "NATIVE_R60";
    public static final String DEFAULT = OLDJAMO;

    private R64OutputRoute() {}

    public static String selected(String saved) {
        return NATIVE.equals(saved) ? NATIVE : OLDJAMO;
    }

    public static R64BoundaryTransport.Mode mode(String saved) {
        return NATIVE.equals(selected(saved))
                ? R64BoundaryTransport.Mode.NATIVE_R60
                : R64BoundaryTransport.Mode.OLDJAMO_DIRECT;
    }

    /**
     * Returns one of two fixed display labels, chosen the same way as mode.
     */
    public static String shortName(String saved) {
        return NATIVE.equals(selected(saved))
                ? "\u2461 K-\ud55c\uae00 (\uc804\uc6a9\ucc3d)"
                : "\u2460 K-\uc815\uc74c";
    }
}
