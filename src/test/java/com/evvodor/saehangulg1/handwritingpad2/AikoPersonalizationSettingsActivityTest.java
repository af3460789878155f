/*
 * Drives the personalization settings screen by its button labels and checks what was stored
 * through AikokExternalReviewPrefs and AikoPersonalizationPrefs. The test depends on labels and on
 * the first EditText in the tree, not on layout positions.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AikoPersonalizationSettingsActivityTest {
    /**
     * Searches depth first in child index order and returns the first EditText it meets, or null
     * when the tree has none. The relay endpoint field must be that first EditText.
     */
    static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void savesRelayEndpointAndPersonalizationSwitch() {
        AikoPersonalizationSettingsActivity a = Robolectric.setupActivity(AikoPersonalizationSettingsActivity.class);
        // Switching off first means the later enabled() == true can only come from the save press.
        // The save button label ends in 꺼짐 at that moment, and pressing it both stores the
        // endpoint and turns the relay on.
        AllHangulOwnedEditorActivityTest.press(a.getWindow().getDecorView(), "외부 AI 끄기");
        assertFalse(AikokExternalReviewPrefs.enabled(a));
        firstEdit(a.getWindow().getDecorView()).setText("https://localhost:8443/api/aiko-draft");
        AllHangulOwnedEditorActivityTest.press(a.getWindow().getDecorView(), "외부 AI 저장 / 꺼짐");
        assertTrue(AikokExternalReviewPrefs.enabled(a));
        assertEquals("https://localhost:8443/api/aiko-draft", AikokExternalReviewPrefs.endpoint(a));

        AllHangulOwnedEditorActivityTest.press(a.getWindow().getDecorView(), "개인화 끄기");
        assertFalse(AikoPersonalizationPrefs.load(a).isEnabled());
    }
}
