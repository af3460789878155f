/*
 * Turns canonical Delta events into DCommonEngine signals and keeps the resulting text as a
 * DeltaResult. dispatch numbers each non-null event, picks a signal for its kind, projects the
 * engine snapshot into a result, and records that result in the audit ring. Two pieces of
 * transient state shape later events. One is a tri-vowel session that combines vowel primitives
 * against the last visible letter. The other is a consonant-tap cycle that turns quick repeats of
 * one consonant into its aspirated or tense forms.
 */
package gartavel.delta.adapter;

import gartavel.d.common.DAdapterSignal;
import gartavel.d.common.DCommonEngine;
import gartavel.d.common.DTriVowelSession;
import gartavel.d.common.DTriVowelTransaction;

/** Adapter translating Delta events into DCommonEngine signals. */
public final class DeltaR20Adapter implements DeltaInputPort {
    /**
     * Repeat window: a tap of the same consonant at most 240 ms after the previous tap advances
     * the cycle.
     */
    private static final long CYCLE_MS = 240L;
    private final DCommonEngine engine;
    private final DTriVowelSession tri = new DTriVowelSession();
    /**
     * Result of the previous dispatch. tail() and previousVisibleTail() read its raw text, so
     * during one dispatch they see the text as it was before this event's signals.
     */
    private DeltaResult last;
    private long nextId = 1L;
    private final DeltaAuditRing auditRing;
    private String lastTapC = "";
    private long lastTapTime = -1L;
    private int tapCount = 0;

    public DeltaR20Adapter(DCommonEngine engine) {
        this(engine, new DeltaAuditRing(64));
    }
    public DeltaR20Adapter(DCommonEngine engine, DeltaAuditRing auditRing) {
        if (engine == null) throw new IllegalArgumentException("engine");
        this.engine = engine;
        this.auditRing = auditRing == null ? new DeltaAuditRing(64) : auditRing;
        this.last = new DeltaResult(0L, "", "", null, false);
    }

    public synchronized DeltaResult dispatch(DeltaEvent event) {
        // A null event returns the last result without consuming an id.
        if (event == null) return last;
        long id = nextId++;
        boolean boundary = false;
        DCommonEngine.Snapshot snap;
        switch (event.kind) {
            case CONSONANT:
                tri.reset(); lastTapC = ""; tapCount = 0;
                snap = sig(DAdapterSignal.Type.CONSONANT, event.value); break;
            case CONSONANT_TAP: snap = consonantTap(event.value, event.eventTime); break;
            // TRI_PRIMITIVE keeps the tri-vowel session so successive primitives can combine, but
            // it ends any tap cycle.
            case TRI_PRIMITIVE: lastTapC = ""; tapCount = 0; snap = tri(event.value); break;
            case MEDIAL: tri.reset(); lastTapC = ""; tapCount = 0; snap = sig(DAdapterSignal.Type.MEDIAL, event.value); break;
            // ARAEA and AUX_STROKE reset only the tri-vowel session and leave a running tap cycle
            // in place.
            case ARAEA: tri.reset(); snap = sig(DAdapterSignal.Type.ARAEA, "ㆍ"); break;
            case AUX_STROKE: tri.reset(); snap = sig(DAdapterSignal.Type.AUX_STROKE, ""); break;
            case BACKSPACE: resetTransient(); snap = sig(DAdapterSignal.Type.BACKSPACE, ""); break;
            case BOUNDARY: case COMMIT: case RESET:
                // BOUNDARY, COMMIT and RESET all reach the engine as one BOUNDARY signal carrying
                // the event value; only these kinds mark the result as a boundary.
                resetTransient(); snap = sig(DAdapterSignal.Type.BOUNDARY, event.value); boundary = true; break;
            case GESTURE_BEGIN:
                resetTransient();
                snap = engine.accept(DAdapterSignal.point(DAdapterSignal.Type.GESTURE_BEGIN, event.x, event.y, event.rawX, event.rawY));
                break;
            case GESTURE_POINT:
                snap = engine.accept(DAdapterSignal.point(DAdapterSignal.Type.GESTURE_POINT, event.x, event.y, event.rawX, event.rawY));
                break;
            case GESTURE_END:
                snap = engine.accept(DAdapterSignal.point(DAdapterSignal.Type.GESTURE_END, event.x, event.y, event.rawX, event.rawY));
                break;
            case GESTURE_CANCEL:
                snap = engine.accept(DAdapterSignal.point(DAdapterSignal.Type.CANCEL, event.x, event.y, event.rawX, event.rawY));
                break;
            default: throw new IllegalArgumentException("event");
        }
        last = project(id, snap, boundary);
        auditRing.add(new DeltaAuditRecord(id, event.kind, event.value, last.raw, last.composing));
        return last;
    }

    public DeltaAuditRing auditRing() { return auditRing; }
    public synchronized DeltaResult snapshot() { return last; }

    private DCommonEngine.Snapshot sig(DAdapterSignal.Type t, String v) { return engine.accept(DAdapterSignal.semantic(t, v)); }
    private DeltaResult project(long id, DCommonEngine.Snapshot s, boolean b) {
        // A null snapshot, such as from an unhandled tri-vowel step, keeps the previous text and
        // audit but still takes the new id and boundary flag.
        return s == null ? new DeltaResult(id, last.raw, last.composing, last.audit, b)
                : new DeltaResult(id, s.raw, s.composing, s.finishedAudit, b);
    }
    private String tail() {
        String raw = last.raw;
        if (raw == null || raw.isEmpty()) return "";
        // Offsets count code points, so a surrogate pair is returned whole.
        int start = raw.offsetByCodePoints(raw.length(), -1);
        return raw.substring(start);
    }
    private void resetTransient() {
        tri.reset();
        lastTapC = ""; lastTapTime = -1L; tapCount = 0;
    }
    private static boolean basic4(String p) { return "ㅏ".equals(p) || "ㅓ".equals(p) || "ㅗ".equals(p) || "ㅜ".equals(p); }
    private String previousVisibleTail() {
        String raw = last.raw;
        if (raw == null || raw.isEmpty()) return "";
        int end = raw.offsetByCodePoints(raw.length(), -1);
        // When raw holds a single code point there is no previous letter.
        if (end <= 0) return "";
        int start = raw.offsetByCodePoints(end, -1);
        return raw.substring(start, end);
    }
    private DCommonEngine.Snapshot tri(String p) {
        DTriVowelTransaction.Step step = tri.acceptPrimitive(p, tail());
        switch (step.kind) {
            case INSERT: return sig(DAdapterSignal.Type.MEDIAL, step.target);
            // REPLACE reads the letter before the tail first, then deletes the tail and writes the
            // new vowel. If the target is ㅏ, ㅓ, ㅗ or ㅜ and equals that earlier letter,
            // MEDIAL_FRESH is sent instead of MEDIAL. Only the final snapshot is projected.
            case REPLACE:
                String previous = previousVisibleTail();
                sig(DAdapterSignal.Type.BACKSPACE, "");
                return sig(basic4(step.target) && step.target.equals(previous)
                                ? DAdapterSignal.Type.MEDIAL_FRESH
                                : DAdapterSignal.Type.MEDIAL,
                        step.target);
            default: return null;
        }
    }
    private static String tense(String c) {
        if ("ㄱ".equals(c)) return "ㄲ"; if ("ㄷ".equals(c)) return "ㄸ"; if ("ㅂ".equals(c)) return "ㅃ";
        if ("ㅅ".equals(c)) return "ㅆ"; if ("ㅈ".equals(c)) return "ㅉ"; return null;
    }
    private static String asp(String c) {
        if ("ㄱ".equals(c)) return "ㅋ"; if ("ㄷ".equals(c)) return "ㅌ"; if ("ㅂ".equals(c)) return "ㅍ";
        if ("ㅈ".equals(c)) return "ㅊ"; return null;
    }
    private DCommonEngine.Snapshot consonantTap(String c, long time) {
        tri.reset();
        String tn = tense(c), aspc = asp(c);
        // Cycle length is 3 for ㄱ, ㄷ, ㅂ and ㅈ (base, aspirated, tense), 2 for ㅅ (base, tense), and
        // 1 for every other consonant.
        int max = aspc != null && tn != null ? 3 : tn != null ? 2 : 1;
        if (c.equals(lastTapC) && lastTapTime >= 0L && time - lastTapTime <= CYCLE_MS) {
            tapCount++; if (tapCount > max) tapCount = 1;
        } else tapCount = 1;
        lastTapC = c; lastTapTime = time;
        String out = c;
        // Example for ㄱ tapped at 0, 200 and 400 ms: counts 1, 2 and 3 give ㄱ, then ㅋ, then ㄲ.
        if (tapCount == 2) out = aspc != null ? aspc : tn != null ? tn : c;
        else if (tapCount >= 3) out = tn != null ? tn : c;
        // A changed letter first backspaces the letter written by the previous tap, so the cycle
        // replaces it in place.
        if (!out.equals(c)) sig(DAdapterSignal.Type.BACKSPACE, "");
        // Reaching the last form clears the cycle, so a fourth quick tap of ㄱ appends a new ㄱ
        // instead of wrapping around.
        if (tapCount >= max) { tapCount = 0; lastTapC = ""; lastTapTime = -1L; }
        return sig(DAdapterSignal.Type.CONSONANT, out);
    }
}
