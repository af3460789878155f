/*
 * Reads and writes personalization state in one private SharedPreferences file: the learned
 * selection pairs and on/off flag of an AikoLocalLearnRouterRuntime, the text of an
 * AikoPersonalInputProfile, and the mixed brand spelling switch. Each load hands the stored string
 * to the object's importStoreText and each save writes its exportStoreText back, so the string
 * format belongs to those classes. A null context makes each load or save a no-op, makes
 * mixedBrandEnabled return false, and leaves load with a fresh runtime.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvodor.aiko.runtime.AikoLocalLearnRouterRuntime;
import com.evvodor.aiko.runtime.AikoPersonalInputProfile;

/** 개인 직접선택/직접수정학습 전용 저장소. 원시 필기 이미지/좌표는 저장하지 않는다. */
public final class AikoPersonalizationPrefs {
    public static final String PREF_NAME = "aiko_ui158_user_choice_lock";
    public static final String PAIRS_KEY = "selection_pairs_tsv";
    public static final String ENABLED_KEY = "personalization_enabled";
    public static final String PROCESS_PROFILE_KEY = "input_process_profile_tsv";
    private static final String MIXED_BRAND_KEY = "mixed_brand_spelling_r1";


    public static boolean mixedBrandEnabled(Context context) {
        // False when context is null or the flag was never saved.
        return context != null
                && context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(MIXED_BRAND_KEY, false);
    }

    public static void setMixedBrandEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(MIXED_BRAND_KEY, enabled)
                .apply();
    }

    private AikoPersonalizationPrefs() {
    }

    public static void loadInto(Context context,
            AikoLocalLearnRouterRuntime runtime) {
        if (context == null || runtime == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys give empty pair text and personalization enabled.
        runtime.importStoreText(sp.getString(PAIRS_KEY, ""));
        runtime.setEnabled(sp.getBoolean(ENABLED_KEY, true));
    }

    public static void saveFrom(Context context,
            AikoLocalLearnRouterRuntime runtime) {
        if (context == null || runtime == null) return;
        // Pairs and the enabled flag go in one edit, so they are stored together; apply() updates
        // memory at once and writes to disk in the background.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PAIRS_KEY, runtime.exportStoreText())
                .putBoolean(ENABLED_KEY, runtime.isEnabled())
                .apply();
    }

    public static void loadProcessProfile(Context context,
            AikoPersonalInputProfile profile) {
        if (context == null || profile == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key hands the profile an empty string.
        profile.importStoreText(sp.getString(PROCESS_PROFILE_KEY, ""));
    }

    public static void saveProcessProfile(Context context,
            AikoPersonalInputProfile profile) {
        if (context == null || profile == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PROCESS_PROFILE_KEY, profile.exportStoreText())
                .apply();
    }

    public static AikoLocalLearnRouterRuntime load(Context context) {
        // Always returns a new runtime; with a null context it keeps whatever state the
        // constructor gives.
        AikoLocalLearnRouterRuntime runtime = new AikoLocalLearnRouterRuntime();
        loadInto(context, runtime);
        return runtime;
    }
}
