/*
 * Settings screen, built entirely in code, for personalization, mixed brand spelling, the external
 * AI relay, protected terms and individual learned pairs. rebuild() reloads the runtime from
 * AikoPersonalizationPrefs and replaces the whole view tree; every button handler writes its
 * change to preferences and then calls rebuild(), so the screen reflects what was stored rather
 * than in-memory state. Protected terms and learned pairs are listed by parsing the runtime's
 * exported store text line by line.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvodor.aiko.runtime.AikoLocalLearnRouterRuntime;

/** 입력 설정 안에 개인화 관제소를 둔다. 원시 필기 이미지/좌표/문서 전문은 저장하지 않는다. */
public final class AikoPersonalizationSettingsActivity extends Activity {
    /**
     * Container that addText and addButton append to; rebuild() swaps in a new one on each call.
     */
    private LinearLayout content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rebuild();
    }

    private void rebuild() {
        AikoLocalLearnRouterRuntime runtime = AikoPersonalizationPrefs.load(this);
        ScrollView scroll = new ScrollView(this);
        // content must be set before any addText or addButton call below, because both add to it.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(18), dp(18), dp(24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addText("새한글 1.1 베타 R1 · 입력 설정", 22, Color.rgb(25, 25, 25));
        addText("후보 직접선택과 확인된 직접수정만 기기 안에 저장하며, 후보 순서 외에는 바꾸지 않습니다.",
                15, Color.rgb(70, 70, 70));
        // Counts come from the runtime just loaded, so they match stored state.
        addText("상태: " + (runtime.isEnabled() ? "켜짐" : "꺼짐")
                + " · 선택/수정 " + runtime.totalLearnedPairs() + "개"
                + " · 보호어휘 " + runtime.totalProtectedTerms() + "개", 17, Color.rgb(25, 65, 110));

        boolean mixed = AikoPersonalizationPrefs.mixedBrandEnabled(this);
        addText("한영 혼용: 등록 기술명 자동 표기 (시험)", 18, Color.rgb(25, 25, 25));
        addText("공백에서 아이코 → AIKO, 아이콕 → AIKOK, 에이아이 → AI 등으로 표기합니다. 두벌식에서는 등록된 영문 글쇠열도 판단합니다. 기본 꺼짐. 전체 단어만 처리하며 비밀번호 등 보호 입력에서는 사용하지 않습니다.",
                14, Color.DKGRAY);
        Button mixedToggle = addButton(mixed ? "기술명 자동 표기 끄기" : "기술명 자동 표기 켜기");
        // mixed is captured at build time, so the click stores its opposite; rebuild() then reads
        // the new value back.
        mixedToggle.setOnClickListener(v -> {
            AikoPersonalizationPrefs.setMixedBrandEnabled(this, !mixed);
            rebuild();
        });

        Button toggle = addButton(runtime.isEnabled() ? "개인화 끄기" : "개인화 켜기");
        // Changes the runtime loaded by this rebuild and saves it before the screen reloads from
        // preferences.
        toggle.setOnClickListener(v -> {
            runtime.setEnabled(!runtime.isEnabled());
            AikoPersonalizationPrefs.saveFrom(this, runtime);
            rebuild();
        });
        Button clear = addButton("학습기록 전체 지우기 — 길게 누르기");
        // Only a long press clears; returning true consumes the event so no normal click follows.
        clear.setOnLongClickListener(v -> {
            runtime.clear();
            AikoPersonalizationPrefs.saveFrom(this, runtime);
            rebuild();
            return true;
        });

        addText("외부 AI relay — 교정·수정·변환", 18, Color.rgb(25, 25, 25));
        // externalEnabled only picks the save button's label; the saved flag is decided from the
        // endpoint on click.
        boolean externalEnabled = AikokExternalReviewPrefs.enabled(this);
        EditText endpointInput = new EditText(this);
        endpointInput.setHint("https://.../api/aiko-draft");
        // With nothing saved, the endpoint field shows DEFAULT_ENDPOINT and the token field is
        // empty.
        endpointInput.setText(AikokExternalReviewPrefs.endpoint(this));
        content.addView(endpointInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText tokenInput = new EditText(this);
        tokenInput.setHint("접속 토큰(선택)");
        tokenInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tokenInput.setText(AikokExternalReviewPrefs.token(this));
        content.addView(tokenInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button saveExternal = addButton(externalEnabled ? "외부 AI 저장 / 켜짐" : "외부 AI 저장 / 꺼짐");
        saveExternal.setOnClickListener(v -> {
            String endpoint = endpointInput.getText().toString().trim();
            boolean nextEnabled = endpoint.startsWith("https://");
            AikokExternalReviewPrefs.save(this, nextEnabled, endpoint,
                    tokenInput.getText().toString());
            rebuild();
        });
        Button disableExternal = addButton("외부 AI 끄기");
        disableExternal.setOnClickListener(v -> {
            // Keeps the typed endpoint and token while turning the relay off; save() trims them.
            AikokExternalReviewPrefs.save(this, false, endpointInput.getText().toString(),
                    tokenInput.getText().toString());
            rebuild();
        });
        addText("외부 AI가 꺼져 있거나 실패하면 교정은 로컬 안전검토, 수정·변환은 로컬 안전 fallback을 사용합니다. 입력/어절후보에는 영향을 주지 않습니다.",
                13, Color.rgb(90, 90, 90));

        addText("보호어휘 — 고유명사·약어를 교정하지 않음", 18, Color.rgb(25, 25, 25));
        LinearLayout termRow = new LinearLayout(this);
        termRow.setOrientation(LinearLayout.HORIZONTAL);
        EditText termInput = new EditText(this);
        termInput.setHint("예: AIKO");
        termRow.addView(termInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button addTerm = new Button(this);
        addTerm.setText("기억");
        addTerm.setAllCaps(false);
        addTerm.setOnClickListener(v -> {
            // Loads a fresh runtime instead of the one captured by this build, and saves only when
            // rememberProtectedTerm reports true; the screen rebuilds either way.
            AikoLocalLearnRouterRuntime current = AikoPersonalizationPrefs.load(this);
            if (current.rememberProtectedTerm(termInput.getText().toString())) {
                AikoPersonalizationPrefs.saveFrom(this, current);
            }
            rebuild();
        });
        termRow.addView(addTerm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(termRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Export text is split on LF or CRLF; both loops below read the same lines.
        String[] lines = runtime.exportStoreText().split("\\r?\\n");
        for (String line : lines) {
            if (line == null || !line.startsWith("@TERM\t")) continue;
            // "@TERM\t" is six characters, so a line "@TERM\tAIKO" yields the term "AIKO".
            String term = line.substring(6);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(this);
            label.setText(term);
            label.setTextSize(15);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(this);
            remove.setText("삭제");
            remove.setAllCaps(false);
            remove.setOnClickListener(v -> {
                AikoLocalLearnRouterRuntime current = AikoPersonalizationPrefs.load(this);
                // term is this row's own value, captured when the row was built.
                current.forgetProtectedTerm(term);
                AikoPersonalizationPrefs.saveFrom(this, current);
                rebuild();
            });
            row.addView(remove, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        addText("개별 학습항목", 18, Color.rgb(25, 25, 25));
        int shown = 0;
        for (String line : lines) {
            // Skips empty lines, lines starting with '#' and protected-term lines; what remains is
            // read as a tab-separated input, selection and optional count.
            if (line == null || line.isEmpty() || line.charAt(0) == '#'
                    || line.startsWith("@TERM\t")) continue;
            String[] p = line.split("\\t");
            if (p.length < 2) continue;
            String input = p[0];
            String selected = p[1];
            // A line like "아이코\tAIKO" has no third field, so its count shows as 1.
            String count = p.length >= 3 ? p[2] : "1";
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(this);
            label.setText(input + "  →  " + selected + "  (" + count + ")");
            label.setTextSize(15);
            label.setTextColor(Color.rgb(45, 45, 45));
            label.setPadding(dp(4), dp(8), dp(4), dp(8));
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(this);
            remove.setText("삭제");
            remove.setAllCaps(false);
            remove.setOnClickListener(v -> {
                AikoLocalLearnRouterRuntime current = AikoPersonalizationPrefs.load(this);
                // Removes by the input and selection parsed from this row.
                current.forgetSelection(input, selected);
                AikoPersonalizationPrefs.saveFrom(this, current);
                rebuild();
            });
            row.addView(remove, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            shown++;
            // At most 200 rows are added.
            if (shown >= 200) break;
        }
        if (shown == 0) {
            addText("아직 저장된 직접선택·직접수정 기록이 없습니다.", 14, Color.rgb(110, 110, 110));
        }
        if (runtime.totalLearnedPairs() > shown) {
            addText("최근 화면에는 200개까지만 표시합니다.", 13, Color.rgb(110, 110, 110));
        }
        // Replaces the previous tree, so each rebuild() shows only the newly built views.
        setContentView(scroll);
    }

    private TextView addText(String value, float size, int color) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        v.setPadding(dp(2), dp(8), dp(2), dp(8));
        content.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return v;
    }

    private Button addButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        content.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest; at density 2.75, dp(18) is 18 × 2.75 + 0.5 =
        // 50 after truncation.
        return (int)(value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
