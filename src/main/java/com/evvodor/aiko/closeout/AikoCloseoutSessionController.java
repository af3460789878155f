/*
 * Ties refinement, final review and output handoff together in two calls. prepare runs the
 * refinement coordinator on the raw input, sends its last candidate to the review, and records
 * whether the user asked for execution. handoff later takes that Session, passes the same
 * candidate through the execution gate, and asks the output handoff to decide, with the user's
 * choice used only when the gate allows it.
 */
package com.evvodor.aiko.closeout;

import com.evvodor.saehangulg1.handwritingpad2.core.AikokOutputCommitHandoff;
import com.evvodor.saehangulg1.handwritingpad2.core.AikokPromptHoldFinalReview;

/**
 * Wiring-level closeout controller.
 *
 * It sequences refinement, final review choice state, and explicit-execution handoff.
 */
public final class AikoCloseoutSessionController {
    public static final class Session {
        public final AikoCloseoutRefinementCoordinator.Result refinement;
        public final AikokPromptHoldFinalReview.ReviewResult review;
        public final boolean executionRequested;

        Session(AikoCloseoutRefinementCoordinator.Result refinement,
                AikokPromptHoldFinalReview.ReviewResult review,
                boolean executionRequested) {
            this.refinement = refinement;
            this.review = review;
            this.executionRequested = executionRequested;
        }
    }

    /**
     * Each controller owns its own collaborator instances and reuses them across every prepare and
     * handoff call.
     */
    private final AikoCloseoutRefinementCoordinator refinement =
            new AikoCloseoutRefinementCoordinator();
    private final AikokPromptHoldFinalReview review = new AikokPromptHoldFinalReview();
    private final AikoExplicitExecutionGate executionGate = new AikoExplicitExecutionGate();
    private final AikokOutputCommitHandoff output = new AikokOutputCommitHandoff();

    public Session prepare(String raw,
                           AikoCloseoutRefinementCoordinator.CandidateProvider provider,
                           boolean requestIntentPrompt,
                           boolean explicitExecutionRequest) {
        AikoCloseoutRefinementCoordinator.Result rr =
                refinement.evaluate(raw, provider, requestIntentPrompt);
        AikoCloseoutRefinementCoordinator.Candidate last = rr.last();
        // Results from evaluate always hold at least RAW and CLEAN, so the raw fallback applies
        // only to an empty candidate list.
        String candidate = last == null ? rr.raw : last.text;
        AikokPromptHoldFinalReview.ReviewResult reviewed = review.review(candidate);
        return new Session(rr, reviewed, explicitExecutionRequest);
    }

    public AikokOutputCommitHandoff.HandoffResult handoff(Session session,
                                                          AikokOutputCommitHandoff.Choice userChoice,
                                                          String partialCandidate,
                                                          String fullCandidate,
                                                          boolean userPressedOutput) {
        if (session == null) {
            // With no session, the output handoff is asked to continue editing with empty texts
            // and the final flag false.
            return output.decide(AikokOutputCommitHandoff.Choice.CONTINUE_EDIT,
                    "", "", "", false);
        }
        AikoCloseoutRefinementCoordinator.Candidate last = session.refinement.last();
        String candidate = last == null ? session.refinement.raw : last.text;
        AikoExplicitExecutionGate.Result gate =
                executionGate.evaluate(candidate, session.executionRequested && userPressedOutput);
        if (gate.decision != AikoExplicitExecutionGate.Decision.HANDOFF_ALLOWED) {
            // When held, the user's choice is replaced by CONTINUE_EDIT and the final flag is
            // false; the gate's payload is not used in either branch.
            return output.decide(AikokOutputCommitHandoff.Choice.CONTINUE_EDIT,
                    session.refinement.raw, partialCandidate, fullCandidate, false);
        }
        return output.decide(userChoice, session.refinement.raw, partialCandidate,
                fullCandidate, true);
    }
}
