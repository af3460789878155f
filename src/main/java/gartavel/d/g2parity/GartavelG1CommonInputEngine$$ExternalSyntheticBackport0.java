/*
 * Declares an empty final class that adds no fields or methods.
 */
package gartavel.d.g2parity;

public final class GartavelG1CommonInputEngine$$ExternalSyntheticBackport0 {}
