/*
 * Turns watch text into a preview that keeps the local text and carries editor text only when the
 * transport plan for the given mode is READY.
 */
package com.landalia.allhangul.bridge;

/** Watch-4 preview updates no recipient until a safe wire is available. */
public final class R64Watch4PreviewGate {
    private R64Watch4PreviewGate() {}

    public static final class Preview {
        public final String localText;
        public final String editorText;
        public final boolean hold;
        public final String reason;

        private Preview(String localText, String editorText,
                boolean hold, String reason) {
            this.localText = localText;
            this.editorText = editorText;
            this.hold = hold;
            this.reason = reason;
        }
    }

    public static Preview plan(String watchText,
            R64BoundaryTransport.Mode mode) {
        String text = watchText == null ? "" : watchText;
        R64BoundaryTransport.Plan plan =
                R64BoundaryTransport.prepare(text, "", mode);
        // On HOLD the editor text stays empty and the plan's reason is kept while localText still
        // shows the input; a null mode gives NULL_INPUT.
        if (!plan.ready()) {
            return new Preview(text, "", true, plan.reason);
        }
        return new Preview(text, plan.committed, false, "");
    }
}
