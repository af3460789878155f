/*
 * Read-only lexicon queries by surface: membership, tag match and protection.
 */
package aiko.rulecore;

public interface AikoMiniLexView {
  boolean containsSurface(String surface);
  boolean hasTag(String surface, String tag);
  boolean isProtectedSurface(String surface);
}
