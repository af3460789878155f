/*
 * In-memory lexicon built from 13-column tab-separated rows, plus Hangul-only words merged from
 * seed or plain surface lists. Each entry is keyed by surface, with the first one kept. It is also
 * filed by flat jamo length and by length plus its first one or two choseong. Signature lookups
 * widen to flat-length buckets when too few entries match, and results are capped at 80.
 */
package aiko.rulecore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AikoMiniLex implements AikoMiniLexView {
  /**
   * Decides duplicates: a surface already here is never added to any index again.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
  private final Map<Integer, List<Entry>> byFlatLength = new HashMap<Integer, List<Entry>>();
  /**
   * Keys are flat length, '#', then the first choseong character; only entries with a non-empty
   * choseong key are filed.
   */
  private final Map<String, List<Entry>> byFlatLenFirstCho = new HashMap<String, List<Entry>>();
  /**
   * Same shape using the first two choseong characters; keys shorter than two are left out.
   */
  private final Map<String, List<Entry>> byFlatLenFirst2Cho = new HashMap<String, List<Entry>>();

  public static AikoMiniLex load(Path path) throws IOException { try (InputStream in = Files.newInputStream(path)) { return load(in); } }
  public static AikoMiniLex load(InputStream in) throws IOException {
    AikoMiniLex lex = new AikoMiniLex(); if (in == null) return lex;
    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line; int row = 0;
    while ((line = br.readLine()) != null) {
      // Only a first row starting with "surface" and a tab is a header; blank lines are skipped
      // anywhere.
      row++; if (row == 1 && line.startsWith("surface\t")) continue; if (line.trim().isEmpty()) continue;
      // The -1 limit keeps trailing empty cells, so empty final columns still count. Fewer than 13
      // cells abort the whole load with the row number, and extra cells are ignored.
      String[] cells = line.split("\t", -1); if (cells.length < 13) throw new IOException("bad minilex row " + row); lex.addEntry(new Entry(cells));
    }
    return lex;
  }
  /**
   * A null string loads as empty, and a short row surfaces as IllegalArgumentException wrapping
   * the IOException.
   */
  public static AikoMiniLex fromTsvString(String tsv) { try { return load(new ByteArrayInputStream((tsv == null ? "" : tsv).getBytes(StandardCharsets.UTF_8))); } catch (IOException e) { throw new IllegalArgumentException(e); } }
  private void addEntry(Entry e) {
    // Empty or already-present surfaces are silently dropped, so the earliest source wins.
    if (e == null || e.surface == null || e.surface.length() == 0) return; if (entries.containsKey(e.surface)) return; entries.put(e.surface, e); String flat = e.flat; List<Entry> list = byFlatLength.get(flat.length()); if (list == null) { list = new ArrayList<Entry>(); byFlatLength.put(flat.length(), list); } list.add(e);
    String ck = e.choseongKey; if (ck != null && ck.length() > 0) {
      String sig = flat.length() + "#" + ck.charAt(0); List<Entry> sl = byFlatLenFirstCho.get(sig); if (sl == null) { sl = new ArrayList<Entry>(); byFlatLenFirstCho.put(sig, sl); } sl.add(e);
      if (ck.length() >= 2) { String sig2 = flat.length() + "#" + ck.substring(0, 2); List<Entry> sl2 = byFlatLenFirst2Cho.get(sig2); if (sl2 == null) { sl2 = new ArrayList<Entry>(); byFlatLenFirst2Cho.put(sig2, sl2); } sl2.add(e); }
    }
  }
  /** 생성된 보조 어휘는 곧바로 후보 엔트리와 검색 인덱스에 추가한다. */
  public void addGeneratedEntry(String surface, String pos, String protect, String hints, String source) {
    // Blank or non-Hangul surfaces are ignored without error.
    if (surface == null || surface.trim().isEmpty()) return;
    if (!HangulUtil.isHangulOrJamoOnly(surface)) return;
    // A null or empty pos falls back to guessPos, which makes words ending in 다 VERB and
    // everything else NOUN.
    String resolvedPos = pos == null || pos.length() == 0 ? guessPos(surface) : pos;
    // Cells follow the TSV column order, with the surface doubling as lemma; particles and endings
    // come from the resolved pos.
    String[] cells = new String[] { surface, surface, resolvedPos, "AUTO", "FORM_ONLY", "WORD", defaultParticles(resolvedPos), defaultEndings(resolvedPos), protect == null ? "NORMAL" : protect, hints == null ? "" : hints, "HANGUL", "GENERIC", source == null ? "GENERIC_LEXICON" : source };
    addEntry(new Entry(cells));
  }
  /** surface/pos만 있는 목록을 범용 어휘로 흡수한다. */
  public void mergeSeedLexicon(InputStream in, String source) throws IOException {
    if (in == null) return;
    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line; int row = 0;
    while ((line = br.readLine()) != null) {
      // Unlike load, any first line containing "surface" in any case counts as a header.
      row++; if (row == 1 && line.toLowerCase(Locale.ROOT).contains("surface")) continue; if (line.trim().isEmpty()) continue;
      // Only the first two columns are read; a present pos column goes through normalizePos.
      String[] cells = line.split("\t", -1); String surface = cells.length > 0 ? cells[0].trim() : ""; String pos = cells.length > 1 ? normalizePos(cells[1]) : guessPos(surface);
      if (surface.length() > 0) addGeneratedEntry(surface, pos, "NORMAL", "", source);
    }
  }
  /** surface만 있는 목록을 보조 어휘로 흡수한다. */
  public void mergeSimpleSurfaceList(InputStream in, String source, int maxRows) throws IOException {
    if (in == null) return;
    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line; int count = 0;
    // A maxRows of zero or less means no limit. Only rows handed to addGeneratedEntry count,
    // duplicates included, so comment, blank and non-Hangul lines do not use up the budget.
    while ((line = br.readLine()) != null && (maxRows <= 0 || count < maxRows)) {
      String surface = line.trim(); if (surface.isEmpty() || surface.startsWith("#")) continue;
      if (!HangulUtil.isHangulOrJamoOnly(surface)) continue;
      addGeneratedEntry(surface, guessPos(surface), "NORMAL", "", source); count++;
    }
  }
  public Collection<Entry> entries() { return Collections.unmodifiableCollection(entries.values()); }
  /** 플랫 자모 길이가 raw와 ±3 이내인 엔트리를 모두 모은다. */
  public Collection<Entry> candidateEntriesByFlatLength(String rawFlat) {
    if (rawFlat == null) return Collections.emptyList(); int len = rawFlat.length();
    ArrayList<Entry> out = new ArrayList<Entry>();
    // Unbudgeted; for example, raw length 6 reads buckets 3 through 9.
    for (int d = -3; d <= 3; d++) { List<Entry> list = byFlatLength.get(len + d); if (list != null) out.addAll(list); }
    return out;
  }
  /** 초성 서명 인덱스에서 플랫 길이 ±2 범위의 후보를 첫 두 초성, 부족하면 첫 초성으로 찾는다.
   *  그래도 부족하면 플랫 길이 기준 후보로 대체한다. */
  public Collection<Entry> candidateEntriesBySignature(String rawSurface, String rawFlat, int minFallback) {
    if (rawFlat == null) return Collections.emptyList();
    String ck = HangulUtil.choseongKey(rawSurface == null ? "" : rawSurface);
    // A raw surface with no choseong key goes straight to the length fallback.
    if (ck == null || ck.length() == 0) return candidateEntriesByFlatLengthBudget(rawFlat, 80);
    int len = rawFlat.length(); ArrayList<Entry> out = new ArrayList<Entry>();
    // Buckets are tried nearest first: 0, -1, +1, -2, +2. The check runs after a whole bucket is
    // added, so the 48 limit can be overshot.
    if (ck.length() >= 2) { String first2 = ck.substring(0, 2); int[] deltas = new int[] { 0, -1, 1, -2, 2 }; for (int di=0; di<deltas.length; di++) { List<Entry> list = byFlatLenFirst2Cho.get((len + deltas[di]) + "#" + first2); if (list != null) { out.addAll(list); if (out.size() >= 48) break; } } }
    // Runs only when fewer than min(18, minFallback) entries were found, and it may repeat entries
    // already found.
    if (out.size() < Math.min(18, minFallback)) { int[] deltas = new int[] { 0, -1, 1, -2, 2 }; for (int di=0; di<deltas.length; di++) { List<Entry> list = byFlatLenFirstCho.get((len + deltas[di]) + "#" + ck.charAt(0)); if (list != null) { out.addAll(list); if (out.size() >= 64) break; } } }
    // For example, minFallback 30 needs at least 10 entries. A minFallback of 0 or less never
    // falls back.
    if (out.size() < Math.min(10, minFallback)) return candidateEntriesByFlatLengthBudget(rawFlat, 80);
    return dedupBudget(out, 80);
  }
  private Collection<Entry> dedupBudget(ArrayList<Entry> raw, int budget) {
    // The first occurrence of each surface is kept, in order, up to the budget.
    if (raw == null || raw.isEmpty()) return Collections.emptyList(); ArrayList<Entry> out = new ArrayList<Entry>(); HashSet<String> seen = new HashSet<String>();
    for (Entry e : raw) { if (e == null || e.surface == null) continue; if (seen.add(e.surface)) out.add(e); if (out.size() >= budget) break; }
    return out;
  }
  private Collection<Entry> candidateEntriesByFlatLengthBudget(String rawFlat, int budget) {
    if (rawFlat == null) return Collections.emptyList(); int len = rawFlat.length(); ArrayList<Entry> out = new ArrayList<Entry>();
    // Unlike the signature search, buckets are read in increasing length, and the trimmed result
    // is a subList view.
    for (int d = -2; d <= 2; d++) { List<Entry> list = byFlatLength.get(len + d); if (list != null) { out.addAll(list); if (out.size() >= budget) break; } } return out.size() > budget ? out.subList(0, budget) : out;
  }
  public Entry entry(String surface) { return entries.get(surface); }
  @Override public boolean containsSurface(String surface) { return entries.containsKey(surface); }
  /**
   * Unknown surfaces are never protected; otherwise the test is protect level STRONG or restore
   * hints exactly PROTECT_TERM.
   */
  @Override public boolean isProtectedSurface(String surface) { Entry e = entries.get(surface); return e != null && ("STRONG".equals(e.protectLevel) || "PROTECT_TERM".equals(e.restoreHints)); }
  @Override public boolean hasTag(String surface, String tag) { Entry e = entries.get(surface); return e != null && e.hasTag(tag); }

  public static final class Entry {
    public final String surface, lemma, pos, subpos, semanticClass, roleClass, particleCompat, endingCompat, protectLevel, restoreHints, scriptType, domainTag, source;
    public final String flat, flatNoIeung, choseongKey, consonantSkeleton;
    /**
     * Cells are taken by position, and four forms are derived from the surface once.
     */
    Entry(String[] cells) { surface=cells[0]; lemma=cells[1]; pos=cells[2]; subpos=cells[3]; semanticClass=cells[4]; roleClass=cells[5]; particleCompat=cells[6]; endingCompat=cells[7]; protectLevel=cells[8]; restoreHints=cells[9]; scriptType=cells[10]; domainTag=cells[11]; source=cells[12]; flat=HangulUtil.decomposeFlat(surface); flatNoIeung=HangulUtil.removeSilentIeungBeforeVowel(flat); choseongKey=HangulUtil.choseongKey(surface); consonantSkeleton=AikoMiniLex.consonantSkeletonOf(flat); }
    /**
     * The tag must equal a scalar column exactly, but only needs to be a substring of the comma
     * lists, so it can match inside a longer item.
     */
    public boolean hasTag(String tag) { return equalsAny(tag, pos, subpos, semanticClass, roleClass, protectLevel, restoreHints, scriptType, domainTag, source) || particleCompat.contains(tag) || endingCompat.contains(tag); }
    private static boolean equalsAny(String tag, String... vals) { for (String v : vals) if (tag.equals(v)) return true; return false; }
  }
  private static String consonantSkeletonOf(String flat) {
    // Keeps, in order, only flat characters found in the listed consonant jamo.
    String consonants = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"; StringBuilder b = new StringBuilder(); if (flat == null) return ""; for (int i=0;i<flat.length();i++) if (consonants.indexOf(flat.charAt(i)) >= 0) b.append(flat.charAt(i)); return b.toString();
  }
  /**
   * Substring checks on the upper-cased label run VERB, ADJ, ADV in that order; anything else,
   * including null, is NOUN.
   */
  private static String normalizePos(String p) { if (p == null) return "NOUN"; String u = p.trim().toUpperCase(Locale.ROOT); if (u.contains("VERB") || u.contains("동사")) return "VERB"; if (u.contains("ADJ") || u.contains("형용")) return "ADJ"; if (u.contains("ADV") || u.contains("부사")) return "ADV"; return "NOUN"; }
  private static String guessPos(String surface) { if (surface == null) return "NOUN"; if (surface.endsWith("다")) return "VERB"; return "NOUN"; }
  /**
   * Only NOUN gets default particles and only VERB or ADJ get default endings; ADV gets neither.
   */
  private static String defaultParticles(String pos) { return "NOUN".equals(pos) ? "이,가,을,를,은,는,의,에,로,과,와" : ""; }
  private static String defaultEndings(String pos) { return "VERB".equals(pos) || "ADJ".equals(pos) ? "다,고,면,니,군,네" : ""; }
}
