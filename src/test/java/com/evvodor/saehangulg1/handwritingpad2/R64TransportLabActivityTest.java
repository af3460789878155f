/*
 * Checks that the R6-4 output lab opens from the font self-test screen. Its 전송 button must show
 * the wire, the restored text and PASS for a valid syllable, HOLD with a reason for invalid
 * UTF-16, and an empty ready result for empty input.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landalia.allhangul.bridge.DualPathCodec;
import com.landalia.allhangul.watch3.AllHangulFontBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R64TransportLabActivityTest {
    /**
     * onCreate adds the result TextView last, so it is the last child of the lab's root column.
     */
    private static TextView last(View root) {
        ViewGroup g = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) g.getChildAt(g.getChildCount() - 1);
    }

    @Test
    public void selfTestLoadsFontsAndOpensLab() {
        AllHangulFontSelfTestActivity test = Robolectric.setupActivity(AllHangulFontSelfTestActivity.class);
        assertNotNull(AllHangulFontBridge.get(test));
        View root = test.getWindow().getDecorView();
        assertTrue(AllHangulOwnedEditorActivityTest.find(root, "새 음절 한 글자 직접 삽입 시험").isEnabled());
        AllHangulOwnedEditorActivityTest.press(root, "① 올한글 / ② 옛자모 출력방식 선택");
        // shadowOf reads the intent the press tried to start without launching it, so the target
        // class can be checked directly.
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(R64TransportLabActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void typedTextIsTransportedAndVerified() {
        R64TransportLabActivity lab = Robolectric.setupActivity(R64TransportLabActivity.class);
        View root = lab.getWindow().getDecorView();
        // Child 3 is the EditText, coming after the route label and the two route buttons.
        EditText input = (EditText) ((ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3);
        // pua(0, 0, 1) makes a private-use syllable and scalar turns it into a String. The
        // expected wire is three conjoining jamo, and restoring gives back the same syllable.
        String syllable = DualPathCodec.scalar(DualPathCodec.pua(0, 0, 1));
        input.setText(syllable);
        AllHangulOwnedEditorActivityTest.press(root, "전송");
        assertEquals("전송문: \u1100\u1161\u11a8\n복원: " + syllable + "\n검증: PASS", last(root).getText().toString());
        // A lone high surrogate is invalid UTF-16, so the gate holds with INVALID_UTF16, and the
        // screen shows only the reason and that nothing was sent.
        input.setText("\ud800");
        AllHangulOwnedEditorActivityTest.press(root, "전송");
        assertEquals("HOLD INVALID_UTF16\n전송하지 않음", last(root).getText().toString());
        // Empty input is not held: the wire and the restored text are both empty, and the hash
        // check still passes.
        input.setText("");
        AllHangulOwnedEditorActivityTest.press(root, "전송");
        assertEquals("전송문: \n복원: \n검증: PASS", last(root).getText().toString());
    }
}
