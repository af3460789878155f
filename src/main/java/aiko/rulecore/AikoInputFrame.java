/*
 * Immutable snapshot of typing state: raw text, active eojeol, recent eojeols, boundary and
 * deleting flag. Raw and active text must be non-null, a null recent list becomes empty, and a
 * null boundary becomes NONE.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AikoInputFrame {
  public static final int MAX_RECENT_EOJEOLS = 5;
  public final String rawText;
  public final String activeEojeol;
  public final List<String> recentEojeols;
  public final AikoBoundary boundary;
  public final boolean deleting;

  public AikoInputFrame(String rawText, String activeEojeol, List<String> recentEojeols, AikoBoundary boundary, boolean deleting) {
    this.rawText = Objects.requireNonNull(rawText, "rawText");
    this.activeEojeol = Objects.requireNonNull(activeEojeol, "activeEojeol");
    this.recentEojeols = trimRecent(recentEojeols == null ? Collections.<String>emptyList() : recentEojeols);
    this.boundary = boundary == null ? AikoBoundary.NONE : boundary;
    this.deleting = deleting;
  }

  private static List<String> trimRecent(List<String> src) {
    ArrayList<String> clean = new ArrayList<String>();
    for (String s : src) if (s != null && !s.trim().isEmpty()) clean.add(s);
    // Null and blank entries are dropped first, then only the last five are kept in order. For
    // example, seven clean entries keep those at indexes 2 to 6.
    int from = Math.max(0, clean.size() - MAX_RECENT_EOJEOLS);
    return Collections.unmodifiableList(new ArrayList<String>(clean.subList(from, clean.size())));
  }
}
