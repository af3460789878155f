/*
 * Keeps up to eight recent vowel signals in arrival order and drops those older than eight
 * seconds. Every public call except clear first prunes by age against the caller's clock, and all
 * access is synchronized on the instance.
 */
package gartavel.d.g2parity;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Holds the most recent vowel signals in arrival order, bounded by count and by age.
 */
public final class ShScriptResidualVowelBuffer {
    private static final int CAPACITY = 8;
    private static final long MAX_AGE_MS = 8000L;
    private final Deque<Entry> entries = new ArrayDeque<>();

    public synchronized void hold(String signal, long nowMs) {
        prune(nowMs);
        while (entries.size() >= CAPACITY) entries.removeFirst();
        entries.addLast(new Entry(signal, nowMs));
    }

    public synchronized int count(long nowMs) {
        prune(nowMs);
        return entries.size();
    }

    public synchronized String signals(long nowMs) {
        prune(nowMs);
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) out.append(entry.signal);
        return out.toString();
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Removes expired entries from the front only and stops at the first one it keeps. A clock at
     * or below zero, an entry stamped zero, or a clock behind the entry also stops pruning.
     * Example: an entry at 1000 survives now=9000 (age 8000) and is removed at 9001.
     */
    private void prune(long nowMs) {
        long now = Math.max(0L, nowMs);
        while (!entries.isEmpty()) {
            Entry first = entries.peekFirst();
            if (first == null || now <= 0L || first.timeMs <= 0L || now < first.timeMs) break;
            if (now - first.timeMs <= MAX_AGE_MS) break;
            entries.removeFirst();
        }
    }

    private static final class Entry {
        final String signal;
        final long timeMs;
        Entry(String signal, long timeMs) {
            this.signal = signal == null ? "" : signal;
            this.timeMs = Math.max(0L, timeMs);
        }
    }
}
