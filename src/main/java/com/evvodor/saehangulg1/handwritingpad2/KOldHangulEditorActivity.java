/*
 * Builds an editor screen where on-screen keys drive an AllHangulEditableSession, and mirrors the
 * session's text into four read-only views after each key press. Every path that sends text out
 * (copy, share, save) goes through KHangulOldJamoPreview.toWire and stops when its result cannot
 * be exported. Pasted text is checked the same way before it replaces the session. Errors from any
 * key surface only as a short "HOLD:" toast, and redraw then shows the session as it stands.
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

public final class KOldHangulEditorActivity extends Activity {
    private static final String SAVE_KEY = "KOLDGL_R1_OWNED_UNICODE_WIRE";
    private static final int MAX_PASTE_CHARS = 10000;
    private final AllHangulEditableSession session = new AllHangulEditableSession();
    private TextView wireBox, codeBox, visualBox, stateBox;
    /**
     * True only when AllHangulFontBridge returned a typeface; redraw uses it to choose between the
     * glyph preview and a no-font notice.
     */
    private boolean previewFontReady;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); setTitle("새한글 · ① K-정음 · 옛자모 직접형");
        ScrollView s = new ScrollView(this); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(10), dp(12), dp(28)); s.addView(root);
        root.addView(label("LandaLia K-한글 통합 R2 · ① K-정음", 23));
        Button all = new Button(this); all.setAllCaps(false); all.setText("② K-한글 전용 편집창 열기 (시범)"); all.setOnClickListener(v -> startActivity(new Intent(this, AllHangulOwnedEditorActivity.class))); root.addView(all);
        Button inputSettings = new Button(this); inputSettings.setAllCaps(false); inputSettings.setText("새한글 1.1 베타 R1 · 입력/개인화 설정"); inputSettings.setOnClickListener(v -> startActivity(new Intent(this, AikoPersonalizationSettingsActivity.class))); root.addView(inputSettings);
        root.addView(label("옛한글 조합자모가 입력·복사·공유·저장의 원문입니다. 아래 K-한글 전용 글꼴은 참고 미리보기일 뿐 전송되지 않습니다.", 14));
        root.addView(label("외부 전달되는 옛자모 원문", 16)); wireBox = label("", 32); wireBox.setMinHeight(dp(92)); wireBox.setBackgroundColor(0xffeef2f6); wireBox.setGravity(Gravity.CENTER_VERTICAL); wireBox.setTextIsSelectable(true); root.addView(wireBox);
        root.addView(label("유니코드 코드점 확인", 14)); codeBox = label("", 13); codeBox.setTextIsSelectable(true); root.addView(codeBox);
        root.addView(label("K-한글 글리프로 본 내부 참고 모습 · 외부 자동 표시 아님", 14)); visualBox = label("", 30); visualBox.setMinHeight(dp(70)); visualBox.setBackgroundColor(0xffeaf4ec); Typeface f=AllHangulFontBridge.get(this); previewFontReady=f!=null; if(f!=null) visualBox.setTypeface(f); root.addView(visualBox); stateBox = label("", 13); root.addView(stateBox);
        root.addView(label("확장 초성·종성 5종: r / f / v / z / th (R/F/V/Z/Th 확정 검토대응 초성·종성 매핑)", 14)); keys(root, new String[]{"ALL_R","ALL_F","ALL_V","ALL_Z","ALL_TH"});
        root.addView(label("모음 21종 + 아래아 ㆍ", 14)); keys(root, new String[]{"ㅏ","ㅐ","ㅑ","ㅒ","ㅓ","ㅔ","ㅕ","ㅖ","ㅗ","ㅘ","ㅙ","ㅚ","ㅛ","ㅜ","ㅝ","ㅞ","ㅟ","ㅠ","ㅡ","ㅢ","ㅣ","ㆍ"});
        root.addView(label("일반 자음 입력", 14)); keys(root, new String[]{"ㄱ","ㄲ","ㄴ","ㄷ","ㄸ","ㄹ","ㅁ","ㅂ","ㅃ","ㅅ","ㅆ","ㅇ","ㅈ","ㅉ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"});
        root.addView(label("편집·외부 전달", 14)); keys(root, new String[]{"공백","삭제","확정","전체 지우기","옛자모 복사","옛자모 공유","옛자모 저장","옛자모 복원","옛자모 붙여넣기"});
        root.addView(label("안내: 옛자모 유니코드 전송과 외부 앱에서 한 음절로 조판·표시되는 것은 다릅니다. 실제 수신 앱의 글꼴과 셰이핑을 별도로 검사해야 합니다. 기존 Android 자판 기능은 수정하지 않은 별도 시험분기입니다.", 13));
        // redraw must run after all four boxes exist, because it writes to each of them.
        setContentView(s); redraw();
    }
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView label(String t,int sp){TextView v=new TextView(this);v.setText(t);v.setTextSize(sp);v.setPadding(dp(5),dp(6),dp(5),dp(6));v.setTextColor(0xff23303d);return v;}
    /**
     * Lays tokens out four per row and pads a short last row with empty views, so every button
     * keeps a quarter width; 22 vowel tokens give five full rows plus two buttons and two spacers.
     * An "ALL_" token shows its lowercased suffix ("ALL_TH" → "th"). Text size drops to 11 for
     * tokens longer than five chars, so "ALL_TH" (6) is small but "ALL_R" (5) is not. Each click
     * runs touch, then redraw.
     */
    private void keys(LinearLayout p, String[] tokens){ for(int i=0;i<tokens.length;i+=4){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL); p.addView(row); int end=Math.min(tokens.length,i+4); for(int k=i;k<end;k++){String t=tokens[k];Button b=new Button(this);b.setAllCaps(false);b.setText(t.startsWith("ALL_")?t.substring(4).toLowerCase(Locale.ROOT):t);b.setTextSize(t.length()>5?11:15); if(t.startsWith("ALL_")) b.setTextColor(0xff1679b2); row.addView(b,new LinearLayout.LayoutParams(0,dp(57),1)); b.setOnClickListener(v->{touch(t);redraw();});} for(int k=end;k<i+4;k++) row.addView(new TextView(this),new LinearLayout.LayoutParams(0,dp(57),1)); }}
    /**
     * Throws instead of returning partial text, so copy, share and save send nothing when
     * conversion holds; touch turns the exception into a toast.
     */
    private String encoded() { DualPathCodec.Result r = KHangulOldJamoPreview.toWire(session.visible()); if (!r.canExport()) throw new IllegalStateException("옛자모 송달 보류: " + r.reason); return r.wire; }
    /**
     * "ALL_" tokens go to inputAll and any token not matched below goes to inputJamo. Space and
     * confirm both call boundary, with " " and "" respectively. Paste rejects text over
     * MAX_PASTE_CHARS UTF-16 units, or text toWire cannot export, before calling restoreText, so a
     * rejected paste leaves the session unchanged. Save writes to this activity's private
     * preferences with apply, which does not wait for the write. Restore reads the same key and
     * falls back to "" when nothing is stored.
     */
    private void touch(String v){try{if(v.startsWith("ALL_")){session.inputAll(v);return;} switch(v){case"공백":session.boundary(" ");break;case"확정":session.boundary("");break;case"삭제":session.backspace();break;case"전체 지우기":session.clear();break;case"옛자모 붙여넣기": ClipboardManager c=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); ClipData cd=c==null?null:c.getPrimaryClip(); if(cd==null||cd.getItemCount()==0){alert("클립보드가 비어 있습니다");break;} CharSequence clipText=cd.getItemAt(0).coerceToText(this); String p=clipText==null?"":clipText.toString(); if(p.length()>MAX_PASTE_CHARS||!KHangulOldJamoPreview.toWire(p).canExport()) throw new IllegalStateException("지원하지 않는 내부 문자/손상된 UTF-16 또는 크기 초과"); session.restoreText(p);break;case"옛자모 복사": ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(cb==null) throw new IllegalStateException("클립보드 없음");cb.setPrimaryClip(ClipData.newPlainText("K-정음 Unicode",encoded()));alert("옛자모 원문 복사 요청됨");break;case"옛자모 공유": Intent s=new Intent(Intent.ACTION_SEND);s.setType("text/plain");s.putExtra(Intent.EXTRA_TEXT,encoded());startActivity(Intent.createChooser(s,"K-정음 원문 보내기"));break;case"옛자모 저장": String save=encoded();getPreferences(0).edit().putString(SAVE_KEY,save).apply();alert("이 앱 전용 저장공간에 옛자모로 저장 요청됨");break;case"옛자모 복원": String loaded=getPreferences(0).getString(SAVE_KEY,"");session.restoreText(loaded);alert("저장된 옛자모 원문 불러옴");break;default:session.inputJamo(v);break;}}catch(Exception e){alert("HOLD: "+e.getMessage());}}
    private void alert(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * When conversion holds, all four views show hold text and the method returns early. Otherwise
     * it walks the wire by code point, so a surrogate pair counts once. It lists at most 48 as
     * U+XXXX: with 50 code points, 48 are listed, then " …", and the state line reports 50.
     */
    private void redraw(){String visible=session.visible();DualPathCodec.Result r=KHangulOldJamoPreview.toWire(visible);if(!r.canExport()){wireBox.setText("옛자모 내보내기 보류");codeBox.setText("HOLD: "+r.reason);visualBox.setText("원형 코드 출력 차단");stateBox.setText("HOLD / 편집·삭제 후 다시 확인");return;}String wire=r.wire;wireBox.setText(wire.length()==0?"(입력 대기)":wire);StringBuilder ids=new StringBuilder("원문:");int n=0;for(int i=0;i<wire.length();){int cp=wire.codePointAt(i);i+=Character.charCount(cp);n++;if(n<=48)ids.append(String.format(Locale.ROOT," U+%04X",cp));}if(n>48)ids.append(" …");codeBox.setText(ids);String vis=KHangulOldJamoPreview.visual(wire);visualBox.setText(!previewFontReady?"참고 글꼴 없음":vis.length()==0?"(참고 미리보기)":vis);stateBox.setText("옛자모 직접 송달 원문 "+n+"개 코드점 / 변환 "+r.status+" / 내부 글꼴 "+(previewFontReady?"로드됨":"미확인")+" · 외부 앱 표시 미검증");}
}
