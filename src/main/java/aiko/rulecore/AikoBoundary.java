/*
 * Kinds of input boundary; a null boundary in a frame becomes NONE.
 */
package aiko.rulecore;

public enum AikoBoundary { NONE, SPACE, PUNCTUATION, ENTER }
