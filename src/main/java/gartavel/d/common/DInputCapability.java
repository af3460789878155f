package gartavel.d.common;

/** Capabilities the D engine may enable. */
public enum DInputCapability {
    /** Continuous handwriting/recognizer interactions. */
    HANDWRITING_GESTURE,
    /** Three-vowel touch pad capability. */
    TRI_VOWEL_PAD,
    /** Raw-lineage backspace semantics. */
    RAW_LINEAGE_BACKSPACE,
    /** Pending boundary semantics. */
    PENDING_BOUNDARY,
    /** ShScriptAuditTrail recording of gestures. */
    AUDIT_TRAIL,
    /** Trace sink for gesture points. */
    TRACE_STREAM
}
