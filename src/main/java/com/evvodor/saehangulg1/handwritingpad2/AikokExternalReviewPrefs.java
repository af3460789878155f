/*
 * Stores the external review relay settings, an enabled flag, an endpoint and a token, in their
 * own private SharedPreferences file, with defaults when a key was never saved.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.content.Context;
import android.content.SharedPreferences;

public final class AikokExternalReviewPrefs {
    public static final String DEFAULT_ENDPOINT = "https://review-host.example/api/aiko-draft";
    private static final String PREF = "aikok_external_review";
    private static final String K_ENABLED = "enabled";
    private static final String K_ENDPOINT = "endpoint";
    private static final String K_TOKEN = "token";

    private AikokExternalReviewPrefs() {}

    public static boolean enabled(Context c) {
        // Defaults to true, so before any save the relay counts as enabled with DEFAULT_ENDPOINT.
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(K_ENABLED, true);
    }

    public static String endpoint(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(K_ENDPOINT, DEFAULT_ENDPOINT);
    }

    public static String token(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_TOKEN, "");
    }

    public static void save(Context c, boolean enabled, String endpoint, String token) {
        // Writes all three values in one edit; a null endpoint or token becomes empty and others
        // are trimmed, so " abc " is stored as "abc".
        SharedPreferences.Editor e = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        e.putBoolean(K_ENABLED, enabled);
        e.putString(K_ENDPOINT, endpoint == null ? "" : endpoint.trim());
        e.putString(K_TOKEN, token == null ? "" : token.trim());
        e.apply();
    }
}
