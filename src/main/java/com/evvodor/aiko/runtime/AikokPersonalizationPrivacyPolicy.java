/*
 * Decides whether keyboard learning may use an editor, based on its input type and IME option
 * bits. An explicit no-learning flag blocks it first. After that, only the text class passes, and
 * only when its variation is not one of the sensitive kinds listed. Phone, number and every other
 * class are refused.
 */
package com.evvodor.aiko.runtime;

import android.text.InputType;

/**
 * Do not learn from fields that explicitly opt out, and preserve the
 * framework's sensitive-field exclusions.
 */
public final class AikokPersonalizationPrivacyPolicy {
    private static final int MASK_CLASS = 0x0000000F;
    private static final int CLASS_TEXT = 0x00000001;
    private static final int CLASS_NUMBER = 0x00000002;
    private static final int CLASS_PHONE = 0x00000003;
    private static final int MASK_VARIATION = 0x00000FF0;
    private static final int NUMBER_PASSWORD = 0x00000010;
    private static final int NO_PERSONALIZED_LEARNING = 0x01000000;

    private AikokPersonalizationPrivacyPolicy() {}

    public static boolean mayLearn(int inputType, int imeOptions) {
        if ((imeOptions & NO_PERSONALIZED_LEARNING) != 0) return false;
        // The masks split inputType into class and variation bits, and these are compared with
        // android.text.InputType values.
        final int cls = inputType & MASK_CLASS;
        final int variation = inputType & MASK_VARIATION;
        if (cls == CLASS_PHONE) return false;
        if (cls == CLASS_NUMBER && variation == NUMBER_PASSWORD) return false;
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives class 1 and variation
        // 0x80. That reaches this check and then fails against the password variation, so mayLearn
        // returns false.
        if (cls != CLASS_TEXT) return false;
        return variation != InputType.TYPE_TEXT_VARIATION_URI
                && variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && variation != InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT
                && variation != InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                && variation != InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                && variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }
}
