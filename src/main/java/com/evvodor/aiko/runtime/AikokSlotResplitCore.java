/*
 * Turns runs of loose Hangul compatibility jamo into ranked guesses of composed syllables and
 * leaves all other characters as they are. resplit cuts the input into alternating jamo and
 * literal runs. buildRun tries each way of cutting a jamo run into groups of one to three jamo,
 * and slotCandidatesForGroup scores the initial+medial+final readings of each group. combine then
 * takes one choice per run to build whole-string candidates. Each stage drops repeated surfaces,
 * stops at 12 results and sorts by score, highest first.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 19-initial x 21-medial x 28-final block 조합으로,
 * ㅓㅒㄷ, ㅃㅓㅎㅇ, ㄹㅝㅏㄱ 같은 반복 자모 힌트에서 가능한 음절 분할을 폭넓게 만든다.
 */
public final class AikokSlotResplitCore {
    public static final String BUILD_LINE = "A_AIKO_02_SLOT_RESPLIT_CORE";

    /**
     * A precomposed syllable is 0xAC00 + initial*588 + medial*28 + final, where 588 is 21 medials
     * times 28 finals, so the three arrays below must keep the standard Unicode index order.
     */
    private static final int BASE = 0xAC00;
    private static final int CHO_UNIT = 588;
    private static final int JUNG_UNIT = 28;

    private static final String[] CHOS = {"ㄱ","ㄲ","ㄴ","ㄷ","ㄸ","ㄹ","ㅁ","ㅂ","ㅃ","ㅅ","ㅆ","ㅇ","ㅈ","ㅉ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"};
    private static final String[] JUNGS = {"ㅏ","ㅐ","ㅑ","ㅒ","ㅓ","ㅔ","ㅕ","ㅖ","ㅗ","ㅘ","ㅙ","ㅚ","ㅛ","ㅜ","ㅝ","ㅞ","ㅟ","ㅠ","ㅡ","ㅢ","ㅣ"};
    private static final String[] JONGS = {"","ㄱ","ㄲ","ㄳ","ㄴ","ㄵ","ㄶ","ㄷ","ㄹ","ㄺ","ㄻ","ㄼ","ㄽ","ㄾ","ㄿ","ㅀ","ㅁ","ㅂ","ㅄ","ㅅ","ㅆ","ㅇ","ㅈ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"};

    private AikokSlotResplitCore() {}

    /**
     * Builds one candidate list per run, in input order; for example "ㅂㅓㅎ!" gives the jamo-run
     * list and then the single literal "!" at 1.0. A result's score is the product of the chosen
     * pieces' scores, and null or empty input returns an immutable empty list.
     */
    public static List<SlotCandidate> resplit(String input) {
        if (input == null || input.length() == 0) return Collections.emptyList();
        ArrayList<List<SlotCandidate>> pieces = new ArrayList<>();
        StringBuilder jamoRun = new StringBuilder();
        StringBuilder literalRun = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (isLooseJamo(ch)) {
                if (literalRun.length() > 0) {
                    pieces.add(literalPiece(literalRun.toString()));
                    literalRun.setLength(0);
                }
                jamoRun.append(ch);
            } else {
                if (jamoRun.length() > 0) {
                    // allowEmpty is true here, so a run made of one lone vowel can vanish through
                    // its ORPHAN_VOWEL_DROP candidate.
                    pieces.add(resplitJamoRunInternal(jamoRun.toString(), true));
                    jamoRun.setLength(0);
                }
                literalRun.append(ch);
            }
        }
        if (jamoRun.length() > 0) pieces.add(resplitJamoRunInternal(jamoRun.toString(), true));
        if (literalRun.length() > 0) pieces.add(literalPiece(literalRun.toString()));
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<SlotCandidate> out = new ArrayList<>();
        // combine stops after 12 distinct surfaces in depth-first order, so the sort ranks only
        // the ones found first, not the best of every combination.
        combine(pieces, 0, "", "", 1.0d, out, seen, 12);
        Collections.sort(out, (a,b) -> Double.compare(b.score, a.score));
        if (out.size() > 12) return new ArrayList<>(out.subList(0, 12));
        return out;
    }

    /** 반복 자모 run만 복원한다. 자모가 아닌 문자 처리는 하지 않는다. */
    public static List<SlotCandidate> resplitJamoRun(String jamo) {
        // With allowEmpty false, a split whose surface comes out empty, such as a dropped lone
        // vowel, is not returned.
        return resplitJamoRunInternal(jamo, false);
    }

    private static List<SlotCandidate> resplitJamoRunInternal(String jamo, boolean allowEmpty) {
        if (jamo == null || jamo.length() == 0) return Collections.emptyList();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<SlotCandidate> out = new ArrayList<>();
        buildRun(jamo, 0, "", "", 1.0d, out, seen, 12, allowEmpty);
        Collections.sort(out, (a,b) -> Double.compare(b.score, a.score));
        return out;
    }

    /**
     * Searches depth-first, trying longer groups first, and joins traces with '|'. Each
     * single-jamo group also multiplies the score by 0.82, so splitting "ㅂㅓㅎ" into three singles
     * costs 0.82 cubed on top of the group scores, while the whole group reads at 0.99.
     */
    private static void buildRun(String jamo, int pos, String surface, String trace, double score,
                                 ArrayList<SlotCandidate> out, LinkedHashSet<String> seen, int limit,
                                 boolean allowEmpty) {
        // limit counts distinct surfaces, and seen drops a later path that repeats an earlier
        // surface even when it scores higher.
        if (out.size() >= limit) return;
        if (pos >= jamo.length()) {
            if ((surface.length() > 0 || allowEmpty) && seen.add(surface)) out.add(new SlotCandidate(surface, trace, score));
            return;
        }
        // A surface already searched on from this position can only give surfaces seen before,
        // such as every split of a vowel-less run, so it is searched once; the tab keeps these
        // keys apart from surfaces.
        if (!seen.add(pos + "\t" + surface)) return;
        int remain = jamo.length() - pos;
        int max = Math.min(3, remain);
        for (int len = max; len >= 1; len--) {
            String part = jamo.substring(pos, pos + len);
            List<SlotCandidate> slotCandidates = slotCandidatesForGroup(part);
            for (SlotCandidate c : slotCandidates) {
                String sep = trace.length() == 0 ? "" : "|";
                buildRun(jamo, pos + len,
                        surface + c.surface,
                        trace + sep + c.trace,
                        score * c.score * (len == 1 ? 0.82d : 1.0d),
                        out, seen, limit, allowEmpty);
            }
        }
    }

    /**
     * A compound consonant found only in JONGS, such as ㄳ, may be a final but never an initial. A
     * group with no vowel comes back unchanged at 0.20.
     */
    private static List<SlotCandidate> slotCandidatesForGroup(String group) {
        ArrayList<Integer> consonants = new ArrayList<>();
        ArrayList<Integer> vowelPos = new ArrayList<>();
        for (int i = 0; i < group.length(); i++) {
            String s = String.valueOf(group.charAt(i));
            if (index(CHOS, s) >= 0 || index(JONGS, s) > 0) consonants.add(i);
            if (index(JUNGS, s) >= 0) vowelPos.add(i);
        }
        ArrayList<SlotCandidate> out = new ArrayList<>();
        if (vowelPos.isEmpty()) {
            out.add(new SlotCandidate(group, "LITERAL_NO_VOWEL:" + group, 0.20d));
            return out;
        }
        // The final is the last consonant when the initial is the first one, and the first
        // consonant otherwise, so with three consonants the middle one never becomes a final.
        for (int vi : vowelPos) {
            String jung = String.valueOf(group.charAt(vi));
            ArrayList<Integer> cs = new ArrayList<>(consonants);
            if (cs.isEmpty()) {
                // 홀로 모음: 의미가 약하므로 낮게, 하나짜리 run에서는 드롭 후보를 높게 둔다.
                if (group.length() == 1) out.add(new SlotCandidate("", "ORPHAN_VOWEL_DROP:" + jung, 0.90d));
                out.add(new SlotCandidate(compose("ㅇ", jung, ""), "Ø+" + jung + "+Ø", 0.55d));
                continue;
            }
            for (int ciIdx = 0; ciIdx < cs.size(); ciIdx++) {
                int ci = cs.get(ciIdx);
                String cho = String.valueOf(group.charAt(ci));
                if (index(CHOS, cho) < 0) continue;
                String jong = "";
                double score = 0.65d;
                int ji = -1;
                if (cs.size() >= 2) {
                    ji = cs.get(ciIdx == 0 ? cs.size() - 1 : 0);
                    if (ji != ci) jong = String.valueOf(group.charAt(ji));
                }
                // For "ㅂㅓㅎ": initial ㅂ before the vowel gives 0.65+0.20, the final ㅎ after the
                // vowel adds 0.10 and the non-ㅇ initial adds 0.06, so 1.01 is capped to 0.99.
                // Initial ㅎ with final ㅂ gives 0.65+0.10+0.06 = 0.81.
                if (ci < vi) score += 0.20d; else score += 0.10d;
                if (jong.length() > 0 && ji > vi) score += 0.10d;
                if (!"ㅇ".equals(cho)) score += 0.06d;
                if ("ㅇ".equals(jong) || "ㄴ".equals(jong) || "ㄹ".equals(jong) || "ㅁ".equals(jong)) score += 0.04d;
                if (score > 0.99d) score = 0.99d;
                out.add(new SlotCandidate(compose(cho, jung, jong), cho + "+" + jung + "+" + (jong.length()==0?"Ø":jong) + " <= " + group, score));
            }
        }
        // Sorting before removing repeats keeps the highest-scoring reading of each surface.
        Collections.sort(out, (a,b) -> Double.compare(b.score, a.score));
        // dedupe
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<SlotCandidate> uniq = new ArrayList<>();
        for (SlotCandidate c : out) if (seen.add(c.surface)) uniq.add(c);
        return uniq;
    }

    private static List<SlotCandidate> literalPiece(String s) {
        ArrayList<SlotCandidate> out = new ArrayList<>();
        out.add(new SlotCandidate(s, "LITERAL:" + s, 1.0d));
        return out;
    }

    /**
     * Takes one candidate from each run's list, in order, and multiplies the scores, so a 0.99
     * jamo reading followed by a literal stays at 0.99.
     */
    private static void combine(ArrayList<List<SlotCandidate>> pieces, int idx, String surface, String trace, double score,
                                ArrayList<SlotCandidate> out, LinkedHashSet<String> seen, int limit) {
        if (out.size() >= limit) return;
        if (idx >= pieces.size()) {
            if (seen.add(surface)) out.add(new SlotCandidate(surface, trace, score));
            return;
        }
        for (SlotCandidate p : pieces.get(idx)) {
            String sep = trace.length() == 0 ? "" : "|";
            combine(pieces, idx + 1, surface + p.surface, trace + sep + p.trace, score * p.score, out, seen, limit);
        }
    }

    /**
     * Returns the plain concatenated jamo when any part is missing from its table, for example a
     * final ㄸ, which JONGS lacks. Example: ㄴ+ㅏ+ㄴ gives indexes 2, 0, 4, and 0xAC00 + 1176 + 4 is
     * U+B09C.
     */
    private static String compose(String cho, String jung, String jong) {
        int ci = index(CHOS, cho);
        int vi = index(JUNGS, jung);
        int fi = jong == null || jong.length() == 0 ? 0 : index(JONGS, jong);
        if (ci < 0 || vi < 0 || fi < 0) return cho + jung + (jong == null ? "" : jong);
        return String.valueOf((char)(BASE + ci * CHO_UNIT + vi * JUNG_UNIT + fi));
    }

    /**
     * Covers the whole compatibility jamo range from ㄱ to ㅣ, compound consonants included.
     */
    private static boolean isLooseJamo(char ch) { return ch >= 'ㄱ' && ch <= 'ㅣ'; }
    private static int index(String[] arr, String s) {
        for (int i=0;i<arr.length;i++) if (arr[i].equals(s)) return i;
        return -1;
    }

    /**
     * surface is the produced text and trace is the path of decisions; null arguments become empty
     * strings, and dictionaryFree is always true.
     */
    public static final class SlotCandidate {
        public final String surface;
        public final String trace;
        public final double score;
        public final boolean dictionaryFree;
        public SlotCandidate(String surface, String trace, double score) {
            this.surface = surface == null ? "" : surface;
            this.trace = trace == null ? "" : trace;
            this.score = score;
            this.dictionaryFree = true;
        }
        @Override public String toString() { return surface + "\t" + trace + "\t" + score; }
    }
}
