/*
 * Holds the keyboard-unit thresholds shared by both recognizers, turns them into pixels, and wraps
 * the shared motion classifier for the axis and corner-band tests.
 */
package gartavel.d.g2parity;

/**
 * Geometry policy for direct-writing recognition.
 *
 * <p>Values are keyboard-unit multipliers; one unit is a tenth of the keyboard width.</p>
 */
public final class ShScriptGeometryPolicy {

    public static final float KEYBOARD_UNITS = 10.0f;
    public static final float EFFECTIVE_RUN_MIN_U = 0.15f;
    public static final float TAP_JITTER_MAX_U = 0.15f;
    public static final float INDEPENDENT_STRAIGHT_MIN_U = 0.6f;
    /** Lower (exclusive) bound of the final corner's vertical/horizontal ratio band. */
    public static final float MEDIAL_HORIZONTAL_RATIO_MAX = 0.8f;
    public static final float MEDIAL_VERTICAL_RATIO_MIN = 1.25f;
    /** Minimum path length of a final consonant stroke. */
    public static final float FINAL_PATH_MIN_U = 0.6f;

    private static final double ANGLE_EPSILON_DEGREES = 0.01;

    public static final float DOWN_STROKE_LEFT_MAX_DEGREES = 45.0f;
    public static final float DOWN_STROKE_RIGHT_MAX_DEGREES = 45.0f;
    public static final float RIGHT_STROKE_DOWN_MAX_DEGREES = 45.0f;
    public static final float RIGHT_STROKE_UP_MAX_DEGREES = 45.0f;

    private ShScriptGeometryPolicy() {}

    public static char classifyMotion(float dx, float dy, char activeAxis) {
        return GartavelG1CommonInputEngine.classifyMotion(dx, dy, activeAxis);
    }

    /**
     * Returns 'H' or 'V' for an effective motion, and 'R' for any other motion class.
     */
    public static char classifyEffectiveAxis(float dx, float dy, char activeAxis) {
        // Any class other than 'H' or 'V' collapses to 'R', which the final recognizer treats as
        // disqualifying a corner.
        char motion = classifyMotion(dx, dy, activeAxis);
        return (motion == 'H' || motion == 'V') ? motion : 'R';
    }

    public static float unitPxFromKeyboardWidth(float keyboardWidthPx) {
        // The width is floored at 1 px before dividing, so a 1080 px keyboard gives 108 px per
        // unit.
        return Math.max(1.0f, keyboardWidthPx) / KEYBOARD_UNITS;
    }

    public static float px(float unitPx, float units) {
        // A unit below 0.001 is raised to 0.001 before multiplying; 108 px and 0.6 units give 64.8
        // px.
        return Math.max(0.001f, unitPx) * units;
    }

    public static boolean inFinalCornerBand(float verticalToHorizontalRatio) {
        // Both bounds are exclusive, so ratios of exactly 0.8 or 1.25 fall outside the band.
        return verticalToHorizontalRatio > MEDIAL_HORIZONTAL_RATIO_MAX
                && verticalToHorizontalRatio < MEDIAL_VERTICAL_RATIO_MIN;
    }
}
