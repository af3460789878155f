/*
 * Applies at most one editor effect per kernel operation, gated by that operation's lane token.
 * commitLaneMutation first checks that the token is live, that the request matches the token's
 * operation, field and epoch, and that the ledger shows no earlier use. It then runs the plan's
 * validate, revalidate and apply steps in that order. Every finished attempt records its outcome
 * in the ledger and closes the operation in the kernel, which invalidates the token.
 */
package com.evvodor.saehangulg1.handwritingpad2.g1r7;

import java.util.HashMap;
import java.util.Map;

public final class G1R7MutationPort {
    public enum ResultCode {
        APPLIED,
        NO_EFFECT,
        REJECT_INVALID_CAPABILITY,
        REJECT_ID_MISMATCH,
        REJECT_CONTEXT,
        REJECT_ALREADY_CONSUMED
    }

    public enum Consumption {
        UNUSED,
        CONSUMED,
        CLOSED_NO_EFFECT
    }

    public interface MutationPlan {
        boolean validate();
        boolean revalidate();
        boolean applyExactlyOneEffect();
    }

    public static final class MutationRequest {
        public final long operationId;
        public final String type;
        public final long transactionId;
        public final String fieldIdentity;
        public final long interactionEpoch;
        public final String editorFingerprint;

        public MutationRequest(long operationId, String type, long transactionId, String fieldIdentity,
                               long interactionEpoch, String editorFingerprint) {
            this.operationId = operationId;
            this.type = safe(type);
            this.transactionId = transactionId;
            this.fieldIdentity = safe(fieldIdentity);
            this.interactionEpoch = interactionEpoch;
            this.editorFingerprint = safe(editorFingerprint);
        }
    }

    /**
     * Entries are never removed, so consumption reports the last outcome for any id this port has
     * seen.
     */
    private final Map<Long, Consumption> ledger = new HashMap<>();
    private final G1R7InteractionKernel kernel;

    public G1R7MutationPort(G1R7InteractionKernel kernel) {
        if (kernel == null) throw new IllegalArgumentException("kernel");
        this.kernel = kernel;
    }

    public synchronized ResultCode commitLaneMutation(G1R7InteractionKernel.LaneToken token, MutationRequest request, MutationPlan plan) {
        // The kernel's lock is taken while this port's lock is held.
        if (!kernel.isActiveCapability(token)) return ResultCode.REJECT_INVALID_CAPABILITY;
        if (request == null || request.operationId != token.operationId) return ResultCode.REJECT_ID_MISMATCH;
        if (!request.fieldIdentity.equals(token.fieldIdentity) || request.interactionEpoch != token.interactionEpoch) return ResultCode.REJECT_CONTEXT;
        Consumption c = ledger.get(request.operationId);
        if (c != null && c != Consumption.UNUSED) return ResultCode.REJECT_ALREADY_CONSUMED;
        // If a plan method throws after this point, the entry stays UNUSED and the operation stays
        // active, so the same token can try again.
        ledger.put(request.operationId, Consumption.UNUSED);
        // validate runs before revalidate, and revalidate is skipped when validate fails. A null
        // plan counts as failed validation.
        if (plan == null || !plan.validate() || !plan.revalidate()) {
            ledger.put(request.operationId, Consumption.CLOSED_NO_EFFECT);
            kernel.close(request.operationId, G1R7InteractionKernel.OperationState.CLOSED_NO_EFFECT, "VALIDATION_NO_EFFECT");
            return ResultCode.NO_EFFECT;
        }
        boolean applied = plan.applyExactlyOneEffect();
        if (applied) {
            ledger.put(request.operationId, Consumption.CONSUMED);
            kernel.close(request.operationId, G1R7InteractionKernel.OperationState.CONSUMED, "APPLIED");
            return ResultCode.APPLIED;
        }
        // A plan that passed both checks but reports no change is still closed, so the token
        // cannot be reused for a second attempt.
        ledger.put(request.operationId, Consumption.CLOSED_NO_EFFECT);
        kernel.close(request.operationId, G1R7InteractionKernel.OperationState.CLOSED_NO_EFFECT, "NO_EFFECT");
        return ResultCode.NO_EFFECT;
    }

    public synchronized Consumption consumption(long operationId) {
        Consumption c = ledger.get(operationId);
        return c == null ? Consumption.UNUSED : c;
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
