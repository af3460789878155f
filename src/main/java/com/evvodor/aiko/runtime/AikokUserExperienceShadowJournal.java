/*
 * Keeps a process-wide, in-memory log of user-experience events, holding only the newest 512. All
 * access goes through static synchronized methods on the one class lock. record appends an event
 * with a rising sequence number, and recordMetadata stores only the lengths of the texts. snapshot
 * hands out a copy, and exportTsv renders the events as tab-separated rows.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shadow-only in-memory journal for user-experience signals.
 * It only records events and never changes commit state.
 */
public final class AikokUserExperienceShadowJournal {
    public static final String BUILD_LINE = "AIKOK_021_R4_G4A_EXPERIENCE_SHADOW_ONLY";

    public enum Type {
        WORD_CANDIDATE_SELECTED,
        SENTENCE_CANDIDATE_SELECTED,
        AUTO_UNDONE,
        USER_REVERTED_AFTER_SELECTION,
        DIRECT_EDIT_COMMITTED,
        DIRECT_EDIT_OBSERVED_UNCONFIRMED
    }

    public static final class Event {
        public final Type type;
        public final String original;
        public final String selected;
        public final String context;
        public final String reason;
        public final String buildId;
        public final long sequence;

        Event(Type type, String original, String selected, String context,
              String reason, String buildId, long sequence) {
            this.type = type;
            this.original = clean(original);
            this.selected = clean(selected);
            this.context = clean(context);
            this.reason = clean(reason);
            this.buildId = clean(buildId);
            this.sequence = sequence;
        }
    }

    private static final int MAX_EVENTS = 512;
    private static final ArrayList<Event> EVENTS = new ArrayList<>();
    /**
     * Keeps rising across evictions, so a snapshot that starts above 1 shows that older events
     * were dropped; only clear resets it.
     */
    private static long nextSequence = 1L;

    private AikokUserExperienceShadowJournal() {}

    public static synchronized void record(Type type, String original, String selected,
                                           String context, String reason, String buildId) {
        // A null type is ignored and uses up no sequence number.
        if (type == null) return;
        // Adding the 513th event evicts the oldest, so the list stays at 512 in sequence order.
        EVENTS.add(new Event(type, original, selected, context, reason, buildId, nextSequence++));
        while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
    }

    public static synchronized void recordMetadata(Type type, String original, String selected,
                                                   String context, String reason, String buildId) {
        // Each text becomes a length marker: "hello" becomes "<len=5>" and null becomes "<null>".
        // reason and buildId are kept as given, and calling record while holding the lock works
        // because Java monitors are reentrant.
        record(type, privateText(original), privateText(selected), privateText(context), reason, buildId);
    }

    public static synchronized List<Event> snapshot() {
        // The copy is read-only, and later records do not change what the caller holds.
        return Collections.unmodifiableList(new ArrayList<>(EVENTS));
    }

    public static synchronized int size() { return EVENTS.size(); }

    public static synchronized void clear() {
        EVENTS.clear();
        nextSequence = 1L;
    }

    public static synchronized String exportTsv() {
        StringBuilder out = new StringBuilder();
        out.append("sequence\ttype\toriginal\tselected\tcontext\treason\tbuild_id\n");
        for (Event event : EVENTS) {
            out.append(event.sequence).append('\t')
               .append(event.type).append('\t')
               .append(tsv(event.original)).append('\t')
               .append(tsv(event.selected)).append('\t')
               .append(tsv(event.context)).append('\t')
               .append(tsv(event.reason)).append('\t')
               .append(tsv(event.buildId)).append('\n');
        }
        return out.toString();
    }

    private static String clean(String s) { return s == null ? "" : s; }

    private static String tsv(String s) {
        // Tabs and newlines become spaces, so each event stays on one row under the header's seven
        // columns.
        return clean(s).replace('\t', ' ').replace('\n', ' ');
    }

    private static String privateText(String s) {
        return s == null ? "<null>" : "<len=" + s.length() + ">";
    }
}
