/*
 * Immutable input value an adapter hands to DCommonEngine.accept. It is either a semantic key with
 * a text value or a touch point with normalized and raw coordinates.
 */
package gartavel.d.common;

/** Keyboard-adapter signal passed to the common engine. */
public final class DAdapterSignal {
    public enum Type {
        CONSONANT,
        MEDIAL,
        MEDIAL_FRESH,
        ARAEA,
        AUX_STROKE,
        BOUNDARY,
        BACKSPACE,
        GESTURE_BEGIN,
        GESTURE_POINT,
        GESTURE_END,
        CANCEL
    }

    public final Type type;
    public final String value;
    public final float x;
    public final float y;
    public final float rawX;
    public final float rawY;

    private DAdapterSignal(Type type, String value,
                           float x, float y, float rawX, float rawY) {
        this.type = type;
        // A null value becomes empty text, so the engine can call string methods on it.
        this.value = value == null ? "" : value;
        this.x = x;
        this.y = y;
        this.rawX = rawX;
        this.rawY = rawY;
    }

    /**
     * Semantic signals carry NaN coordinates, and DCommonEngine skips non-finite end points when
     * closing a gesture.
     */
    public static DAdapterSignal semantic(Type type, String value) {
        return new DAdapterSignal(type, value,
                Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static DAdapterSignal point(Type type, float x, float y,
                                       float rawX, float rawY) {
        return new DAdapterSignal(type, "", x, y, rawX, rawY);
    }
}
