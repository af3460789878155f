/*
 * Fills each word slot of a sentence that the lemma lexicon does not know with the top word
 * candidate of AikoRuntimeFacade, judged with its neighbours as context; trailing punctuation stays
 * on its word. It gives the rewritten sentence, or nothing when no slot changed.
 */
package com.evvodor.aiko.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AikoSentenceSlotDock {

    public List<String> buildSentenceSlotCandidates(String sentence) {
        String s = sentence == null ? "" : sentence.trim();
        if (s.length() == 0) return Collections.emptyList();
        String[] w = s.split("\\s+");
        boolean changed = false;
        for (int i = 0; i < w.length; i++) {
            int end = w[i].length();
            while (end > 0 && ".,?!".indexOf(w[i].charAt(end - 1)) >= 0) end--;
            String core = w[i].substring(0, end);
            if (core.length() == 0 || AikokLemmaLexiconBase.containsSurface(core)) continue;
            AikokFlowContextWindow flow = new AikokFlowContextWindow(
                    String.join(" ", Arrays.copyOfRange(w, 0, i)), core, String.join(" ", Arrays.copyOfRange(w, i + 1, w.length)));
            AikoRuntimeResponse r = AikoRuntimeFacade.evaluate(new AikoRuntimeRequest(core, Arrays.asList(Arrays.copyOfRange(w, 0, i)),
                    null, false, end < w[i].length(), false, false, flow, AikokTraceSnapshot.EMPTY, 8));
            if (r.candidates.isEmpty()) continue;
            w[i] = r.candidates.get(0).commitText.trim() + w[i].substring(end);
            changed = true;
        }
        return changed ? Collections.singletonList(String.join(" ", w)) : Collections.<String>emptyList();
    }
}
