/*
 * Hosts an editor screen for AllHangul syllables, built entirely in code: each key button sends
 * its label to handle(), which changes one shared AllHangulEditableSession, and refresh() then
 * redraws every view from session.visible(). refresh() and checkedWire() both convert the visible
 * text with KHangulOldJamoPreview.toWire, so preview, status, copy and share all follow that one
 * result's canExport() and reason. Copy and share send only the converted wire text, never the
 * visible text. Save and restore keep the session text in the activity's private preferences.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalia.allhangul.bridge.DualPathCodec;
import com.landalia.allhangul.bridge.KHangulOldJamoPreview;
import com.landalia.allhangul.watch3.AllHangulEditableSession;
import com.landalia.allhangul.watch3.AllHangulFontBridge;

import java.util.Locale;

/**
 * ② K-한글 고유 자형 전용 편집창.
 *
 * 고유 자형은 번들 글꼴로 이 화면에서만 표시하고,
 * 복사·공유는 ① K-정음 옛자모 코드로 바꿔 내보낸다.
 */
public final class AllHangulOwnedEditorActivity extends Activity {
    /**
     * Preference key that 저장 writes session.saveText() under and 복원 reads back; a missing key
     * restores the empty string.
     */
    private static final String SAVE_KEY = "R11_ALLHANGUL_SAVED_TEXT";
    /**
     * Created with each activity instance and never written to savedInstanceState, so only 저장
     * keeps its text beyond this instance.
     */
    private final AllHangulEditableSession session = new AllHangulEditableSession();
    private TextView preview;
    private TextView wireText;
    private TextView wireVisual;
    private TextView status;
    /**
     * Set once in onCreate; while false, refresh() shows the HOLD message in wireVisual in place
     * of the converted glyphs.
     */
    private boolean fontReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("새한글 · ② K-한글 전용 편집창");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(14), dp(12), dp(18));
        scroll.addView(root);
        root.addView(label("② K-한글 · 고유 자형 전용 편집창", 22));
        root.addView(label("확장자음 → 모음 → 종성. 고유 자형은 이 화면에서만 표시하며, 필요할 때는 ① K-정음 유니코드 문자로 내보냅니다.", 14));
        root.addView(label("② K-한글 고유 자형 (전용 편집창):", 14));
        preview = label("", 34);
        preview.setMinHeight(dp(90));
        preview.setBackgroundColor(0xfff0f4f8);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        Typeface owned = AllHangulFontBridge.get(this);
        fontReady = owned != null;
        if (owned != null) preview.setTypeface(owned);
        root.addView(preview);
        root.addView(label("① K-정음 코드 → 이 편집창에서 참고 표시:", 14));
        wireVisual = label("", 34);
        wireVisual.setMinHeight(dp(80));
        wireVisual.setBackgroundColor(0xffe7f5ea);
        wireVisual.setGravity(Gravity.CENTER_VERTICAL);
        if (owned != null) wireVisual.setTypeface(owned);
        root.addView(wireVisual);
        root.addView(label("내보내기용 K-정음 옛자모 코드:", 14));
        wireText = label("", 21);
        // The export code is drawn in the default typeface, unlike preview and wireVisual, which
        // use the bundled font when it loaded.
        wireText.setTypeface(Typeface.DEFAULT);
        root.addView(wireText);
        status = label("", 13);
        root.addView(status);
        // 고유지 입력 키 (ALL_ 접두어는 버튼 글자에서 뺀다)
        row(root, new String[]{
            "ALL_R",
            "ALL_F",
            "ALL_V",
            "ALL_Z",
            "ALL_TH"
        }, true);
        // These jamo labels start with no ALL_ prefix and match no command string, so handle()
        // passes them to session.inputJamo.
        row(root, new String[]{"\u314F","\u3153","\u3157","\u315C","\u3163","\u3161","\u318D"}, false);
        row(root, new String[]{"\u3150","\u3151","\u3155","\u315B","\u3160","\u3162"}, false);
        row(root, new String[]{"\u3131","\u3134","\u3139","\u3141","\u3142","\u3145","\u3147"}, false);
        row(root, new String[]{"\u314B","\u314C","\u314D","\u314A","\u314E"}, false);
        // Command labels must equal the strings compared in handle(); a renamed label would fall
        // through to inputJamo.
        row(root, new String[]{"공백", "삭제", "확정", "저장", "복원"}, false);
        row(root, new String[]{"정음 복사", "정음 공유", "정음 붙여넣기"}, false);
        row(root, new String[]{"전체 지우기"}, false);
        root.addView(label("고유자형(PUA) 코드는 외부 복사·공유하지 않습니다. 필요한 경우 정음 복사·공유로 유니코드 옛자모만 보냅니다. 수신 앱 표시에는 차이가 있을 수 있습니다.", 13));
        setContentView(scroll);
        // Runs once so the views show their empty-state text before any key is pressed.
        refresh();
    }
    private TextView label(String t, int sp) { TextView v = new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(0xff202c36); v.setPadding(dp(5),dp(6),dp(5),dp(6)); return v; }
    private void row(LinearLayout root, String[] items, boolean fiveCodepoints) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); root.addView(row);
        // The button shows the label without ALL_, but the listener captures the full item, so
        // handle() still sees the prefix; refresh() runs after every press, even when handle()
        // caught an exception.
        for (String item : items) { Button b = new Button(this); b.setText(item.startsWith("ALL_") ? item.substring(4) : item); b.setTextSize(13); if (fiveCodepoints) b.setTextColor(0xff1689c7); b.setAllCaps(false); row.addView(b, new LinearLayout.LayoutParams(0, dp(58), 1)); b.setOnClickListener(v -> { handle(item); refresh(); }); }
    }
    /**
     * Checks the ALL_ prefix first, then the exact command labels, and treats anything else as a
     * jamo; any exception becomes a toast, so the screen stays usable.
     */
    private void handle(String key) {
        try {
            if (key.startsWith("ALL_")) session.inputAll(key);
            else if ("공백".equals(key)) session.boundary(" ");
            else if ("확정".equals(key)) session.boundary("");
            else if ("삭제".equals(key)) session.backspace();
            else if ("전체 지우기".equals(key)) session.clear();
            else if ("저장".equals(key)) { getPreferences(MODE_PRIVATE).edit().putString(SAVE_KEY, session.saveText()).apply(); Toast.makeText(this, "저장했습니다", Toast.LENGTH_SHORT).show(); }
            else if ("복원".equals(key)) { session.restoreText(getPreferences(MODE_PRIVATE).getString(SAVE_KEY, "")); Toast.makeText(this, "복원했습니다", Toast.LENGTH_SHORT).show(); }
            else if ("정음 복사".equals(key)) { String safe=checkedWire(); if (safe!=null){ ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(cm!=null)cm.setPrimaryClip(ClipData.newPlainText("K-정음 옛자모", safe)); } }
            else if ("정음 공유".equals(key)) { String safe=checkedWire(); if (safe!=null){ Intent intent=new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT,safe); startActivity(Intent.createChooser(intent,"K-정음 옛자모 공유")); } }
            else if ("정음 붙여넣기".equals(key)) {
                // A null clipboard service is handled like an empty clipboard.
                ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); ClipData clip=cm==null?null:cm.getPrimaryClip();
                if(clip==null||clip.getItemCount()==0) Toast.makeText(this,"클립보드가 비어 있습니다",Toast.LENGTH_SHORT).show();
                else { CharSequence raw=clip.getItemAt(0).coerceToText(this); String text=raw==null?"":raw.toString();
                    // Because || short-circuits, text over 10000 characters is rejected without
                    // converting it; accepted text replaces the session through restoreText rather
                    // than being inserted.
                    if (text.length()>10000 || !KHangulOldJamoPreview.toWire(text).canExport()) Toast.makeText(this,"표시 불가: 크기 초과 또는 미완성/미지정 내부 코드",Toast.LENGTH_LONG).show(); else session.restoreText(text); }
            } else session.inputJamo(key);
        } catch(Exception e){ Toast.makeText(this,"입력 처리 오류: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }
    /**
     * Returns null after showing the conversion's reason, so copy and share then do nothing.
     */
    private String checkedWire() { DualPathCodec.Result r=KHangulOldJamoPreview.toWire(session.visible()); if(!r.canExport()){Toast.makeText(this,"② 내보내기 보류: "+r.reason,Toast.LENGTH_LONG).show();return null;} return r.wire; }
    private void refresh() {
        String visible=session.visible(); DualPathCodec.Result safe=KHangulOldJamoPreview.toWire(visible); boolean ok=safe.canExport();
        // wireVisual checks font failure first, then an empty conversion, then shows the visual
        // form of the wire text.
        if(ok){ wireText.setText(safe.wire.length()==0?"(비어 있음)":safe.wire); String fallback=KHangulOldJamoPreview.visual(safe.wire); wireVisual.setText(!fontReady?"HOLD: K-한글 글꼴 로드 실패":fallback.length()==0?"(조합된 글자 없음)":fallback); }
        else { wireText.setText("② 표시 보류: "+safe.reason); wireVisual.setText("② 표시 보류"); }
        preview.setText(visible.length()==0?"(조합된 글자 없음)":visible);
        // 완성음절은 U+F0000~U+FFD83, 내부 마커는 U+E000~U+E004
        int count=0, pua=0; StringBuilder origin=new StringBuilder(); for(int i=0;i<visible.length();){ int cp=visible.codePointAt(i); i+=Character.charCount(cp); if(origin.length()<500) origin.append(String.format(Locale.US," U+%05X",cp)); if(cp>=AllHangulFontBridge.FIRST_MIXED_PUA&&cp<=AllHangulFontBridge.LAST_MIXED_PUA) count++; if(cp>=AllHangulFontBridge.FIRST_STANDALONE_ALL&&cp<=AllHangulFontBridge.LAST_STANDALONE_ALL) pua++; }
        status.setText("K-한글 완성음절 "+count+"개 / 내부 마커 "+pua+"건 / ② 변환 "+(safe.canExport()?"가능":"보류")+" / 글꼴 "+(fontReady?"로드됨":"HOLD") + "\n① 내부코드:" + origin);
    }
    /**
     * Scales by screen density and rounds, e.g. density 2.0 makes dp(12) return 24 px.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }
}
