/*
 * Classifies how far a user's correction of one original string has progressed by scanning journal
 * events whose original matches it and counting reverts, selections of the given replacement, and
 * selections of a different replacement. The precedence is fixed: any revert wins, then any
 * conflicting selection, then three or more confirmations promote, one or two confirm, and none
 * leaves the state OBSERVED.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/** Pure lifecycle classifier for user-mediated experience. */
public final class AikokExperiencePromotionPolicy {
  public enum State { OBSERVED, USER_CONFIRMED, REVERTED, CONFLICTING, PROMOTABLE, REJECTED }

  private AikokExperiencePromotionPolicy() {}

  public static State classify(String original, String selected, List<AikokUserExperienceShadowJournal.Event> events) {
    int confirm = 0; int revert = 0; int conflict = 0; String other = "";
    if (events != null) {
      for (AikokUserExperienceShadowJournal.Event e : events) {
        if (e == null || !eq(original, e.original)) continue;
        if (e.type == AikokUserExperienceShadowJournal.Type.AUTO_UNDONE
            || e.type == AikokUserExperienceShadowJournal.Type.USER_REVERTED_AFTER_SELECTION) revert++;
        if ((e.type == AikokUserExperienceShadowJournal.Type.WORD_CANDIDATE_SELECTED
                || e.type == AikokUserExperienceShadowJournal.Type.SENTENCE_CANDIDATE_SELECTED) && eq(selected, e.selected)) confirm++;
        else if ((e.type == AikokUserExperienceShadowJournal.Type.WORD_CANDIDATE_SELECTED
                || e.type == AikokUserExperienceShadowJournal.Type.SENTENCE_CANDIDATE_SELECTED) && e.selected.length() > 0) { conflict++; other = e.selected; }
      }
    }
    // Example: four matching selections plus one auto-undo still yield REVERTED, because reverts
    // are checked before the confirmation count.
    if (revert > 0) return State.REVERTED;
    if (conflict > 0 && other.length() > 0) return State.CONFLICTING;
    if (confirm >= 3) return State.PROMOTABLE;
    if (confirm > 0) return State.USER_CONFIRMED;
    return State.OBSERVED;
  }
  private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }
}
