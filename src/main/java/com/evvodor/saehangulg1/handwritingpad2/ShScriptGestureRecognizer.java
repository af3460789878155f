/*
 * Turns one touch stroke into vowel signals. add collects deduplicated points, and finish derives
 * a return threshold and two strict lengths from the keyboard unit. finish then splits the points
 * into groups of horizontal and vertical runs, first with buildRawGroups and then with
 * buildGroups, and names each group with classifyGroup. One unresolved group turns the whole
 * stroke into a hold result with no signals. Otherwise the signals come back in stroke order, plus
 * topology and run lengths when the stroke formed a single two-run group.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Strict local recognizer for sammoeum geometry.
 *
 * A stroke is split into horizontal and vertical runs; groups of one or two
 * effective runs are classified into vowel signals. Single runs shorter than
 * the independent length become AUX_H or AUX_V.
 */
public final class ShScriptGestureRecognizer {

    public static final String BUILD_ID =
            "GARTAVEL-G2-SAMMOEUM-HANDWRITING2-R0-2-GESTURE-RECOGNIZER";
    /**
     * These signals are for a single effective run that reaches the threshold but not the strict
     * length for its axis; ShScriptMedialDecoder applies them to a neighbouring vowel.
     */
    public static final String AUX_H = "AUX_H";
    public static final String AUX_V = "AUX_V";

    /**
     * Stroke samples in arrival order, capped at 512 by add.
     */
    private final ArrayList<Point> points = new ArrayList<Point>();

    public void add(float x, float y) {
        // Non-finite coordinates are dropped so that later length sums stay finite.
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        if (!points.isEmpty()) {
            Point previous = points.get(points.size() - 1);
            // A point within half a pixel of the previous one on both axes adds nothing: after
            // (10,10), the point (10.3,10.4) is skipped but (10.3,11) is kept.
            if (Math.abs(previous.x - x) < 0.5f && Math.abs(previous.y - y) < 0.5f) return;
        }
        // Past 512 points, further samples are ignored, so finish never sees the tail of a very
        // long stroke.
        if (points.size() < 512) points.add(new Point(x, y));
    }

    public Result finish(float width, float height, float unitPx) {
        // Fewer than two points give no segment to measure.
        if (points.size() < 2) return hold("TOO_FEW_POINTS");
        if (unitPx <= 0f || !Float.isFinite(unitPx)) return hold("INVALID_KEYBOARD_UNIT");
        // All three lengths scale with unitPx. threshold is the minimum for a run to count and for
        // a return motion to split groups. The strict lengths decide whether a lone run is a full
        // ㅡ or ㅣ rather than AUX_H or AUX_V.
        float threshold = ShScriptGeometryPolicy.px(unitPx, 0.15f);
        float strictHorizontal = ShScriptGeometryPolicy.px(unitPx, 0.6f);
        float strictVertical = ShScriptGeometryPolicy.px(unitPx, 0.75f);
        ArrayList<Group> groups = buildGroups(threshold, strictHorizontal, strictVertical);
        if (groups.isEmpty()) return hold("NO_EFFECTIVE_RUN");
        ArrayList<String> accepted = new ArrayList<String>();
        for (Group group : groups) {
            String signal = classifyGroup(group, threshold, strictHorizontal, strictVertical);
            // A single unresolved group rejects the whole stroke instead of returning a partial
            // list.
            if (signal == null) return hold("UNRESOLVED_GROUP");
            accepted.add(signal);
        }
        String topology = "";
        float firstRun = 0f;
        float secondRun = 0f;
        // Topology is filled only when the stroke formed one group with exactly two effective
        // runs. For example, vertical 90 px then horizontal 40 px with unitPx 100 gives "VH", 0.9
        // and 0.4. Otherwise topology stays empty and both lengths stay zero.
        if (groups.size() == 1) {
            ArrayList<Run> effective = effectiveRuns(groups.get(0), threshold);
            if (effective.size() == 2) {
                char[] axes = new char[] { effective.get(0).axis, effective.get(1).axis };
                topology = new String(axes);
                firstRun = effective.get(0).length / unitPx;
                secondRun = effective.get(1).length / unitPx;
            }
        }
        return new Result(accepted, false,
                "SPEC_R3_DIRECTION_ORDER_SECTORS_VOID_RETURN_FINAL_R1B",
                topology, firstRun, secondRun);
    }

    /**
     * Scans the raw points into runs. A return motion ('U' or 'L') that
     * travels at least the threshold closes the current group once; any
     * ordinary motion resets the return tracking.
     */
    private ArrayList<Group> buildRawGroups(float threshold) {
        ArrayList<Group> out = new ArrayList<Group>();
        Group current = new Group();
        Run last = null;
        Point prev = points.get(0);
        // reverseDistance sums consecutive return segments, and transitionConfirmed stops one long
        // return motion from closing more than one group.
        float reverseDistance = 0f;
        boolean transitionConfirmed = false;
        for (int i = 1; i < points.size(); i++) {
            Point next = points.get(i);
            float dx = next.x - prev.x;
            float dy = next.y - prev.y;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            prev = next;
            // Repeated points give zero-length segments that have no direction.
            if (length < 0.001f) continue;
            // previousAxis is the axis of the current group's last run, or 0 when the group is
            // empty, so classifyMotion can judge the new segment against it.
            if (!current.runs.isEmpty()) last = current.runs.get(current.runs.size() - 1);
            char previousAxis = last == null ? 0 : last.axis;
            char axis = ShScriptGeometryPolicy.classifyMotion(dx, dy, previousAxis);
            if (axis == 'U' || axis == 'L') {
                reverseDistance += length;
                if (reverseDistance >= threshold) {
                    // An empty group is never emitted, so a stroke that starts with a return
                    // motion creates no empty group.
                    if (!transitionConfirmed && !current.runs.isEmpty()) {
                        out.add(current);
                        current = new Group();
                    }
                    transitionConfirmed = true;
                }
                last = null;
                continue;
            }
            // Any other motion ends the return. With a threshold of 15, a 10 px backtrack followed
            // by a forward move neither splits the group nor carries its 10 px into the next
            // backtrack.
            reverseDistance = 0f;
            transitionConfirmed = false;
            // A motion classified as anything other than H, V, U or L adds no run, though it has
            // already reset the return tracking above.
            if (axis == 'H' || axis == 'V') {
                Run currentLast = current.runs.isEmpty() ? null : current.runs.get(current.runs.size() - 1);
                // Consecutive segments on the same axis merge into one run, even across a short
                // return that did not split the group, so jitter does not fragment a line.
                if (currentLast != null && currentLast.axis == axis) currentLast.length += length;
                else current.runs.add(new Run(axis, 1, length));
            }
            last = null;
        }
        if (!current.runs.isEmpty()) out.add(current);
        return out;
    }

    private ArrayList<Group> buildGroups(float threshold, float strictHorizontal, float strictVertical) {
        // Raw groups are never merged; buildGroups only splits them further.
        ArrayList<Group> raw = buildRawGroups(threshold);
        // A new effective run closes a group that already holds a classifiable pair.
        ArrayList<Group> out = new ArrayList<Group>();
        for (Group source : raw) {
            Group current = new Group();
            // With a threshold of 15, the runs V 80, H 50, V 70 become [V 80, H 50], which
            // classifies as ㅏ, and [V 70]. Runs below the threshold are appended without splitting
            // and are later ignored by effectiveRuns.
            for (Run run : source.runs) {
                if (atLeast(run.length, threshold)
                        && hasTwoEffectiveRuns(current, threshold)
                        && classifyGroup(current, threshold, strictHorizontal, strictVertical) != null) {
                    out.add(current);
                    current = new Group();
                }
                // Runs are copied so that output groups do not share the mutable Run objects of
                // the raw groups.
                current.runs.add(copyRun(run));
            }
            if (!current.runs.isEmpty()) out.add(current);
        }
        return out;
    }

    private boolean hasTwoEffectiveRuns(Group group, float threshold) {
        int count = 0;
        // Short runs are not counted, so H 50, V 5, H 40 counts as two.
        for (Run run : group.runs) if (atLeast(run.length, threshold)) count++;
        return count == 2;
    }

    private Run copyRun(Run run) {
        return new Run(run.axis, run.sign, run.length);
    }

    private String classifyGroup(
            Group group,
            float threshold,
            float strictHorizontal,
            float strictVertical) {
        // Only runs that reach the threshold take part, so short wobbles between strokes do not
        // change the result.
        ArrayList<Run> runs = effectiveRuns(group, threshold);
        if (runs.isEmpty()) return null;
        if (runs.size() == 1) {
            Run run = runs.get(0);
            // A lone run is measured against its own axis: horizontal uses the 0.6 factor and
            // vertical uses the 0.75 factor.
            float strictMinimum = run.axis == 'H' ? strictHorizontal : strictVertical;
            if (atLeast(run.length, strictMinimum)) return run.axis == 'H' ? "ㅡ" : "ㅣ";
            return run.axis == 'H' ? AUX_H : AUX_V;
        }
        // Three or more effective runs, or two on the same axis, leave the group unresolved.
        if (runs.size() != 2) return null;
        Run first = runs.get(0);
        Run second = runs.get(1);
        if (first.axis == second.axis) return null;
        float vLength = first.axis == 'V' ? first.length : second.length;
        float hLength = first.axis == 'H' ? first.length : second.length;
        if (!atLeast(vLength, threshold) || !atLeast(hLength, threshold)) return null;
        // ratio is vertical over horizontal. V 90 then H 40 gives 2.25 and so ㅏ; V 30 then H 60
        // gives 0.5 and so ㅗ; H 60 then V 30 gives ㅜ. A ratio of exactly 1 counts as
        // vertical-dominant.
        float ratio = vLength / hLength;
        if (first.axis == 'V' && second.axis == 'H') return ratio >= 1f ? "ㅏ" : "ㅗ";
        if (first.axis == 'H' && second.axis == 'V') return ratio >= 1f ? "ㅓ" : "ㅜ";
        return null;
    }

    private ArrayList<Run> effectiveRuns(Group group, float threshold) {
        ArrayList<Run> out = new ArrayList<Run>();
        for (Run run : group.runs) if (atLeast(run.length, threshold)) out.add(run);
        return out;
    }

    private static boolean atLeast(float value, float threshold) {
        // The tolerance is the larger of 0.001 and a ten-thousandth of the threshold, which
        // absorbs float rounding: with a threshold of 15, the value 14.999 still counts.
        float epsilon = Math.max(0.001f, Math.abs(threshold) * 0.0001f);
        return value + epsilon >= threshold;
    }

    private Result hold(String reason) {
        // Hold results carry no signals and are marked ambiguous, so accepted() is false for them.
        return new Result(Collections.<String>emptyList(), true, reason);
    }

    private static final class Point {
        final float x;
        final float y;
        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A horizontal or vertical run whose length grows while buildRawGroups merges segments. Every
     * Run created in this class has sign 1.
     */
    private static final class Run {
        final char axis;
        final int sign;
        float length;
        Run(char axis, int sign, float length) {
            this.axis = axis;
            this.sign = sign;
            this.length = length;
        }
    }

    /**
     * Runs in stroke order, including any that fall below the threshold.
     */
    private static final class Group {
        final ArrayList<Run> runs = new ArrayList<Run>();
    }

    public static final class Result {
        /** Gesture-side primitive signals in arrival order. */
        public final List<String> signals;
        /**
         * True only for results built by hold.
         */
        public final boolean ambiguous;
        public final String reason;
        /**
         * topology holds the axis letters of the two effective runs, and the two lengths are in
         * keyboard units.
         */
        public final String topology;
        public final float firstRunU;
        public final float secondRunU;

        Result(List<String> signals, boolean ambiguous, String reason) {
            this(signals, ambiguous, reason, "", 0f, 0f);
        }

        Result(
                List<String> signals,
                boolean ambiguous,
                String reason,
                String topology,
                float firstRunU,
                float secondRunU) {
            // The signals are copied into an unmodifiable list, so later changes to the caller's
            // list do not reach the result.
            this.signals = Collections.unmodifiableList(new ArrayList<String>(signals));
            this.ambiguous = ambiguous;
            this.reason = reason == null ? "" : reason;
            this.topology = topology == null ? "" : topology;
            this.firstRunU = firstRunU;
            this.secondRunU = secondRunU;
        }

        public boolean accepted() { return !signals.isEmpty() && !ambiguous; }
    }
}
