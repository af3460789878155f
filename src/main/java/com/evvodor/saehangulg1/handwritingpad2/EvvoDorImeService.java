/*
 * The input method: its view holds the candidate strip, a row of keyboard families and the keys of
 * the chosen family. Phone families send jamo through DeltaKeyboardRouter over DeltaR20Factory's
 * port and show each result's composition; the handwriting pad turns strokes into vowels and
 * finals and taps into tap vowels over HangulComposer; the watch layouts go through
 * WatchLegacyTouchRouter into an AllHangulEditableSession whose text reaches the editor through
 * EditorBoundaryCoordinator on the saved R6-4 route, with the AllHangul overlay beside it. Each
 * change sends the active eojeol to AikoRuntimeFacade; a tapped candidate is committed through
 * AikoSelectionCommitter and learnt. 검토 sends the text before the cursor to the review relay,
 * with the local safe review as the fallback when it is off or fails; in command mode (명령) typed
 * or spoken text is the instruction sent with it. The mic runs SpeechRecognizer once RECORD_AUDIO
 * is held.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import aiko.rulecore.AikoCandidate;
import aiko.rulecore.AikoDecision;
import aiko.rulecore.AikoEvidence;
import aiko.rulecore.AikoRestoreResult;
import aiko.rulecore.AikoRuleId;
import aiko.rulecore.AikoSelectionCommitter;

import com.evvodor.aiko.closeout.AikoCloseoutRefinementCoordinator;
import com.evvodor.aiko.closeout.AikoCloseoutSessionController;
import com.evvodor.aiko.runtime.AikoFullTextGeneralRestoreEngine;
import com.evvodor.aiko.runtime.AikoLocalLearnRouterRuntime;
import com.evvodor.aiko.runtime.AikoMixedBrandInput;
import com.evvodor.aiko.runtime.AikoPostAnalysisRuntime;
import com.evvodor.aiko.runtime.AikoRuntimeCandidate;
import com.evvodor.aiko.runtime.AikoRuntimeFacade;
import com.evvodor.aiko.runtime.AikoRuntimeRequest;
import com.evvodor.aiko.runtime.AikokExternalDraftProvider;
import com.evvodor.aiko.runtime.AikokHttpsExternalDraftProvider;
import com.evvodor.aiko.runtime.AikokPersonalizationPrivacyPolicy;
import com.evvodor.saehangulg1.handwritingpad2.core.AikokOutputCommitHandoff;
import com.evvodor.saehangulg1.handwritingpad2.g1r7.G1R7VoiceEnvelope;
import com.evvodor.saehangulg1.handwritingpad2.g1r7.G1R7VoiceSelectionGuard;
import com.landalia.allhangul.bridge.EditorBoundaryCoordinator;
import com.landalia.allhangul.bridge.R64OutputRoute;
import com.landalia.allhangul.bridge.WatchDualRoutePolicy;
import com.landalia.allhangul.watch3.AllHangulEditableSession;
import com.landalia.allhangul.watch3.AllHangulFontBridge;
import com.landalia.allhangul.watch3.AllHangulRawComposer;
import com.landalia.allhangul.watch3.WatchLayoutCanon;
import com.landalia.allhangul.watch3.WatchLegacyTouchRouter;

import gartavel.delta.adapter.DeltaEvent;
import gartavel.delta.adapter.DeltaKeyboardRouter;
import gartavel.delta.adapter.DeltaR20Factory;
import gartavel.delta.adapter.DeltaResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EvvoDorImeService extends InputMethodService {
    /**
     * Action of the broadcast that voiceGranted waits for after startVoice opens the permission
     * activity; the receiver is registered not exported, so broadcasts from other apps do not
     * reach it.
     */
    static final String ACTION_VOICE_GRANTED = "com.evvodor.saehangulg2.sammoeumhandwriting.r3.VOICE_PERMISSION_GRANTED";
    /**
     * Serves both as the label of the pad's family button and as the family value that showKeys,
     * input and backspace test for.
     */
    static final String HANDWRITING = "필기";
    /**
     * Each character becomes one key on the phone families, and the key sends its own label as the
     * jamo.
     */
    private static final String CONSONANTS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    /**
     * The full vowel row of the phone families; 육모음 replaces it with its six keys in showKeys.
     */
    private static final String VOWELS = "ㅏㅑㅓㅕㅗㅛㅜㅠㅡㅣㅐㅒㅔㅖㆍ";
    /**
     * Insertion order sets the order of the family buttons, followed by the handwriting pad and
     * then the watch layouts.
     */
    private static final Map<String, DeltaKeyboardRouter.Mode> FAMILIES = new LinkedHashMap<>();
    /**
     * A family found here sends its input to watchSession instead of the router, and its commits
     * go through watchCoordinator.
     */
    private static final Map<String, WatchLayoutCanon.Layout> WATCHES = new LinkedHashMap<>();
    static {
        FAMILIES.put("두벌식", DeltaKeyboardRouter.Mode.DUBEOLSIK);
        FAMILIES.put("천지인", DeltaKeyboardRouter.Mode.CHEONJIIN);
        FAMILIES.put("시계4", DeltaKeyboardRouter.Mode.CLOCK4);
        FAMILIES.put("시계8", DeltaKeyboardRouter.Mode.CLOCK8);
        FAMILIES.put("단모음", DeltaKeyboardRouter.Mode.DANMOEUMSIK);
        FAMILIES.put("육모음", DeltaKeyboardRouter.Mode.SIX_MOEUMSIK);
        FAMILIES.put("삼모음", DeltaKeyboardRouter.Mode.SAMWON_TOP);
        WATCHES.put("워치4", WatchLayoutCanon.Layout.CLOCK4);
        WATCHES.put("워치6", WatchLayoutCanon.Layout.CLOCK6);
        WATCHES.put("워치8", WatchLayoutCanon.Layout.CLOCK8);
    }

    /**
     * The router's mode follows the chosen phone family through choose; watch and pad input never
     * pass through it.
     */
    private final DeltaKeyboardRouter router = new DeltaKeyboardRouter(DeltaR20Factory.createDefault());
    /**
     * Holds command mode, the voice session and the review state; the epochs, generations and
     * fingerprints it issues are how late voice and review results are recognised and dropped.
     */
    private final G1InteractionOrchestrator orchestrator = new G1InteractionOrchestrator();
    /**
     * Given the strip candidates from restoreResult and an index, it decides the text to commit;
     * boundary passes -1 and selectCandidate passes the tapped index.
     */
    private final AikoSelectionCommitter committer = new AikoSelectionCommitter();
    /**
     * Pushes watch previews and commits to the editor adapter below; reset at the start of each
     * input field.
     */
    private final EditorBoundaryCoordinator watchCoordinator = new EditorBoundaryCoordinator();
    /**
     * Holds the raw watch input; it is cleared after a commit the coordinator accepts.
     */
    private final AllHangulEditableSession watchSession = new AllHangulEditableSession();
    /**
     * Collects one record per pad stroke, from begin in onPadTouch to finish or cancel.
     */
    private final ShScriptAuditTrail audit = new ShScriptAuditTrail(64);
    /**
     * Tracks a sequence of pad taps; it is reset whenever padRaw changes by any other route, so
     * taps before and after a key or commit are not joined.
     */
    private final ShScriptTapVowelTransaction tapVowels = new ShScriptTapVowelTransaction();
    private final AikoCloseoutSessionController closeout = new AikoCloseoutSessionController();
    /**
     * Armed just before spoken text is committed, so the selection change that commit causes is
     * not taken for a cursor the user moved.
     */
    private final G1R7VoiceSelectionGuard voiceGuard = new G1R7VoiceSelectionGuard();
    /**
     * The review thread and the overlay updates post back through this handler so views are
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Adapter that the watch coordinator writes through; each call reports false when there is no
     * input connection.
     */
    private final EditorBoundaryCoordinator.Editor editor = new EditorBoundaryCoordinator.Editor() {
        @Override public boolean setComposingText(String value) {
            InputConnection ic = getCurrentInputConnection();
            return ic != null && ic.setComposingText(value, 1);
        }
        @Override public boolean commitText(String value) {
            InputConnection ic = getCurrentInputConnection();
            return ic != null && ic.commitText(value, 1);
        }
    };
    /**
     * Unregisters itself on the first broadcast, so one registration in startVoice starts
     * listening at most once.
     */
    private final BroadcastReceiver voiceGranted = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
            listen();
        }
    };

    /**
     * Loaded in onCreate and reloaded into the same object on each onStartInput; postAnalysis
     * shares this instance.
     */
    private AikoLocalLearnRouterRuntime learn;
    private AikoPostAnalysisRuntime postAnalysis;
    /**
     * Label of the chosen family: a key of FAMILIES or WATCHES, or HANDWRITING.
     */
    private String family = "두벌식";
    /**
     * Composed text of the active eojeol; it is shown as the editor's composing text, or in the
     * strip while in command mode.
     */
    private String composing = "";
    /**
     * Raw jamo from the last key-family result, handed to AikoMixedBrandInput at the next
     * boundary.
     */
    private String keyRaw = "";
    /**
     * Jamo sequence typed or drawn on the pad; after each change the whole sequence is composed
     * again by HangulComposer.
     */
    private String padRaw = "";
    /**
     * Instruction being typed or spoken in command mode; executeCommand sends it with a TRANSFORM
     * review and empties it.
     */
    private String command = "";
    /**
     * Strip candidates for composing; emptied on each commit and whenever composing is empty or a
     * protected term.
     */
    private List<AikoRuntimeCandidate> candidates = Collections.emptyList();
    private FrameLayout frame;
    private LinearLayout strip;
    private LinearLayout keys;
    private TextView watchOverlay;
    private ShScriptGestureRecognizer stroke;
    private ShScriptFinalConsonantRecognizer finalStroke;
    /**
     * Identifier of the audit record of the stroke in progress, used by every later audit call for
     * that stroke.
     */
    private long strokeAudit;
    /**
     * strokeX and strokeY hold the previous touch point, from which each move and the final up add
     * to strokeLength.
     */
    private float strokeX;
    private float strokeY;
    private float strokeLength;
    /**
     * Raised on each review request; the answer carries the value it was started with, and the
     * orchestrator checks it.
     */
    private long reviewGeneration;
    private G1ReviewTransaction review;
    /**
     * Text before the cursor when the review started; applyReview deletes that many characters
     * before committing the result.
     */
    private String reviewDraft = "";
    private AikoCloseoutSessionController.Session reviewSession;
    private G1CandidateStripModel reviewModel;
    private SpeechRecognizer recognizer;
    /**
     * Raised on each listen; commitVoice drops an envelope whose generation is not the current
     * one.
     */
    private long voiceGeneration;

    @Override
    public void onCreate() {
        super.onCreate();
        // learn must exist before postAnalysis is built, because the post-analysis runtime is
        // given this instance.
        learn = AikoPersonalizationPrefs.load(this);
        postAnalysis = new AikoPostAnalysisRuntime(learn);
        AllHangulFontBridge.preload(this);
    }

    @Override
    public View onCreateInputView() {
        // The frame holds the key column and, once first shown, the watch overlay pinned above it.
        frame = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        strip = new LinearLayout(this);
        column.addView(strip);
        LinearLayout families = new LinearLayout(this);
        List<String> names = new ArrayList<>(FAMILIES.keySet());
        names.add(HANDWRITING);
        names.addAll(WATCHES.keySet());
        // Each button captures its own name, so a tap on it selects that family through choose.
        for (String name : names) families.addView(button(name, v -> choose(name)));
        column.addView(families);
        keys = new LinearLayout(this);
        keys.setOrientation(LinearLayout.VERTICAL);
        column.addView(keys);
        frame.addView(column);
        // Created here but attached to the frame only on its first update in
        // applyAllHangulWatchOverlay.
        watchOverlay = new TextView(this);
        // showKeys fills the keys row before the strip is drawn; renderStrip does nothing while
        // strip is still null.
        showKeys();
        renderStrip();
        return frame;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // A new field starts with a fresh watch coordinator, learning state reloaded from
        // preferences, and no composing or pad text.
        watchCoordinator.reset();
        AikoPersonalizationPrefs.loadInto(this, learn);
        composing = "";
        padRaw = "";
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // A cursor the user moved while listening ends the voice session.
        if (!voiceGuard.consumeIfInternal(System.currentTimeMillis(), oldSelStart, oldSelEnd, newSelStart, newSelEnd)
                && orchestrator.isVoiceActive() && candidatesStart < 0) {
            stopRecognizer();
            orchestrator.cancelVoice();
            renderStrip();
        }
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        // Keeps the Hangul and symbol labels as given; watch keys pass a null click listener
        // because their touch listener handles input.
        b.setAllCaps(false);
        b.setOnClickListener(click);
        return b;
    }

    private void choose(String name) {
        // Committing with an empty suffix first keeps the old family's active eojeol from being
        // lost when the keys change.
        boundary("");
        family = name;
        // Only phone families set a router mode; the pad and the watch layouts leave the router as
        // it was.
        if (FAMILIES.containsKey(name)) router.setMode(FAMILIES.get(name));
        showKeys();
    }

    private void showKeys() {
        keys.removeAllViews();
        if (HANDWRITING.equals(family)) {
            // The pad sits above the key rows at a fixed height of 480 pixels and feeds
            // onPadTouch.
            ShScriptTraceView pad = new ShScriptTraceView(this, 8f);
            pad.setOnTouchListener(this::onPadTouch);
            keys.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 480));
        }
        LinearLayout row = new LinearLayout(this);
        if (WATCHES.containsKey(family)) {
            for (WatchLayoutCanon.KeySpec spec : WatchLayoutCanon.keys(WATCHES.get(family))) {
                Button b = button(spec.base, null);
                // Each watch key gets its own touch router, so gesture state is kept per key.
                WatchLegacyTouchRouter touch = new WatchLegacyTouchRouter(spec);
                b.setOnTouchListener((v, e) -> onWatchTouch(touch, e));
                row.addView(b);
            }
        } else {
            for (char c : CONSONANTS.toCharArray()) row.addView(button(String.valueOf(c), v -> input(((Button) v).getText().toString())));
        }
        keys.addView(row);
        LinearLayout vowels = new LinearLayout(this);
        // The pad has no vowel keys, since its vowels come from strokes and taps; the row is still
        // added, left empty.
        if (!HANDWRITING.equals(family)) {
            // 육모음 builds every other vowel from its six keys (ㅏ ㅏ gives ㅑ), and its port takes no other.
            for (char c : ("육모음".equals(family) ? "ㅏㅗㅓㅣㅡㅜ" : VOWELS).toCharArray()) vowels.addView(button(String.valueOf(c), v -> input(((Button) v).getText().toString())));
        }
        keys.addView(vowels);
        LinearLayout controls = new LinearLayout(this);
        controls.addView(button("⌫", v -> backspace()));
        controls.addView(button("공백", v -> boundary(" ")));
        controls.addView(button(".", v -> boundary(".")));
        controls.addView(button("검토", v -> requestReview(G1InteractionOrchestrator.ReviewKind.CORRECTION, "")));
        controls.addView(button("명령", v -> toggleCommand()));
        // The control row is present in every family, the pad included.
        keys.addView(controls);
    }

    // ---- keyboard families ----

    private void input(String jamo) {
        if (WATCHES.containsKey(family)) {
            watchSession.inputJamo(jamo);
            watchPreview();
        } else if (HANDWRITING.equals(family)) {
            // A typed jamo ends any tap-vowel sequence before it is added to the pad text.
            tapVowels.reset();
            padRaw += jamo;
            setComposing(HangulComposer.compose(padRaw));
        } else {
            // The router resolves the key into a result whose raw jamo and composed text both feed
            // setKeyComposing.
            setKeyComposing(router.resolvedJamo(jamo));
        }
    }

    private void setKeyComposing(DeltaResult r) {
        keyRaw = r.raw;
        setComposing(r.composing);
    }

    private void setComposing(String text) {
        composing = text;
        // In command mode composing text stays in the strip, shown after the command, and is
        // neither sent to the editor nor checked for candidates.
        if (orchestrator.isCommandMode()) {
            renderStrip();
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.setComposingText(text, 1);
        // Candidates are computed after the editor receives the new composing text.
        refreshCandidates();
    }

    private void backspace() {
        InputConnection ic = getCurrentInputConnection();
        // Order of deletion: the watch raw text, then the pad text, then key composing through the
        // router, then the command text, else one character before the cursor.
        if (WATCHES.containsKey(family) && watchSession.rawForTest().length() > 0) {
            watchSession.backspace();
            watchPreview();
        } else if (HANDWRITING.equals(family) && padRaw.length() > 0) {
            tapVowels.reset();
            padRaw = padRaw.substring(0, padRaw.length() - 1);
            setComposing(HangulComposer.compose(padRaw));
        } else if (composing.length() > 0) {
            setKeyComposing(router.backspace());
        } else if (orchestrator.isCommandMode()) {
            command = command.isEmpty() ? "" : command.substring(0, command.length() - 1);
            renderStrip();
        } else if (ic != null) {
            ic.deleteSurroundingText(1, 0);
        }
    }

    /** Commits the active eojeol, raw unless a candidate was chosen, then the suffix. */
    private void boundary(String suffix) {
        if (WATCHES.containsKey(family)) {
            watchCommit(suffix);
            return;
        }
        // Index -1 selects no candidate, so the committer settles on the raw composing text; a
        // null result also falls back to composing.
        String text = committer.resolve(restoreResult(), -1, composing).committedText;
        // The mixed brand choice receives the text, raw keys, suffix, the preference, learning
        // permission, whether 두벌식 is active and whether composing is a protected term; the suffix
        // is then appended to its result.
        commitActive(AikoMixedBrandInput.choose(text == null ? composing : text, keyRaw, suffix,
                AikoPersonalizationPrefs.mixedBrandEnabled(this), mayLearn(), "두벌식".equals(family),
                learn.isProtectedTerm(composing)) + suffix);
        // After a period the line before the cursor, now holding the just committed text, goes to
        // post analysis.
        if (".".equals(suffix)) postAnalysis.onSentenceBoundary(lineBeforeCursor());
    }

    private void commitActive(String text) {
        InputConnection ic = getCurrentInputConnection();
        // In command mode committed text joins the command; an empty text only ends the editor's
        // composing span.
        if (orchestrator.isCommandMode()) command += text;
        else if (ic != null && text.length() > 0) ic.commitText(text, 1);
        else if (ic != null) ic.finishComposingText();
        // Every commit also ends the router's composition, so the next key starts a new syllable.
        router.control(DeltaEvent.Kind.COMMIT, "");
        padRaw = "";
        keyRaw = "";
        tapVowels.reset();
        composing = "";
        candidates = Collections.emptyList();
        renderStrip();
    }

    // ---- candidate strip ----

    private void refreshCandidates() {
        // A protected term gets no correction candidates and is committed as typed.
        if (composing.length() == 0 || learn.isProtectedTerm(composing)) {
            candidates = Collections.emptyList();
        } else {
            // The left context is the line before the cursor split into words; the four flags are
            // all false for live typing.
            AikoRuntimeRequest req = new AikoRuntimeRequest(composing, words(lineBeforeCursor()), "LIVE_FAST_UI02",
                    false, false, false, false);
            // Learnt direct selections are applied to the facade's candidates before they reach
            // the strip.
            candidates = learn.applyDirectSelectionLearning(composing, AikoRuntimeFacade.evaluate(req).candidates);
            postAnalysis.recordDuringInput(composing, lineBeforeCursor());
        }
        renderStrip();
    }

    private AikoRestoreResult restoreResult() {
        ArrayList<AikoCandidate> out = new ArrayList<>();
        // Order is kept, so index n of the returned result is candidate n of the strip; at most
        // MAX_CANDIDATES are taken.
        for (AikoRuntimeCandidate c : candidates) {
            if (out.size() == AikoRestoreResult.MAX_CANDIDATES) break;
            AikoRuleId rule = AikoRuleId.RULE_120_SELECTION_COMMIT_POLICY;
            // Every candidate is given the same selection-commit rule and score 1.0, with its
            // runtime reason code kept as evidence.
            out.add(new AikoCandidate(c.commitText, rule, 1.0, null,
                    Collections.singletonList(new AikoEvidence(rule, "RUNTIME_CANDIDATE", c.reasonCode, 1.0)), false));
        }
        // HOLD when there is any candidate, KEEP otherwise, matching the runtime's own decisions.
        return new AikoRestoreResult(out.isEmpty() ? AikoDecision.KEEP : AikoDecision.HOLD, out, null);
    }

    private void selectCandidate(int index) {
        // The raw text is saved first because commitActive empties composing.
        String raw = composing;
        String chosen = committer.resolve(restoreResult(), index, raw).committedText;
        commitActive(chosen);
        // Fields that may not learn still commit the choice, but no choice is recorded and no
        // preferences are saved.
        if (!mayLearn()) return;
        postAnalysis.onExplicitChoice(raw, chosen, lineBeforeCursor());
        AikoPersonalizationPrefs.saveFrom(this, learn);
    }

    /** Fields that opt out of learning (passwords, e-mail and the like) are neither learnt nor respelt. */
    private boolean mayLearn() {
        EditorInfo info = getCurrentInputEditorInfo();
        return info != null && AikokPersonalizationPrivacyPolicy.mayLearn(info.inputType, info.imeOptions);
    }

    private void renderStrip() {
        if (strip == null) return;
        strip.removeAllViews();
        G1InteractionOrchestrator.Presentation presentation = orchestrator.presentation();
        // COMMAND shows the command plus the composing text, REVIEW shows the stored review model
        // when there is one, and every other presentation gets the voice model.
        G1CandidateStripModel model = presentation == G1InteractionOrchestrator.Presentation.COMMAND
                ? G1CandidateStripModel.command(command + composing, orchestrator.snapshot().voicePhase)
                : presentation == G1InteractionOrchestrator.Presentation.REVIEW && reviewModel != null
                ? reviewModel : G1CandidateStripModel.voice(presentation);
        for (int i = 0; i < model.slots.length; i++) {
            G1CandidateStripModel.Slot slot = model.slots[i];
            // A preserve slot at position i shows candidate i - 1, and shows nothing when there is
            // no such candidate.
            final int index = i - 1;
            if (slot.preserve) {
                if (index < candidates.size()) strip.addView(button(candidates.get(index).displayText, v -> selectCandidate(index)));
            } else if (slot.visible) {
                // The microphone icon is drawn as the label 음성; every other visible slot uses its
                // text.
                Button b = button(slot.icon == G1CandidateStripModel.Icon.MIC ? "음성" : slot.text,
                        v -> dispatch(slot.action, slot.payload));
                b.setEnabled(slot.enabled);
                strip.addView(b);
            }
        }
    }

    private void dispatch(G1CandidateStripModel.Action action, String payload) {
        // Actions not listed here do nothing.
        if (action == G1CandidateStripModel.Action.START_VOICE) startVoice();
        else if (action == G1CandidateStripModel.Action.STOP_VOICE) finalizeVoice();
        else if (action == G1CandidateStripModel.Action.APPLY_REVIEW) applyReview(payload);
        else if (action == G1CandidateStripModel.Action.EXECUTE_COMMAND) executeCommand();
    }

    // ---- handwriting pad ----

    private boolean onPadTouch(View v, MotionEvent e) {
        ShScriptTraceView pad = (ShScriptTraceView) v;
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts new medial and final recognizers, a new audit record and a zero
                // path length.
                stroke = new ShScriptGestureRecognizer();
                finalStroke = new ShScriptFinalConsonantRecognizer();
                strokeAudit = audit.begin("PAD", x, y, e.getRawX(), e.getRawY());
                strokeLength = 0f;
                pad.beginStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the distance from the previous point; strokeX and strokeY are updated after
                // the switch.
                strokeLength += (float) Math.hypot(x - strokeX, y - strokeY);
                audit.point(strokeAudit, "MOVE", x, y, e.getRawX(), e.getRawY());
                pad.addStrokePoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                strokeLength += (float) Math.hypot(x - strokeX, y - strokeY);
                // The up point is added here because this case returns before the shared code
                // below the switch.
                stroke.add(x, y);
                finalStroke.add(x, y);
                pad.finishStroke(x, y);
                finishStroke(x, v.getWidth(), v.getHeight());
                return true;
            default:
                // Any other action, such as a cancel, closes the audit record and adds no point.
                audit.cancel(strokeAudit, "CANCEL");
                return true;
        }
        stroke.add(x, y);
        finalStroke.add(x, y);
        strokeX = x;
        strokeY = y;
        return true;
    }

    private void finishStroke(float x, float width, float height) {
        // Pad width divided by ten, at least 1: a 1080 pixel pad gives 108, and a path shorter
        // than 54 counts as a tap.
        float unit = Math.max(1f, width / 10f);
        audit.geometry(strokeAudit, unit, width);
        String outcome;
        if (strokeLength < unit / 2f) {
            // The last jamo of the pad text lets the tap transaction decide between inserting and
            // replacing.
            String tail = padRaw.isEmpty() ? "" : padRaw.substring(padRaw.length() - 1);
            ShScriptTapVowelTransaction.Step step = tapVowels.accept(ShScriptTapMapper.signal(x, width), tail);
            if (step.kind == ShScriptTapVowelTransaction.Kind.INSERT) padRaw += step.target;
            else if (step.kind == ShScriptTapVowelTransaction.Kind.REPLACE && padRaw.endsWith(step.replaceFrom)) {
                padRaw = padRaw.substring(0, padRaw.length() - step.replaceFrom.length()) + step.target;
            }
            outcome = "TAP_" + step.kind;
        } else {
            ShScriptGestureRecognizer.Result r = stroke.finish(width, height, unit);
            audit.recognizerSignals(strokeAudit, String.join(",", r.signals), r.ambiguous, r.reason);
            // A stroke is first read as a vowel, and only when no vowel is decoded is it tried as
            // a final consonant.
            String medial = r.accepted() ? ShScriptMedialDecoder.decode(r.signals) : null;
            if (medial != null) {
                audit.atomicMedial(strokeAudit, medial);
                padRaw += medial;
                outcome = "MEDIAL";
            } else {
                ShScriptFinalConsonantRecognizer.Result f = finalStroke.finish(width, height, unit);
                audit.finalRecognizer(strokeAudit, f.consonant, f.accepted, f.score, f.reason);
                // An accepted final is added only when the pad text ends in a syllable that can
                // take one; otherwise the stroke is rejected.
                boolean open = f.accepted && HangulComposer.hasOpenSyllableTailForFinal(padRaw);
                if (open) padRaw += f.consonant;
                outcome = open ? "FINAL" : "REJECT";
            }
        }
        String composed = HangulComposer.compose(padRaw);
        audit.composing(strokeAudit, padRaw, composed, outcome);
        audit.finish(strokeAudit);
        // The composing text is refreshed even after a rejected stroke, so the editor and
        // candidates match padRaw.
        setComposing(composed);
    }

    // ---- watch keyboards ----

    private boolean onWatchTouch(WatchLegacyTouchRouter touch, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                applyWatchChange(touch.down(e.getX(), e.getY(), 24f, e.getEventTime(), 300L));
                break;
            case MotionEvent.ACTION_MOVE:
                applyWatchChange(touch.move(e.getX(), e.getY()));
                break;
            case MotionEvent.ACTION_UP:
                // The up event's correction replaces whatever the down or move put in place.
                applyWatchChange(touch.up(e.getX(), e.getY(), e.getEventTime()).correction);
                break;
            default:
                // A cancel resets the key's touch router and changes no text.
                touch.cancel();
        }
        return true;
    }

    private void applyWatchChange(WatchLegacyTouchRouter.Change change) {
        if (!change.hasChange()) return;
        // A change replaces its previous jamo: one backspace removes it before the next one goes
        // in.
        if (change.previous.length() > 0) watchSession.backspace();
        // Values starting with ALL_ go through the session's AllHangul input rather than plain
        // jamo input.
        if (change.next.startsWith("ALL_")) watchSession.inputAll(change.next);
        else if (change.next.length() > 0) watchSession.inputJamo(change.next);
        watchPreview();
    }

    private String watchRoute() {
        // Read on every preview and commit, so a route saved in the transport lab applies from the
        // next watch change.
        return getSharedPreferences(R64TransportLabActivity.PREF_NAME, MODE_PRIVATE)
                .getString(R64TransportLabActivity.ROUTE_KEY, R64OutputRoute.DEFAULT);
    }

    private void watchPreview() {
        String raw = watchSession.rawForTest();
        // The coordinator receives both the raw session text and its editor composition, with the
        // saved route's mode.
        EditorBoundaryCoordinator.Result r = watchCoordinator.previewWatch(raw,
                AllHangulRawComposer.composeForWatchEditor(raw), R64OutputRoute.mode(watchRoute()), editor);
        String visible = watchSession.visible();
        // Text the editor font cannot draw (AllHangul glyphs, arae-a) is shown in the overlay.
        boolean overlay = WatchDualRoutePolicy.needsBoundaryOwner(true, visible)
                || visible.codePoints().anyMatch(AllHangulFontBridge::isAllHangulPuaCodePoint);
        // The count is in code points; zero hides the overlay.
        addAllHangulWatchOverlay(AllHangulFontBridge.get(this) != null, r.hold, visible,
                overlay ? visible.codePointCount(0, visible.length()) : 0);
    }

    private void watchCommit(String suffix) {
        String raw = watchSession.rawForTest();
        EditorBoundaryCoordinator.Result r = watchCoordinator.commitWatch(raw,
                AllHangulRawComposer.composeForWatchEditor(raw), suffix, R64OutputRoute.mode(watchRoute()), editor);
        // On a refused commit the raw text stays in the session and the overlay is left as it was.
        if (r.accepted) {
            watchSession.clear();
            addAllHangulWatchOverlay(false, false, "", 0);
        }
    }

    private void addAllHangulWatchOverlay(boolean fontReady, boolean hold, String text, int count) {
        // Posted to the main handler so view changes run on the main thread.
        main.post(new AddHangulWatchOverlayRunnable(this, fontReady, hold, text, count, watchOverlay));
    }

    /** Body of the posted overlay runnable: shows the watch text in the AllHangul font over the keys. */
    void applyAllHangulWatchOverlay(
            boolean fontReady, boolean hold, String text, int count, TextView view) {
        if (view.getParent() == null) {
            // Attached on first use, pinned to the top end of the frame.
            frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        // Without the loaded font the view keeps its current typeface.
        if (fontReady) view.setTypeface(AllHangulFontBridge.get(this));
        view.setText(text);
        view.setTextColor(hold ? 0xffb00020 : 0xff202020);
        view.setBackgroundColor(0xfff0f4f8);
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // ---- review relay ----

    // ---- command mode: typed or spoken text becomes the instruction for the whole draft ----

    private void toggleCommand() {
        // The active eojeol is committed before switching, and the command text starts empty in
        // either direction.
        boundary("");
        if (orchestrator.isCommandMode()) orchestrator.exitCommand();
        else orchestrator.enterCommand(G1InteractionOrchestrator.fingerprint(lineBeforeCursor()));
        // Leaving command mode discards an unsent command.
        command = "";
        renderStrip();
    }

    private void executeCommand() {
        boundary("");
        // An empty instruction sends nothing; either way the command text is cleared first.
        String instruction = command.trim();
        command = "";
        if (instruction.length() > 0) requestReview(G1InteractionOrchestrator.ReviewKind.TRANSFORM, instruction);
    }

    private void requestReview(G1InteractionOrchestrator.ReviewKind kind, String instruction) {
        // Committing first puts the active eojeol into the draft read from the editor.
        boundary("");
        reviewDraft = lineBeforeCursor();
        // A blank draft starts no review and leaves the strip as it was.
        if (reviewDraft.trim().length() == 0) return;
        final String fingerprint = G1InteractionOrchestrator.fingerprint(reviewDraft);
        // Each request raises the generation, so an answer to an earlier request fails the
        // orchestrator's check.
        final long generation = ++reviewGeneration;
        long id = orchestrator.ensureReview(kind, generation, fingerprint);
        review = new G1ReviewTransaction(id, generation, kind, reviewDraft, fingerprint);
        review.markPending("HTTPS_DRAFT");
        // While pending, the strip shows a disabled 검토 중… slot.
        reviewModel = G1CandidateStripModel.review("검토", "검토 중…", false, "");
        renderStrip();
        final AikokExternalDraftProvider provider = AikokExternalReviewPrefs.enabled(this)
                ? new AikokHttpsExternalDraftProvider(AikokExternalReviewPrefs.endpoint(this), AikokExternalReviewPrefs.token(this))
                : new AikokHttpsExternalDraftProvider("", "");
        // The epoch captured here must still be accepted when the answer returns.
        final long io = orchestrator.nextExternalIoEpoch();
        final String draft = reviewDraft;
        new Thread(() -> {
            AikokExternalDraftProvider.Result result;
            try {
                // The deadline is eight seconds past the current elapsed realtime clock.
                result = provider.transform("g1-" + generation, kind.name(), draft, instruction, SystemClock.elapsedRealtime() + 8000L);
            } catch (Exception error) {
                // Any failure becomes an ERROR result, so an answer is posted back in every case.
                result = new AikokExternalDraftProvider.Result("", "", "HTTPS_DRAFT", "ERROR");
            }
            final AikokExternalDraftProvider.Result answer = result;
            // Answers are handled on the main thread, where the review state is kept.
            main.post(() -> onReviewAnswer(generation, fingerprint, io, draft, answer));
        }).start();
    }

    private void onReviewAnswer(long generation, String fingerprint, long io, String draft,
                                AikokExternalDraftProvider.Result answer) {
        // An answer that arrives after the review moved on is dropped.
        if (!orchestrator.acceptsExternalIo(io) || !orchestrator.acceptsReviewResult(generation, fingerprint)) return;
        if ("OK".equals(answer.status) && answer.text.trim().length() > 0) {
            // The relay's text is offered at priority 1, and the closeout session's refiner
            // returns that same text.
            review.offerCandidate(answer.text, answer.source, 1, true);
            reviewSession = closeout.prepare(draft, new AikoCloseoutRefinementCoordinator.CandidateProvider() {
                @Override public String refine(String text) { return answer.text; }
                @Override public String intentPrompt(String text) { return text; }
            }, false, true);
        } else {
            // With the relay off or failing, the local safe review offers below the relay's priority.
            reviewSession = closeout.prepare(draft, null, false, true);
            // The draft's last refinement step is the locally cleaned text.
            String clean = reviewSession.refinement.last().text;
            // Corrections take the first general restore candidate when there is one; transforms
            // offer the cleaned text as it is.
            List<String> restored = review.kind == G1InteractionOrchestrator.ReviewKind.CORRECTION
                    ? AikoFullTextGeneralRestoreEngine.buildCandidates(clean) : Collections.<String>emptyList();
            // When the transaction refuses the local offer, a no-change result is recorded
            // instead.
            if (!review.offerCandidate(restored.isEmpty() ? clean : restored.get(0), "LOCAL_SAFE", 0, true)) {
                review.offerNoChange(answer.source, 1);
            }
        }
        if (review.hasCandidate()) {
            orchestrator.markReviewReady(generation);
            // The 적용 slot carries the effective text as its payload, which applyReview receives.
            reviewModel = G1CandidateStripModel.review("적용", review.effectiveText(), true, review.effectiveText());
        } else {
            // Without a candidate the slot shows the answer status and is disabled.
            reviewModel = G1CandidateStripModel.review(answer.status, draft, false, "");
        }
        renderStrip();
    }

    private void applyReview(String payload) {
        AikokOutputCommitHandoff.HandoffResult handoff = closeout.handoff(reviewSession,
                AikokOutputCommitHandoff.Choice.APPLY_FULL, null, payload, true);
        InputConnection ic = getCurrentInputConnection();
        // Text is changed only when the handoff allows it, a connection exists and the
        // orchestrator accepts this review's generation.
        if (handoff.shouldCommitToTargetApp && ic != null && orchestrator.markReviewApplied(review.generation)) {
            // Removes as many characters before the cursor as the draft had when the review began,
            // then commits the replacement.
            ic.deleteSurroundingText(reviewDraft.length(), 0);
            ic.commitText(handoff.commitText, 1);
            review.markApplied(handoff.commitText);
        }
        // The review is cleared whether or not anything was committed.
        orchestrator.clearReview();
        reviewModel = null;
        renderStrip();
    }

    // ---- voice ----

    private void startVoice() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            registerReceiver(voiceGranted, new IntentFilter(ACTION_VOICE_GRANTED), Context.RECEIVER_NOT_EXPORTED);
            // A service has no task of its own, so the permission activity starts in a new task;
            // listening resumes from voiceGranted.
            startActivity(new Intent(this, VoicePermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        listen();
    }

    private void listen() {
        // The active eojeol is committed before listening so spoken text does not land inside it.
        boundary("");
        // In command mode the spoken text becomes the command, otherwise it goes to the editor.
        final G1R7VoiceEnvelope.Target target = orchestrator.isCommandMode() ? G1R7VoiceEnvelope.Target.COMMAND : G1R7VoiceEnvelope.Target.BODY;
        final long epoch = orchestrator.startVoice(G1InteractionOrchestrator.VoiceTarget.valueOf(target.name()),
                G1InteractionOrchestrator.fingerprint(lineBeforeCursor()));
        final long generation = ++voiceGeneration;
        // Without editor info the field identifier is "0"; the result must name this same field to
        // be committed.
        final String field = String.valueOf(getCurrentInputEditorInfo() == null ? 0 : getCurrentInputEditorInfo().fieldId);
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                G1R7VoiceEnvelope envelope = new G1R7VoiceEnvelope(epoch, target, epoch, field, "",
                        generation, texts == null || texts.isEmpty() ? "" : texts.get(0));
                commitVoice(envelope, field);
            }
            @Override public void onError(int error) {
                // An error ends the voice session in the orchestrator and redraws the strip.
                orchestrator.cancelVoice();
                renderStrip();
            }
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR"));
        renderStrip();
    }

    private void commitVoice(G1R7VoiceEnvelope envelope, String field) {
        // The epoch and target are read when the result arrives, so a session that changed
        // meanwhile no longer matches.
        long epoch = orchestrator.snapshot().interactionEpoch;
        InputConnection ic = getCurrentInputConnection();
        G1InteractionOrchestrator.VoiceTarget now = orchestrator.voiceTarget();
        G1R7VoiceEnvelope.Target target = now == G1InteractionOrchestrator.VoiceTarget.COMMAND
                ? G1R7VoiceEnvelope.Target.COMMAND : G1R7VoiceEnvelope.Target.BODY;
        // A result for an older session, another target or another field is dropped.
        if (now != G1InteractionOrchestrator.VoiceTarget.NONE && envelope.payload.length() > 0
                && envelope.matches(epoch, target, epoch, field, "", voiceGeneration)) {
            if (target == G1R7VoiceEnvelope.Target.COMMAND) {
                command += envelope.payload;
            } else if (ic != null) {
                // The insertion point is taken as the length of the text before the cursor, at
                // most 2000 characters as lineBeforeCursor reads it.
                int at = lineBeforeCursor().length();
                // The guard is armed with the insertion point and the payload length, so the
                // resulting selection update is consumed.
                voiceGuard.arm(at, at, envelope.payload.length(), System.currentTimeMillis());
                ic.commitText(envelope.payload, 1);
            }
        }
        // The session is finished and the recognizer destroyed whether the result was committed or
        // dropped.
        orchestrator.finishVoice();
        stopRecognizer();
        renderStrip();
    }

    private void finalizeVoice() {
        orchestrator.requestVoiceFinalize();
        // Stopping asks the recognizer for its final result, which arrives through onResults.
        if (recognizer != null) recognizer.stopListening();
        renderStrip();
    }

    private void stopRecognizer() {
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
    }

    // ---- editor text ----

    private String lineBeforeCursor() {
        InputConnection ic = getCurrentInputConnection();
        // Reads at most 2000 characters before the cursor; with no connection or no text it gives
        // an empty string.
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(2000, 0);
        return before == null ? "" : before.toString();
    }

    private static List<String> words(String line) {
        String t = line.trim();
        // A blank line gives no words; otherwise the trimmed line is split on runs of whitespace.
        return t.isEmpty() ? Collections.<String>emptyList() : java.util.Arrays.asList(t.split("\\s+"));
    }
}
