/*
 * Declares an empty final class, with no fields or methods, in the common engine package.
 */
package gartavel.d.common;

public final class DCommonEngine$$ExternalSyntheticBackport0 {
}
