/*
 * Declares an empty final class with no members or behavior.
 */
package com.evvodor.saehangulg1.handwritingpad2;

public final class ExternalBackportHelper
{
}
