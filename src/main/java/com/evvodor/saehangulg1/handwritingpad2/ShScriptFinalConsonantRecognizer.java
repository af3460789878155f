/*
 * Collects one stroke through add and classifies it in finish as a final consonant, or rejects it
 * with a reason code. finish first applies size checks. It then tries the corner rule, which
 * splits the stroke into axis runs and accepts ㄱ or ㄴ for exactly two perpendicular forward runs
 * of similar length. Otherwise the stroke and every template are resampled to 48 points, centred
 * and scaled by their larger side, and compared index by index with each template drawn in both
 * directions. The best consonant must be close enough and must clearly beat the runner-up.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Structural final consonant recognizer.
 *
 * A single stroke is first checked against the hold-corner rule (ㄱ / ㄴ) and then
 * matched against normalized consonant templates in both drawing directions.
 *
 * If a drawing is ambiguous or unsupported, the caller gets reject().
 */
public final class ShScriptFinalConsonantRecognizer {
    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING-R1-FINAL-STRUCTURAL";

    /**
     * Both the stroke and the templates get this many points, so distance can pair points by
     * index.
     */
    private static final int RESAMPLE_COUNT = 48;
    /**
     * Upper bound on the mean point distance in normalized space, where the larger bounding side
     * is 1; a best score above it is rejected.
     */
    private static final float MAX_ACCEPT_SCORE = 0.24F;
    /**
     * The runner-up must exceed the best by at least this much; for example best 0.10 and second
     * 0.12 give a gap of 0.02, which is rejected as a tie.
     */
    private static final float MIN_MARGIN = 0.025F;

    /**
     * Raw stroke samples in the order they were added, capped at 512.
     */
    private final ArrayList<Point> points = new ArrayList<>();

    /**
     * Skips non-finite input and any point within 0.5 of the last one on both axes, so (10,10)
     * followed by (10.3,10.4) stores only the first; after 512 points, new ones are dropped.
     */
    public void add(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        if (!points.isEmpty()) {
            Point last = points.get(points.size() - 1);
            if (Math.abs(last.x - x) < 0.5F && Math.abs(last.y - y) < 0.5F) return;
        }
        if (points.size() < 512) points.add(new Point(x, y));
    }

    /**
     * The path must be at least 0.6 keyboard units long in pixels; for example unitPx 40 needs 24
     * px. width and height do not affect the result.
     */
    public Result finish(float width, float height, float unitPx) {
        if (points.size() < 3) return reject("TOO_FEW_POINTS");
        if (unitPx <= 0F || !Float.isFinite(unitPx)) return reject("INVALID_KEYBOARD_UNIT");
        float pathLen = pathLength(points);
        if (pathLen < ShScriptGeometryPolicy.px(unitPx, ShScriptGeometryPolicy.FINAL_PATH_MIN_U)) return reject("TOO_SMALL_FOR_FINAL");

        // Medial keyboard hold corners: same stroke changes between horizontal and vertical.
        // ㄱ = horizontal then down.  ㄴ = vertical then horizontal.
        Result holdCorner = classifyHoldCorner();
        if (holdCorner != null) return holdCorner;

        // Resampling comes before normalizing. The size check catches resample returning the raw
        // points unchanged, which it does for a zero-length path.
        List<Point> input = normalize(resample(points, RESAMPLE_COUNT));
        if (input.size() < 8) return reject("NORMALIZE_FAIL");

        List<Template> templates = templates();
        // One consonant can have several templates and is tried in both stroke directions.
        // Keep the best distance per consonant here so `score` remains comparable with `MAX_ACCEPT_SCORE`.
        Map<String, Float> consonantScores = new LinkedHashMap<>();
        for (Template t : templates) {
            // Comparing against the reversed template lets a shape drawn from the opposite end
            // still match.
            float direct = distance(input, normalize(resample(toPoints(t.coords), RESAMPLE_COUNT)));
            float reversed = distance(input, normalize(resample(reverse(toPoints(t.coords)), RESAMPLE_COUNT)));
            float score = Math.min(direct, reversed);
            Float oldScore = consonantScores.get(t.jamo);
            // The lowest score per consonant is kept. LinkedHashMap iterates in template order,
            // and the strict comparisons below keep the earlier consonant on an exact tie.
            if (oldScore == null || score < oldScore) consonantScores.put(t.jamo, score);
        }

        String bestJamo = "";
        float best = Float.MAX_VALUE;
        float second = Float.MAX_VALUE;
        // One pass finds the best and second-best over consonants rather than templates, so the
        // two ㅇ circles never count as rivals.
        for (Map.Entry<String, Float> e : consonantScores.entrySet()) {
            float score = e.getValue();
            if (score < best) {
                second = best;
                best = score;
                bestJamo = e.getKey();
            } else if (score < second) {
                second = score;
            }
        }

        if (best > MAX_ACCEPT_SCORE) return reject("NO_CLOSE_FINAL_TEMPLATE");
        if (second - best < MIN_MARGIN) return reject("FINAL_TEMPLATE_TIE");
        // The returned score is the winning mean distance.
        return new Result(bestJamo, true, best, "STRUCTURAL_TEMPLATE");
    }

    /**
     * Returns null to fall through to template matching. The simplified stroke must be exactly
     * start, one turn, and end, and each leg must run toward increasing x (horizontal) or
     * increasing y (vertical).
     */
    private Result classifyHoldCorner() {
        ArrayList<Point> filtered = simplifyByDominantDirection(points);
        if (filtered.size() != 3) return null;
        Point a = filtered.get(0);
        Point b = filtered.get(1);
        Point c = filtered.get(2);
        float dx1 = b.x - a.x;
        float dy1 = b.y - a.y;
        float dx2 = c.x - b.x;
        float dy2 = c.y - b.y;
        // The larger component picks the axis, and an exact tie counts as V.
        char axis1 = Math.abs(dx1) > Math.abs(dy1) ? 'H' : 'V';
        char axis2 = Math.abs(dx2) > Math.abs(dy2) ? 'H' : 'V';
        if (axis1 == axis2) return null;
        if (axis1 == 'H' && dx1 <= 0F) return null;
        if (axis1 == 'V' && dy1 <= 0F) return null;
        if (axis2 == 'H' && dx2 <= 0F) return null;
        if (axis2 == 'V' && dy2 <= 0F) return null;

        // h is the horizontal leg and v the vertical leg, whichever order they were drawn in. Legs
        // of 100 and 90 give 0.9 and pass the band; 100 and 60 give 0.6 and fail.
        float h = axis1 == 'H' ? hypot(dx1, dy1) : hypot(dx2, dy2);
        float v = axis1 == 'V' ? hypot(dx1, dy1) : hypot(dx2, dy2);
        if (h <= 0F || v <= 0F) return null;
        float vh = v / h;
        // Use the shared final-corner band so only balanced arm lengths are accepted.
        if (!ShScriptGeometryPolicy.inFinalCornerBand(vh)) return null;

        // The axis order alone picks the letter: horizontal then vertical is ㄱ, vertical then
        // horizontal is ㄴ. The score is 0.
        if (axis1 == 'H' && axis2 == 'V') {
            return new Result("ㄱ", true, 0F, "MEDIAL_HOLD_CORNER");
        }
        if (axis1 == 'V' && axis2 == 'H') {
            return new Result("ㄴ", true, 0F, "MEDIAL_HOLD_CORNER");
        }
        return null;
    }

    /**
     * Classifies each segment with the previous axis as context and records the segment's start
     * point wherever the axis changes. Output is the first point, each turn point, and the last
     * point. Any 'R' segment returns an empty list, which fails the corner check.
     */
    private static ArrayList<Point> simplifyByDominantDirection(List<Point> src) {
        ArrayList<Point> out = new ArrayList<>();
        if (src.isEmpty()) return out;
        out.add(src.get(0));
        char lastDir = 0;
        for (int i = 1; i < src.size(); i++) {
            Point a = src.get(i - 1);
            Point b = src.get(i);
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            // Near-zero segments carry no direction and are skipped.
            if (Math.abs(dx) + Math.abs(dy) < 0.001F) continue;
            char dir = ShScriptGeometryPolicy.classifyEffectiveAxis(dx, dy, lastDir);
            if (dir == 'R') return new ArrayList<>();
            if (lastDir == 0) {
                lastDir = dir;
            } else if (dir != lastDir) {
                out.add(a);
                lastDir = dir;
            }
        }
        out.add(src.get(src.size() - 1));
        return out;
    }

    /**
     * Coordinates sit in a unit box, but only shape matters because normalize later recentres and
     * rescales. Each list is flat x,y pairs.
     */
    private static List<Template> templates() {
        return Arrays.asList(
            // ㄷ: top -> right -> bottom.
            template("ㄷ", pointsFrom(0,0, 1,0, 1,1, 0,1)),
            // ㄹ: zigzag from the top bar down to the bottom bar.
            template("ㄹ", pointsFrom(0,0, 1,0, 1,0.33f, 0.2f,0.33f, 0.2f,0.66f, 1,0.66f, 1,1, 0,1)),
            // ㅁ: closed square.
            template("ㅁ", pointsFrom(0,0, 1,0, 1,1, 0,1, 0,0)),
            // ㅂ: closed square plus middle bar.
            template("ㅂ", pointsFrom(0,0, 1,0, 1,1, 0,1, 0,0, 0,0.5f, 1,0.5f)),
            // ㅅ: inverted V.
            template("ㅅ", pointsFrom(0,1, 0.5f,0, 1,1)),
            // ㅇ: circle in both directions.
            template("ㅇ", circle(false)),
            template("ㅇ", circle(true)),
            // ㅈ: top bar + inverted V.
            template("ㅈ", pointsFrom(0,0, 1,0, 0.5f,0.0f, 0,1, 0.5f,0.0f, 1,1)),
            // ㅊ: top + inverted tent.
            template("ㅊ", pointsFrom(0.2f,0, 0.8f,0, 0.5f,0.25f, 0,0.25f, 1,0.25f, 0.5f,0.25f, 0,1, 0.5f,0.25f, 1,1)),
            // ㅋ: top -> right side down, back up to a middle bar.
            template("ㅋ", pointsFrom(0,0, 1,0, 1,1, 1,0.5f, 0.25f,0.5f)),
            // ㅌ: ㄷ shape plus middle bar.
            template("ㅌ", pointsFrom(0,0, 1,0, 1,1, 0,1, 0,0.5f, 1,0.5f)),
            // ㅍ: closed box plus middle vertical.
            template("ㅍ", pointsFrom(0,0.2f, 1,0.2f, 1,0.8f, 0,0.8f, 0,0.2f, 0.5f,0.2f, 0.5f,0.8f)),
            // ㅎ: top + circle.
            template("ㅎ", pointsFrom(0.25f,0, 0.75f,0, 0.5f,0,0.5f,0.25f,1,0.25f, 0.5f,0.25f, 0.85f,0.55f,0.85f,0.9f,0.5f,1,0.15f,0.9f,0.15f,0.55f,0.5f,0.45f,0.85f,0.55f)),
            // Alternate ㅈ and ㅊ shapes.
            template("ㅈ", pointsFrom(0.1f,0.15f, 0.9f,0.15f, 0.5f,0.15f,0.1f,1, 0.5f,0.15f,0.9f,1)),
            template("ㅊ", pointsFrom(0.35f,0, 0.65f,0, 0.5f,0.2f,0.1f,0.25f,0.9f,0.25f, 0.5f,0.25f,0.1f,1,0.5f,0.25f,0.9f,1))
        );
    }

    private static Template template(String jamo, float[][] coords) { return new Template(jamo, coords); }

    private static float[][] pointsFrom(float... values) {
        // Consecutive values are paired; an odd trailing value is dropped by the integer division.
        float[][] out = new float[values.length / 2][2];
        for (int i = 0; i < out.length; i++) {
            out[i][0] = values[i * 2];
            out[i][1] = values[i * 2 + 1];
        }
        return out;
    }

    /**
     * Seventeen points spanning k/16 of a full turn with radius 0.5 around (0.5,0.5), so the first
     * and last points coincide and close the loop; reversed walks the circle the other way.
     */
    private static float[][] circle(boolean reversed) {
        final int n = 17;
        float[][] out = new float[n][2];
        for (int i = 0; i < n; i++) {
            int k = reversed ? (n - 1 - i) : i;
            double a = Math.PI * 2.0 * k / (n - 1);
            out[i][0] = (float) (0.5 + 0.5 * Math.cos(a));
            out[i][1] = (float) (0.5 + 0.5 * Math.sin(a));
        }
        return out;
    }

    private static ArrayList<Point> toPoints(float[][] coords) {
        ArrayList<Point> out = new ArrayList<>();
        for (float[] q : coords) out.add(new Point(q[0], q[1]));
        return out;
    }

    private static ArrayList<Point> reverse(List<Point> src) {
        ArrayList<Point> r = new ArrayList<>();
        for (int i = src.size() - 1; i >= 0; i--) r.add(src.get(i));
        return r;
    }

    /**
     * Places points every total/(n-1) of arc length; for example a 94-long path with n=48 gives
     * step 2. carry is the distance walked since the last emitted point.
     */
    private static ArrayList<Point> resample(List<Point> src, int n) {
        ArrayList<Point> out = new ArrayList<>();
        if (src.isEmpty()) return out;
        float total = pathLength(src);
        if (total <= 0F) { out.addAll(src); return out; }
        float step = total / (n - 1);
        float carry = 0F;
        out.add(src.get(0));
        Point prev = src.get(0);
        for (int i = 1; i < src.size() && out.size() < n; i++) {
            Point curr = src.get(i);
            float seg = hypot(curr.x - prev.x, curr.y - prev.y);
            // One long segment can emit several points, each measured again from the newly added
            // point.
            while (seg > 0F && carry + seg >= step && out.size() < n) {
                float t = (step - carry) / seg;
                Point np = new Point(prev.x + t * (curr.x - prev.x), prev.y + t * (curr.y - prev.y));
                out.add(np);
                prev = np;
                carry = 0F;
                seg = hypot(curr.x - prev.x, curr.y - prev.y);
            }
            carry += seg;
            prev = curr;
        }
        while (out.size() < n) out.add(src.get(src.size() - 1));
        return out;
    }

    /**
     * Centres the bounding box on the origin and divides by the larger side, keeping the aspect
     * ratio; a 200x100 box maps x to [-0.5,0.5] and y to [-0.25,0.25]. A single-point box uses
     * scale 1.
     */
    private static ArrayList<Point> normalize(List<Point> src) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Point p : src) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        float scale = Math.max(maxX - minX, maxY - minY);
        if (scale < 0.000001F) scale = 1F;
        ArrayList<Point> out = new ArrayList<>();
        float cx = (minX + maxX) * 0.5F;
        float cy = (minY + maxY) * 0.5F;
        for (Point p : src) out.add(new Point((p.x - cx) / scale, (p.y - cy) / scale));
        return out;
    }

    /**
     * Mean Euclidean distance between points at the same index, over the shorter list; an empty
     * list gives MAX_VALUE so it never wins.
     */
    private static float distance(List<Point> a, List<Point> b) {
        int n = Math.min(a.size(), b.size());
        float sum = 0F;
        for (int i = 0; i < n; i++) sum += hypot(a.get(i).x - b.get(i).x, a.get(i).y - b.get(i).y);
        return n == 0 ? Float.MAX_VALUE : sum / n;
    }

    private static float pathLength(List<Point> p) {
        float s = 0F;
        for (int i = 1; i < p.size(); i++) s += hypot(p.get(i).x - p.get(i - 1).x, p.get(i).y - p.get(i - 1).y);
        return s;
    }

    private static float hypot(float x, float y) { return (float) Math.sqrt(x * x + y * y); }

    /**
     * A rejection has no consonant and the worst possible score, so only reason tells the causes
     * apart.
     */
    private static Result reject(String reason) { return new Result("", false, Float.MAX_VALUE, reason); }

    public static final class Result {
        public final String consonant;
        public final boolean accepted;
        public final float score;
        public final String reason;
        Result(String consonant, boolean accepted, float score, String reason) {
            // A null reason becomes "".
            this.consonant = consonant; this.accepted = accepted; this.score = score; this.reason = reason == null ? "" : reason;
        }
    }

    private static final class Point {
        final float x, y;
        Point(float x, float y) { this.x = x; this.y = y; }
    }

    private static final class Template {
        final String jamo;
        final float[][] coords;
        Template(String jamo, float[][] coords) { this.jamo = jamo; this.coords = coords; }
    }
}
