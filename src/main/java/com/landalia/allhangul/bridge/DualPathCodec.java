/*
 * Checks a string for broken UTF-16, then maps it one code point at a time. Syllable code points
 * in the codec's private-use blocks become Hangul jamo in the wire text, and other scalars are
 * copied. Markers, unknown private-use points and broken surrogates hold the whole string with an
 * empty wire. direct builds a Result, and paired wraps an exportable Result in a Frame. restore
 * accepts a Frame only when rerunning direct on its original gives the same wire and atoms. pua is
 * the inverse of the private unpack layout.
 */
package com.landalia.allhangul.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Canonical host-side 새한글 R60 codec. It is reversible and hold-on-uncertainty:
 * representable syllables become 새한글 PUA; complete ordinary text is unchanged.
 */
public final class DualPathCodec {
    /**
     * There are four blocks. BASE holds (onset*ME+vowel)*CO+coda for onsets below ON and codas
     * below CO. TH_ONSET is for onset ON, TH_CODA for coda CO, and TH_BOTH for both. END is
     * exclusive. Block sizes check out: 49*22*58 = 62524 = TH_ONSET-BASE.
     */
    public static final int BASE = 0x0F0000, END = 0x0FFD84, ON = 49,
            ME = 22, CO = 58, TH_ONSET = 0x0FF43C, TH_CODA = 0x0FF938, TH_BOTH = 0x0FFD6E;
    public enum Status { CONVERTED, PASSTHROUGH, HOLD }

    /** One original Unicode scalar or one terminal 새한글 syllable code point. */
    public static final class Atom {
        /**
         * all is true only for a decoded syllable, which has its jamo in wire and its indices in
         * oi, vi and ci. A copied scalar has wire equal to originalPart and indices of -1.
         */
        public final boolean all; public final String originalPart, wire; public final int oi, vi, ci;
        private Atom(boolean all, String s, String w, int o, int v, int c) {
            this.all = all; originalPart = s; wire = w; oi = o; vi = v; ci = c;
        }
        /**
         * Equality compares every field, so restore can compare atom lists from a fresh direct run
         * with those stored in a Frame.
         */
        @Override public boolean equals(Object value) {
            if (!(value instanceof Atom)) return false; Atom other = (Atom) value;
            return all == other.all && Objects.equals(originalPart, other.originalPart)
                    && Objects.equals(wire, other.wire) && oi == other.oi && vi == other.vi && ci == other.ci;
        }
        @Override public int hashCode() { return Objects.hash(all, originalPart, wire, oi, vi, ci); }
    }

    /** Same-string pair; the shadow is only the reversible 새한글 wire view of original. */
    public static final class Frame {
        /**
         * Fixed tags; restore rejects any frame whose protocol or origin differs.
         */
        public final String protocol="ACME-ALLHANGUL-DUAL/1";
        public final String origin="ACME/R60-SHADOW";
        public final String original, wire; public final List<Atom> atoms;
        /**
         * Reuses the Result's atom list, which is already an unmodifiable copy.
         */
        private Frame(Result r) { original=r.original; wire=r.wire; atoms=r.atoms; }
    }

    /** A mechanical hold decision; the reason names why the source was held. */
    public static final class Result {
        public final Status status; public final String original, wire, reason;
        public final List<Atom> atoms;
        private Result(Status s,String o,String w,String r,List<Atom> a) {
            status=s; original=o; wire=w; reason=r;
            // Copies the list before wrapping it, so later changes to the builder list in direct
            // do not reach this Result.
            atoms=Collections.unmodifiableList(new ArrayList<>(a));
        }
        /**
         * Both CONVERTED and PASSTHROUGH can be exported; only HOLD cannot.
         */
        public boolean canExport() { return status != Status.HOLD; }
    }

    private DualPathCodec() {}

    public static Result direct(String source) {
        if (source == null) return new Result(Status.HOLD, null, "", "NOT_STRING", Collections.emptyList());
        // The first pass rejects any lone surrogate before mapping, so a bad string never yields
        // partial wire.
        for (int i=0;i<source.length();i++) {
            char ch = source.charAt(i);
            if (Character.isHighSurrogate(ch)) {
                if (i+1>=source.length() || !Character.isLowSurrogate(source.charAt(i+1))) return fail(source, "INVALID_UTF16");
                // Skips the low half of a valid pair.
                i++;
            } else if (Character.isLowSurrogate(ch)) return fail(source, "INVALID_UTF16");
        }

        List<Atom> atoms=new ArrayList<>(); StringBuilder wire=new StringBuilder();
        // converted becomes true on the first decoded syllable and then selects CONVERTED over
        // PASSTHROUGH.
        boolean converted=false; int offset=0;
        while (offset<source.length()) {
            int cp=source.codePointAt(offset); String text=new String(Character.toChars(cp)); offset+=Character.charCount(cp);
            /* ALL marker code points (U+E000..U+E004) belong to an incomplete tap
               sequence and are never passed as ordinary text. */
            if (cp>=0xE000 && cp<=0xE004) return fail(source, "INCOMPLETE_ALL_MARKER");
            // unpack returns null outside BASE up to END, so a non-null result means a syllable
            // code point.
            int[] idx=unpack(cp);
            if (idx!=null) {
                // Indices that fit the layout may still have no jamo. Onsets 19 to 44 and codas 28
                // to 53 hold the whole string.
                if (!supported(idx[0], idx[1], idx[2])) return fail(source, "UNMAPPED_R60_CLUSTER");
                // For example, indices (0,0,0) give U+1100 U+1161 with nothing after them, because
                // coda 0 adds no jamo.
                String jamo=toJamo(idx[0], idx[1], idx[2]);
                wire.append(jamo); atoms.add(new Atom(true, text, jamo, idx[0], idx[1], idx[2]));
                converted=true;
            } else if (cp>=BASE && cp<=0xFFFFD) {
                /* A legacy/foreign Plane-15 codepoint must not pass the domain
                   verifier as if it were an ordinary Unicode boundary. */
                return fail(source, "UNKNOWN_R60_PLANE15_PUA");
            } else if (cp>=0x100000 && cp<=0x10FFFD) {
                // Plane-16 private use is held as well. Code points from END up to U+FFFFD fall
                // into the Plane-15 branch above.
                return fail(source, "UNKNOWN_PLANE16_PUA");
            } else {
                // Remaining scalars are copied unchanged. This includes U+FFFFE, U+FFFFF, U+10FFFE
                // and U+10FFFF, which no hold branch covers.
                wire.append(text); atoms.add(new Atom(false, text, text, -1, -1, -1));
            }
        }
        return new Result(converted?Status.CONVERTED:Status.PASSTHROUGH, source, wire.toString(), "", atoms);
    }

    public static Frame paired(String source) {
        // Throws with the hold reason instead of returning a held frame, so every Frame comes from
        // an exportable Result.
        Result result=direct(source); if (!result.canExport()) throw new IllegalArgumentException("HOLD "+result.reason);
        return new Frame(result);
    }

    public static Restore restore(Frame frame) {
        if (frame==null || !"ACME-ALLHANGUL-DUAL/1".equals(frame.protocol) || !"ACME/R60-SHADOW".equals(frame.origin)) return new Restore(false,"","BAD_FRAME");
        // Rebuilds the result from original rather than trusting the stored wire. On success it
        // returns original, not the wire.
        Result expected=direct(frame.original);
        if (!expected.canExport() || !expected.wire.equals(frame.wire) || !expected.atoms.equals(frame.atoms)) return new Restore(false,"","LINEAGE_OR_WIRE_MISMATCH");
        return new Restore(true, frame.original, "");
    }

    public static final class Restore { public final boolean ok; public final String original, reason;
        private Restore(boolean ok,String o,String r) { this.ok=ok; original=o; reason=r; } }

    /**
     * Vowel must be below ME, but onset and coda may equal ON and CO, which select the extra
     * blocks. Examples: pua(0,0,1) = BASE+1 and pua(ON,2,CO) = TH_BOTH+2. It does not check
     * whether the indices are supported.
     */
    public static int pua(int onset,int vowel,int coda) {
        if (onset<0 || onset>ON || vowel<0 || vowel>=ME || coda<0 || coda>CO) throw new IllegalArgumentException("indices");
        if (onset==ON && coda==CO) return TH_BOTH + vowel;
        if (onset==ON) return TH_ONSET + vowel*CO + coda;
        if (coda==CO) return TH_CODA + onset*ME + vowel;
        return BASE + ((onset*ME + vowel)*CO) + coda;
    }

    private static boolean supported(int o,int v,int c) {
        return v>=0 && v<ME && (o<=18 || (o>=45 && o<=49)) && (c<=27 || (c>=54 && c<=58));
    }
    /**
     * Jamo for onset indices 45 to 49 and coda indices 54 to 58, in index order.
     */
    private static final int[] ALL_L={0x111B,0x1157,0x112B,0x1140,0x1139}, ALL_T={0xD7DD,0x11F4,0x11E6,0x11EB,0xD7F1};
    /**
     * Character.toChars throws for a value that is not a valid code point.
     */
    public static String scalar(int cp) { return new String(Character.toChars(cp)); }

    private static int[] unpack(int cp) {
        if (cp>=BASE && cp<TH_ONSET) { int n=cp-BASE; return new int[]{n/(CO*ME), (n/CO)%ME, n%CO}; }
        if (cp>=TH_ONSET && cp<TH_CODA) { int n=cp-TH_ONSET; return new int[]{ON,n/CO,n%CO}; }
        if (cp>=TH_CODA && cp<TH_BOTH) { int n=cp-TH_CODA; return new int[]{n/ME,n%ME,CO}; }
        if (cp>=TH_BOTH && cp<END) return new int[]{ON,cp-TH_BOTH,CO};
        return null;
    }

    /**
     * Onsets count up from U+1100 and vowels from U+1161, with vowel 21 mapped to U+119E. Codas
     * count from U+11A7, and coda 0 means no final jamo.
     */
    private static String toJamo(int o,int v,int c) {
        int l=o<=18 ? 0x1100+o : ALL_L[o-45], vf=v==21 ? 0x119E : 0x1161+v;
        int t=c==0 ? 0 : c<=27 ? 0x11A7+c : ALL_T[c-54];
        return scalar(l)+scalar(vf)+(t==0 ? "" : scalar(t));
    }
    private static Result fail(String original,String reason) {
        // Every hold keeps the original but has an empty wire and no atoms.
        return new Result(Status.HOLD, original, "", reason, Collections.emptyList());
    }
}
