/*
 * Turns one completed AllHangul syllable into a shareable PNG. The syllable is checked to be a
 * single code point in U+F0000–U+FFD83, drawn centred and shrunk to fit with the bundled font on a
 * transparent 256×256 bitmap, and saved under the cache directory. The returned content Uri only
 * names the file; reading it needs a provider registered for the package's ".allhgpng" authority.
 * That Uri then goes either to the focused editor through commitImage, after supportsImage checks
 * the editor's MIME list, or to other apps through shareChooser.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import com.landalia.allhangul.watch3.AllHangulFontBridge;
import com.landalia.allhangul.watch3.AllHangulRawComposer;

/** Renders a completed AllHangul syllable to a cached PNG and hands it to editors or a share chooser. */
public final class AllHangulPngBridge {
    public static final String MIME = "image/png";
    private AllHangulPngBridge() {}

    /** Composes the demo syllable of ALL slot 0..4 with the vowel ㅏ. */
    public static String demoSyllable(int allSlot) {
        if (allSlot < 0 || allSlot > 4) {
            // Only slots 0 to 4 are accepted, matching the five markers U+E000–U+E004.
            throw new IllegalArgumentException("ALL_INDEX");
        }
        // Builds the composer input from a marker and the vowel, e.g. slot 2 gives U+E002 followed
        // by ㅏ.
        String composed = AllHangulRawComposer.composeForEditor(
            String.valueOf((char) (AllHangulFontBridge.FIRST_STANDALONE_ALL + allSlot)) + "ㅏ");
        // The composer must produce exactly one code point; a null or multi-character result means
        // no single syllable formed.
        if (composed == null || composed.codePointCount(0, composed.length()) != 1) {
            throw new IllegalStateException("NO_SINGLE_ALL_SYLLABLE");
        }
        int cp = composed.codePointAt(0);
        if (cp < AllHangulFontBridge.FIRST_MIXED_PUA || cp > AllHangulFontBridge.LAST_MIXED_PUA) {
            throw new IllegalStateException("NOT_ALL_SYLLABLE_PUA");
        }
        return composed;
    }

    /** Renders the demo syllable of the given slot. */
    public static android.net.Uri createPng(android.content.Context context, int allSlot) throws java.io.IOException {
        return createPngFromSyllable(context, demoSyllable(allSlot));
    }


    /**
     * Renders one completed AllHangul syllable with the bundled font into a 256x256 PNG
     * in the cache and returns its content Uri.
     */
    public static android.net.Uri createPngFromSyllable(
            android.content.Context context, String syllable) throws java.io.IOException {
        // Every validation failure here throws IOException, so callers handle bad input and write
        // failures in one catch.
        if (context == null) throw new java.io.IOException("NO_CONTEXT");
        if (syllable == null || syllable.codePointCount(0, syllable.length()) != 1) {
            throw new java.io.IOException("ONE_COMPLETE_SYLLABLE_REQUIRED");
        }
        int cp = syllable.codePointAt(0);
        if (cp < AllHangulFontBridge.FIRST_MIXED_PUA || cp > AllHangulFontBridge.LAST_MIXED_PUA) {
            throw new java.io.IOException("NOT_A_COMPLETED_ALLHANGUL_SYLLABLE");
        }
        android.graphics.Typeface typeface = AllHangulFontBridge.get(context);
        if (typeface == null) throw new java.io.IOException("BUNDLED_FONT_MISSING");

        final int size = 256;
        final int inset = 27; // margin on each side of the bitmap
        // The glyph must fit in 256 − 2×27 = 202 px each way.
        final float safeSide = size - inset * 2.0f;
        android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(0xff000000);
        paint.setTextSize(142f);
        if (!paint.hasGlyph(syllable)) throw new java.io.IOException("BUNDLED_GLYPH_MISSING");
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(syllable, 0, syllable.length(), bounds);
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            throw new java.io.IOException("EMPTY_GLYPH_BOUNDS");
        }
        // Shrinks but never enlarges, e.g. bounds of 220×180 give min(202/220, 202/180) ≈ 0.918,
        // so the size drops from 142 to about 130.4.
        float fitScale = Math.min(safeSide / bounds.width(), safeSide / bounds.height());
        paint.setTextSize(paint.getTextSize() * Math.min(1.0f, fitScale));
        // Measured again because the bounds changed with the new size and the centring below
        // depends on them.
        paint.getTextBounds(syllable, 0, syllable.length(), bounds);

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
            size, size, android.graphics.Bitmap.Config.ARGB_8888);
        try {
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            // Bounds are relative to the baseline origin, so subtracting left and top centres the
            // box, e.g. top −100 and height 120 put the baseline at 68 + 100 = 168.
            float dx = (size - bounds.width()) * 0.5f - bounds.left;
            float dy = (size - bounds.height()) * 0.5f - bounds.top;
            canvas.drawText(syllable, dx, dy, paint);

            java.io.File dir = new java.io.File(context.getCacheDir(), "allhg_png");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("CACHE_DIR_FAILED");
            // The hex code point plus the current milliseconds keeps files from different renders
            // apart, e.g. allhg_F0001_<millis>.png.
            String name = String.format(java.util.Locale.US,
                "allhg_%05X_%d.png", syllable.codePointAt(0), System.currentTimeMillis());
            java.io.File target = new java.io.File(dir, name);
            try (java.io.FileOutputStream output = new java.io.FileOutputStream(target)) {
                // compress returns false on failure, which is turned into an exception;
                // try-with-resources closes the stream either way.
                if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new java.io.IOException("PNG_ENCODE_FAILED");
                }
            }
            return new android.net.Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".allhgpng")
                .appendPath("png")
                .appendPath(target.getName())
                .build();
        } finally {
            // The bitmap is freed on success and failure alike; the returned Uri points at the
            // written file, not at the bitmap.
            bitmap.recycle();
        }
    }

    /** API 25+ and the editor declares support for image/png. */
    public static boolean supportsImage(android.view.inputmethod.EditorInfo editorInfo) {
        if (android.os.Build.VERSION.SDK_INT < 25 || editorInfo == null || editorInfo.contentMimeTypes == null) {
            return false;
        }
        for (String type : editorInfo.contentMimeTypes) {
            if (android.content.ClipDescription.compareMimeTypes(type, MIME)) return true;
        }
        return false;
    }

    /** Commits the PNG Uri to the focused editor with temporary read permission. */
    public static boolean commitImage(
            android.view.inputmethod.InputConnection connection,
            android.view.inputmethod.EditorInfo editorInfo,
            android.net.Uri contentUri) {
        if (!supportsImage(editorInfo) || connection == null || contentUri == null) return false;
        if (android.os.Build.VERSION.SDK_INT < 25) return false;
        android.content.ClipDescription description = new android.content.ClipDescription(
            "Example AllHangul PNG", new String[] { MIME });
        android.view.inputmethod.InputContentInfo content =
            new android.view.inputmethod.InputContentInfo(contentUri, description, null);
        // The flag grants the receiving editor temporary read access to the Uri; the result is
        // whether the editor accepted the content.
        return connection.commitContent(
            content,
            android.view.inputmethod.InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
            null);
    }

    /** Share chooser for the PNG Uri with read permission granted. */
    public static android.content.Intent shareChooser(
            android.content.Context context, android.net.Uri contentUri) {
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType(MIME);
        share.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
        // The Uri is also placed in ClipData so the read-permission flag reaches the receiving
        // app.
        share.setClipData(android.content.ClipData.newUri(
            context.getContentResolver(), "Example AllHangul PNG", contentUri));
        share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        android.content.Intent chooser = android.content.Intent.createChooser(
            share, "올한글 PNG 보내기 (그림 파일)");
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        chooser.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }
}
