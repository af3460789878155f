/*
 * Declares an empty final class with no fields or methods.
 */
package com.landalia.allhangul.watch3;

public final class WatchGestureResolver$$ExternalSyntheticBackport0 {
}
