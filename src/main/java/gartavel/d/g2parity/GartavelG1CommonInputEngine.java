/*
 * Static helpers that classify a drag vector in screen coordinates into a one-letter motion code
 * and test for up and left return strokes by angle band. They also decide whether a vowel may
 * continue after the finger lifts and map auxiliary signals onto base vowels. Vowel tests and
 * vowel combination are delegated to ShScriptVowelRules.
 */
package gartavel.d.g2parity;

public final class GartavelG1CommonInputEngine {
    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING-R1-COMMON-INPUT-ENGINE";

    public static final char MOTION_RETURN_UP = 'U';
    public static final char MOTION_RETURN_LEFT = 'L';
    public static final char MOTION_DOWN = 'V';
    public static final char MOTION_RIGHT = 'H';
    public static final char MOTION_OTHER = 'N';

    /**
     * Bands are in screen degrees with y growing downward. ANGLE_EPS widens each band by 0.01
     * degree, so a boundary angle such as 225 lies in both the up band and the left band.
     */
    public static final double UP_MIN_SCREEN_DEG = 225.0;
    public static final double UP_MAX_SCREEN_DEG = 315.0;
    public static final double LEFT_MIN_SCREEN_DEG = 135.0;
    public static final double LEFT_MAX_SCREEN_DEG = 225.0;
    private static final double ANGLE_EPS = 0.01;

    public enum RecontactArea {
        CONSONANT,
        VOWEL_CONTINUATION,
        OTHER
    }

    private GartavelG1CommonInputEngine() {}

    public static boolean wholeKeyboardIsWritingSurfaceWhileHeld() {
        return true;
    }

    public static boolean mayContinueVowelAfterLift(boolean hasDedicatedVowelContinuationArea, RecontactArea area) {
        // True only when the layout has a dedicated continuation area and the recontact landed in
        // it.
        return hasDedicatedVowelContinuationArea && area == RecontactArea.VOWEL_CONTINUATION;
    }

    public static boolean isVowelSignal(String signal) {
        return ShScriptVowelRules.isVowel(signal);
    }

    public static String combineVowel(String first, String second) {
        return ShScriptVowelRules.combine(first, second);
    }

    public static String applyAuxToBase(String auxSignal, String baseVowel) {
        // Only AUX_H on ㅏ or ㅓ and AUX_V on ㅗ or ㅜ map to a result. Every other pair, including
        // nulls, returns null.
        if ("AUX_H".equals(auxSignal)) {
            if ("ㅏ".equals(baseVowel)) return "ㅑ";
            if ("ㅓ".equals(baseVowel)) return "ㅕ";
        }
        if ("AUX_V".equals(auxSignal)) {
            if ("ㅗ".equals(baseVowel)) return "ㅛ";
            if ("ㅜ".equals(baseVowel)) return "ㅠ";
        }
        return null;
    }

    /** Screen coordinate degrees: 0=right, 90=down, 180=left, 270=up. */
    public static double screenAngleDegrees(float dx, float dy) {
        // Negative atan2 results get 360 added, so the angle lies in [0, 360). Example: dx 0 and
        // dy -1 give -90, then 270, which is up.
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        if (deg < 0) deg += 360.0;
        return deg;
    }

    public static boolean isReturnUp(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return false;
        // A vector with |dx|+|dy| under 1e-6 has no usable direction and is rejected, as are NaN
        // and infinite deltas.
        if (Math.abs(dx) + Math.abs(dy) < 0.000001f) return false;
        double deg = screenAngleDegrees(dx, dy);
        return deg >= UP_MIN_SCREEN_DEG - ANGLE_EPS && deg <= UP_MAX_SCREEN_DEG + ANGLE_EPS;
    }

    public static boolean isReturnLeft(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return false;
        if (Math.abs(dx) + Math.abs(dy) < 0.000001f) return false;
        double deg = screenAngleDegrees(dx, dy);
        return deg >= LEFT_MIN_SCREEN_DEG - ANGLE_EPS && deg <= LEFT_MAX_SCREEN_DEG + ANGLE_EPS;
    }

    public static char classifyMotion(float dx, float dy, char activeAxis) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return MOTION_OTHER;
        if (Math.abs(dx) + Math.abs(dy) < 0.000001f) return MOTION_OTHER;
        double deg = screenAngleDegrees(dx, dy);
        // The right band wraps through 0 degrees, from 315 to 45, and the down band spans 45 to
        // 135.
        boolean right = deg >= 315.0 - ANGLE_EPS || deg <= 45.0 + ANGLE_EPS;
        boolean down = deg >= 45.0 - ANGLE_EPS && deg <= 135.0 + ANGLE_EPS;

        // Once an axis is active, keep it while the motion stays inside that axis band.
        if (activeAxis == MOTION_RIGHT && right) return MOTION_RIGHT;
        if (activeAxis == MOTION_DOWN && down) return MOTION_DOWN;

        // A rightward drag with an upward component stays horizontal; in the
        // right/down overlap the larger component decides; a downward drag
        // with dx <= 0 stays vertical.
        if (right && dy < 0f) return MOTION_RIGHT;
        // Example: dx 10 and dy 10 give 45 degrees, which lies in both bands. The components tie,
        // so the result is DOWN.
        if (right && down) return Math.abs(dx) > Math.abs(dy) ? MOTION_RIGHT : MOTION_DOWN;
        if (down && dy >= 0f && dx <= 0f) return MOTION_DOWN;

        // Angles outside the right and down bands, from about 135 to 315, become return strokes.
        // Up is tested first, so dx -5 and dy -5, which give exactly 225 degrees, return
        // RETURN_UP.
        if (isReturnUp(dx, dy)) return MOTION_RETURN_UP;
        if (isReturnLeft(dx, dy)) return MOTION_RETURN_LEFT;

        if (right) return MOTION_RIGHT;
        if (down) return MOTION_DOWN;
        return MOTION_OTHER;
    }
}
