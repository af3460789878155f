/*
 * Computes the label box for the ALL and ALL+R preview legends inside a key, in key-height units.
 * On clock4 the box is narrower and ALL_R gets a raised bottom lane, while other layouts use one
 * fixed lane.
 */
package com.landalia.allhangul.watch3;

/** Shared ALL/ALL+R preview-label geometry for watch layouts. */
public final class WatchLegendGeometry {
    private WatchLegendGeometry() { }

    /** Top inset of the label box, as a fraction of key height. */
    public static final float TOP_U = 0.12f;

    /** Left inset of the label box on clock4. */
    public static final float LEFT_U = 0.13f;

    /** Bottom inset used by the normal ALL/ALL+R lane. */
    public static final float OTHER_BOTTOM_U = 0.12f;

    /** Raised bottom inset reserved by clock4's right-side ALL+R legend. */
    public static final float CLOCK4_R_BOTTOM_U = 0.10f;

    /** Minimum top-label to right-stack gap in clock4's key. */
    public static final float CLOCK4_MIN_R_F_GAP_U = 0.10f;

    /** Default ALL/ALL+R label size. */
    public static final float COMMON_ALL_SIZE_U = 0.50f;

    public static final class BoxU {
        public final float xU;
        public final float yU;
        public final float sizeU;
        BoxU(float xU, float yU, float sizeU) {
            this.xU = xU;
            this.yU = yU;
            this.sizeU = sizeU;
        }
        public float rightU() { return xU + sizeU; }
        public float bottomU() { return yU + sizeU; }
    }

    public static BoxU place(WatchLayoutCanon.Layout layout, String token,
            boolean bottomSlot, float keyHeightU) {
        // Rejects a null layout, or a height that is zero, negative, NaN or infinite.
        if (layout == null || keyHeightU <= 0f || !Float.isFinite(keyHeightU)) {
            throw new IllegalArgumentException("Invalid watch layout / height");
        }
        boolean clock4 = layout == WatchLayoutCanon.Layout.CLOCK4;
        boolean clock4RSlot = clock4 && "ALL_R".equals(token);
        float bottom = clock4RSlot ? CLOCK4_R_BOTTOM_U : OTHER_BOTTOM_U;
        boolean atBottom = bottomSlot || clock4RSlot;

        float size = COMMON_ALL_SIZE_U;
        if (clock4) {
            // On clock4 the box may take at most half the height left after the top inset, the
            // ALL+R bottom inset and the minimum gap; at height 1.0 that is (1 - 0.32) * 0.5 =
            // 0.34.
            float reservedRight = TOP_U + CLOCK4_R_BOTTOM_U + CLOCK4_MIN_R_F_GAP_U;
            size = Math.min(size, (keyHeightU - reservedRight) * 0.5f);
        }
        size = Math.max(0f, Math.min(size, keyHeightU - TOP_U - bottom));

        // Example for clock4 ALL_R at height 1.0: y = 1 - 0.10 - 0.34 = 0.56, and the clamps below
        // leave it at 0.56. A top-slot box on another layout sits at 0.12 with size 0.5.
        float y = atBottom ? keyHeightU - bottom - size : TOP_U;
        if (clock4RSlot) {
            // Keep the ALL+R box no lower than 0.92 and at least the minimum
            // gap below the top label.
            y = Math.min(0.92f, y);
            y = Math.max(TOP_U + size + CLOCK4_MIN_R_F_GAP_U, y);
        }
        float x = clock4 ? LEFT_U : 0.11f;
        return new BoxU(x, Math.max(0f, y), size);
    }
}
