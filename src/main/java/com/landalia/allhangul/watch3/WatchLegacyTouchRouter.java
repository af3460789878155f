/*
 * Tracks one touch on a single key and turns it into preview text that the caller applies as
 * replacements. down starts a gesture and counts quick repeat taps. move re-resolves the growing
 * point trail through WatchGestureResolver and swaps the preview once a direction appears. up
 * settles the final output and returns the trail. The preview, tap count and last tap-up time
 * persist between touches, so calls must come as down, any moves, then up or cancel.
 */
package com.landalia.allhangul.watch3;

import java.util.ArrayList;

/**
 * Stateful touch router for a legacy watch key: tap previews, multi-tap cycling
 * and in-gesture correction of the previewed output.
 */
public final class WatchLegacyTouchRouter {
    /**
     * previous is the text to replace with next; down leaves it empty when it starts a fresh tap
     * run.
     */
    public static final class Change {
        public final String previous;
        public final String next;

        Change(String previous, String next) {
            this.previous = previous;
            this.next = next;
        }

        public boolean hasChange() {
            return next != null && !next.equals(previous);
        }
    }

    public static final class End {
        public final Change correction;
        public final int medialFrom;
        public final float[] x;
        public final float[] y;
        public final WatchGestureResolver.Gesture gesture;

        End(Change correction, int medialFrom, float[] x, float[] y,
            WatchGestureResolver.Gesture gesture) {
            this.correction = correction;
            this.medialFrom = medialFrom;
            this.x = x;
            this.y = y;
            this.gesture = gesture;
        }
    }

    private final WatchLayoutCanon.KeySpec key;
    private final ArrayList<Float> x = new ArrayList<>();
    private final ArrayList<Float> y = new ArrayList<>();
    private String preview = "";
    private float threshold;
    private int taps = 0;
    /**
     * Time of the last clean tap release; 0 means no tap run can be continued.
     */
    private long lastTapUp = 0L;
    private boolean active = false;
    /**
     * Set once any move resolves to a non-tap gesture during the current touch.
     */
    private boolean changedDirection = false;

    public WatchLegacyTouchRouter(WatchLayoutCanon.KeySpec key) {
        this.key = key;
    }

    public Change down(float px, float py, float pxThreshold, long whenMs, long multiTapMs) {
        this.x.clear();
        this.y.clear();
        this.x.add(px);
        this.y.add(py);
        this.active = true;
        this.changedDirection = false;
        this.threshold = Math.max(1f, pxThreshold);
        String prior = preview;
        // Continues the run only when the down lands within multiTapMs of the last clean tap
        // release and fewer than three taps are counted. For example, with multiTapMs 300 and an
        // up at 1000, a down at 1250 raises taps from 1 to 2. A fourth quick tap, or a down at
        // 1400, restarts the count at 1.
        if (lastTapUp > 0L && whenMs >= lastTapUp
                && (whenMs - lastTapUp) <= multiTapMs && taps < 3) {
            taps++;
        } else {
            taps = 1;
        }
        preview = WatchGestureResolver.output(key, WatchGestureResolver.Gesture.TAP, taps);
        // On a repeat tap the prior preview is returned as previous, so the caller replaces the
        // earlier tap's output; on a first tap previous is empty.
        return new Change(taps > 1 ? prior : "", preview);
    }

    public Change move(float px, float py) {
        if (!active) {
            return new Change(preview, preview);
        }
        x.add(px);
        y.add(py);
        WatchGestureResolver.Analysis a = resolved();
        String next = WatchGestureResolver.output(key, a.gesture, 1);
        // A trail still read as a tap keeps the current preview, including a directional one
        // already shown.
        if (a.gesture == WatchGestureResolver.Gesture.TAP) {
            return new Change(preview, preview);
        }
        changedDirection = true;
        if (preview.equals(next)) {
            return new Change(preview, preview);
        }
        String previous = preview;
        preview = next;
        return new Change(previous, preview);
    }

    public End up(float px, float py, long whenMs) {
        if (!active) {
            return new End(new Change("", ""), 0, new float[0], new float[0],
                WatchGestureResolver.Gesture.TAP);
        }
        x.add(px);
        y.add(py);
        WatchGestureResolver.Analysis a = resolved();
        String next = WatchGestureResolver.output(key, a.gesture,
            a.gesture == WatchGestureResolver.Gesture.TAP ? taps : 1);
        // A swipe that drifts back into tap range keeps its directional preview instead of
        // reverting to the tap output.
        if (a.gesture == WatchGestureResolver.Gesture.TAP && changedDirection) {
            next = preview;
        }
        Change correction = new Change(preview, next);
        preview = next;
        active = false;
        // Only a clean tap can chain into the next down; any directional release ends the run.
        if (a.gesture == WatchGestureResolver.Gesture.TAP && !changedDirection) {
            lastTapUp = whenMs;
        } else {
            lastTapUp = 0L;
            taps = 0;
        }
        return new End(correction, a.consumedIndex, toArray(x), toArray(y), a.gesture);
    }

    /**
     * Drops the trail and ends any tap run, but leaves preview as it is.
     */
    public void cancel() {
        active = false;
        lastTapUp = 0L;
        taps = 0;
        changedDirection = false;
        x.clear();
        y.clear();
    }

    /**
     * Downgrades UP_THEN_UP to UP, keeping consumedIndex, when the key defines no UP_THEN_UP
     * output.
     */
    private WatchGestureResolver.Analysis resolved() {
        WatchGestureResolver.Analysis a = WatchGestureResolver.analyze(toArray(x),
            toArray(y), threshold);
        if (a.gesture == WatchGestureResolver.Gesture.UP_THEN_UP
                && key.upThenUp.isEmpty()) {
            return new WatchGestureResolver.Analysis(
                WatchGestureResolver.Gesture.UP, a.consumedIndex);
        }
        return a;
    }

    private static float[] toArray(ArrayList<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }
}
