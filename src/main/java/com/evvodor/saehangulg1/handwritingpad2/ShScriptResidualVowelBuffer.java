/*
 * Keeps a short queue of timestamped signals and prunes it by age whenever hold, count or signals
 * runs. Every public method synchronizes on the instance, so access from several threads is
 * serialised.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transient buffer of residual medial signals.
 *
 * Holds at most CAPACITY entries; entries older than MAX_AGE_MS are pruned
 * whenever the buffer is touched with a valid timestamp.
 */
public final class ShScriptResidualVowelBuffer {
    private static final int CAPACITY = 8;
    private static final long MAX_AGE_MS = 8000L;

    private static final class Entry {
        final String signal;
        final long timeMs;

        Entry(String signal, long timeMs) {
            // A null signal is stored as the empty string, and a negative time is stored as zero.
            this.signal = signal == null ? "" : signal;
            this.timeMs = Math.max(0L, timeMs);
        }
    }

    private final Deque<Entry> entries = new ArrayDeque<Entry>();

    public synchronized void hold(String signal, long timeMs) {
        long now = Math.max(0L, timeMs);
        prune(now);
        while (entries.size() >= CAPACITY) entries.removeFirst();
        entries.addLast(new Entry(signal, now));
    }

    public synchronized int count(long timeMs) {
        prune(Math.max(0L, timeMs));
        return entries.size();
    }

    public synchronized String signals(long timeMs) {
        prune(Math.max(0L, timeMs));
        StringBuilder out = new StringBuilder();
        // Signals are concatenated oldest first, with no separator.
        for (Entry entry : entries) out.append(entry.signal);
        return out.toString();
    }

    public synchronized void clear() {
        entries.clear();
    }

    private void prune(long now) {
        while (!entries.isEmpty()) {
            Entry oldest = entries.peekFirst();
            // Pruning stops at the first entry that cannot be aged: when the clock is at or below
            // zero, the entry is stamped zero, or the clock is earlier than the entry. Such an
            // entry also shields every entry behind it.
            if (oldest == null || now <= 0L || oldest.timeMs <= 0L || now < oldest.timeMs) break;
            // An entry stamped 1000 survives at 9000 and is removed at 9001.
            if (now - oldest.timeMs <= MAX_AGE_MS) break;
            entries.removeFirst();
        }
    }
}
