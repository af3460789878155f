/*
 * Bounded, thread-safe log of audit records: once the log is full, each add drops the oldest
 * record, and readers get a copy rather than the live deque.
 */
package gartavel.delta.adapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeltaAuditRing {
    private final ArrayDeque<DeltaAuditRecord> records = new ArrayDeque<>();
    private final int capacity;

    public DeltaAuditRing(int capacity) {
        // Requests below 8, including zero or negative values, are raised to 8.
        this.capacity = Math.max(8, capacity);
    }

    public synchronized void add(DeltaAuditRecord r) {
        if (records.size() >= capacity) records.removeFirst();
        records.addLast(r);
    }

    public synchronized List<DeltaAuditRecord> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    public synchronized int size() {
        return records.size();
    }
}
