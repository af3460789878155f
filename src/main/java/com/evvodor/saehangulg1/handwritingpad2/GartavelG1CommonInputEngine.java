/*
 * Turns raw pen deltas into motion letters and answers the yes/no questions the handwriting
 * keyboard asks between strokes, all through static helpers that keep no state. screenAngleDegrees
 * maps a delta to a 0–360 screen angle, and isReturnUp, isReturnLeft and classifyMotion test that
 * angle against fixed sectors widened by ANGLE_EPS. Vowel checks and vowel combination are passed
 * on to ShScriptVowelRules. applyAuxToBase turns four base vowels into their stacked forms, and
 * mayContinueVowelAfterLift decides whether a new touch may still extend the previous vowel.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/**
 * Common handwriting input engine contract for the no-arrow (sammoeum) keyboard.
 * Writing rules:
 * - While the primary pointer is held, the whole keyboard is a writing surface.
 * - After a lift, the next new DOWN may continue the vowel only if the lift happened in a dedicated
 *   vowel-continuation area; otherwise it starts a new consonant zone.
 */
public final class GartavelG1CommonInputEngine {
    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING-R1-COMMON-INPUT-ENGINE";
    public static final char MOTION_RIGHT = 'H';
    public static final char MOTION_RETURN_UP = 'U';
    public static final char MOTION_DOWN = 'V';
    public static final char MOTION_RETURN_LEFT = 'L';
    /**
     * Returned by classifyMotion for zero-length, non-finite or otherwise unmatched deltas.
     */
    public static final char MOTION_OTHER = 'N';

    /** Screen-angle range treated as a return upward (y-down coordinates, so up is negative dy). */
    public static final double UP_MIN_SCREEN_DEG = 225.0;
    public static final double UP_MAX_SCREEN_DEG = 315.0;
    /** Screen-angle range treated as a return to the left. */
    public static final double LEFT_MIN_SCREEN_DEG = 135.0;
    public static final double LEFT_MAX_SCREEN_DEG = 225.0;

    /**
     * Tolerance in degrees added to each sector edge, so a delta exactly on a boundary such as 45
     * or 225 degrees falls in both neighbouring sectors and the order of checks in classifyMotion
     * decides which one wins.
     */
    private static final double ANGLE_EPS = 0.01;

    /**
     * Where a new DOWN lands after a lift; only VOWEL_CONTINUATION can make
     * mayContinueVowelAfterLift return true.
     */
    public enum RecontactArea {
        /** Go back to the initial-consonant entry state. */
        CONSONANT,
        /** Keep the previous vowel open for the next vowel signal. */
        VOWEL_CONTINUATION,
        /** Other auxiliary/key area. Do not continue the previous vowel. */
        OTHER
    }

    private GartavelG1CommonInputEngine() {}

    public static boolean wholeKeyboardIsWritingSurfaceWhileHeld() {
        return true;
    }

    /**
     * True only when a vowel is pending and the touch landed in VOWEL_CONTINUATION; CONSONANT and
     * OTHER always end the vowel, and so does a missing vowel.
     */
    public static boolean mayContinueVowelAfterLift(boolean hasUnderlyingVowel, RecontactArea area) {
        return hasUnderlyingVowel && area == RecontactArea.VOWEL_CONTINUATION;
    }

    public static boolean isVowelSignal(String token) {
        return ShScriptVowelRules.isVowel(token);
    }

    public static String combineVowel(String first, String second) {
        return ShScriptVowelRules.combine(first, second);
    }

    /** AUX_H/AUX_V applied only to a predetermined stacking vowel base. */
    public static String applyAuxToBase(String aux, String base) {
        // AUX_H and AUX_V give the same result; any other aux, or a base outside the four listed
        // vowels, yields null.
        if (!"AUX_H".equals(aux) && !"AUX_V".equals(aux)) return null;
        if ("ㅏ".equals(base)) return "ㅑ";
        if ("ㅓ".equals(base)) return "ㅕ";
        if ("ㅗ".equals(base)) return "ㅛ";
        if ("ㅜ".equals(base)) return "ㅠ";
        return null;
    }

    public static double screenAngleDegrees(float dx, float dy) {
        // atan2 returns -180..180, so negative angles are shifted into 0..360; with y pointing
        // down, dx=0, dy=-5 gives -90, then 270, the middle of the upward sector.
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        if (deg < 0) deg += 360.0;
        return deg;
    }

    /** y-down screen coordinates, so UP means dy < 0. Angle is measured clockwise from semantic right. */
    public static boolean isReturnUp(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return false;
        // A zero or near-zero delta has no direction, so it is never reported as a return.
        if (Math.abs(dx) + Math.abs(dy) < 1.0e-6f) return false;
        double deg = screenAngleDegrees(dx, dy);
        return deg >= UP_MIN_SCREEN_DEG - ANGLE_EPS && deg <= UP_MAX_SCREEN_DEG + ANGLE_EPS;
    }

    /** y-down screen coordinates, so semantic LEFT means 135..225 degrees from semantic RIGHT. */
    public static boolean isReturnLeft(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return false;
        if (Math.abs(dx) + Math.abs(dy) < 1.0e-6f) return false;
        double deg = screenAngleDegrees(dx, dy);
        return deg >= LEFT_MIN_SCREEN_DEG - ANGLE_EPS && deg <= LEFT_MAX_SCREEN_DEG + ANGLE_EPS;
    }

    /**
     * If the delta lies in the sector of expectedAxis, that axis wins outright; otherwise the
     * checks below run in a fixed order, e.g. dx=-3, dy=-10 gives about 253 degrees, misses right
     * and down, and becomes MOTION_RETURN_UP.
     */
    public static char classifyMotion(float dx, float dy, char expectedAxis) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return MOTION_OTHER;
        if (Math.abs(dx) + Math.abs(dy) < 1.0e-6f) return MOTION_OTHER;
        double deg = screenAngleDegrees(dx, dy);
        boolean right = deg >= 315.0 - ANGLE_EPS || deg <= 45.0 + ANGLE_EPS;
        boolean down = deg >= 45.0 - ANGLE_EPS && deg <= 135.0 + ANGLE_EPS;

        if (expectedAxis == MOTION_RIGHT && right) return MOTION_RIGHT;
        if (expectedAxis == MOTION_DOWN && down) return MOTION_DOWN;

        // If the pen drifts upward while carrying a horizontal vowel, keep the horizontal meaning instead of returning UP.
        if (right && dy < 0) return MOTION_RIGHT;
        // On the diagonal between right and down, the dominant component decides.
        if (right && down) return Math.abs(dx) > Math.abs(dy) ? MOTION_RIGHT : MOTION_DOWN;
        // Deltas between straight down and down-left (90 to 135 degrees) stay DOWN here, before
        // the left-return test, whose sector also reaches 135.
        if (down && dy >= 0 && dx <= 0) return MOTION_DOWN;
        if (isReturnUp(dx, dy)) return MOTION_RETURN_UP;
        if (isReturnLeft(dx, dy)) return MOTION_RETURN_LEFT;
        // Only right-sector deltas with dy >= 0 outside the overlap get this far, while down-right
        // deltas between 45 and 90 degrees fall through to the next line.
        if (right) return MOTION_RIGHT;
        if (down) return MOTION_DOWN;
        return MOTION_OTHER;
    }
}
