/*
 * Runs a tour of the program as one JUnit test. It calls the IME test methods on a single
 * EvvoDorImeServiceTest instance and prints the field after each, then prints every non-button
 * TextView of the owned editor. Each called method runs its own start(), so each print shows only
 * the field of the method just run. Their assertions still apply, so a failing step ends the tour,
 * and settings changed by one step remain for the steps after it.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the program under Robolectric, feeds it input and prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ProgramLauncher {
    @Test
    public void start() throws Exception {
        // Fields and helpers of the test class are package-visible, so its instance can be driven
        // here outside its own test lifecycle.
        EvvoDorImeServiceTest ime = new EvvoDorImeServiceTest();
        ime.start();
        ime.keys("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ", "공백", "천지인", "ㄱ", "ㅏ", ".");
        System.out.println("[IME keyboards] " + ime.edit.getText());
        ime.mixedBrandSpellingFollowsTheSavedSwitchAtASpace();
        System.out.println("[IME brand spelling on, then off] " + ime.edit.getText());
        ime.chosenCandidateIsCommittedAndLearnt();
        System.out.println("[IME candidate] " + ime.edit.getText());
        ime.handwritingPadTapsAndStrokesComposeSyllables();
        System.out.println("[IME handwriting] " + ime.edit.getText());
        ime.watchKeysGoThroughTheBoundaryRouteWithOverlay();
        System.out.println("[IME watch] " + ime.edit.getText());
        ime.voiceAsksPermissionThenCommitsRecognizedText();
        System.out.println("[IME voice] " + ime.edit.getText());
        ime.reviewGoesToTheSavedRelayAndItsAnswerIsApplied();
        System.out.println("[IME review through the relay stub] " + ime.edit.getText());
        ime.commandModeSendsItsTextAsTheInstructionForTheDraft();
        System.out.println("[IME command through the relay stub] " + ime.edit.getText());
        ime.relaySwitchedOffFallsBackToTheLocalSafeReview();
        System.out.println("[IME review with the relay off: local safe review] " + ime.edit.getText());
        AllHangulOwnedEditorActivity editor = Robolectric.setupActivity(AllHangulOwnedEditorActivity.class);
        View root = editor.getWindow().getDecorView();
        // Same three keys as the editor test, so the printout should show 간 in both displays.
        for (String key : new String[]{"\u3131", "\u314F", "\u3134"}) AllHangulOwnedEditorActivityTest.press(root, key);
        print(root);
    }

    static void print(View v) {
        // Button extends TextView, so without this check every key label would also print.
        if (v instanceof TextView && !(v instanceof android.widget.Button)) {
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
