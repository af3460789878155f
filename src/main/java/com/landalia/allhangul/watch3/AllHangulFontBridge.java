/*
 * Loads the engine's font from app assets at most once per process and shares the Typeface. It
 * also tells whether a code point falls in the font's standalone or mixed private-use ranges.
 */
package com.landalia.allhangul.watch3;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Android용 TTF 로딩 브릿지.
 * assets의 폰트를 로드한다.
 */
public final class AllHangulFontBridge {
    public static final String ASSET_PATH = "fonts/LandaLia_allHG_IME.ttf";
    public static final int FIRST_STANDALONE_ALL = 0xE000;
    public static final int LAST_STANDALONE_ALL = 0xE004;
    public static final int FIRST_MIXED_PUA = 0xF0000;
    public static final int LAST_MIXED_PUA = 0xFFD83;

    /**
     * After one failed load, loadAttempted stays true, so later calls return null without
     * retrying. A null context returns null without marking an attempt.
     */
    private static volatile Typeface cached;
    private static volatile boolean loadAttempted;

    private AllHangulFontBridge() {}

    public static Typeface get(Context context) {
        Typeface local = cached;
        if (local != null) return local;
        if (context == null) return null;
        // A second check inside the lock stops two threads from both loading the asset.
        synchronized (AllHangulFontBridge.class) {
            if (cached != null) return cached;
            if (loadAttempted) return null;
            loadAttempted = true;
            try {
                cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ASSET_PATH);
            } catch (Throwable t) {
                Log.e("ALLHANGUL_FONT", "font load failed: " + t.getClass().getSimpleName());
                cached = null;
            }
            return cached;
        }
    }

    public static boolean preload(Context context) {
        return get(context) != null;
    }

    /**
     * These ranges match the engine's 0xE000 + index and 0xF0000 to 0xFFD83 outputs.
     */
    public static boolean isAllHangulPuaCodePoint(int codePoint) {
        return (codePoint >= FIRST_STANDALONE_ALL && codePoint <= LAST_STANDALONE_ALL)
                || (codePoint >= FIRST_MIXED_PUA && codePoint <= LAST_MIXED_PUA);
    }
}
