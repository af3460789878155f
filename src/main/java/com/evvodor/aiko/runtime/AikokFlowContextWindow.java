/*
 * Builds a bounded text window around the active input: the left side keeps its last three
 * whitespace tokens within 64 characters, the active part is cut to its first 48 characters, and
 * the right side keeps its first two tokens within 40 characters. Every part is
 * whitespace-collapsed, and line joins the three parts with single spaces.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.List;

/* Compact flow-context model that keeps the left/active/right context split. */
public class AikokFlowContextWindow {
  public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";

  public final String left;
  public final String active;
  public final String right;
  public final String line;

  public AikokFlowContextWindow(String left, String active, String right) {
    // Example: left "a b c d" keeps "b c d"; if that exceeded 64 characters only its final 64
    // would remain, so the first kept token can be cut mid-word.
    this.left = keepNearestLeft(left, 3, 64);
    this.active = trimChars(normalize(active), 48, false);
    this.right = keepNearestRight(right, 2, 40);
    // Normalizing again collapses the double space left by an empty part; for example, an empty
    // left and right give just the active text.
    String joined = (this.left + " " + this.active + " " + this.right).trim();
    this.line = normalize(joined);
  }

  public boolean hasContext() {
    return left.length() > 0 || right.length() > 0;
  }

  public String auditSummary() {
    return "left=" + left + "|active=" + active + "|right=" + right;
  }

  public int leftTokenCount() {
    return tokenCount(left);
  }

  public int rightTokenCount() {
    return tokenCount(right);
  }

  private static String keepNearestLeft(String source, int maxTokens, int maxChars) {
    List<String> tokens = tokens(source);
    int from = Math.max(0, tokens.size() - maxTokens);
    StringBuilder out = new StringBuilder();
    for (int i = from; i < tokens.size(); i++) append(out, tokens.get(i));
    return trimChars(out.toString(), maxChars, true);
  }

  private static String keepNearestRight(String source, int maxTokens, int maxChars) {
    List<String> tokens = tokens(source);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < tokens.size() && i < maxTokens; i++) append(out, tokens.get(i));
    return trimChars(out.toString(), maxChars, false);
  }

  private static List<String> tokens(String s) {
    String n = normalize(s);
    ArrayList<String> out = new ArrayList<String>();
    if (n.length() == 0) return out;
    for (String t : n.split(" ")) if (t.length() > 0) out.add(t);
    return out;
  }

  /**
   * Counts on the normalized string, so repeated whitespace cannot create empty tokens; a null or
   * empty string gives zero.
   */
  private static int tokenCount(String s) {
    String n = normalize(s);
    return n.length() == 0 ? 0 : n.split(" ").length;
  }

  private static void append(StringBuilder out, String token) {
    if (token == null || token.length() == 0) return;
    if (out.length() > 0) out.append(' ');
    out.append(token);
  }

  private static String normalize(String s) {
    if (s == null) return "";
    return s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim().replaceAll("\\s+", " ");
  }

  private static String trimChars(String s, int max, boolean keepTail) {
    String t = normalize(s);
    if (t.length() <= max) return t;
    // The final trim drops a space exposed by the cut.
    return (keepTail ? t.substring(t.length() - max) : t.substring(0, max)).trim();
  }
}
