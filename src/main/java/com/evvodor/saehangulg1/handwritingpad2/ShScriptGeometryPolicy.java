/*
 * Holds the script-input thresholds in keyboard units and converts them to pixels. Axis
 * classification comes from the common input engine and is narrowed to H, V or R. The ratio band
 * used by the final-consonant corner rule also lives here.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/**
 * Shared geometry policy for script input.
 *
 * Lengths are expressed in keyboard units, where one unit is a tenth of the
 * keyboard width.
 */
public final class ShScriptGeometryPolicy {
    public static final float KEYBOARD_UNITS = 10f;

    public static final float TAP_JITTER_MAX_U = 0.15f;
    public static final float EFFECTIVE_RUN_MIN_U = 0.15f;
    public static final float FINAL_PATH_MIN_U = 0.60f;

    public static final float RIGHT_STROKE_UP_MAX_DEGREES = 45f;
    public static final float RIGHT_STROKE_DOWN_MAX_DEGREES = 45f;
    public static final float DOWN_STROKE_LEFT_MAX_DEGREES = 45f;
    public static final float DOWN_STROKE_RIGHT_MAX_DEGREES = 45f;

    public static final float INDEPENDENT_HORIZONTAL_MIN_U = 0.60f;
    public static final float INDEPENDENT_VERTICAL_MIN_U = 0.75f;
    public static final float INDEPENDENT_STRAIGHT_MIN_U = 0.60f;

    public static final float MEDIAL_HORIZONTAL_RATIO_MAX = 0.80f;
    public static final float MEDIAL_VERTICAL_RATIO_MIN = 1.25f;

    private static final double ANGLE_EPSILON_DEGREES = 0.01d;

    private ShScriptGeometryPolicy() {}

    public static char classifyMotion(float dx, float dy, char lastAxis) {
        return GartavelG1CommonInputEngine.classifyMotion(dx, dy, lastAxis);
    }

    /**
     * Any motion result other than H or V becomes R, which callers treat as an unusable direction.
     */
    public static char classifyEffectiveAxis(float dx, float dy, char activeAxis) {
        final char motion = classifyMotion(dx, dy, activeAxis);
        return motion == 'H' || motion == 'V' ? motion : 'R';
    }

    public static float unitPxFromKeyboardWidth(float keyboardWidthPx) {
        // The width is clamped to at least 1 px; a 1080 px keyboard gives 108 px per unit.
        return Math.max(1f, keyboardWidthPx) / KEYBOARD_UNITS;
    }

    public static float px(float unitPx, float units) {
        // unitPx is clamped to at least 0.001, so a positive unit count never yields zero pixels;
        // px(40, 0.6) is 24.
        return Math.max(0.001f, unitPx) * units;
    }


    /**
     * The bounds are open, so 0.8 and 1.25 themselves fail. Since 1.25 is 1/0.8, swapping the leg
     * lengths gives the same verdict.
     */
    public static boolean inFinalCornerBand(float verticalToHorizontalRatio) {
        return verticalToHorizontalRatio > MEDIAL_HORIZONTAL_RATIO_MAX &&
            verticalToHorizontalRatio < MEDIAL_VERTICAL_RATIO_MIN;
    }
}
