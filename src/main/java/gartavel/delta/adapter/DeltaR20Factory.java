/*
 * Builds the default input port: a DeltaR20Adapter over a DCommonEngine with a no-op trace sink
 * and a ShScriptAuditTrail built with 64, wrapped in a DeltaInputGateway.
 */
package gartavel.delta.adapter;

import gartavel.d.common.DCommonEngine;
import gartavel.d.common.DNoOpTraceSink;
import gartavel.d.g2parity.ShScriptAuditTrail;

/** Builds the default Delta R20 input port. */
public final class DeltaR20Factory {
    private DeltaR20Factory() {}
    public static DeltaInputPort createDefault() {
        DeltaR20Adapter core = new DeltaR20Adapter(new DCommonEngine(
                1000.0f, 500.0f, 100.0f,
                new DNoOpTraceSink(), new ShScriptAuditTrail(64)));
        return new DeltaInputGateway(core);
    }
}
