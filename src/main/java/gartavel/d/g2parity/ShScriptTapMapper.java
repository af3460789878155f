/*
 * Maps a tap's x coordinate to one of three primitives by splitting the width, clamped to at least
 * 1, into equal thirds.
 */
package gartavel.d.g2parity;

public final class ShScriptTapMapper {
    private ShScriptTapMapper() {}

    public static String signal(float x, float width) {
        float safeWidth = Math.max(1f, width);
        if (x < safeWidth / 3f) return "\u3163";
        if (x < 2f * safeWidth / 3f) return "\u318d";
        return "\u3161";
    }
}
