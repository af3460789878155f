/*
 * Sentence-level context window: the flow window's bounded left/active/right split, plus whether
 * the active part ends a sentence and when the window was taken.
 */
package com.evvodor.aiko.runtime;

public final class AikoContextWindow extends AikokFlowContextWindow {
  public final boolean terminal;
  public final long timeMillis;

  public AikoContextWindow(String left, String active, String right) {
    this(left, active, right, false, 0L);
  }

  public AikoContextWindow(String left, String core, String right, boolean terminal, long timeMillis) {
    super(left, core, right);
    this.terminal = terminal;
    this.timeMillis = timeMillis;
  }

  public static AikoContextWindow fromFlow(AikokFlowContextWindow flow) {
    if (flow == null) return new AikoContextWindow("", "", "");
    if (flow instanceof AikoContextWindow) return (AikoContextWindow) flow;
    return new AikoContextWindow(flow.left, flow.active, flow.right);
  }
}
