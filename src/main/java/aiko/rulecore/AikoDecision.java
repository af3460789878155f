/*
 * Restore outcomes carried by a restore result: auto-apply, hold, keep or bypass.
 */
package aiko.rulecore;

public enum AikoDecision { AUTO, HOLD, KEEP, BYPASS }
