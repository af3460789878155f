/*
 * Hands a normalized x and a hit width to ShScriptTapMapper.signal and returns its slot string
 * unchanged.
 */
package gartavel.d.common;

import gartavel.d.g2parity.ShScriptTapMapper;

/** Tri-vowel pad slot classification, delegated to ShScriptTapMapper. */
public final class DTriVowelPadCapability {
    private DTriVowelPadCapability() { }

    public static String mapNormalizedX(float x, float hitWidth) {
        return ShScriptTapMapper.signal(x, hitWidth);
    }
}
