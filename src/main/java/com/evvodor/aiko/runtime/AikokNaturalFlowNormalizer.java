/*
 * Repairs a trimmed Korean surface toward a single entry of the protected lexicon. It splits
 * precomposed Hangul syllables with the standard Unicode arithmetic (index = ch - 0xAC00, initial
 * = index / 588, medial = index % 588 / 28, final = index % 28) and rebuilds them with one jamo
 * changed. repairProtectedSurface runs the repairs in a fixed order and returns the first one that
 * yields exactly one lexicon hit; whenever two or more candidates survive, the input comes back
 * unchanged. Single-edit passes (ㄹ question ending, ㅅ→ㅆ final, initial substitution) run first,
 * then a bounded two-level structural search, then stem vowel swaps, and last a combined search
 * only for inputs containing 됫 or 됬.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * AIKOK typo safety helper.
 *
 * Normalizes a surface into a single unambiguous protected normal surface.
 * Only small, structural syllable repairs are tried, and every candidate is
 * checked against the protected lexicon. Ambiguous survivors are returned
 * unchanged.
 */
public final class AikokNaturalFlowNormalizer {

    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";
    public static final String REASON = "PERF1_PROTECTED_NATURAL_FLOW_FAST:HOLD";

    /**
     * Static helper only; the private constructor keeps it from being instantiated.
     */
    private AikokNaturalFlowNormalizer() {
    }

    /**
     * Null becomes the empty string and surrounding whitespace is dropped; inputs shorter than two
     * characters and inputs already in the protected lexicon come back as cleaned. Each later
     * stage returns a changed string only when it found exactly one protected form, so the order
     * below decides which repair wins when several could apply.
     */
    public static String repairProtectedSurface(String raw) {
        String t = clean(raw);
        if (t.length() < 2) return t;
        // 이미 정상 보호 어휘이면 보정하지 않는다.
        if (AikokLemmaLexiconBase.isProtectedNormalSurface(t)) return t;

        // ㄹ 받침 뒤의 '가'를 '까'로 되돌린 의문형은 보호어이거나
        // 사전에 근거한 용언 어간이 있을 때만 받아들인다.
        String questionEnding = repairRieulQuestionEnding(t);
        // Example: '할가' becomes '할까'; the change is kept only when '할까' is itself protected or the
        // stem check finds a verb-like entry for '하다'.
        if (!questionEnding.equals(t) && (AikokLemmaLexiconBase.isProtectedNormalSurface(questionEnding) || hasSourceBackedQuestionStem(questionEnding))) {
            return questionEnding;
        }

        // 받침 ㅅ 하나를 ㅆ으로 바꾼 결과가 단일 보호어일 때만 보정한다.
        String finalSiot = repairSingleFinalSiotStrengthening(t);
        // A changed result here is already a unique protected hit, so no further check is needed.
        if (!finalSiot.equals(t)) return finalSiot;

        // 한 음절의 초성만 바뀐 입력을 단일 보호어로 되돌린다.
        String onsetRepair = repairSingleOnsetSubstitutionStage3(t);
        // Tries every other initial consonant in each syllable; a changed result is likewise
        // already a unique protected hit.
        if (!onsetRepair.equals(t)) return onsetRepair;

        // Two-level search over structural repairs without vowel swaps; the set holds only
        // protected forms.
        LinkedHashSet<String> coreHits = findProtectedVariants(t, false);
        if (coreHits.size() == 1) return coreHits.iterator().next();
        // Different structural repairs reach different protected forms, so the input is ambiguous:
        // it is returned as is and the vowel stages are skipped.
        if (coreHits.size() > 1) return t;
        // Reached only when no structural repair hit anything.
        String stemVowel = repairStemVowelBeforeVisibleEnding(t);
        if (!stemVowel.equals(t)) return stemVowel;
        // 됫/됬 이 있는 입력에서만 구조적 복원과 모음 교정을 함께 확인한다.
        if (!containsDwaePastTypo(t)) return t;

        // Pairs one structural repair with one vowel swap in either order, under a budget; returns
        // the input unless exactly one protected form was found.
        LinkedHashSet<String> hits = findCombinedCoreVowelProtectedVariants(t);
        return hits.size() == 1 ? hits.iterator().next() : t;
    }

    /**
     * Swaps one stem vowel at a time via repairNearVowelVariants and looks up stem plus ending.
     * Example: '먹어서' matches '어서', stem '먹' yields '막' and '믁', so '막어서' and '믁어서' are checked. A
     * second distinct hit makes the input ambiguous and it is returned unchanged.
     */
    private static String repairStemVowelBeforeVisibleEnding(String t) {
        // 보이는 어미 직전 줄기 음절의 모음만 흔들린 입력을
        // 보호어 사전에 직접 대조하고, 정상형이 하나일 때만 통과한다.
        String[] endings = new String[] {
                "었으므로", "았으므로", "했으므로", "으므로",
            "되어서", "되어",
                "돼서", "었지만", "았지만", "했지만",
                "었는데", "았는데", "했는데", "었고", "았고", "했고", "어서", "아서", "는지", "습니다"
        };
        // The longest match wins, so '안되어서' takes '되어서' rather than '어서'; an ending equal to the
        // whole input is refused because the stem would be empty.
        String ending = "";
        for (String e : endings) {
            if (t.endsWith(e) && e.length() > ending.length() && t.length() > e.length()) ending = e;
        }
        // No known ending means there is nothing to anchor the vowel repair.
        if (ending.length() == 0) return t;
        String stem = t.substring(0, t.length() - ending.length());
        LinkedHashSet<String> hits = new LinkedHashSet<String>();
        for (String s : repairNearVowelVariants(stem)) {
            if (s == null || s.equals(stem)) continue;
            String whole = s + ending;
            if (AikokLemmaLexiconBase.isProtectedNormalSurface(whole)) hits.add(whole);
            // Stop at the second protected form; the answer would be ambiguous anyway.
            if (hits.size() > 1) return t;
        }
        return hits.size() == 1 ? hits.iterator().next() : t;
    }

    /**
     * For each Hangul syllable, tries the 18 other initial consonants while keeping medial and
     * final, so at most 16 × 18 = 288 lexicon lookups. Example: at '다' (initial 3, rest 0), c = 0
     * rebuilds 0xAC00 + 0 = '가'.
     */
    private static String repairSingleOnsetSubstitutionStage3(String t) {
        if (t == null || t.length() < 2 || t.length() > 16) return t; // only short inputs are searched
        LinkedHashSet<String> hits = new LinkedHashSet<String>();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int cho = x / 588;
            int rest = x % 588;
            for (int c = 0; c < 19; c++) {
                if (c == cho) continue;
                // c * 21 * 28 equals c * 588, the block of syllables with initial c; adding rest
                // keeps the same medial and final.
                char changed = (char) (0xAC00 + c * 21 * 28 + rest);
                char[] chars = t.toCharArray();
                chars[i] = changed;
                String s = new String(chars);
                if (AikokLemmaLexiconBase.isProtectedNormalSurface(s)) {
                    hits.add(s);
                    // A second distinct hit means the substitution is ambiguous.
                    if (hits.size() > 1) return t;
                }
            }
        }
        return hits.size() == 1 ? hits.iterator().next() : t;
    }

    /**
     * Turns each final ㅅ (index 19) into ㅆ (index 20) one syllable at a time, e.g. '갓' to '갔', and
     * returns the only protected result, or the input when there are none or several.
     */
    private static String repairSingleFinalSiotStrengthening(String t) {
        LinkedHashSet<String> hits = new LinkedHashSet<String>();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int jong = x % 28;
            int replacement;
            if (jong == 19) replacement = 20;
            else continue;
            char[] chars = t.toCharArray();
            // Subtracting the final index and adding the new one swaps only the final consonant.
            chars[i] = (char) (ch - jong + replacement);
            String s = new String(chars);
            if (AikokLemmaLexiconBase.isProtectedNormalSurface(s)) {
                hits.add(s);
                if (hits.size() > 1) return t;
            }
        }
        return hits.size() == 1 ? hits.iterator().next() : t;
    }

    /**
     * Same ㅅ→ㅆ final search, but keeps every protected result instead of demanding a unique one,
     * in left-to-right position order without duplicates. Null or empty input gives an empty list.
     */
    static List<String> alternateFinalSiotProtectedSurfacesStage3(String t) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (t == null || t.length() < 1) return new ArrayList<String>(out);
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int jong = x % 28;
            int replacement;
            if (jong == 19) replacement = 20;
            else continue;
            char[] chars = t.toCharArray();
            chars[i] = (char) (ch - jong + replacement);
            String s = new String(chars);
            if (!s.equals(t) && AikokLemmaLexiconBase.isProtectedNormalSurface(s)) out.add(s);
        }
        return new ArrayList<String>(out);
    }

    /**
     * True when any syllable is 됫 or 됬: initial ㄷ (3), medial ㅚ (11), final ㅅ (19) or ㅆ (20).
     */
    private static boolean containsDwaePastTypo(String t) {
        if (t == null) return false;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int cho = x / 588;
            int jung = (x % 588) / 28;
            int jong = x % 28;
            if (cho == 3 && jung == 11 && (jong == 19 || jong == 20)) return true;
        }
        return false;
    }

    /**
     * Explores structural-then-vowel and vowel-then-structural pairs with one shared seen set, so
     * a string reached both ways is checked once. explored counts only new candidates; at 48 the
     * hits gathered so far are returned at once, possibly before the second loop runs.
     */
    private static LinkedHashSet<String> findCombinedCoreVowelProtectedVariants(String t) {
        LinkedHashSet<String> hits = new LinkedHashSet<String>();
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        int explored = 0;
        for (String core : structuralVariants(t, false)) {
            // The first-level string goes into seen but is not looked up itself; only the second
            // edit is checked against the lexicon.
            if (core == null || core.equals(t) || !seen.add(core)) continue;
            for (String vowel : repairNearVowelVariants(core)) {
                if (vowel == null || vowel.equals(core) || !seen.add(vowel)) continue;
                if (AikokLemmaLexiconBase.isProtectedNormalSurface(vowel)) hits.add(vowel);
                if (++explored >= 48) return hits;
            }
        }
        // Same pairing in the opposite order; strings the first loop already put in seen are not
        // looked up again.
        for (String vowel : repairNearVowelVariants(t)) {
            if (vowel == null || vowel.equals(t) || !seen.add(vowel)) continue;
            for (String core : structuralVariants(vowel, false)) {
                if (core == null || core.equals(vowel) || !seen.add(core)) continue;
                if (AikokLemmaLexiconBase.isProtectedNormalSurface(core)) hits.add(core);
                if (++explored >= 48) return hits;
            }
        }
        return hits;
    }

    /**
     * Breadth-first search up to two structural edits deep. Protected variants become hits and are
     * not expanded; the rest form the next frontier. seen already holds t, so at most 47 new
     * strings are considered before both loops stop.
     */
    private static LinkedHashSet<String> findProtectedVariants(String t, boolean includeVowels) {
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        LinkedHashSet<String> hits = new LinkedHashSet<String>();
        ArrayList<String> frontier = new ArrayList<String>();
        seen.add(t);
        frontier.add(t);
        for (int depth = 0; depth < 2; depth++) {
            ArrayList<String> next = new ArrayList<String>();
            for (String f : frontier) {
                for (String s : structuralVariants(f, includeVowels)) {
                    // Repairs that do not apply hand back the input, and lists may repeat strings;
                    // both are filtered here.
                    if (s == null || s.equals(f) || !seen.add(s)) continue;
                    if (AikokLemmaLexiconBase.isProtectedNormalSurface(s)) hits.add(s);
                    else next.add(s);
                    if (seen.size() >= 48) break;
                }
                if (seen.size() >= 48) break;
            }
            frontier = next;
            // No unprotected variant at this depth, so nothing is left to expand.
            if (frontier.isEmpty()) break;
        }
        return hits;
    }

    /**
     * One candidate per single-result repair in a fixed order, plus up to four onset-to-coda moves
     * and, with includeVowels, up to ten vowel swaps. Repairs that do not apply contribute t
     * itself, so callers must skip entries equal to their input.
     */
    private static List<String> structuralVariants(String t, boolean includeVowels) {
        ArrayList<String> out = new ArrayList<String>(8);
        out.add(repairCodaOnsetMigration(t));
        out.add(repairSsangSiotBeforeEuOnset(t));
        out.add(repairDwaePastContraction(t));
        out.add(repairDwaeSsangSiotVowel(t));
        out.add(repairSingleFinalSiotToSsangSiot(t));
        out.add(repairFormalEndingLooseJamo(t));
        out.add(repairSplitFinalBeforeTopicParticle(t));
        out.add(repairRieulQuestionEnding(t));
        out.addAll(repairOnsetToPreviousCodaVariants(t));
        if (includeVowels) out.addAll(repairNearVowelVariants(t));
        return out;
    }

    /**
     * Example: '합ㄴㄷ' has final ㅂ (index 17) before 'ㄴㄷ' and becomes '합니다'; '하ㅂㄴㄷ' has no final
     * before 'ㅂㄴㄷ', so 17 is added to '하' giving '합', then '니다'.
     */
    private static String repairFormalEndingLooseJamo(String t) {
        if (t == null || t.length() < 3) return t;
        // 격식형 어미가 낱자모(ㄴㄷ, ㅂㄴㄷ)로 들어오면 '니다'와 받침 ㅂ으로 되돌린다.
        if (t.endsWith("ㄴㄷ")) {
            String base = t.substring(0, t.length() - 2);
            if (base.length() == 0) return t;
            char last = base.charAt(base.length() - 1);
            // For '…ㅂㄴㄷ' input the base ends in the loose jamo ㅂ, which is outside the syllable
            // range, so this branch falls through to the next check.
            if (isHangul(last) && (((last - 0xAC00) % 28) == 17)) {
                return base + "니다";
            }
        }
        if (t.endsWith("ㅂㄴㄷ")) {
            String base = t.substring(0, t.length() - 3);
            if (base.length() == 0) return t;
            char last = base.charAt(base.length() - 1);
            // A final can only be added to a syllable that has none, hence the index-0 test.
            if (isHangul(last) && (((last - 0xAC00) % 28) == 0)) {
                char withBieup = (char) (last + 17);
                return base.substring(0, base.length() - 1) + withBieup + "니다";
            }
        }
        return t;
    }

    /**
     * Scans from the right for a final-less syllable followed by '스는' (initial ㅅ 9 and medial ㅡ
     * 18, then initial ㄴ 2, medial ㅡ, final ㄴ 4) and rewrites only the rightmost match. Example:
     * '마스는' becomes '맛은', one character shorter.
     */
    private static String repairSplitFinalBeforeTopicParticle(String t) {
        if (t == null || t.length() < 3) return t;
        // 받침 없는 음절 뒤의 '스는'을 받침 ㅅ과 조사 '은'으로 되돌려본다.
        for (int i = t.length() - 3; i >= 0; i--) {
            char a = t.charAt(i);
            char b = t.charAt(i + 1);
            char c = t.charAt(i + 2);
            if (!isHangul(a) || !isHangul(b) || !isHangul(c)) continue;
            int ax = a - 0xAC00;
            int bx = b - 0xAC00;
            int cx = c - 0xAC00;
            int aJong = ax % 28;
            int bCho = bx / 588;
            int bJung = (bx % 588) / 28;
            int bJong = bx % 28;
            int cCho = cx / 588;
            int cJung = (cx % 588) / 28;
            int cJong = cx % 28;
            if (aJong == 0 && bCho == 9 && bJung == 18 && bJong == 0 && cCho == 2 && cJung == 18 && cJong == 4) {
                StringBuilder out = new StringBuilder(t.length() - 1);
                out.append(t, 0, i);
                out.append((char) (a + 19)); // syllable plus final ㅅ
                out.append('은');             // topic particle
                out.append(t.substring(i + 3));
                return out.toString();
            }
        }
        return t;
    }


    /**
     * Looks only at the last syllable: when it is '가' (initial, medial and final all index 0) and
     * the syllable before has final ㄹ (8), it becomes '까', as in '할가' to '할까'. '가' anywhere else
     * is left alone.
     */
    private static String repairRieulQuestionEnding(String t) {
        if (t == null || t.length() < 2) return t;
        char previous = t.charAt(t.length() - 2);
        char last = t.charAt(t.length() - 1);
        if (!isHangul(previous) || !isHangul(last)) return t;
        int px = previous - 0xAC00;
        int lx = last - 0xAC00;
        int pJong = px % 28;
        int lCho = lx / 588;
        int lJung = (lx % 588) / 28;
        int lJong = lx % 28;
        if (pJong == 8 && lCho == 0 && lJung == 0 && lJong == 0) {
            // ㄹ 받침 뒤의 '가'는 '까'로 되돌린다.
            char tenseGa = '까';
            return t.substring(0, t.length() - 1) + tenseGa;
        }
        return t;
    }

    /**
     * Strips the ㄹ final from the syllable before '까' and appends '다', so '갈까' looks up '가다'. An
     * entry counts only with allowCandidate set and a part-of-speech tag starting with V or X.
     */
    private static boolean hasSourceBackedQuestionStem(String repaired) {
        if (repaired == null || repaired.length() < 2 || !repaired.endsWith("까")) return false;
        String form = repaired.substring(0, repaired.length() - 1);
        // Length of at least two plus the '까' suffix guarantee form is not empty here.
        char last = form.charAt(form.length() - 1);
        if (!isHangul(last)) return false;
        int x = last - 0xAC00;
        if ((x % 28) != 8) return false;
        int cho = x / 588;
        int jung = (x % 588) / 28;
        // Rebuilds the syllable from its initial and medial with final index 0.
        char withoutRieul = (char) (0xAC00 + cho * 21 * 28 + jung * 28);
        String lemma = form.substring(0, form.length() - 1) + withoutRieul + "다";
        AikokLemmaLexiconBase.Entry entry = AikokLemmaLexiconBase.get(lemma);
        if (entry != null && entry.allowCandidate && (entry.pos.startsWith("V") || entry.pos.startsWith("X"))) return true;

        // 마지막 음절이 '을'이면 그 앞까지를 어간으로 보고 다시 찾는다.
        if (cho == 11 && jung == 18 && form.length() > 1) {
            // Example: '먹을까' gives form '먹을', whose last syllable is '을', so '먹다' is looked up.
            String stem = form.substring(0, form.length() - 1) + "다";
            entry = AikokLemmaLexiconBase.get(stem);
            return entry != null && entry.allowCandidate && (entry.pos.startsWith("V") || entry.pos.startsWith("X"));
        }
        return false;
    }


    /**
     * Left to right, fixes a final ㅅ followed by a syllable starting ㅅ+ㅡ: the final becomes ㅆ and
     * the next initial becomes ㅇ, so '갓스면' becomes '갔으면'. Every match in the string is rewritten
     * in one pass.
     */
    private static String repairCodaOnsetMigration(String t) {
        char[] chars = t.toCharArray();
        boolean changed = false;
        for (int i = 0; i + 1 < chars.length; i++) {
            char a = chars[i];
            char b = chars[i + 1];
            if (!isHangul(a) || !isHangul(b)) continue;
            int ax = a - 0xAC00;
            int bx = b - 0xAC00;
            int aJong = ax % 28;
            int bCho = bx / 588;
            int bJung = (bx % 588) / 28;
            if (aJong == 19 && bCho == 9 && bJung == 18) {
                chars[i] = (char) (a + 1); // 받침 ㅅ -> ㅆ
                int bJong = bx % 28;
                // 0xC544 is '아', the first syllable with initial ㅇ; adding medial * 28 + final
                // keeps the rest of the syllable.
                chars[i + 1] = (char) (0xC544 + bJung * 28 + bJong); // 초성 ㅅ -> ㅇ
                changed = true;
                // Skip the rewritten syllable so it is not reused as the left half of the next
                // pair.
                i++;
            }
        }
        return changed ? new String(chars) : t;
    }

    /**
     * Right to left, moves the initial consonant of a syllable with medial ㅓ, ㅕ or ㅣ (4, 6, 20)
     * into the empty final of the syllable before, leaving ㅇ as its initial. Each position gives
     * its own candidate, at most four. Example: '가서' gives '갓어'.
     */
    private static List<String> repairOnsetToPreviousCodaVariants(String t) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = t.length() - 2; i >= 0 && out.size() < 4; i--) {
            char a = t.charAt(i);
            char b = t.charAt(i + 1);
            if (!isHangul(a) || !isHangul(b)) continue;
            int ax = a - 0xAC00;
            int bx = b - 0xAC00;
            int aJong = ax % 28;
            int bCho = bx / 588;
            int bJung = (bx % 588) / 28;
            int bJong = bx % 28;
            // The previous syllable must have no final, and an initial that is already ㅇ has
            // nothing to move.
            if (aJong != 0 || bCho == 11) continue;
            int movedJong = onsetIndexToJongIndex(bCho);
            // Initials with no matching final map to 0 and are skipped.
            if (movedJong <= 0) continue;
            if (!(bJung == 4 || bJung == 6 || bJung == 20)) continue;
            char[] chars = t.toCharArray();
            chars[i] = (char) (a + movedJong);
            chars[i + 1] = (char) (0xC544 + bJung * 28 + bJong);
            out.add(new String(chars));
        }
        return out;
    }

    /**
     * One-vowel swaps from the last syllable backwards, each changing a single syllable, at most
     * ten in total. Example: '먹' (medial ㅓ 4) gives '막' and '믁'.
     */
    private static List<String> repairNearVowelVariants(String t) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = t.length() - 1; i >= 0 && out.size() < 10; i--) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int cho = x / 588;
            int jung = (x % 588) / 28;
            int jong = x % 28;
            int[] near = nearVowels(jung);
            for (int n : near) {
                char[] chars = t.toCharArray();
                // (cho * 21 + n) * 28 + jong rebuilds the syllable with medial n and the same
                // initial and final.
                chars[i] = (char) (0xAC00 + (cho * 21 + n) * 28 + jong);
                out.add(new String(chars));
                if (out.size() >= 10) break;
            }
        }
        return out;
    }

    /**
     * Fixed table of confusable medials; ㅔ (5) and ㅖ (7) map back to ㅐ and ㅒ, and any medial not
     * listed gets no swap.
     */
    private static int[] nearVowels(int jung) {
        switch (jung) {
            case 0: return new int[] {4, 6};   // ㅏ -> ㅓ/ㅕ
            case 1: return new int[] {5};      // ㅐ -> ㅔ
            case 2: return new int[] {6};      // ㅑ -> ㅕ
            case 3: return new int[] {7};      // ㅒ -> ㅖ
            case 4: return new int[] {0, 18};  // ㅓ -> ㅏ/ㅡ
            case 5: return new int[] {1};
            case 6: return new int[] {2, 0};   // ㅕ -> ㅑ/ㅏ
            case 7: return new int[] {3};
            case 8: return new int[] {13};     // ㅗ -> ㅜ
            case 13: return new int[] {8, 18}; // ㅜ -> ㅗ/ㅡ
            case 18: return new int[] {4, 13}; // ㅡ -> ㅓ/ㅜ
            default: return new int[0];
        }
    }

    /**
     * Maps an initial-consonant index to the final index of the same letter, e.g. ㄱ (0) to 1 and ㅅ
     * (9) to 19. ㄸ, ㅃ and ㅉ, which cannot be finals, and out-of-range indices give 0.
     */
    private static int onsetIndexToJongIndex(int cho) {
        int[] map = new int[] {1, 2, 4, 7, 0, 8, 16, 17, 0, 19, 20, 21, 22, 0, 23, 24, 25, 26, 27};
        return cho >= 0 && cho < map.length ? map[cho] : 0;
    }

    /**
     * For a final already ㅆ followed by ㅅ+ㅡ, only the next initial becomes ㅇ, so '갔스므로' becomes
     * '갔으므로'.
     */
    private static String repairSsangSiotBeforeEuOnset(String t) {
        char[] chars = t.toCharArray();
        boolean changed = false;
        for (int i = 0; i + 1 < chars.length; i++) {
            char a = chars[i];
            char b = chars[i + 1];
            if (!isHangul(a) || !isHangul(b)) continue;
            int ax = a - 0xAC00;
            int bx = b - 0xAC00;
            int aJong = ax % 28;
            int bCho = bx / 588;
            int bJung = (bx % 588) / 28;
            if (aJong == 20 && bCho == 9 && bJung == 18) {
                int bJong = bx % 28;
                chars[i + 1] = (char) (0xC544 + bJung * 28 + bJong); // 받침 ㅆ 뒤 초성 ㅅ -> ㅇ
                changed = true;
                i++;
            }
        }
        return changed ? new String(chars) : t;
    }

    /**
     * Looks for 됫 (initial ㄷ 3, medial ㅚ 11, final ㅅ 19); a single occurrence becomes 됐, and a
     * second one returns the input unchanged.
     */
    private static String repairDwaePastContraction(String t) {
        // 됫 에만 좁게 적용: 단일 후보일 때만 됐 로 수정한다.
        int hit = -1;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int cho = x / 588;
            int jung = (x % 588) / 28;
            int jong = x % 28;
            if (cho == 3 && jung == 11 && jong == 19) {
                if (hit >= 0) return t;
                hit = i;
            }
        }
        if (hit < 0) return t;
        char[] chars = t.toCharArray();
        chars[hit] = 0xB410; // 됫 -> 됐
        return new String(chars);
    }

    /**
     * Same rule for 됬 (final ㅆ 20): only a single occurrence is rewritten to 됐.
     */
    private static String repairDwaeSsangSiotVowel(String t) {
        // 됬 에만 좁게 적용: 단일 후보일 때만 됐 로 수정한다.
        int hit = -1;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            int x = ch - 0xAC00;
            int cho = x / 588;
            int jung = (x % 588) / 28;
            int jong = x % 28;
            if (cho == 3 && jung == 11 && jong == 20) {
                if (hit >= 0) return t;
                hit = i;
            }
        }
        if (hit < 0) return t;
        char[] chars = t.toCharArray();
        chars[hit] = 0xB410; // 됬 -> 됐
        return new String(chars);
    }

    /**
     * Example: '옷갓고' has final ㅅ in '옷' and '갓'; only the tail after '갓', '고', starts with a
     * strong ending, so '옷갔고' is returned. Two positions passing the same list leave the input
     * unchanged.
     */
    private static String repairSingleFinalSiotToSsangSiot(String t) {
        // 받침 ㅅ 하나를 ㅆ으로 바꾼다. 여러 개면 뒤따르는 과거형 어미로
        // 위치가 하나로 좁혀질 때만 바꾼다.
        ArrayList<Integer> hits = new ArrayList<Integer>();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (!isHangul(ch)) continue;
            if (((ch - 0xAC00) % 28) == 19) hits.add(i);
        }
        if (hits.isEmpty()) return t;
        int hit = -1;
        if (hits.size() == 1) hit = hits.get(0).intValue();

        if (hits.size() > 1) {
            for (Integer h : hits) {
                int i = h.intValue();
                String eomi = i + 1 < t.length() ? t.substring(i + 1) : "";
                if (startsWithStrongPastFollowingEnding(eomi)) {
                    if (hit >= 0) return t;
                    hit = i;
                }
            }
            // The wider list, which also accepts '어' and '아', is consulted only when no position
            // passed the strong list.
            if (hit < 0) {
                for (Integer h : hits) {
                    int i = h.intValue();
                    String eomi = i + 1 < t.length() ? t.substring(i + 1) : "";
                    if (startsWithPastFollowingEnding(eomi)) {
                        if (hit >= 0) return t;
                        hit = i;
                    }
                }
            }
        }
        if (hit < 0) return t;
        char[] chars = t.toCharArray();
        // Final ㅅ is index 19 and ㅆ index 20, so adding one to the code point swaps them.
        chars[hit] = (char) (chars[hit] + 1); // ㅅ -> ㅆ
        return new String(chars);
    }

    /**
     * True when the tail begins with any listed ending; a null or empty tail, as at the end of the
     * string, never qualifies.
     */
    private static boolean startsWithPastFollowingEnding(String tail) {
        if (tail == null || tail.length() == 0) return false;
        for (String e : new String[] {"다", "고", "지", "지만", "으므로", "는데", "어", "아", "네", "네요"}) {
            if (tail.startsWith(e)) return true;
        }
        return false;
    }

    /**
     * Same check without '어' and '아'.
     */
    private static boolean startsWithStrongPastFollowingEnding(String tail) {
        if (tail == null || tail.length() == 0) return false;
        for (String e : new String[] {"다", "고", "지", "지만", "으므로", "는데", "네", "네요"}) {
            if (tail.startsWith(e)) return true;
        }
        return false;
    }

    /**
     * Precomposed syllables 가 to 힣 only; compatibility jamo such as 'ㄴ' fall outside and are
     * skipped by every decomposition.
     */
    private static boolean isHangul(char c) {
        return c >= 0xAC00 && c <= 0xD7A3;
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
