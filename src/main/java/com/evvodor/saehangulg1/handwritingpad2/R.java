package com.evvodor.saehangulg1.handwritingpad2;

/**
 * Resource IDs for this module.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int build_description = 0x7f020001;
        public static int technical_description = 0x7f020004;
        public static int external_beta_code = 0x7f020002;
        public static int ime_name = 0x7f020003;

        private string() {}
    }

    public static final class xml {
        public static int method = 0x7f040000;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_mic_modern = 0x7f010002;
        public static int ic_speaker_modern = 0x7f010003;
        public static int ic_stop_modern = 0x7f010004;
        public static int all_th_final = 0x7f010000;
        public static int all_th_keyboard_bold = 0x7f010001;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        public static int VoicePermissionTheme = 0x7f030001;

        private style() {}
    }
}
