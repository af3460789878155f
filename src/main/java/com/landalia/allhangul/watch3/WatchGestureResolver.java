/*
 * Classifies a touch trace, given as parallel x and y arrays, as a tap or one of four swipe
 * shapes, then picks the output string of a WatchLayoutCanon key for that shape and tap count.
 * analyze fixes a first direction from the first sample past the threshold, then looks for a
 * follow-up upward move. resolve keeps only the gesture, and output falls back from the swipe slot
 * to the tap slots and finally to the base.
 */
package com.landalia.allhangul.watch3;

public final class WatchGestureResolver {
    public enum Gesture { TAP, LEFT, UP, LEFT_THEN_UP, UP_THEN_UP }

    public static final class Analysis {
        public final Gesture gesture;
        /**
         * Sample index where the returned gesture was recognized; 0 for TAP, and never negative.
         */
        public final int consumedIndex;

        Analysis(Gesture gesture, int consumedIndex) {
            this.gesture = gesture;
            this.consumedIndex = Math.max(0, consumedIndex);
        }
    }

    private WatchGestureResolver() {}

    /**
     * The first movement past the threshold decides LEFT or UP.  A further
     * upward movement upgrades LEFT to LEFT_THEN_UP and UP to UP_THEN_UP;
     * moving back by half the threshold ends the search.
     */
    public static Analysis analyze(float[] xs, float[] ys, float threshold) {
        // Null, empty or mismatched arrays, and a threshold that is not a positive finite number,
        // all count as a tap.
        if (xs == null || ys == null || xs.length == 0 || xs.length != ys.length
                || !Float.isFinite(threshold) || threshold <= 0f) {
            return new Analysis(Gesture.TAP, 0);
        }

        float x0 = xs[0];
        float y0 = ys[0];
        if (!Float.isFinite(x0) || !Float.isFinite(y0)) {
            return new Analysis(Gesture.TAP, 0);
        }
        Gesture first = Gesture.TAP;
        int firstIndex = 0;
        float firstX = x0;
        float firstY = y0;

        for (int i = 1; i < xs.length; i++) {
            if (!Float.isFinite(xs[i]) || !Float.isFinite(ys[i])) {
                return new Analysis(Gesture.TAP, 0);
            }
            float dx = xs[i] - x0;
            float dy = ys[i] - y0;
            // Distance is the larger of |dx| and |dy|, so a sample counts once either axis is a
            // full threshold away from the start.
            if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold) continue;
            // Negative x means leftward and wins a tie with y; negative y means upward and must
            // dominate strictly. A first move to the right or downward leaves first as TAP.
            if (dx < 0f && Math.abs(dx) >= Math.abs(dy)) {
                first = Gesture.LEFT;
                firstIndex = i;
                firstX = xs[i];
                firstY = ys[i];
            } else if (dy < 0f && Math.abs(dy) > Math.abs(dx)) {
                first = Gesture.UP;
                firstIndex = i;
                firstX = xs[i];
                firstY = ys[i];
            }
            break;
        }
        // Also reached when no sample ever passes the threshold.
        if (firstIndex == 0 || first == Gesture.TAP) {
            return new Analysis(Gesture.TAP, 0);
        }

        if (first == Gesture.LEFT) {
            for (int i = firstIndex + 1; i < xs.length; i++) {
                // The rise is measured from the LEFT point and needs a full threshold; only a
                // rightward or downward retreat of half a threshold stops the search, not further
                // leftward motion.
                if (ys[i] - firstY <= -threshold) {
                    return new Analysis(Gesture.LEFT_THEN_UP, i);
                }
                if (xs[i] - firstX >= threshold * 0.5f || ys[i] - firstY >= threshold * 0.5f) {
                    break;
                }
            }
            return new Analysis(Gesture.LEFT, firstIndex);
        }

        // UP / UP->UP.
        for (int i = firstIndex + 1; i < xs.length; i++) {
            // The rise is measured from the start point. With threshold 10 and y values 0, -12,
            // -20, the first UP is at index 1, and -20 <= -20 gives UP_THEN_UP at index 2; a value
            // of -19 there would stay UP.
            if (ys[i] - y0 <= -threshold * 2f) {
                return new Analysis(Gesture.UP_THEN_UP, i);
            }
            // Unlike the LEFT case, sideways drift of half a threshold in either x direction also
            // ends the search.
            if (ys[i] - firstY >= threshold * 0.5f
                    || Math.abs(xs[i] - firstX) >= threshold * 0.5f) {
                break;
            }
        }
        return new Analysis(Gesture.UP, firstIndex);
    }

    public static Gesture resolve(float[] xs, float[] ys, float threshold) {
        return analyze(xs, ys, threshold).gesture;
    }

    public static String output(WatchLayoutCanon.KeySpec key, Gesture gesture, int tapCount) {
        if (key == null) return "";
        // gesture must not be null, because switching on a null enum throws NullPointerException.
        switch (gesture) {
            case LEFT:
                if (!key.left.isEmpty()) return key.left;
                break;
            case UP:
                if (!key.up.isEmpty()) return key.up;
                break;
            // A two-stage swipe falls back to the string of its first stage when its own slot is
            // empty.
            case LEFT_THEN_UP:
                if (!key.leftThenUp.isEmpty()) return key.leftThenUp;
                if (!key.left.isEmpty()) return key.left;
                break;
            case UP_THEN_UP:
                if (!key.upThenUp.isEmpty()) return key.upThenUp;
                if (!key.up.isEmpty()) return key.up;
                break;
            default:
                break;
        }
        // Every tap, and any swipe whose slots are empty, ends here: a count of 3 or more prefers
        // tap3, then tap2, then base.
        if (tapCount >= 3 && !key.tap3.isEmpty()) return key.tap3;
        if (tapCount >= 2 && !key.tap2.isEmpty()) return key.tap2;
        return key.base;
    }
}
