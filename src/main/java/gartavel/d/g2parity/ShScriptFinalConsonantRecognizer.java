/*
 * Recognizes one drawn stroke as a final consonant. add buffers filtered points, and finish checks
 * point count and path length against the keyboard unit. It first tries a two-segment corner
 * shortcut and otherwise resamples the stroke to 48 evenly spaced points, scales it into a unit
 * box and compares it, forwards and reversed, with every template. A match is accepted only when
 * the best label is close enough and clearly ahead of the runner-up, and each failure returns a
 * rejected Result with a reason code.
 */
package gartavel.d.g2parity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Structural recognizer for directly drawn final consonants. */
public final class ShScriptFinalConsonantRecognizer {

    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING-R1-FINAL-STRUCTURAL";

    private static final class Sample {
        final float x;
        final float y;
        Sample(float x, float y) { this.x = x; this.y = y; }
    }

    /**
     * Outcome of finish: rejections carry an empty consonant and a Float.MAX_VALUE score, the
     * corner shortcut scores 0, and template matches carry their mean point distance.
     */
    public static final class Result {
        public final String consonant;
        public final boolean accepted;
        public final float score;
        public final String reason;
        Result(String consonant, boolean accepted, float score, String reason) {
            this.consonant = consonant;
            this.accepted = accepted;
            this.score = score;
            this.reason = reason == null ? "" : reason;
        }
    }

    /**
     * Capped at 512 points; later points are dropped without notice, so a very long stroke is
     * judged on its first part only.
     */
    private final ArrayList<Sample> points = new ArrayList<>();

    public void add(float x, float y) {
        // Non-finite coordinates are ignored, and a point within 0.5 of the previous one on both
        // axes is skipped so that segments are not near zero length.
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        if (!points.isEmpty()) {
            Sample p = points.get(points.size() - 1);
            if (Math.abs(p.x - x) < 0.5f && Math.abs(p.y - y) < 0.5f) return;
        }
        if (points.size() < 512) points.add(new Sample(x, y));
    }

    public Result finish(float width, float height, float unitPx) {
        if (points.size() < 3) return reject("TOO_FEW_POINTS");
        if (unitPx <= 0f || !Float.isFinite(unitPx)) return reject("INVALID_KEYBOARD_UNIT");
        // The path must be at least 0.6 keyboard units long; with a 108 px unit that is 64.8 px.
        if (pathLength(points) < ShScriptGeometryPolicy.px(unitPx, ShScriptGeometryPolicy.FINAL_PATH_MIN_U)) {
            return reject("TOO_SMALL_FOR_FINAL");
        }
        // The corner shortcut runs first on the raw points; a null return means no corner matched,
        // and template matching proceeds.
        Result holdCorner = classifyHoldCorner();
        if (holdCorner != null) return holdCorner;
        List<Sample> norm = normalize(resample(points, 48));
        if (norm.size() < 8) return reject("NORMALIZE_FAIL");

        // Keyed by label because several labels have two templates, so each label keeps only its
        // lowest score.
        Map<String, Float> best = new LinkedHashMap<>();
        for (Template tpl : templates()) {
            float score = distance(norm, normalize(resample(toPoints(tpl.coords), 48)));
            // Comparing against the reversed template makes the score independent of drawing
            // direction.
            float scoreRev = distance(norm, normalize(resample(reverse(toPoints(tpl.coords)), 48)));
            score = Math.min(score, scoreRev);
            Float prev = best.get(tpl.label);
            if (prev == null || score < prev) best.put(tpl.label, score);
        }
        String top = "";
        float topScore = Float.MAX_VALUE;
        float second = Float.MAX_VALUE;
        // Finds the lowest and second-lowest label scores; because the comparisons are strict, an
        // equal later score becomes second, and the margin check below then rejects the tie.
        for (Map.Entry<String, Float> e : best.entrySet()) {
            float s = e.getValue();
            if (s < topScore) {
                second = topScore;
                topScore = s;
                top = e.getKey();
            } else if (s < second) {
                second = s;
            }
        }
        // Scores are mean distances in the normalized frame, where the longer side is 1, so 0.24
        // is about a quarter of the glyph size.
        if (topScore > 0.24f) return reject("NO_CLOSE_FINAL_TEMPLATE");
        // The winner must lead by 0.025: a top score of 0.10 and a second of 0.12 differ by only
        // 0.02 and are rejected.
        if (second - topScore < 0.025f) return reject("FINAL_TEMPLATE_TIE");
        return new Result(top, true, topScore, "STRUCTURAL_TEMPLATE");
    }

    /** Two-segment corner: right then down gives ㄱ, down then right gives ㄴ. */
    private Result classifyHoldCorner() {
        // Exactly three vertices means two straight runs with one change of axis.
        ArrayList<Sample> simplified = simplifyByDominantDirection(points);
        if (simplified.size() != 3) return null;
        Sample a = simplified.get(0), b = simplified.get(1), c = simplified.get(2);
        float dx1 = b.x - a.x, dy1 = b.y - a.y;
        float dx2 = c.x - b.x, dy2 = c.y - b.y;
        char axis1 = Math.abs(dx1) > Math.abs(dy1) ? 'H' : 'V';
        char axis2 = Math.abs(dx2) > Math.abs(dy2) ? 'H' : 'V';
        if (axis1 == axis2) return null;
        // Both segments must move in the positive direction, right and down as the method comment
        // describes; any leftward or upward segment falls back to the templates.
        if (axis1 == 'H' && dx1 <= 0) return null;
        if (axis1 == 'V' && dy1 <= 0) return null;
        if (axis2 == 'H' && dx2 <= 0) return null;
        if (axis2 == 'V' && dy2 <= 0) return null;
        float horizontal = axis1 == 'H' ? hypot(dx1, dy1) : hypot(dx2, dy2);
        float vertical = axis1 == 'V' ? hypot(dx1, dy1) : hypot(dx2, dy2);
        if (horizontal <= 0f || vertical <= 0f) return null;
        float ratio = vertical / horizontal;
        // Only near-square corners qualify: horizontal 100 and vertical 110 give a ratio of 1.1
        // and pass, while vertical 130 gives 1.3 and is left to the templates.
        if (!ShScriptGeometryPolicy.inFinalCornerBand(ratio)) return null;
        if (axis1 == 'H' && axis2 == 'V') return new Result("\u3131", true, 0f, "MEDIAL_HOLD_CORNER");
        if (axis1 == 'V' && axis2 == 'H') return new Result("\u3134", true, 0f, "MEDIAL_HOLD_CORNER");
        return null;
    }

    /**
     * Reduces a path to its start, each point where the effective axis changes, and its end; any
     * segment classified as neither axis returns an empty list, which the corner check treats as
     * no match.
     */
    private static ArrayList<Sample> simplifyByDominantDirection(List<Sample> src) {
        ArrayList<Sample> out = new ArrayList<>();
        if (src.isEmpty()) return out;
        out.add(src.get(0));
        char axis = 0;
        for (int i = 1; i < src.size(); i++) {
            Sample a = src.get(i - 1), b = src.get(i);
            float dx = b.x - a.x, dy = b.y - a.y;
            if (Math.abs(dx) + Math.abs(dy) < 0.001f) continue;
            char seg = ShScriptGeometryPolicy.classifyEffectiveAxis(dx, dy, axis);
            if (seg == 'R') return new ArrayList<>();
            if (axis == 0) axis = seg;
            else if (seg != axis) {
                out.add(a);
                axis = seg;
            }
        }
        out.add(src.get(src.size() - 1));
        return out;
    }

    /**
     * Coordinates lie in a unit square, and the templates are rebuilt on every finish call; a
     * repeated label supplies an alternative shape or direction for the same consonant.
     */
    private static List<Template> templates() {
        return Arrays.asList(
                t("\u3137", p(0,0, 1,0, 1,1, 0,1)),
                t("\u3139", p(0,0, 1,0, 1,0.33f, 0.2f,0.33f, 0.2f,0.66f, 1,0.66f, 1,1, 0,1)),
                t("\u3141", p(0,0, 1,0, 1,1, 0,1, 0,0)),
                t("\u3142", p(0,0, 1,0, 1,1, 0,1, 0,0, 0,0.5f, 1,0.5f)),
                t("\u3145", p(0,1, 0.5f,0, 1,1)),
                t("\u3147", circle(false)),
                t("\u3147", circle(true)),
                t("\u3148", p(0,0, 1,0, 0.5f,0, 0,1, 0.5f,0, 1,1)),
                t("\u314a", p(0.2f,0, 0.8f,0, 0.5f,0.25f, 0,0.25f, 1,0.25f, 0.5f,0.25f, 0,1, 0.5f,0.25f, 1,1)),
                t("\u314b", p(0,0, 1,0, 1,1, 1,0.5f, 0.25f,0.5f)),
                t("\u314c", p(0,0, 1,0, 1,1, 0,1, 0,0.5f, 1,0.5f)),
                t("\u314d", p(0,0.2f, 1,0.2f, 1,0.8f, 0,0.8f, 0,0.2f, 0.5f,0.2f, 0.5f,0.8f)),
                t("\u314e", p(0.25f,0, 0.75f,0, 0.5f,0, 0.5f,0.25f,
                        1,0.25f, 0.5f,0.25f,
                        0.85f,0.55f, 0.85f,0.9f, 0.5f,1, 0.15f,0.9f,
                        0.15f,0.55f, 0.5f,0.45f, 0.85f,0.55f)),
                t("\u3148", p(0.1f,0.15f, 0.9f,0.15f, 0.5f,0.15f, 0.1f,1, 0.5f,0.15f, 0.9f,1)),
                t("\u314a", p(0.35f,0, 0.65f,0, 0.5f,0.2f, 0.1f,0.25f, 0.9f,0.25f,
                        0.5f,0.25f, 0.1f,1, 0.5f,0.25f, 0.9f,1))
        );
    }

    private static Template t(String label, float[][] coords) { return new Template(label, coords); }
    private static float[][] p(float... v) {
        float[][] out = new float[v.length / 2][2];
        for (int i = 0; i < out.length; i++) {
            out[i][0] = v[i * 2];
            out[i][1] = v[i * 2 + 1];
        }
        return out;
    }
    private static float[][] circle(boolean reverse) {
        // Seventeen points span angles 0 to 2π, so the first and last points coincide and the loop
        // closes; reverse walks the same circle the other way.
        int n = 17;
        float[][] out = new float[n][2];
        for (int i = 0; i < n; i++) {
            int k = reverse ? n - 1 - i : i;
            double a = Math.PI * 2.0 * k / (n - 1);
            out[i][0] = (float) (0.5 + Math.cos(a) * 0.5);
            out[i][1] = (float) (0.5 + Math.sin(a) * 0.5);
        }
        return out;
    }

    private static ArrayList<Sample> toPoints(float[][] xy) {
        ArrayList<Sample> r = new ArrayList<>();
        for (float[] q : xy) r.add(new Sample(q[0], q[1]));
        return r;
    }
    private static ArrayList<Sample> reverse(List<Sample> src) {
        ArrayList<Sample> r = new ArrayList<>();
        for (int i = src.size() - 1; i >= 0; i--) r.add(src.get(i));
        return r;
    }

    /**
     * Places n points at equal arc-length spacing: a total length of 47 with n = 48 gives a step
     * of 1. carried holds the distance walked since the last emitted point, and each emitted point
     * becomes the new start of the remaining segment.
     */
    private static ArrayList<Sample> resample(List<Sample> src, int n) {
        ArrayList<Sample> out = new ArrayList<>();
        if (src.isEmpty()) return out;
        float total = pathLength(src);
        // A zero-length path is copied unchanged, so in that case the result keeps the source
        // count rather than n.
        if (total <= 0f) {
            out.addAll(src);
            return out;
        }
        float step = total / (n - 1);
        float carried = 0f;
        out.add(src.get(0));
        Sample prev = src.get(0);
        for (int i = 1; i < src.size() && out.size() < n; i++) {
            Sample cur = src.get(i);
            float seg = hypot(cur.x - prev.x, cur.y - prev.y);
            while (seg > 0f && carried + seg >= step && out.size() < n) {
                float f = (step - carried) / seg;
                Sample q = new Sample(prev.x + (cur.x - prev.x) * f, prev.y + (cur.y - prev.y) * f);
                out.add(q);
                prev = q;
                seg = hypot(cur.x - prev.x, cur.y - prev.y);
                carried = 0f;
            }
            carried += seg;
            prev = cur;
        }
        while (out.size() < n) out.add(src.get(src.size() - 1));
        return out;
    }

    /**
     * Centers the bounding box on the origin and divides by its longer side, which keeps the
     * aspect ratio: a 200 by 100 box maps to x in -0.5..0.5 and y in -0.25..0.25.
     */
    private static ArrayList<Sample> normalize(List<Sample> src) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Sample p : src) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        float scale = Math.max(maxX - minX, maxY - minY);
        if (scale < 0.000001f) scale = 1f;
        ArrayList<Sample> out = new ArrayList<>();
        float cx = (minX + maxX) * 0.5f;
        float cy = (minY + maxY) * 0.5f;
        for (Sample p : src) out.add(new Sample((p.x - cx) / scale, (p.y - cy) / scale));
        return out;
    }

    /**
     * Mean distance between points with the same index, which assumes both lists were resampled to
     * the same count; an empty pair of lists scores Float.MAX_VALUE.
     */
    private static float distance(List<Sample> a, List<Sample> b) {
        int n = Math.min(a.size(), b.size());
        float sum = 0f;
        for (int i = 0; i < n; i++) {
            sum += hypot(a.get(i).x - b.get(i).x, a.get(i).y - b.get(i).y);
        }
        return n == 0 ? Float.MAX_VALUE : sum / n;
    }

    private static float pathLength(List<Sample> p) {
        float s = 0f;
        for (int i = 1; i < p.size(); i++) s += hypot(p.get(i).x - p.get(i - 1).x, p.get(i).y - p.get(i - 1).y);
        return s;
    }
    private static float hypot(float x, float y) { return (float) Math.sqrt(x * x + y * y); }
    private static Result reject(String reason) { return new Result("", false, Float.MAX_VALUE, reason); }

    private static final class Template {
        final String label; final float[][] coords;
        Template(String label, float[][] coords) { this.label = label; this.coords = coords; }
    }
}
