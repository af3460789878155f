/*
 * Runs the input method service under Robolectric as if it were bound to a text field. start()
 * creates the service, starts input on an EditText's connection and builds the input view. keys()
 * then clicks buttons in that view by label, and the tests read the field's text. Switches pressed
 * on the settings screen reach the service, even one already started. Review tests point it at a
 * local HTTPS relay, and relayAnswer waits on the strip while idling the main looper.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import aiko.relay.AikoReviewRelayStub;

import com.evvodor.saehangulg1.handwritingpad2.core.AikokPromptHoldFinalReview;
import com.landalia.allhangul.watch3.AllHangulFontBridge;

import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class EvvoDorImeServiceTest {
    /**
     * Each start() replaces all three fields, so they always refer to the latest service, field
     * and input view.
     */
    EvvoDorImeService service;
    EditText edit;
    View view;

    /** Creates the service, opens its input view and binds it to an EditText as the system does. */
    void start() {
        start(new EditText(RuntimeEnvironment.getApplication()));
    }

    void start(EditText field) {
        service = Robolectric.setupService(EvvoDorImeService.class);
        edit = field;
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(edit.onCreateInputConnection(info), info);
        view = service.onCreateInputView();
    }

    ViewGroup strip() {
        // The candidate strip is the first child of the input view's first child. Child 0 carries
        // the review or command label (검토, 적용, OFF), and the first candidate or command text sits
        // at child 1.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0);
    }

    void keys(String... labels) {
        // Each label must exist at the moment it is pressed, because press throws otherwise. A
        // layout key such as 천지인 changes which keys the later labels find.
        for (String l : labels) AllHangulOwnedEditorActivityTest.press(view, l);
    }

    @Test
    public void everyKeyboardFamilyComposesAndCommitsAtBoundary() {
        start();
        // Typed syllables reach the field as they form: ㄱ after 한 starts the next syllable, giving
        // 한글.
        keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ");
        assertEquals("한글", edit.getText().toString());
        // In 천지인, ⌫ removes the pending ㄴ, so ㄹ becomes the final of 할, and "." commits it after
        // the space.
        keys("공백", "천지인", "ㅎ", "ㅏ", "ㄴ", "⌫", "ㄹ", ".");
        assertEquals("한글 할.", edit.getText().toString());
        // Each layout must write 가 and a space. The family name is the assertion message, so a
        // failure names the layout.
        for (String family : new String[]{"시계4", "시계8", "단모음", "육모음", "삼모음"}) {
            edit.setText("");
            keys(family, "ㄱ", "ㅏ", "공백");
            assertEquals(family, "가 ", edit.getText().toString());
        }
        edit.setText("");
        // In 두벌식, ㅆ and ㄷ resplit across the boundary into 있다, while ㄲ and ㅒ are keys of their
        // own.
        keys("두벌식", "ㅇ", "ㅣ", "ㅆ", "ㄷ", "ㅏ", "공백", "ㄲ", "ㅏ", "ㅈ", "ㅣ", "공백", "ㅇ", "ㅒ", "ㄱ", "ㅣ");
        assertEquals("있다 까지 얘기", edit.getText().toString());
        // 삼모음 has keys for ㅒ and ㅖ, while 육모음 builds ㅒ from ㅏ ㅏ ㅣ. With 육모음 showing at the end,
        // find returns null for ㅒ.
        keys("공백", "삼모음", "ㅇ", "ㅒ", "공백", "ㅇ", "ㅖ", "공백", "육모음", "ㅇ", "ㅏ", "ㅏ", "ㅣ");
        assertEquals("있다 까지 얘기 얘 예 얘", edit.getText().toString());
        assertEquals(null, AllHangulOwnedEditorActivityTest.find(view, "ㅒ"));
    }

    /**
     * Opens a new settings screen on each call and presses the labels there.
     */
    static void settings(String... labels) {
        View settings = Robolectric.setupActivity(AikoPersonalizationSettingsActivity.class).getWindow().getDecorView();
        for (String l : labels) AllHangulOwnedEditorActivityTest.press(settings, l);
    }

    @Test
    public void mixedBrandSpellingFollowsTheSavedSwitchAtASpace() {
        // The switch is on before start, so 아이코 becomes AIKO at the space, and so does the run ㅁ ㅑ
        // ㅏ ㅐ. Switching it off later changes the running service's output at the next space.
        settings("기술명 자동 표기 켜기");
        start();
        keys("ㅇ", "ㅏ", "ㅇ", "ㅣ", "ㅋ", "ㅗ", "공백", "ㅁ", "ㅑ", "ㅏ", "ㅐ", "공백");
        assertEquals("AIKO AIKO ", edit.getText().toString());
        settings("기술명 자동 표기 끄기");
        keys("ㅇ", "ㅏ", "ㅇ", "ㅣ", "ㅋ", "ㅗ", "공백");
        assertEquals("AIKO AIKO 아이코 ", edit.getText().toString());
    }

    @Test
    public void protectedTermGetsNoCandidatesAndIsCommittedAsTyped() {
        // The word to remember goes into the EditText that is the first child of the 기억 button's
        // row.
        View settings = Robolectric.setupActivity(AikoPersonalizationSettingsActivity.class).getWindow().getDecorView();
        Button remember = AllHangulOwnedEditorActivityTest.find(settings, "기억");
        ((EditText) ((ViewGroup) remember.getParent()).getChildAt(0)).setText("한긇");
        remember.performClick();
        start();
        keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "ㅎ");
        // 한긇 is protected, so no 하늘 candidate appears and the space commits it exactly as typed.
        assertEquals(null, AllHangulOwnedEditorActivityTest.find(strip(), "하늘"));
        keys("공백");
        assertEquals("한긇 ", edit.getText().toString());
    }

    @Test
    public void passwordFieldCommitsTheChoiceWithoutLearningIt() {
        EditText password = new EditText(RuntimeEnvironment.getApplication());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        start(password);
        // The final label presses the 하늘 candidate. It is committed, but in a password field the
        // selection count stays 0.
        keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "ㅎ", "하늘");
        assertEquals("하늘", edit.getText().toString());
        assertEquals(0, AikoPersonalizationPrefs.load(service).getSelectionCount("한긇", "하늘"));
    }

    @Test
    public void chosenCandidateIsCommittedAndLearnt() {
        start();
        keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "ㅎ");
        // While still composing, the field already shows 한긇.
        assertEquals("한긇", edit.getText().toString());
        keys("하늘");
        assertEquals("하늘", edit.getText().toString());
        // The first choice sets the count to 1. After ".", the same typing ranks 하늘 at strip index
        // 1, the first candidate slot, and choosing it again raises the count to 2.
        assertEquals(1, AikoPersonalizationPrefs.load(service).getSelectionCount("한긇", "하늘"));
        keys(".", "ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "ㅎ");
        assertEquals("하늘", ((Button) strip().getChildAt(1)).getText().toString());
        keys("하늘");
        assertEquals(2, AikoPersonalizationPrefs.load(service).getSelectionCount("한긇", "하늘"));
    }

    /**
     * Depth-first search by class, returning the first view of that type in child order, or null.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Sends one DOWN, then MOVEs, then UP, one event per x,y pair. Event times are 20 ms apart
     * because i steps by 2. For example, (50, 200, 50, 200) is a tap: DOWN and UP at the same
     * point. At least two pairs are needed, because a single pair only ever sends DOWN.
     */
    static void stroke(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void handwritingPadTapsAndStrokesComposeSyllables() {
        start();
        keys("필기", "ㄱ");
        ShScriptTraceView pad = first(view, ShScriptTraceView.class);
        // The pad gets a 300x480 layout so touch coordinates fall inside a sized view.
        pad.layout(0, 0, 300, 480);
        // After ㄱ, two taps on the same row, left then right, complete 가. The later vertical drag
        // at x=150 from y=60 to 360, after ㄴ, gives 니.
        stroke(pad, 50, 200, 50, 200);
        stroke(pad, 150, 200, 150, 200);
        assertEquals("가", edit.getText().toString());
        keys("ㄴ");
        stroke(pad, 150, 60, 150, 160, 150, 260, 150, 360);
        assertEquals("가니", edit.getText().toString());
        // Feeds the tap transaction ㅡ then ㅣ against ㅗ. The third tap, another ㅣ, must be
        // classified as INSERT.
        gartavel.d.g2parity.ShScriptTapVowelTransaction taps = new gartavel.d.g2parity.ShScriptTapVowelTransaction();
        taps.accept("ㅡ", "ㅗ");
        taps.accept("ㅣ", "ㅗ");
        assertEquals(gartavel.d.g2parity.ShScriptTapVowelTransaction.Kind.INSERT, taps.accept("ㅣ", "ㅗ").kind);
    }

    @Test
    public void watchKeysGoThroughTheBoundaryRouteWithOverlay() {
        start();
        // On the 워치4 layout, a tap on ㄱ types ㄱ. A leftward drag from x=80 to 0 on the same key
        // picks another initial, which appears in the field only in wire form.
        keys("워치4");
        Button g = AllHangulOwnedEditorActivityTest.find(view, "ㄱ");
        stroke(g, 10, 10, 10, 10);
        keys("ㅏ", "공백");
        assertEquals("가 ", edit.getText().toString());
        stroke(g, 80, 10, 40, 10, 0, 10);
        keys("ㅏ");
        // Idling the main looper runs posted view updates. Overlay child 1 shows a private-use
        // glyph while composing, then hides after the commit. The field receives the conjoining
        // jamo sequence, not the private-use char.
        shadowOf(Looper.getMainLooper()).idle();
        TextView overlay = (TextView) ((ViewGroup) view).getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(AllHangulFontBridge.isAllHangulPuaCodePoint(overlay.getText().toString().codePointAt(0)));
        keys("공백");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("가 \u111b\u1161 ", edit.getText().toString());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Points the review relay setting at the stand-in through the settings screen and trusts it. */
    static void useRelay(AikoReviewRelayStub relay) {
        HttpsURLConnection.setDefaultSSLSocketFactory(relay.clientContext().getSocketFactory());
        View settings = Robolectric.setupActivity(AikoPersonalizationSettingsActivity.class).getWindow().getDecorView();
        AikoPersonalizationSettingsActivityTest.firstEdit(settings).setText(relay.endpoint());
        AllHangulOwnedEditorActivityTest.press(settings, "외부 AI 저장 / 켜짐");
    }

    /** Presses the key that asks the relay and waits for its answer to reach the strip. */
    String relayAnswer(String key) throws InterruptedException {
        keys(key);
        // Polls up to 200 rounds of 25 ms (about 5 s) while the label still reads 검토. Each round
        // idles the main looper so an answer posted from another thread can reach the strip.
        // Whatever label stands at the end is returned, so a timeout shows as 검토.
        for (int i = 0; i < 200 && ((Button) strip().getChildAt(0)).getText().toString().equals("검토"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((Button) strip().getChildAt(0)).getText().toString();
    }

    @Test
    public void reviewGoesToTheSavedRelayAndItsAnswerIsApplied() throws Exception {
        try (AikoReviewRelayStub relay = new AikoReviewRelayStub()) {
            useRelay(relay);
            start();
            // The double space and the space before "." are typed on purpose: the relay normalizes
            // spacing, so 적용 yields "한글 가.".
            keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "공백", "공백", "ㄱ", "ㅏ", "공백", ".");
            assertEquals("한글  가 .", edit.getText().toString());
            assertEquals("적용", relayAnswer("검토"));
            keys("적용");
            assertEquals("한글 가.", edit.getText().toString());
        }
        // Once the relay is closed, the local final review is checked on its own: a repeated word
        // is reported first as REPETITION.
        assertEquals(AikokPromptHoldFinalReview.IssueType.REPETITION,
                new AikokPromptHoldFinalReview().review("한글 한글\n가.").issues.get(0).type);
    }

    @Test
    public void commandModeSendsItsTextAsTheInstructionForTheDraft() throws Exception {
        try (AikoReviewRelayStub relay = new AikoReviewRelayStub()) {
            useRelay(relay);
            start();
            // 명령 switches to command mode. The 하 typed next becomes the instruction shown as "명령:
            // 하" in strip slot 1 and does not enter the field. Pressing 명령 again sends the draft
            // to the relay.
            keys("ㄱ", "ㅏ", "공백", "공백", "ㄴ", "ㅏ", "명령", "ㅎ", "ㅏ");
            assertEquals("가  나", edit.getText().toString());
            assertEquals("명령: 하", ((Button) strip().getChildAt(1)).getText().toString());
            assertEquals("적용", relayAnswer("명령"));
            keys("적용");
            assertEquals("가 나", edit.getText().toString());
        }
        // Starting a command voice session while a correction review is open must leave the
        // orchestrator's invariant true.
        G1InteractionOrchestrator states = new G1InteractionOrchestrator();
        states.ensureReview(G1InteractionOrchestrator.ReviewKind.CORRECTION, 1, "");
        states.startVoice(G1InteractionOrchestrator.VoiceTarget.COMMAND, "");
        assertTrue(states.invariantHolds());
    }

    @Test
    public void relaySwitchedOffFallsBackToTheLocalSafeReview() throws Exception {
        // With the relay off, 검토 still offers 적용 from the local review. That review fixes both the
        // double space and 햇 into 했.
        settings("외부 AI 끄기");
        start();
        keys("ㅁ", "ㅜ", "ㄴ", "ㅈ", "ㅏ", "ㅇ", "ㅇ", "ㅡ", "ㄹ", "공백", "공백",
                "ㅎ", "ㅗ", "ㅏ", "ㄱ", "ㅇ", "ㅣ", "ㄴ", "ㅎ", "ㅐ", "ㅅ", "ㅅ", "ㅡ", "ㅂ", "ㄴ", "ㅣ", "ㄷ", "ㅏ", ".");
        assertEquals("문장을  확인햇습니다.", edit.getText().toString());
        assertEquals("적용", relayAnswer("검토"));
        keys("적용");
        assertEquals("문장을 확인했습니다.", edit.getText().toString());
    }

    @Test
    public void relaySwitchedOffWithNothingToChangeGivesStatusOff() throws Exception {
        settings("외부 AI 끄기");
        start();
        keys("ㄱ", "ㅏ", ".");
        // With the relay off and nothing to change, the label becomes OFF and the field stays as
        // typed.
        assertEquals("OFF", relayAnswer("검토"));
        assertEquals("가.", edit.getText().toString());
    }

    @Test
    public void voiceAsksPermissionThenCommitsRecognizedText() {
        start();
        keys("음성");
        // The first 음성 press starts VoicePermissionActivity instead of listening. Once
        // RECORD_AUDIO is granted and that activity has run, a recognizer exists, and its
        // delivered results are committed to the field.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoicePermissionActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(VoicePermissionActivity.class, asked).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("안녕하세요")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("안녕하세요", edit.getText().toString());
    }
}
