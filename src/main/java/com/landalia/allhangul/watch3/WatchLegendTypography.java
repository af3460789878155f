/*
 * Supplies fixed preview-letter sizes and position helpers in key units; clock4 gets its own x
 * centre, up-label cap and left minimum.
 */
package com.landalia.allhangul.watch3;

/** Shared watch preview-letter geometry and sizes. */
public final class WatchLegendTypography {
    public static final float STANDARD_U = 0.60f;
    public static final float AUXILIARY_U = 0.40f;
    public static final float ALL_U = 0.50f;
    public static final float TEXT_SHIFT_RIGHT_U = 0.30f;
    public static final float LEFT_GAP_U = 0.40f;

    private WatchLegendTypography() { }

    /**
     * The layout argument is ignored.
     */
    public static float leftGapU(WatchLayoutCanon.Layout layout) {
        // One shared horizontal gap for every layout.
        return LEFT_GAP_U;
    }

    /** Center x of the base label, as a fraction of key width per layout. */
    public static float baseCenterXU(WatchLayoutCanon.Layout layout, float keyWidthU) {
        boolean clock4 = layout == WatchLayoutCanon.Layout.CLOCK4;
        return (clock4 ? 0.58518517f : 0.65f) * keyWidthU;
    }

    public static float baseCenterYU(float keyHeightU) {
        return keyHeightU - 0.54f;
    }

    /**
     * Places the up label 0.46 above the base centre, floored at 0 and capped at 0.36 on clock4 or
     * 0.34 elsewhere. At height 1.0 the base centre is 0.46, giving 0; at height 1.5 it is 0.96,
     * giving the cap.
     */
    public static float upCenterYU(WatchLayoutCanon.Layout layout, float keyHeightU) {
        boolean clock4 = layout == WatchLayoutCanon.Layout.CLOCK4;
        float cap = 0.46f;
        float scaledUp = clock4 ? 0.36f : 0.34f;
        return Math.min(scaledUp, Math.max(0f, baseCenterYU(keyHeightU) - cap));
    }

    /** Right margin reserved for Tap2. */
    public static float tap2RightMarginU() {
        return 0.12f;
    }

    public static float minLeftU(WatchLayoutCanon.Layout layout) {
        return layout == WatchLayoutCanon.Layout.CLOCK4 ? 0.14f : 0.12f;
    }
}
