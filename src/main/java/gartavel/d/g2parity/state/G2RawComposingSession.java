/*
 * Keeps an append-only jamo buffer that backspace trims one code point at a time, and builds the
 * composed text on demand by passing the whole buffer to HangulComposer on every call.
 */
package gartavel.d.g2parity.state;

import gartavel.d.g2parity.HangulComposer;

/** Raw jamo buffer together with its composed form. */
public final class G2RawComposingSession {
    private final StringBuilder raw = new StringBuilder();

    public G2RawComposingSession appendRaw(String token) {
        if (token != null) raw.append(token);
        return this;
    }

    public boolean backspaceRaw() {
        if (raw.length() == 0) return false;
        // Steps back one code point rather than one char, so a surrogate pair is removed whole.
        int start = raw.offsetByCodePoints(raw.length(), -1);
        raw.delete(start, raw.length());
        return true;
    }

    public String raw() {
        return raw.toString();
    }

    public String composing() {
        return HangulComposer.compose(raw.toString());
    }

    public boolean hasRaw() {
        return raw.length() > 0;
    }
}
