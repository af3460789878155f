/*
 * Builds immutable descriptions of a candidate strip: four positional slots plus a separate
 * speaker slot, with one factory per presentation branch chosen by the orchestrator. Each Slot
 * carries visibility, weight, a label or icon, an enabled flag, the action to dispatch with its
 * payload, and text styling values. The voice factories fill only the first position and leave the
 * other three and the speaker as preserve() slots with fullStrip false. The review and command
 * factories set every position, add an active speaker button and set fullStrip true.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/**
 * 후보줄을 고정 슬롯 모델로 표현한다.
 */
public final class G1CandidateStripModel {
    public enum Style { NORMAL, FUNCTION }
    public enum Action {
        NONE, START_VOICE, STOP_VOICE, APPLY_REVIEW, EXECUTE_COMMAND, SPEAK
    }
    public enum Icon { NONE, MIC, SPEAKER }
    public enum GravityRole { CENTER, CENTER_VERTICAL }

    public static final class Slot {
        public final boolean preserve;
        public final boolean visible;
        public final float weight;
        public final String text;
        public final Icon icon;
        public final boolean enabled;
        public final Action action;
        public final String payload;
        public final Style style;
        public final GravityRole gravity;
        public final float textScale;
        public final float textSizeSp;
        public final int horizontalPaddingDp;
        public final boolean fitText;

        /**
         * Nulls are normalized here: text and payload become empty, icon and action NONE, style
         * NORMAL and gravity CENTER, so readers of a Slot never see null in these fields; the
         * numeric and boolean values pass through unchecked.
         */
        private Slot(
                boolean preserve,
                boolean visible,
                float weight,
                String text,
                Icon icon,
                boolean enabled,
                Action action,
                String payload,
                Style style,
                GravityRole gravity,
                float textScale,
                float textSizeSp,
                int horizontalPaddingDp,
                boolean fitText
        ) {
            this.preserve = preserve;
            this.visible = visible;
            this.weight = weight;
            this.text = text == null ? "" : text;
            this.icon = icon == null ? Icon.NONE : icon;
            this.enabled = enabled;
            this.action = action == null ? Action.NONE : action;
            this.payload = payload == null ? "" : payload;
            this.style = style == null ? Style.NORMAL : style;
            this.gravity = gravity == null ? GravityRole.CENTER : gravity;
            this.textScale = textScale;
            this.textSizeSp = textSizeSp;
            this.horizontalPaddingDp = horizontalPaddingDp;
            this.fitText = fitText;
        }

        /**
         * The only way to get preserve=true: visible but weight 0, disabled, no action and no
         * text, with default styling of scale 1, 14sp and padding 2.
         */
        public static Slot preserve() {
            return new Slot(true, true, 0f, "", Icon.NONE, false, Action.NONE, "", Style.NORMAL,
                    GravityRole.CENTER, 1f, 14f, 2, false);
        }

        /**
         * Always produces preserve=false; every slot a factory actually fills goes through here.
         */
        public static Slot of(
                boolean visible,
                float weight,
                String text,
                Icon icon,
                boolean enabled,
                Action action,
                String payload,
                Style style,
                GravityRole gravity,
                float textScale,
                float textSizeSp,
                int horizontalPaddingDp,
                boolean fitText
        ) {
            return new Slot(false, visible, weight, text, icon, enabled, action, payload, style,
                    gravity, textScale, textSizeSp, horizontalPaddingDp, fitText);
        }
    }

    public final G1InteractionOrchestrator.Presentation presentation;
    /**
     * Every factory below builds exactly four entries.
     */
    public final Slot[] slots;
    /**
     * Kept outside slots: a preserve() slot in voice models, an enabled SPEAK button in review and
     * command models.
     */
    public final Slot speaker;
    /**
     * True only for the review and command models, which define every position themselves.
     */
    public final boolean fullStrip;

    private G1CandidateStripModel(
            G1InteractionOrchestrator.Presentation presentation,
            Slot[] slots,
            Slot speaker,
            boolean fullStrip
    ) {
        this.presentation = presentation;
        this.slots = slots;
        this.speaker = speaker;
        this.fullStrip = fullStrip;
    }

    /**
     * Three cases: VOICE_FINALIZING gives a disabled label with no action, VOICE gives an enabled
     * STOP_VOICE button, and any other value (WORD, REVIEW, COMMAND or null) gives a MIC icon that
     * starts voice. The argument is stored as given, so voice(WORD) yields a model whose
     * presentation is WORD with a start button.
     */
    public static G1CandidateStripModel voice(G1InteractionOrchestrator.Presentation presentation) {
        boolean listening = presentation == G1InteractionOrchestrator.Presentation.VOICE;
        boolean finalizing = presentation == G1InteractionOrchestrator.Presentation.VOICE_FINALIZING;
        Slot stop = finalizing
                ? Slot.of(true, 1f, "처리", Icon.NONE, false, Action.NONE, "", Style.FUNCTION,
                GravityRole.CENTER, 0.75f, 13f, 2, false)
                : listening
                ? Slot.of(true, 1f, "정지", Icon.NONE, true, Action.STOP_VOICE, "", Style.FUNCTION,
                GravityRole.CENTER, 0.75f, 13f, 2, false)
                : Slot.of(true, 1f, "", Icon.MIC, true, Action.START_VOICE, "", Style.FUNCTION,
                GravityRole.CENTER, 1f, 13f, 2, false);
        return new G1CandidateStripModel(
                presentation,
                new Slot[]{stop, Slot.preserve(), Slot.preserve(), Slot.preserve()},
                Slot.preserve(),
                false
        );
    }

    /**
     * Reports VOICE as its presentation, yet unlike voice(VOICE) its first slot is disabled with
     * action NONE, so nothing can be tapped while preparing.
     */
    public static G1CandidateStripModel voicePreparing() {
        Slot stop = Slot.of(true, 1f, "준비", Icon.NONE, false, Action.NONE, "", Style.FUNCTION,
                GravityRole.CENTER, 0.75f, 13f, 2, false);
        return new G1CandidateStripModel(
                G1InteractionOrchestrator.Presentation.VOICE,
                new Slot[]{stop, Slot.preserve(), Slot.preserve(), Slot.preserve()},
                Slot.preserve(),
                false
        );
    }

    /**
     * Both visible slots dispatch APPLY_REVIEW with appliedText as payload only when ready; with
     * ready=false they still show actionLabel and wideText but are disabled with action NONE.
     */
    public static G1CandidateStripModel review(String actionLabel, String wideText, boolean ready, String appliedText) {
        Slot action = Slot.of(true, 1f, actionLabel, Icon.NONE, ready,
                ready ? Action.APPLY_REVIEW : Action.NONE, appliedText, Style.FUNCTION,
                GravityRole.CENTER, 0.75f, 13f, 2, false);
        // Weight 8 against the action slot's 1, while the two hidden slots weigh 0; it is
        // left-aligned by CENTER_VERTICAL, padded 8 and marked fitText for long suggestion text.
        Slot wide = Slot.of(true, 8f, wideText, Icon.NONE, ready,
                ready ? Action.APPLY_REVIEW : Action.NONE, appliedText, Style.NORMAL,
                GravityRole.CENTER_VERTICAL, 1f, 14f, 8, true);
        // One instance fills both trailing positions; sharing is possible because Slot fields are
        // final.
        Slot hidden = Slot.of(false, 0f, "", Icon.NONE, false, Action.NONE, "", Style.NORMAL,
                GravityRole.CENTER, 1f, 14f, 2, false);
        return new G1CandidateStripModel(
                G1InteractionOrchestrator.Presentation.REVIEW,
                new Slot[]{action, wide, hidden, hidden},
                speakerSlot(),
                true
        );
    }

    public static G1CandidateStripModel command(String commandText, G1InteractionOrchestrator.VoicePhase voicePhase) {
        // Null, empty or whitespace-only input shows the placeholder; otherwise the trimmed text
        // follows a fixed prefix, so "  abc " is shown as the prefix plus "abc".
        String text = commandText == null || commandText.trim().length() == 0
                ? "명령 입력…"
                : "명령: " + commandText.trim();
        Slot execute = Slot.of(true, 1f, "명령", Icon.NONE, true, Action.EXECUTE_COMMAND, "",
                Style.FUNCTION, GravityRole.CENTER, 0.75f, 13f, 2, false);
        // Display only: disabled with action NONE, so taps on the command text do nothing;
        // execution goes through the first slot.
        Slot wide = Slot.of(true, 7f, text, Icon.NONE, false, Action.NONE, "", Style.NORMAL,
                GravityRole.CENTER_VERTICAL, 1f, 14f, 8, true);
        Slot mic;
        // Mirrors voice(): LISTENING gives a stop button, FINALIZING a disabled label, and IDLE or
        // a null phase a MIC button that starts voice.
        if (voicePhase == G1InteractionOrchestrator.VoicePhase.LISTENING) {
            mic = Slot.of(true, 1f, "정지", Icon.NONE, true, Action.STOP_VOICE, "",
                    Style.FUNCTION, GravityRole.CENTER, 0.75f, 13f, 2, false);
        } else if (voicePhase == G1InteractionOrchestrator.VoicePhase.FINALIZING) {
            mic = Slot.of(true, 1f, "처리", Icon.NONE, false, Action.NONE, "", Style.FUNCTION,
                    GravityRole.CENTER, 0.75f, 13f, 2, false);
        } else {
            mic = Slot.of(true, 1f, "", Icon.MIC, true, Action.START_VOICE, "",
                    Style.FUNCTION, GravityRole.CENTER, 1f, 13f, 2, false);
        }
        Slot hidden = Slot.of(false, 0f, "", Icon.NONE, false, Action.NONE, "", Style.NORMAL,
                GravityRole.CENTER, 1f, 14f, 2, false);
        return new G1CandidateStripModel(
                G1InteractionOrchestrator.Presentation.COMMAND,
                new Slot[]{execute, wide, mic, hidden},
                speakerSlot(),
                true
        );
    }

    /**
     * Builds a new Slot on each call, with the same values every time.
     */
    private static Slot speakerSlot() {
        return Slot.of(true, 1f, "", Icon.SPEAKER, true, Action.SPEAK, "", Style.FUNCTION,
                GravityRole.CENTER, 1f, 13f, 2, false);
    }
}
