/*
 * Keeps a linear history of whole-draft versions with undo and redo, plus one pending candidate
 * text and a mode naming which kind of candidate is waiting. Edits push INPUT versions;
 * corrections, revisions and command-driven transforms first set the candidate and a ready mode,
 * and applyCandidate turns it into a new version of the matching kind. Every public method is
 * synchronized on the controller, so mode, candidate and history change together.
 */
package com.evvodor.aiko.closeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikoDraftPipelineController {
    public enum Mode { INPUT, CORRECTION_READY, REVISION_READY, COMMAND_INPUT,
        TRANSFORM_READY, OUTPUT_READY }
    public enum Kind { INPUT, CORRECTION, REVISION, TRANSFORM }

    public static final class Version {
        public final long id; public final Kind kind; public final String text; public final String instruction;
        Version(long id, Kind kind, String text, String instruction) { this.id=id; this.kind=kind; this.text=s(text); this.instruction=s(instruction); }
    }

    public static final class Snapshot {
        public final Mode mode; public final String draft; public final String candidate; public final String command;
        public final int historyIndex; public final int historySize;
        Snapshot(Mode mode, String draft, String candidate, String command, int index, int size) {
            this.mode=mode; this.draft=s(draft); this.candidate=s(candidate); this.command=s(command);
            this.historyIndex=index; this.historySize=size;
        }
    }

    private final ArrayList<Version> history = new ArrayList<Version>();
    /**
     * index is the current position in history and stays -1 until the first push; nextId only
     * grows until reset.
     */
    private int index = -1; private long nextId = 1L;
    private Mode mode = Mode.INPUT; private String candidate = ""; private String command = ""; private String candidateInstruction = "";

    public synchronized void reset(String initialDraft) { history.clear(); index=-1; nextId=1L; candidate=""; command=""; candidateInstruction=""; push(Kind.INPUT, initialDraft, ""); mode=Mode.INPUT; }
    public synchronized Snapshot snapshot() { return new Snapshot(mode, current(), candidate, command, index, history.size()); }

    public synchronized void recordManualEdit(String fullDraft) { push(Kind.INPUT, fullDraft, ""); candidate=""; command=""; candidateInstruction=""; mode=Mode.INPUT; }
    /**
     * If raw differs from the current version it is stored first as an INPUT version, so undo can
     * return to it; an empty correction falls back to the current text.
     */
    public synchronized void offerCorrection(String raw, String corrected) { if (!current().equals(s(raw))) push(Kind.INPUT, raw, ""); candidate=nonEmptyOr(corrected, current()); candidateInstruction=""; mode=Mode.CORRECTION_READY; }
    public synchronized void offerRevision(String wholeDraft) { candidate=nonEmptyOr(wholeDraft, current()); candidateInstruction=""; mode=Mode.REVISION_READY; }
    public synchronized void beginCommand() { candidate=""; command=""; candidateInstruction=""; mode=Mode.COMMAND_INPUT; }
    public synchronized void setCommand(String instruction) { if(mode!=Mode.COMMAND_INPUT) throw new IllegalStateException("not command input"); command=s(instruction); }
    public synchronized String command() { return command; }
    /**
     * The candidate keeps the command text as its instruction, which applyCandidate stores on the
     * TRANSFORM version.
     */
    public synchronized void offerTransform(String wholeDraft) { if(mode!=Mode.COMMAND_INPUT) throw new IllegalStateException("command not active"); candidate=nonEmptyOr(wholeDraft, current()); candidateInstruction=command; mode=Mode.TRANSFORM_READY; }

    public synchronized Version applyCandidate() {
        Kind kind; if (mode==Mode.CORRECTION_READY) kind=Kind.CORRECTION;
        else if (mode==Mode.REVISION_READY) kind=Kind.REVISION;
        else if (mode==Mode.TRANSFORM_READY) kind=Kind.TRANSFORM;
        else throw new IllegalStateException("no applicable candidate");
        Version v=push(kind, candidate, candidateInstruction);
        // After applying, the mode stays on the same ready state and the candidate equals the new
        // current text.
        candidate=v.text; mode= kind==Kind.CORRECTION ? Mode.CORRECTION_READY : kind==Kind.REVISION ? Mode.REVISION_READY : Mode.TRANSFORM_READY;
        return v;
    }
    /**
     * Undo and redo stop at the first and last versions and return the current one, null before
     * any version; they move only index and leave mode and candidate as they are.
     */
    public synchronized Version undo(){ if(index<=0) return index<0 ? null : history.get(index); index--; return history.get(index); }
    public synchronized Version redo(){ if(index+1>=history.size()) return index<0 ? null : history.get(index); index++; return history.get(index); }
    public synchronized void markOutputReady(){ mode=Mode.OUTPUT_READY; }
    public synchronized String current(){ return index<0 ? "" : history.get(index).text; }
    public synchronized List<Version> history(){ return Collections.unmodifiableList(new ArrayList<Version>(history)); }

    /**
     * Pushing after an undo first discards every version ahead of index. Example: with three
     * versions and index 0, positions 1 and 2 are removed before the new version is added at
     * position 1.
     */
    private Version push(Kind kind, String text, String instruction){ while(history.size()>index+1) history.remove(history.size()-1); Version v=new Version(nextId++, kind, text, instruction); history.add(v); index=history.size()-1; return v; }
    private static String nonEmptyOr(String v, String fallback){ String x=s(v); return x.length()==0 ? s(fallback) : x; }
    private static String s(String x){ return x==null ? "" : x; }
}
