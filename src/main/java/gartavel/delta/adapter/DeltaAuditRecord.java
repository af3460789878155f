/*
 * Immutable record of one dispatched event with the raw and composed text it produced, rendered by
 * toString as one pipe-separated line.
 */
package gartavel.delta.adapter;

public final class DeltaAuditRecord {
    public final long transactionId;
    public final DeltaEvent.Kind kind;
    public final String value;
    public final String raw;
    public final String composing;

    public DeltaAuditRecord(long transactionId, DeltaEvent.Kind kind, String value,
                            String raw, String composing) {
        this.transactionId = transactionId;
        this.kind = kind;
        // Null strings become empty so toString never prints null for them; kind is stored as
        // given.
        this.value = value == null ? "" : value;
        this.raw = raw == null ? "" : raw;
        this.composing = composing == null ? "" : composing;
    }

    @Override
    public String toString() {
        return transactionId + "|" + kind + "|" + value + "|raw=" + raw + "|composing=" + composing;
    }
}
