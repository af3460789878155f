/*
 * Immutable input event that carries a kind, a string value that is never null (null becomes
 * empty), and the schema version stamped at construction.
 */
package gartavel.d.common.event;

public final class DInputEvent {
    public static final int SCHEMA_VERSION = 1;

    public enum Kind {
        CONSONANT,
        MEDIAL,
        ARAEA,
        ADD_STROKE,
        BOUNDARY,
        BACKSPACE
    }

    public final int schemaVersion;
    public final Kind kind;
    public final String value;

    public DInputEvent(Kind kind, String value) {
        this.schemaVersion = SCHEMA_VERSION;
        this.kind = kind;
        this.value = value == null ? "" : value;
    }
}
