/*
 * Holds the shared helpers that press buttons by label, used by the other screen tests, plus a
 * check that the owned editor composes jamo keys into one syllable. Because press and find walk
 * the view tree by text, a label is matched wherever the button sits.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllHangulOwnedEditorActivityTest {
    /**
     * A missing label raises an AssertionError that names the label, so a renamed key shows up in
     * the failure message rather than as a NullPointerException.
     */
    static void press(View root, String label) {
        Button b = find(root, label);
        if (b == null) throw new AssertionError("no key " + label);
        b.performClick();
    }

    static Button find(View v, String label) {
        // contentEquals compares directly with the button's CharSequence text. The search is depth
        // first, so when a label repeats, the first match in child order wins.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void jamoKeysComposeAndExportWire() {
        AllHangulOwnedEditorActivity a = Robolectric.setupActivity(AllHangulOwnedEditorActivity.class);
        View root = a.getWindow().getDecorView();
        // The three escapes are the keys ㄱ, ㅏ and ㄴ.
        press(root, "\u3131");
        press(root, "\u314F");
        press(root, "\u3134");
        // The content root's first child holds a column. After three keys, both child 3 and child
        // 7 of that column must show 간, so the composed syllable reaches two displays.
        ViewGroup box = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup col = (ViewGroup) box.getChildAt(0);
        assertEquals("간", ((TextView) col.getChildAt(3)).getText().toString());
        assertEquals("간", ((TextView) col.getChildAt(7)).getText().toString());
    }
}
