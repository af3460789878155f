/*
 * Shared sink for events from the adapters and the gateway, plus a state query.
 */
package gartavel.delta.adapter;

/** Accepts Delta events and reports the current state. */
public interface DeltaInputPort {
    DeltaResult dispatch(DeltaEvent event);
    DeltaResult snapshot();
}
