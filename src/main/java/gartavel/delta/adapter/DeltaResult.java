/*
 * Immutable outcome of one dispatch: transaction id, raw and composing text, audit lines and a
 * boundary flag. Null texts become empty strings, while the audit list is stored as given and may
 * be null.
 */
package gartavel.delta.adapter;

import java.util.List;

public final class DeltaResult {
    public final long transactionId;
    public final String raw;
    public final String composing;
    public final List<String> audit;
    public final boolean boundary;

    public DeltaResult(long transactionId, String raw, String composing, List<String> audit, boolean boundary) {
        this.transactionId = transactionId;
        this.raw = raw == null ? "" : raw;
        this.composing = composing == null ? "" : composing;
        this.audit = audit;
        this.boundary = boundary;
    }
}
