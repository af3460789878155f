/*
 * Exercises the Aiko runtime's correction engines directly, without a keyboard: word evaluation
 * through AikoRuntimeFacade, sentence restoration, jamo-run resplitting, lexicon parsing, learnt
 * reranking and relation and structure rules. Most checks call static engines and compare a
 * decision or the first candidate. Only the personalization test touches Android state. It saves
 * and loads prefs through the Robolectric application context, so a fresh ranker reads what was
 * just learnt.
 */
package com.evvodor.aiko.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aiko.rulecore.AikoDecision;

import android.content.Context;

import com.evvodor.saehangulg1.handwritingpad2.AikoPersonalizationPrefs;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AikoRuntimeJobsTest {
    /**
     * Builds a request that carries only the active word. The second argument is null, the mode
     * string is "LIVE_FAST_UI02" and all four boolean flags are false.
     */
    private static AikoRuntimeResponse word(String active) {
        return AikoRuntimeFacade.evaluate(new AikoRuntimeRequest(active, null, "LIVE_FAST_UI02", false, false, false, false));
    }

    @Test
    public void misspeltEojeolHoldsRankedCandidatesAndCorrectOneKeeps() {
        // A misspelt eojeol is held, with the expected spelling as its top candidate. A correct
        // word is kept with an empty candidate list, so an empty list goes with KEEP.
        AikoRuntimeResponse held = word("한긇");
        assertEquals(AikoDecision.HOLD, held.decision);
        assertEquals("한글", held.candidates.get(0).commitText);
        AikoRuntimeResponse kept = word("먹었다");
        assertEquals(AikoDecision.KEEP, kept.decision);
        assertTrue(kept.candidates.isEmpty());
    }

    @Test
    public void sentenceRestoreRepairsWordsAndParticles() {
        assertEquals(Collections.singletonList("문장을 확인했습니다."),
                AikoFullTextGeneralRestoreEngine.buildCandidates("문장을 확인햇습니다."));
        // The window holds previous "밥이", current "먹었다" and an empty next. The preview changes the
        // particle of the earlier word, so the line reads "밥을 먹었다".
        AikoSentenceRestorePreview preview = new AikoSentenceRestoreModule()
                .evaluate(new AikoContextWindow("밥이", "먹었다", ""), "먹었다", Collections.<AikoRuntimeCandidate>emptyList()).preview;
        assertEquals("밥을 먹었다", preview.previewLine);
        assertEquals(AikoDecision.HOLD, AikokAiGasEngine020.evaluate("문장을 확인햇습니다.").decision);
        assertEquals("만들겠습니다.", AikokSentenceIntentAdvisor.formalizePromiseEnding("만들게요."));
        assertEquals("하겠습니다.", AikokSentenceIntentAdvisor.formalizePromiseEnding("할게요."));
    }

    @Test
    public void looseJamoRunsAndWordListRowsKeepEveryPart() throws Exception {
        // The loose run ㄷ ㅏ ㄺ resplits into the single syllable 닭, keeping the double final whole.
        assertEquals("닭", AikokSlotResplitCore.resplitJamoRun("ㄷㅏㄺ").get(0).surface);
        String laughter = "ㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋ";
        // A long run of ㅋ must come back whole as the first surface. It runs on a daemon worker
        // with a 20-second limit, so a resplit that never ends fails by timeout instead of hanging
        // the run. The daemon flag keeps a stuck worker from blocking JVM exit.
        FutureTask<String> split = new FutureTask<>(() -> AikokSlotResplitCore.resplitJamoRun(laughter).get(0).surface);
        Thread worker = new Thread(split);
        worker.setDaemon(true);
        worker.start();
        assertEquals(laughter, split.get(20, TimeUnit.SECONDS));
        // Both tab-separated rows end in empty fields, yet both count and neither is malformed, so
        // empty trailing fields are accepted.
        AikoLexiconIndexRuntime index = new AikoLexiconIndexRuntime("학교\tNOUN\tPLACE\t\n사과\tNOUN\t\t\n");
        assertEquals(2, index.size());
        assertEquals(0, index.malformedLines());
    }

    @Test
    public void explicitChoiceIsLearntSavedAndReranks() {
        Context c = RuntimeEnvironment.getApplication();
        AikoLocalLearnRouterRuntime memory = AikoPersonalizationPrefs.load(c);
        // Choosing "하늘" for the typed "한긇" teaches exactly one pair.
        AikoPostAnalysisResult r = new AikoPostAnalysisRuntime(memory).onExplicitChoice("한긇", "하늘", "한긇");
        assertEquals(1, r.learnedPairs);
        // The pair is saved and then read by a new ranker, which proves it survives persistence.
        // The facade alone ranks "한글" first for this word (first test), but after reranking "하늘"
        // comes first.
        AikoPersonalizationPrefs.saveFrom(c, memory);
        List<AikoRuntimeCandidate> ranked = new AikoPersonalRanker(AikoPersonalizationPrefs.load(c))
                .rerank("한긇", word("한긇").candidates);
        assertEquals("하늘", ranked.get(0).commitText);
    }

    @Test
    public void relationAndStructureRulesFollowStemAndPredicate() {
        // The stem vowel decides the ending: 먹 takes 어요 and 좋 takes 아요, so each wrong ending is
        // flipped.
        assertEquals("먹어요", AikokRelationCandidateEngine.deterministicPredicateFlow("먹아요"));
        assertEquals("좋아요", AikokRelationCandidateEngine.deterministicPredicateFlow("좋어요"));
        // The flow window has "갔다" after "학교를". With it, the first relation candidate replaces 를
        // with 에 and is flagged as a relation candidate.
        AikoRuntimeRequest req = new AikoRuntimeRequest("학교를", null, null, false, false, false, false,
                new AikokFlowContextWindow("", "학교를", "갔다"), AikokTraceSnapshot.EMPTY, 8);
        List<AikoRuntimeCandidate> rel = AikokRelationCandidateEngine.generate(req, Collections.<AikoRuntimeCandidate>emptyList());
        assertEquals("학교에", rel.get(0).commitText);
        assertTrue(AikokRelationCandidateEngine.isRelationCandidate(rel.get(0)));
        // The scorer rates this repair +2 but rates the reverse kind of change, a correct object
        // turned into a subject, below zero. A repair is therefore scored by direction, not only
        // by difference.
        assertEquals(2, AikoSentenceStructureScorer.scoreRepair("학교를 갔다", "학교에 갔다"));
        assertTrue(AikoSentenceStructureScorer.scoreRepair("밥을 먹었다", "밥이 먹었다") < 0);
        // "확인했습니" is an ending cut short, so it counts as an incomplete eomi prefix. The role
        // policy refuses, at value 1, to swap the predicate 먹었다 for 좋았다 after 밥을.
        assertTrue(AikokLemmaLexiconBase.isLikelyIncompleteEomiPrefix("확인했습니"));
        assertTrue(!AikokSemanticRolePolicy.allowSentence("밥을 먹었다", "밥을 좋았다", 1));
    }
}
