/*
 * Decides whether visible watch text must go through the boundary transport: only on the watch
 * route, and only when the text holds U+318D or a private-use marker U+E000..U+E004; null or empty
 * text never does.
 */
package com.landalia.allhangul.bridge;

/** Watch-only policy for the final IME boundary. */
public final class WatchDualRoutePolicy {
    private WatchDualRoutePolicy() {}

    /** Reports whether a field needs the R6-4 boundary instead of direct range edits. */
    public static boolean needsBoundaryOwner(boolean watchRoute, String visibleText) {
        if (!watchRoute || visibleText == null || visibleText.length() == 0) {
            return false;
        }
        if (visibleText.indexOf('\u318D') >= 0) {
            return true;
        }
        for (int index = 0; index < visibleText.length(); index++) {
            char value = visibleText.charAt(index);
            if (value >= '\uE000' && value <= '\uE004') {
                return true;
            }
        }
        return false;
    }
}
