/*
 * Keeps a per-user memory of which commit text was chosen for each trimmed input, and uses it only
 * to reorder candidate lists the caller already has, never to add new ones. learnSelection and
 * learn record counts, applyDirectSelectionLearning sorts by them, and the unlearn, forget, clear
 * and import methods remove or replace them. A separate, bounded set of protected terms is kept
 * alongside. Old entries are evicted by access or insertion order, and exportStoreText and
 * importStoreText round-trip the whole state as tab-separated text. The enabled flag gates
 * learning, reordering, getActiveSelectionCount and isProtectedTerm, but not getSelectionCount,
 * unlearning, forgetting or import.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class AikoLocalLearnRouterRuntime implements AikoUserChoiceMemory {
    public static final String BUILD_LINE = "AIKOK_U3_FINAL_USER_EXPERIENCE_RANK_ONLY";
    public static final String STORE_SCHEMA = "AIKOK_PERSONAL_V1";

    /**
     * Caps enforced by trimCommits, trimStore and rememberProtectedTerm; going over one evicts the
     * eldest entry rather than refusing the new one.
     */
    private static final int MAX_COMMITS_PER_KEY = 6;
    private static final int MAX_INPUT_KEYS = 512;
    private static final int MAX_PROTECTED_TERMS = 512;

    /**
     * Input key to (commit to selection count). Both levels are access-ordered, so every get or
     * put moves the entry to the end and the eldest entry is the least recently touched; even
     * read-only lookups such as getSelectionCount change eviction order.
     */
    private final LinkedHashMap<String, LinkedHashMap<String, Integer>> store =
        new LinkedHashMap<String, LinkedHashMap<String, Integer>>(64, 0.75f, true);
    /**
     * Insertion-ordered; re-adding an existing term does not move it, so eviction drops the
     * earliest first-added term.
     */
    private final LinkedHashSet<String> protectedTerms = new LinkedHashSet<String>();
    private boolean enabled = true;

    public synchronized void learnSelection(String input, String selectedCommit) {
        if (!enabled) return;
        final String key = cleanToken(input);
        final String commit = cleanToken(selectedCommit);
        // Pairs that fail validPair are never stored: ASCII letters, digits, spaces, control
        // characters, identical key and commit, or lengths outside 2..64.
        if (!validPair(key, commit)) return;

        LinkedHashMap<String, Integer> commits = store.get(key);
        if (commits == null) {
            commits = new LinkedHashMap<String, Integer>(8, 0.75f, true);
            store.put(key, commits);
        }
        final Integer old = commits.get(commit);
        // Counts start at 1 and saturate at 9999, the same ceiling importStoreText clamps to,
        // which keeps the comparator's cb - ca subtraction small.
        commits.put(commit, old == null ? 1 : Math.min(9999, old + 1));
        // Trimming runs after the put, so a newly added seventh commit survives and the least
        // recently touched one is dropped; likewise for the 513th key.
        trimCommits(commits);
        trimStore();
    }

    @Override
    public void recordExplicitChoice(String activeEojeol, String selectedCommit) {
        learnSelection(activeEojeol, selectedCommit);
    }

    @Override
    public List<AikoRuntimeCandidate> rerankOnly(String activeEojeol, List<AikoRuntimeCandidate> candidates) {
        return applyDirectSelectionLearning(activeEojeol, candidates);
    }

    public void learn(AikoLearnEvent event) {
        if (event == null) return;
        learnSelection(event.input, event.selectedCommit);
    }

    /**
     * Always answers KEEP with no candidate, whatever the store holds; learning affects only
     * ordering through applyDirectSelectionLearning.
     */
    public AikoUnifiedRuntimeResponse evaluate(String input) {
        final String key = cleanToken(input);
        return new AikoUnifiedRuntimeResponse(
            AikoDecision.KEEP,
            key,
            null,
            "UI160_LOCAL_LEARN_RANK_ONLY",
            "NO_CANDIDATE_INJECTION"
        );
    }

    public synchronized List<AikoRuntimeCandidate> applyDirectSelectionLearning(String input, List<AikoRuntimeCandidate> baseCandidates) {
        // Returns the caller's own list when there is nothing to reorder; otherwise a sorted copy,
        // leaving baseCandidates in its original order.
        if (baseCandidates == null || baseCandidates.isEmpty() || !enabled) return baseCandidates;
        final String key = cleanToken(input);
        final Map<String, Integer> counts = store.get(key);
        if (counts == null || counts.isEmpty()) return baseCandidates;

        final ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>(baseCandidates);
        // Orders by learned count descending, then rank ascending, with a null candidate treated
        // as count 0 and rank 9999. Example: counts {X:3, Y:1} and candidates A(rank 0, Y), B(rank
        // 1, X), C(rank 2, unseen) sort to B, A, C. Collections.sort is stable, so ties in both
        // keep their original order.
        Collections.sort(out, new Comparator<AikoRuntimeCandidate>() {
            @Override
            public int compare(AikoRuntimeCandidate a, AikoRuntimeCandidate b) {
                final int ca = learnedCount(counts, a);
                final int cb = learnedCount(counts, b);
                if (ca != cb) return cb - ca;
                final int ra = a == null ? 9999 : a.rank;
                final int rb = b == null ? 9999 : b.rank;
                return ra - rb;
            }
        });
        return out;
    }

    private static int learnedCount(Map<String, Integer> counts, AikoRuntimeCandidate candidate) {
        if (candidate == null) return 0;
        // Commit text is trimmed like stored keys so surrounding whitespace does not prevent a
        // match.
        final String commit = cleanToken(candidate.commitText);
        final Integer n = counts.get(commit);
        return n == null ? 0 : n.intValue();
    }

    // U3 policy: recall only. Never offer a non-candidate as a new candidate.
    public boolean mayOfferCandidate(String input) {
        return false;
    }

    public synchronized int getSelectionCount(String input, String commit) {
        final Map<String, Integer> commits = store.get(cleanToken(input));
        if (commits == null) return 0;
        final Integer n = commits.get(cleanToken(commit));
        return n == null ? 0 : n.intValue();
    }

    /**
     * Unlike getSelectionCount, reports 0 while learning is disabled even though the stored counts
     * are kept.
     */
    public synchronized int getActiveSelectionCount(String input, String commit) {
        return enabled ? getSelectionCount(input, commit) : 0;
    }

    /**
     * Decrements one selection; at count 1 the commit is removed, and an input left with no
     * commits is removed so totalLearnedPairs and export see no empty keys.
     */
    public synchronized boolean unlearnSelectionOnce(String input, String commit) {
        final String key = cleanToken(input);
        final String selected = cleanToken(commit);
        final LinkedHashMap<String, Integer> commits = store.get(key);
        if (commits == null) return false;
        final Integer old = commits.get(selected);
        if (old == null) return false;
        if (old <= 1) {
            commits.remove(selected);
        } else {
            commits.put(selected, old - 1);
        }
        if (commits.isEmpty()) store.remove(key);
        return true;
    }

    /**
     * Removes the pair outright whatever its count; returns false if either level is absent.
     */
    public synchronized boolean forgetSelection(String input, String commit) {
        final String key = cleanToken(input);
        final String selected = cleanToken(commit);
        final LinkedHashMap<String, Integer> commits = store.get(key);
        if (commits == null || commits.remove(selected) == null) return false;
        if (commits.isEmpty()) store.remove(key);
        return true;
    }

    public synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Leaves the enabled flag as it was.
     */
    public synchronized void clear() {
        store.clear();
        protectedTerms.clear();
    }

    public synchronized boolean rememberProtectedTerm(String term) {
        final String value = cleanToken(term);
        // Validated more loosely than pairs: ASCII letters and digits are allowed here.
        if (!validProtectedTerm(value)) return false;
        final boolean added = protectedTerms.add(value);
        // Evicts from the front of insertion order until the cap holds; a newly added term is
        // last, so it stays.
        while (protectedTerms.size() > MAX_PROTECTED_TERMS) {
            final Iterator<String> it = protectedTerms.iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
        return added;
    }

    public synchronized boolean forgetProtectedTerm(String term) {
        return protectedTerms.remove(cleanToken(term));
    }

    public synchronized boolean isProtectedTerm(String term) {
        // Disabling hides protected terms from this check without deleting them.
        return enabled && protectedTerms.contains(cleanToken(term));
    }

    public synchronized int totalProtectedTerms() {
        return protectedTerms.size();
    }

    public synchronized String exportStoreText() {
        final StringBuilder sb = new StringBuilder();
        sb.append('#').append(STORE_SCHEMA).append('\n');
        for (String term : protectedTerms) {
            sb.append("@TERM\t").append(term).append('\n');
        }
        for (Map.Entry<String, LinkedHashMap<String, Integer>> e : store.entrySet()) {
            for (Map.Entry<String, Integer> c : e.getValue().entrySet()) {
                sb.append(e.getKey()).append('\t').append(c.getKey()).append('\t').append(c.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    public synchronized void importStoreText(String text) {
        // Replaces rather than merges: existing state is cleared even when text is null or empty.
        store.clear();
        protectedTerms.clear();
        if (text == null || text.length() == 0) return;
        final String[] lines = text.split("\\r?\\n");
        for (String line : lines) {
            if (line == null || line.trim().length() == 0) continue;
            final String[] parts = line.split("\\t");
            // The header line has no tab and is skipped here, as are malformed lines.
            if (parts.length < 2) continue;
            if ("@TERM".equals(parts[0])) {
                // Goes through the same validation and cap as a live call; the nested synchronized
                // call reenters the same monitor.
                rememberProtectedTerm(parts[1]);
                continue;
            }
            final String key = cleanToken(parts[0]);
            final String commit = cleanToken(parts[1]);
            if (!validPair(key, commit)) continue;
            int count = 1;
            if (parts.length >= 3) {
                try {
                    // Clamped to 1..9999, so '-5' becomes 1 and '20000' becomes 9999; a missing or
                    // unparsable third field yields 1.
                    count = Math.max(1, Math.min(9999, Integer.parseInt(parts[2].trim())));
                } catch (Throwable ignored) {
                    count = 1;
                }
            }
            LinkedHashMap<String, Integer> commits = store.get(key);
            if (commits == null) {
                commits = new LinkedHashMap<String, Integer>(8, 0.75f, true);
                store.put(key, commits);
            }
            // A repeated pair overwrites rather than adds, so the last line wins. Lines arrive in
            // exported order, which rebuilds the same eldest-first order for later trimming.
            commits.put(commit, count);
            trimCommits(commits);
            trimStore();
        }
    }

    @Override
    public synchronized int totalLearnedPairs() {
        int n = 0;
        for (Map<String, Integer> m : store.values()) n += m.size();
        return n;
    }

    private static String cleanToken(String s) {
        if (s == null) return "";
        return s.trim();
    }

    /**
     * Example: a Hangul key with a different Hangul commit passes, while 'AI' as the commit fails
     * on its ASCII letters.
     */
    private static boolean validPair(String key, String commit) {
        if (key.length() < 2 || commit.length() < 2) return false;
        if (key.length() > 64 || commit.length() > 64) return false;
        if (key.equals(commit)) return false;
        if (key.indexOf(' ') >= 0 || commit.indexOf(' ') >= 0) return false;
        if (containsAsciiOrDigit(key) || containsAsciiOrDigit(commit)) return false;
        if (containsControl(key) || containsControl(commit)) return false;
        return true;
    }

    private static boolean validProtectedTerm(String value) {
        if (value.length() < 2 || value.length() > 64) return false;
        if (value.indexOf(' ') >= 0) return false;
        return !containsControl(value);
    }

    private static boolean containsAsciiOrDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            // Only ASCII A-Z, a-z and 0-9 count; full-width or other-script letters and digits
            // pass.
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) return true;
        }
        return false;
    }

    private static boolean containsControl(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) return true;
        }
        return false;
    }

    private void trimCommits(LinkedHashMap<String, Integer> commits) {
        // Drops the least recently accessed commits until at most six remain.
        while (commits.size() > MAX_COMMITS_PER_KEY) {
            final Iterator<String> it = commits.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }

    private void trimStore() {
        // Same scheme for input keys, dropping the least recently looked-up or learned input once
        // more than 512 exist.
        while (store.size() > MAX_INPUT_KEYS) {
            final Iterator<String> it = store.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }
}
