/*
 * Keeps the IME preview and commit in step with an Editor callback and remembers the last surface
 * it wrote. preview and commit pass the composed text through R64BoundaryTransport, write the
 * result, and move state among IDLE, COMPOSING and HELD. The watch variants first require raw text
 * with markers to compose exactly to the given string. A short history of collapsed cursor
 * positions at the preview end lets callers test reported selections against positions recorded
 * earlier. generation rises on reset, on unsynced and on each accepted preview.
 */
package com.landalia.allhangul.bridge;

import com.landalia.allhangul.watch3.AllHangulRawComposer;

import java.text.Normalizer;

/**
 * Editor-boundary model for R64. It is pure Java. When the editor rejects a
 * preview or commit, or the preview input is invalid, the coordinator enters
 * UNSYNCED and refuses further work until reset.
 */
public final class EditorBoundaryCoordinator {
    public enum State { IDLE, COMPOSING, HELD, UNSYNCED }
    public interface Editor { boolean setComposingText(String value); boolean commitText(String value); }
    public static final class Result { public final boolean accepted, hold; public final String editorText, reason;
        private Result(boolean a,boolean h,String t,String r){accepted=a;hold=h;editorText=t;reason=r;} }

    /**
     * Caps the history, so a seventh recording drops the oldest entry.
     */
    private static final int MAX_EXPECTED = 6;
    private State state = State.IDLE;
    private String lastEditorSurface="";
    private long generation=0L;
    // Most recent confirmed preview-end offsets, oldest first.
    private final int[] recentExpectedEnds = new int[MAX_EXPECTED];
    private int recentExpectedCount = 0;
    /**
     * A value of -1 means no confirmed position; only the latest recording sets it.
     */
    private int confirmedPreviewEnd = -1;

    public State state() { return state; }
    public String lastEditorSurface() { return lastEditorSurface; }
    public long generation() { return generation; }

    /**
     * Also clears the cursor expectations. This is the only method that moves the state out of
     * UNSYNCED.
     */
    public void reset() { state=State.IDLE; lastEditorSurface=""; generation++; clearSelectionExpectations(); }
    /**
     * lastEditorSurface is kept, so later refusals can still report it.
     */
    public void unsynced() { state=State.UNSYNCED; generation++; clearSelectionExpectations(); }

    private void clearSelectionExpectations() { confirmedPreviewEnd=-1; recentExpectedCount=0; }

    /**
     * Ignored unless the state is COMPOSING or HELD. A collapsed cursor whose preceding text ends
     * with the surface is appended, shifting left when full: six entries a to f plus g gives b to
     * g. Any other selection only clears confirmedPreviewEnd and leaves the history alone.
     */
    public void recordConfirmedPreviewSelection(int start, int end, CharSequence beforeCursor) {
        if (state!=State.COMPOSING && state!=State.HELD) return;
        if (start>=0 && end>=0 && start==end && cursorAtPreviewEnd(beforeCursor)) {
            confirmedPreviewEnd=end;
            if (recentExpectedCount==MAX_EXPECTED) {
                System.arraycopy(recentExpectedEnds, 1, recentExpectedEnds, 0, MAX_EXPECTED-1);
                recentExpectedCount--;
            }
            recentExpectedEnds[recentExpectedCount++]=end;
            return;
        }
        confirmedPreviewEnd=-1;
    }

    public boolean isExpectedComposingSelection(int start, int end, int composingStart, int composingEnd) {
        if ((state!=State.COMPOSING && state!=State.HELD) || start<0 || end!=start) return false;
        if (composingStart>=0 && composingEnd>=0 && end==composingEnd) {
            // Any recorded end matches, not just the latest. composingStart is only checked for
            // being non-negative.
            for (int i=0;i<recentExpectedCount;i++) if (recentExpectedEnds[i]==end) return true;
            return false;
        }
        return false;
    }

    public boolean isCurrentConfirmedSelection(int start, int end) {
        // Stricter than the history check: the cursor must equal the latest confirmed end.
        return (state==State.COMPOSING || state==State.HELD) && confirmedPreviewEnd>=0 && start==end
                && end==confirmedPreviewEnd;
    }

    /** Only treat a native syllable as current when start/end are both at the preview end. */
    public boolean cursorAtPreviewEnd(CharSequence beforeCursor, int selectionStart, int selectionEnd) {
        // Checks the position against the latest confirmed end, then checks the text through the
        // one-argument overload.
        if (selectionStart>=0 && selectionEnd==selectionStart && selectionEnd==confirmedPreviewEnd) {
            if (state!=State.COMPOSING && state!=State.HELD) return false;
            return cursorAtPreviewEnd(beforeCursor);
        }
        return false;
    }

    public Result preview(String raw, String composed, R64BoundaryTransport.Mode mode, Editor editor) {
        return previewInternal(raw, composed, mode, editor, false);
    }

    /** When raw carries ALL markers, composed must equal the watch composition of raw. */
    public Result previewWatch(String raw, String composed,
            R64BoundaryTransport.Mode mode, Editor editor) {
        // Only raw text with markers is checked. A mismatch returns a hold without changing state
        // or touching the editor.
        boolean requiresBoundary=AllHangulRawComposer.containsAllMarker(raw);
        if (requiresBoundary && (composed==null || !composed.equals(
                AllHangulRawComposer.composeForWatchEditor(raw)))) {
            return new Result(false,true,lastEditorSurface,"WATCH_COMPOSITION_MISMATCH");
        }
        return previewInternal(raw, composed, mode, editor, requiresBoundary);
    }

    private Result previewInternal(String raw, String composed,
            R64BoundaryTransport.Mode mode, Editor editor, boolean watchVerified) {
        if (state==State.UNSYNCED) return new Result(false,true,lastEditorSurface,"REQUIRES_EDITOR_RESTART");
        if (editor==null) { unsynced(); return new Result(false,true,lastEditorSurface,"NO_EDITOR"); }
        // Null input sets UNSYNCED here. The same case in commit returns without changing state.
        if (raw == null || composed == null || mode == null) {
            unsynced();
            return new Result(false, true, lastEditorSurface, "INVALID_PREVIEW");
        }
        // No suffix is passed when preparing a preview.
        R64BoundaryTransport.Plan plan = watchVerified
                ? R64BoundaryTransport.prepareWatchComposed(composed, "", mode)
                : R64BoundaryTransport.prepare(composed, "", mode);
        // Raw input with nothing composed is treated as incomplete. The editor gets an empty
        // preview, the state becomes HELD and the reason is INCOMPLETE_STANDALONE.
        boolean standaloneHidden=!raw.isEmpty() && composed.isEmpty();
        String display=(!standaloneHidden && plan.ready())?plan.committed:"";
        boolean hold=standaloneHidden || !plan.ready();
        // A hold still writes to the editor, so the blank preview replaces the old one. If the
        // editor rejects the write, lastEditorSurface keeps its old value.
        if (!editor.setComposingText(display)) { unsynced(); return new Result(false,hold,lastEditorSurface,"PREVIEW_REJECTED"); }
        // Empty raw with a ready plan returns the state to IDLE.
        lastEditorSurface=display; state=hold?State.HELD:(raw.isEmpty()?State.IDLE:State.COMPOSING);
        generation++; return new Result(true, hold, display, hold ? (standaloneHidden ? "INCOMPLETE_STANDALONE" : plan.reason) : "");
    }

    public Result commit(String raw, String completed, String suffix, R64BoundaryTransport.Mode mode, Editor editor) {
        return commitInternal(raw, completed, suffix, mode, editor, false);
    }

    public Result commitWatch(String raw, String completed, String suffix,
            R64BoundaryTransport.Mode mode, Editor editor) {
        boolean requiresBoundary=AllHangulRawComposer.containsAllMarker(raw);
        if (requiresBoundary && (completed==null || !completed.equals(
                AllHangulRawComposer.composeForWatchEditor(raw)))) {
            return new Result(false,true,lastEditorSurface,"WATCH_COMPOSITION_MISMATCH");
        }
        return commitInternal(raw, completed, suffix, mode, editor, requiresBoundary);
    }

    private Result commitInternal(String raw, String completed, String suffix,
            R64BoundaryTransport.Mode mode, Editor editor, boolean watchVerified) {
        if (state==State.UNSYNCED) return new Result(false,true,lastEditorSurface,"REQUIRES_EDITOR_RESTART");
        if (editor==null) { unsynced(); return new Result(false,true,lastEditorSurface,"NO_EDITOR"); }
        if (raw == null || completed == null || mode == null) {
            return new Result(false, true, lastEditorSurface, "INVALID_COMMIT");
        }
        // Unlike preview, a hold here does not write to the editor, so the current preview stays
        // in place.
        if (!raw.isEmpty() && completed.isEmpty()) {
            state=State.HELD; return new Result(false,true,lastEditorSurface,"INCOMPLETE_STANDALONE");
        }
        R64BoundaryTransport.Plan plan = watchVerified
                ? R64BoundaryTransport.prepareWatchComposed(completed, suffix, mode)
                : R64BoundaryTransport.prepare(completed, suffix, mode);
        if (!plan.ready()) {
            state=State.HELD;
            return new Result(false,true,lastEditorSurface,plan.reason);
        }
        if (!editor.commitText(plan.committed)) {
            unsynced();
            // The state is UNSYNCED but hold is false, so callers need to read the reason.
            return new Result(false,false,lastEditorSurface,"COMMIT_REJECTED");
        }
        // Keeps the committed text before reset clears the surface.
        String committed=plan.committed; reset();
        return new Result(true,false,committed,"");
    }

    /** True when the text before the cursor ends with the last preview surface, also after NFC. */
    public boolean cursorAtPreviewEnd(CharSequence beforeCursor) {
        if (state==State.UNSYNCED) return false;
        if (beforeCursor == null) return false;
        // An empty surface counts as being at the end for any non-null text.
        if (lastEditorSurface.isEmpty()) return true;
        String before=beforeCursor.toString();
        if (before.endsWith(lastEditorSurface)) return true;
        // Normalising both sides to NFC lets decomposed text match composed text; for example
        // U+1100 U+1161 matches 가.
        return Normalizer.normalize(before,Normalizer.Form.NFC)
                .endsWith(Normalizer.normalize(lastEditorSurface,Normalizer.Form.NFC));
    }
}
