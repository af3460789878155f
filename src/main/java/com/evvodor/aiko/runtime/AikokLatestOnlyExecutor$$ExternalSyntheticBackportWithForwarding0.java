/*
 * Declares a final class with no fields or methods.
 */
package com.evvodor.aiko.runtime;

public final class AikokLatestOnlyExecutor$$ExternalSyntheticBackportWithForwarding0 {
}
