/*
 * Builds a diagnostic screen entirely in code to check whether composed all-consonant syllables
 * display and travel correctly. onCreate stacks labelled views in a scrolling vertical box. Five
 * syllables made by AllHangulRawComposer appear once in the bundled font from AllHangulFontBridge
 * and once in the system default, followed by a live EditText whose watcher lists every typed code
 * point and gives a verdict. Paint.hasGlyph probes and a recomposition check feed a PASS/FAIL
 * summary, buttons copy the syllables or open other screens, and addR60OneGlyphLab appends a
 * one-glyph commit test checked through R60OneGlyphGate.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvodor.saehangulg1.handwritingpad2.r60.R60OneGlyphGate;
import com.landalia.allhangul.watch3.AllHangulFontBridge;
import com.landalia.allhangul.watch3.AllHangulRawComposer;

import java.util.Locale;

public final class AllHangulFontSelfTestActivity extends Activity {

    /** 독립 올자음 마커 5개와 Plane 15 음절 3개. 글꼴에 모두 글리프가 있어야 PASS. */
    private static final int[] REPRESENTATIVE_PROBE = new int[]{
            0xE000, 0xE001, 0xE002, 0xE003, 0xE004, 0xF0000, 0xFF43C, 0xFFD83
    };

    /**
     * The whole view tree is built before the single setContentView at the end. The bundled
     * typeface may be null; then the bundled rows and the live field keep their default typeface
     * and the bundled probe reports FAIL.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("K-한글 5+1 표시검증 · 글꼴 확인");
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18); box.setPadding(pad, pad, pad, pad);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the box fills the width and grows in
        // height, which lets the ScrollView scroll.
        scroll.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView top = text("K-한글 5+1 표시검증 · 결합글자 확인", 20, true);
        box.addView(top);
        TextView guide = text("첫 줄은 앱에 포함된 ACME 올한글 R11 글꼴로 렌더링한 실제 결합음절입니다. 둘째 줄은 같은 코드값을 Android 시스템 기본 fallback으로 렌더링합니다.", 14, false);
        box.addView(guide);

        Typeface all = AllHangulFontBridge.get(this);
        // Composed once and reused by both comparison rows and the copy button, so all three carry
        // the identical string.
        String completed = completedAllSyllables();
        box.addView(text("결합음절 — 번들 전용글꼴", 14, true));
        TextView bundled = text(completed, 40, false);
        if (all != null) bundled.setTypeface(all);
        bundled.setGravity(Gravity.CENTER_VERTICAL);
        bundled.setMinHeight(dp(82));
        box.addView(bundled);

        box.addView(text("결합음절 — 시스템 fallback", 14, true));
        TextView system = text(completed, 40, false);
        // Forcing Typeface.DEFAULT shows what the system draws for the same code points, directly
        // under the bundled row for comparison.
        system.setTypeface(Typeface.DEFAULT);
        system.setGravity(Gravity.CENTER_VERTICAL);
        system.setMinHeight(dp(82));
        box.addView(system);

        box.addView(text("기존 조합 입력 연결 시험 — R60", 17, true));
        box.addView(text("아래 입력칸을 누르고 K-한글 5+1 표시검증 입력기를 선택한 뒤, ㅋ 두 번 + ㅏ 또는 시계판의 올-F + ㅏ를 입력하세요. 이 칸에만 전용 글꼴이 적용됩니다.", 14, false));
        EditText live = new EditText(this);
        live.setHint("이곳에서 올자음 → 모음 → 받침 입력 시험");
        live.setSingleLine(false);
        live.setMinLines(2);
        live.setTextSize(32);
        live.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (all != null) live.setTypeface(all);
        box.addView(live, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView actualCodes = text("입력된 실제 문자코드: (없음)", 14, false);
        box.addView(actualCodes);
        live.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            // Rescans the whole text on every edit instead of tracking the change, so the report
            // always matches the current content.
            @Override public void afterTextChanged(Editable s) {
                StringBuilder codes = new StringBuilder("입력된 실제 문자코드:");
                int syllables = 0;
                int leakedMarkers = 0;
                int unknownPua = 0;
                // Walks by code point, not by char. The Plane 15 syllables are surrogate pairs, so
                // i advances by 2 for them and by 1 for the single-char markers.
                for (int i = 0; i < s.length(); ) {
                    int cp = Character.codePointAt(s, i);
                    i += Character.charCount(cp);
                    // Only the listing is capped. Once the builder reaches 700 chars no more
                    // entries are appended, but counting continues to the end. A five-digit entry
                    // such as " U+F0000" adds 8 chars.
                    if (codes.length() < 700) codes.append(' ')
                            .append(String.format(Locale.US, "U+%05X", cp));
                    // The ranges are tested in order, so the third branch only sees
                    // 0xFFD84–0xFFFFD. For example, U+FFD83 counts as a syllable while U+FFD84
                    // counts as unknown PUA. Anything else, ordinary Hangul included, is listed
                    // but not counted.
                    if (cp >= AllHangulFontBridge.FIRST_STANDALONE_ALL && cp <= AllHangulFontBridge.LAST_STANDALONE_ALL) leakedMarkers++;
                    else if (cp >= AllHangulFontBridge.FIRST_MIXED_PUA && cp <= AllHangulFontBridge.LAST_MIXED_PUA) syllables++;
                    else if (cp >= AllHangulFontBridge.FIRST_MIXED_PUA && cp <= 0xFFFFD) unknownPua++;
                }
                String verdict;
                // A leaked marker outranks any syllable count, so text holding both gets the error
                // verdict. The unknown-PUA note is appended to whichever verdict wins.
                if (leakedMarkers > 0) {
                    verdict = "\n판정: 오류 — 독립 올자음 마커가 외부 입력칸에 노출";
                } else if (syllables > 0) {
                    verdict = "\n판정: 올한글 음절코드 " + syllables + "개 도달 (전용 글꼴에서 표시 검증)";
                } else {
                    verdict = "\n판정: 완성된 올한글 음절코드 없음 — 키 호출/조합 경로 확인 필요";
                }
                if (unknownPua > 0) verdict += "\n주의: 미지정 PUA 코드 " + unknownPua + "개";
                actualCodes.setText(codes.toString() + verdict);
            }
        });
        box.addView(text("참고: 다른 앱에서 같은 코드가 네모나 엉뚱한 글자로 보이면 그 앱/시스템에 올한글 글꼴이 없는 것입니다. 이 진단창의 결과와 구별하세요.", 13, false));

        box.addView(text("독립 ALL 5자 — 번들 전용글꼴", 14, true));
        TextView standalone = text(standaloneAllConsonants(), 40, false);
        if (all != null) standalone.setTypeface(all);
        standalone.setGravity(Gravity.CENTER_VERTICAL);
        standalone.setMinHeight(dp(82));
        box.addView(standalone);

        // The bundled probe is skipped when the font is null. The system probe always runs on
        // Typeface.DEFAULT, and its failure is worded as not installed or not detected rather than
        // FAIL.
        boolean bundledOk = all != null && hasRepresentativeGlyphs(all);
        boolean systemOk = hasRepresentativeGlyphs(Typeface.DEFAULT);
        String status = "번들 글꼴 대표코드: " + (bundledOk ? "PASS" : "FAIL")
                + "\n결합 결과 단일코드: " + (completedAllAreSinglePlane15() ? "PASS" : "FAIL")
                + "\n시스템 fallback: " + (!systemOk ? "미탑재/미검출" : "PASS")
                + "\n결합 코드: " + completedCodePoints();
        box.addView(text(status, 15, true));

        Button copy = new Button(this);
        copy.setText("결합된 올한글 5자 코드 복사");
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the same composed string, spaces included, that the comparison rows show.
            // Without a clipboard service the click does nothing.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("K-한글 5+1 표시검증 combined", completed));
        });
        box.addView(copy);

        Button output = new Button(this);
        output.setText("① 올한글 / ② 옛자모 출력방식 선택");
        output.setOnClickListener(v -> startActivity(new Intent(this, R64TransportLabActivity.class)));
        box.addView(output);

        Button direct = new Button(this);
        direct.setText("K-한글 5+1 직접입력 · ② 옛자모 ↔ K-글꼴 확인");
        direct.setOnClickListener(v -> startActivity(new Intent(this, AllHangulOwnedEditorActivity.class)));
        box.addView(direct);

        Button settings = new Button(this);
        settings.setText("Android 입력기 설정 열기");
        settings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        box.addView(settings);

        addR60OneGlyphLab(box);
        setContentView(scroll);
    }

    /**
     * Gates run in a fixed order: code-point authorization, empty field, then glyph present in the
     * test font. Each failure stops with a HOLD message before anything is committed.
     */
    private void addR60OneGlyphLab(LinearLayout box) {
        box.addView(text("R60 · 실제 입력 연결 실험 (U+FE42A 한 글자)", 18, true));
        box.addView(text("시험 전용 R44 글꼴에서 글자를 표시합니다. 다른 앱의 글꼴은 바꾸지 않습니다.", 14, false));

        final Typeface r44;
        Typeface loadedR44 = null;
        // createFromAsset throws a RuntimeException when the asset cannot be loaded. Catching it
        // turns a missing font into a disabled button and a HOLD message instead of a crash.
        try {
            loadedR44 = Typeface.createFromAsset(getAssets(),
                    "fonts/LandaLia_R44_ONE_SYLLABLE_EXTERNAL_TEST.ttf");
        } catch (RuntimeException ignored) {
            loadedR44 = null;
        }
        // Copied into a final local because the click lambda can only capture effectively final
        // variables.
        r44 = loadedR44;

        TextView verdict = text("시험 전: 전송하지 않음", 14, false);

        EditText probe = new EditText(this);
        probe.setSingleLine(true);
        probe.setTextSize(46);
        probe.setHint("R60 시험 전용 입력칸");
        probe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (r44 != null) probe.setTypeface(r44);
        box.addView(probe);
        box.addView(verdict);

        Button runRealPath = new Button(this);
        runRealPath.setText("새 음절 한 글자 직접 삽입 시험");
        runRealPath.setEnabled(r44 != null);
        if (r44 == null) verdict.setText("HOLD: 번들 R44 글꼴 로드 실패");

        final Typeface checkedFont = r44;
        runRealPath.setOnClickListener(v -> {
            String one = R60OneGlyphGate.one();
            if (R60OneGlyphGate.authorize(true, one)
                    != R60OneGlyphGate.Status.ALLOW_EXACT_ONE) {
                verdict.setText("HOLD: 코드값 검증 실패");
                return;
            }
            // An empty field keeps the later exact check meaningful: the text read back must
            // consist of the committed code point alone, so leftover input would spoil it.
            if (probe.length() != 0) {
                verdict.setText("HOLD: 시험칸에 이미 내용이 있습니다. 화면을 다시 열어 빈 칸에서 시험하세요.");
                return;
            }

            // The Paint only carries the typeface for hasGlyph. A null font skips setup and goes
            // straight to the HOLD branch below.
            Paint glyphCheck = new Paint();
            if (checkedFont != null) {
                glyphCheck.setTypeface(checkedFont);
                glyphCheck.setTextSize(64);
            }
            if (checkedFont == null || !glyphCheck.hasGlyph(one)) {
                verdict.setText("HOLD: R44 전용 글꼴에 해당 글리프 없음");
                return;
            }

            // Asks the EditText for the same kind of InputConnection an IME receives and commits
            // through it, so the text arrives by the editor's normal commit path.
            // newCursorPosition 1 places the cursor after the insert. PASS needs both a true
            // commit result and confirmsExact on the text read back.
            EditorInfo info = new EditorInfo();
            InputConnection ic = probe.onCreateInputConnection(info);
            boolean committed = ic != null && ic.commitText(one, 1);
            String observed = probe.getText().toString();
            boolean exact = R60OneGlyphGate.confirmsExact(observed);
            verdict.setText(committed && exact
                    ? "PASS(화면 내부): InputConnection.commitText → U+FE42A 한 글자 / R44 글꼴"
                    : "FAIL/HOLD: Android 입력칸에서 코드값을 확인하지 못함");
        });
        box.addView(runRealPath);

        box.addView(text("주의: 이 버튼은 앱 안의 시험칸만 사용합니다. 실제 IME 자판·외부 앱 전송·폰 전체 글꼴 자동 적용은 검증하지 않습니다.", 13, false));
    }

    /**
     * Each marker U+E000..U+E004 is followed by U+314F and passed to composeForEditor. Results are
     * joined by single spaces with none after the last, so five results give four spaces.
     */
    private String completedAllSyllables() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            String marker = String.valueOf((char) (AllHangulFontBridge.FIRST_STANDALONE_ALL + i));
            b.append(AllHangulRawComposer.composeForEditor(marker + "\u314F"));
            if (i != 4) b.append(' ');
        }
        return b.toString();
    }

    /**
     * Uses the same five markers and spacing as completedAllSyllables, but uncomposed, so this row
     * shows how the bundled font draws the markers alone.
     */
    private String standaloneAllConsonants() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            b.append((char) (AllHangulFontBridge.FIRST_STANDALONE_ALL + i));
            if (i != 4) b.append(' ');
        }
        return b.toString();
    }

    /**
     * Recomposes each pair on its own and fails at the first result that is not exactly one code
     * point or falls outside 0xF0000–0xFFD83. That is the same syllable range the live watcher
     * counts.
     */
    private boolean completedAllAreSinglePlane15() {
        for (int i = 0; i < 5; i++) {
            String marker = String.valueOf((char) (AllHangulFontBridge.FIRST_STANDALONE_ALL + i));
            String out = AllHangulRawComposer.composeForEditor(marker + "\u314F");
            if (out.codePointCount(0, out.length()) != 1) return false;
            int cp = out.codePointAt(0);
            if (cp < AllHangulFontBridge.FIRST_MIXED_PUA || cp > AllHangulFontBridge.LAST_MIXED_PUA) return false;
        }
        return true;
    }

    /**
     * Lists only the first code point of each composed result, so an extra code point is caught by
     * completedAllAreSinglePlane15, not here.
     */
    private String completedCodePoints() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            String marker = String.valueOf((char) (AllHangulFontBridge.FIRST_STANDALONE_ALL + i));
            String out = AllHangulRawComposer.composeForEditor(marker + "\u314F");
            if (i != 0) b.append(' ');
            b.append(String.format("U+%05X", out.codePointAt(0)));
        }
        return b.toString();
    }

    /**
     * Returns false at the first probe the typeface lacks, so true requires every entry. toChars
     * builds the surrogate pair for the probes at 0xF0000 and above.
     */
    private boolean hasRepresentativeGlyphs(Typeface face) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(face);
        p.setTextSize(64);
        for (int cp : REPRESENTATIVE_PROBE) {
            if (!p.hasGlyph(new String(Character.toChars(cp)))) return false;
        }
        return true;
    }

    /**
     * Shared label factory: size in sp, fixed near-black colour and 8dp vertical padding. Callers
     * that set a typeface afterwards replace the DEFAULT_BOLD chosen here.
     */
    private TextView text(String s, float sp, boolean bold) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(0xFF202020);
        v.setPadding(0, dp(8), 0, dp(8));
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /**
     * Converts dp to pixels by display density, rounded to nearest. For example, 18 at density
     * 2.75 gives 49.5, which rounds to 50.
     */
    private int dp(int x) {
        return Math.round(x * getResources().getDisplayMetrics().density);
    }
}
