/*
 * Returns true for an empty active eojeol, a lexicon-protected surface, or one containing an ASCII
 * letter or digit, and never while deleting.
 */
package aiko.rulecore;

public final class ProtectionGuard {
    public boolean bypass(AikoInputFrame input, AikoMiniLexView lexicon) {
        if (input.deleting) return false;
        String t = input.activeEojeol;
        if (t.isEmpty()) return true;
        if (lexicon.isProtectedSurface(t)) return true;
        if (t.matches(".*[A-Za-z0-9].*")) return true;
        return false;
    }
}
