/*
 * Turns a finished touch sequence into a tap, gesture or cancel kind, with separate rules for
 * consonant and vowel keys, using only the sequence's peak travel and the unit size. In both
 * methods a cancelled flag wins over any travel.
 */
package gartavel.d.g2parity.event;

import gartavel.d.g2parity.ShScriptGeometryPolicy;

/**
 * Classifies one touch sequence as a tap, a gesture or a cancel.  The caller supplies only the
 * sequence's maximum linear travel, so the classification does not need a MotionEvent.
 */
public final class G2EventBoundary {
    public enum Kind { CONSONANT_TAP, CONSONANT_GESTURE, VOWEL_TAP, VOWEL_GESTURE, CANCEL }

    private G2EventBoundary() {}

    /** A consonant becomes a gesture once travel reaches 15% of one unit. */
    public static Kind consonant(float maxTravelPx, float oneUnitPx, boolean cancelled) {
        if (cancelled) return Kind.CANCEL;
        float slop = ShScriptGeometryPolicy.px(oneUnitPx, ShScriptGeometryPolicy.TAP_JITTER_MAX_U);
        // Travel exactly equal to the slop counts as a gesture here, while vowel() below keeps
        // that same value a tap.
        return maxTravelPx >= slop ? Kind.CONSONANT_GESTURE : Kind.CONSONANT_TAP;
    }

    /** A vowel stays a tap while travel is at most 15% of one unit. */
    public static Kind vowel(float maxTravelPx, float oneUnitPx, boolean cancelled) {
        if (cancelled) return Kind.CANCEL;
        float slop = ShScriptGeometryPolicy.px(oneUnitPx, ShScriptGeometryPolicy.TAP_JITTER_MAX_U);
        return maxTravelPx <= slop ? Kind.VOWEL_TAP : Kind.VOWEL_GESTURE;
    }
}
