/* How far a correction may be trusted: STRONG structural evidence, SAFE_AUTO for a single
 * unambiguous known form, HOLD for anything that must wait for the user. */
package com.evvodor.aiko.runtime;

public enum AikokConfidenceTier { STRONG, SAFE_AUTO, HOLD }
