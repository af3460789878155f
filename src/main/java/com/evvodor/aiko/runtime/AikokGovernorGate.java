/*
 * Decides whether engine output may be shown and, separately, whether a candidate may be
 * committed. Each gate checks its conditions in a fixed order and returns the first failing
 * decision; the commit gate first requires a direct user selection and finally checks that the
 * visible text ends with the expected original. The may* helpers call the gates with the flags
 * preset to verified, not forbidden and not held.
 */
package com.evvodor.aiko.runtime;

/** Final safety gate for any engine output entering the interface.

Render allowance and commit authority are deliberately different:
- Engines may propose candidates for rendering.
- Only a direct user selection may commit text.
*/
public final class AikokGovernorGate {
  private AikokGovernorGate() {}

  public enum Decision {
    ALLOW_RENDER,
    HOLD_UNVERIFIED,
    BLOCK_FORBIDDEN,
    BLOCK_INVALID,
    ALLOW_USER_COMMIT,
    BLOCK_NO_USER_AUTHORITY,
    BLOCK_ORIGINAL_MISMATCH
  }

  /** Render gate: only verified, allowed and safe candidates may be shown. */
  public static Decision evaluateRender(String original, String candidate, boolean engineVerified, boolean forbidden, boolean hold) {
    // Checked first, so unverified output that is also forbidden reports HOLD_UNVERIFIED rather
    // than BLOCK_FORBIDDEN.
    if (!engineVerified) return Decision.HOLD_UNVERIFIED;
    if (forbidden) return Decision.BLOCK_FORBIDDEN;
    if (!isSafeCandidate(candidate)) return Decision.BLOCK_INVALID;
    if (hold) return Decision.HOLD_UNVERIFIED;
    return Decision.ALLOW_RENDER;
  }

  /** Commit gate: requires a direct user selection and a matching visible original. */
  public static Decision evaluateCommit(String expectedOriginal, String visibleOriginal, String candidate, boolean directUserSelection, boolean engineVerified, boolean forbidden) {
    if (!directUserSelection) return Decision.BLOCK_NO_USER_AUTHORITY;
    if (!engineVerified) return Decision.HOLD_UNVERIFIED;
    if (forbidden) return Decision.BLOCK_FORBIDDEN;
    if (!isSafeCandidate(candidate)) return Decision.BLOCK_INVALID;
    String expected = clean(expectedOriginal);
    String visible = clean(visibleOriginal);
    // An empty expected original skips this check; for example, expected "bc" matches visible
    // "abc", but expected "ab" does not.
    if (expected.length() > 0 && !visible.endsWith(expected)) return Decision.BLOCK_ORIGINAL_MISMATCH;
    return Decision.ALLOW_USER_COMMIT;
  }

  public static boolean mayRender(String original, String candidate) {
    return evaluateRender(original, candidate, true, false, false) == Decision.ALLOW_RENDER;
  }

  public static boolean mayCommitUserSelection(String expectedOriginal, String visibleOriginal, String candidate) {
    return evaluateCommit(expectedOriginal, visibleOriginal, candidate, true, true, false) == Decision.ALLOW_USER_COMMIT;
  }

  private static boolean isSafeCandidate(String text) {
    String s = clean(text);
    // Length is measured after trimming; any control character other than newline or tab rejects
    // the candidate.
    if (s.length() == 0 || s.length() > 256) return false;
    for (int i = 0; i < s.length(); i++) if (Character.isISOControl(s.charAt(i)) && s.charAt(i) != '\n' && s.charAt(i) != '\t') return false;
    return true;
  }

  private static String clean(String s) {
    return s == null ? "" : s.trim();
  }
}
