/*
 * Turns one recorded stroke into an ordered list of vowel tokens. add buffers filtered points, and
 * finish converts the unit thresholds to pixels. buildRawGroups cuts the path into groups at
 * confirmed 'U' or 'L' motions, buildGroups splits a group further after two classifiable
 * effective runs, and classifyGroup maps each group to a token. A single unresolved group turns
 * the whole result into a hold.
 */
package gartavel.d.g2parity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vowel recognizer for the direct Korean keyboard.
 *
 * <p>One continuous stroke is decomposed into ordered H/V runs. A confirmed
 * return motion closes the current group. Each group is classified as a single
 * long stroke (ㅡ/ㅣ), a short auxiliary stroke, or an ordered pair of
 * orthogonal runs (ㅏ, ㅗ, ㅓ, ㅜ).</p>
 */
public final class ShScriptGestureRecognizer {

    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING2-R0-2-GESTURE-RECOGNIZER";

    public static final String AUX_H = "AUX_H";
    public static final String AUX_V = "AUX_V";

    private static final class Point {
        final float x;
        final float y;
        Point(float x, float y) { this.x = x; this.y = y; }
    }

    /** Consecutive points collapsed to the dominant effective axis. */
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

    /** One vowel group: H and V may appear in either order. */
    private static final class Group {
        final ArrayList<Run> runs = new ArrayList<>();
    }

    /**
     * signals is copied into an unmodifiable list; accepted() needs at least one signal and no
     * ambiguity, which hold results never meet.
     */
    public static final class Result {
        public final List<String> signals;
        public final boolean ambiguous;
        public final String reason;

        Result(List<String> signals, boolean ambiguous, String reason) {
            this.signals = Collections.unmodifiableList(new ArrayList<>(signals));
            this.ambiguous = ambiguous;
            this.reason = reason == null ? "" : reason;
        }

        public boolean accepted() {
            return !signals.isEmpty() && !ambiguous;
        }
    }

    private final ArrayList<Point> points = new ArrayList<>();

    public void add(float x, float y) {
        // Non-finite points, and points within 0.5 of the previous one on both axes, are skipped;
        // at most 512 points are kept.
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        if (!points.isEmpty()) {
            Point p = points.get(points.size() - 1);
            if (Math.abs(p.x - x) < 0.5f && Math.abs(p.y - y) < 0.5f) return;
        }
        if (points.size() < 512) points.add(new Point(x, y));
    }

    public Result finish(float width, float height, float unitPx) {
        if (points.size() < 2) return hold("TOO_FEW_POINTS");
        if (unitPx <= 0f || !Float.isFinite(unitPx)) return hold("INVALID_KEYBOARD_UNIT");
        // With a 108 px unit, runs count as effective from 16.2 px and as independent long strokes
        // from 64.8 px.
        float minEffective = ShScriptGeometryPolicy.px(unitPx, ShScriptGeometryPolicy.EFFECTIVE_RUN_MIN_U);
        float independent = ShScriptGeometryPolicy.px(unitPx, ShScriptGeometryPolicy.INDEPENDENT_STRAIGHT_MIN_U);
        ArrayList<Group> groups = buildGroups(minEffective, independent);
        if (groups.isEmpty()) return hold("NO_EFFECTIVE_RUN");

        ArrayList<String> out = new ArrayList<>();
        for (Group group : groups) {
            String token = classifyGroup(group, minEffective, independent);
            if (token == null) return hold("UNRESOLVED_GROUP");
            out.add(token);
        }
        return new Result(out, false, "SPEC_R3_DIRECTION_ORDER_SECTORS_VOID_RETURN_FINAL_R1B");
    }

    /**
     * Walks consecutive segments: 'U' and 'L' segments never join a run but add to returnTravel,
     * and any other non-axis motion is dropped.
     */
    private ArrayList<Group> buildRawGroups(float minEffective) {
        ArrayList<Group> groups = new ArrayList<>();
        Group current = new Group();
        Point prev = points.get(0);
        float returnTravel = 0f;
        boolean returnConfirmed = false;
        Run last = null;
        for (int i = 1; i < points.size(); i++) {
            Point p = points.get(i);
            float dx = p.x - prev.x;
            float dy = p.y - prev.y;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            prev = p;
            if (d < 0.001f) continue;

            last = current.runs.isEmpty() ? null : current.runs.get(current.runs.size() - 1);
            char axis = ShScriptGeometryPolicy.classifyMotion(dx, dy, last == null ? 0 : last.axis);
            if (axis == 'U' || axis == 'L') {
                // Travel adds up over consecutive return segments: with minEffective at 16.2,
                // segments of 10 and 8 confirm the return on the second one.
                returnTravel += d;
                if (returnTravel >= minEffective) {
                    // A confirmed return closes a non-empty group once per return.
                    if (returnConfirmed || current.runs.isEmpty()) {
                        last = null;
                    } else {
                        groups.add(current);
                        current = new Group();
                        last = null;
                    }
                    returnConfirmed = true;
                }
                continue;
            }
            // Any non-return segment resets the return state, so two separate returns can each
            // close a group.
            returnTravel = 0f;
            returnConfirmed = false;
            if (axis != 'H' && axis != 'V') {
                last = null;
                continue;
            }

            Run tail = current.runs.isEmpty() ? null : current.runs.get(current.runs.size() - 1);
            // Same-axis segments extend the tail whatever their direction, so a brief cross-axis
            // wobble leaves the stretches on either side as separate runs; short runs are filtered
            // out later in classifyGroup.
            if (tail != null && tail.axis == axis) {
                tail.length += d;
            } else {
                current.runs.add(new Run(axis, 1, d));
            }
        }
        if (!current.runs.isEmpty()) groups.add(current);
        return groups;
    }

    /**
     * Splits raw groups so that a new effective run starts a new group once the
     * current group already holds two effective runs that classify.
     */
    private ArrayList<Group> buildGroups(float minEffective, float independent) {
        ArrayList<Group> raw = buildRawGroups(minEffective);
        ArrayList<Group> out = new ArrayList<>();
        for (Group source : raw) {
            Group current = new Group();
            for (Run r : source.runs) {
                // Example: for raw runs V60, H40, V50, the V60 and H40 form a classifiable pair,
                // so the effective V50 opens a new group and two tokens result.
                if (atLeast(r.length, minEffective)
                        && hasTwoEffectiveRuns(current, minEffective)
                        && classifyGroup(current, minEffective, independent) != null) {
                    out.add(current);
                    current = new Group();
                }
                current.runs.add(copyRun(r));
            }
            if (!current.runs.isEmpty()) out.add(current);
        }
        return out;
    }

    private boolean hasTwoEffectiveRuns(Group g, float minEffective) {
        int count = 0;
        for (Run r : g.runs) if (atLeast(r.length, minEffective)) count++;
        return count == 2;
    }

    private Run copyRun(Run r) {
        return new Run(r.axis, r.sign, r.length);
    }

    /**
     * Only runs reaching minEffective count. One run gives ㅡ or ㅣ when it reaches the independent
     * length and an auxiliary signal otherwise, while three or more runs, or two on the same axis,
     * leave the group unresolved.
     */
    private String classifyGroup(Group g, float minEffective, float independent) {
        ArrayList<Run> runs = new ArrayList<>();
        for (Run r : g.runs) if (atLeast(r.length, minEffective)) runs.add(r);
        if (runs.isEmpty()) return null;
        if (runs.size() == 1) {
            Run r = runs.get(0);
            if (atLeast(r.length, independent)) return (r.axis == 'H') ? "ㅡ" : "ㅣ";
            return (r.axis == 'H') ? AUX_H : AUX_V;
        }
        if (runs.size() != 2) return null;
        Run a = runs.get(0), b = runs.get(1);
        if (a.axis == b.axis) return null;
        float vertical = (a.axis == 'V') ? a.length : b.length;
        float horizontal = (a.axis == 'H') ? a.length : b.length;
        if (!atLeast(vertical, minEffective) || !atLeast(horizontal, minEffective)) return null;
        // Run order picks the pair, the vertical/horizontal ratio picks the vowel.
        float ratio = vertical / horizontal;
        // V 80 then H 40 gives a ratio of 2 and ㅏ, and V 30 then H 60 gives 0.5 and ㅗ; a ratio of
        // exactly 1 picks the first option.
        if (a.axis == 'V' && b.axis == 'H') {
            return (ratio >= 1.0f) ? "ㅏ" : "ㅗ";
        }
        if (a.axis == 'H' && b.axis == 'V') {
            return (ratio >= 1.0f) ? "ㅓ" : "ㅜ";
        }
        return null;
    }

    private static boolean atLeast(float value, float threshold) {
        // The tolerance is the larger of 0.001 and 0.01% of the threshold: for 64.8 it is 0.00648,
        // so a value of 64.795 still counts.
        float epsilon = Math.max(0.001f, Math.abs(threshold) * 0.0001f);
        return value + epsilon >= threshold;
    }

    /**
     * A hold has no signals and is marked ambiguous, so accepted() is false.
     */
    private Result hold(String reason) {
        return new Result(Collections.<String>emptyList(), true, reason);
    }
}
