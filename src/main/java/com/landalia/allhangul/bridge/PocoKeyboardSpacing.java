/*
 * Identifies a device by brand or by one model string and gives keyboard reserve sizes in dp.
 * Every reserve is zero, whatever the inputs.
 */
package com.landalia.allhangul.bridge;

/**
 * Keyboard spacing reserves for POCO devices; currently no extra reserve.
 */
public final class PocoKeyboardSpacing {
    public static final String PROFILE = "AIKO_K_HG_R4";

    private PocoKeyboardSpacing() {}

    public static boolean isPoco(String brand, String model) {
        // && binds tighter than ||, so a matching brand or a matching model is enough. Both are
        // trimmed and compared ignoring case.
        return brand != null && "POCO".equalsIgnoreCase(brand.trim())
                || model != null && "25062PC34G".equalsIgnoreCase(model.trim());
    }

    public static int topReserveDp(
            boolean tablet,
            String brand,
            String model
    ) {
        return 0;
    }

    public static int bottomReserveDp(
            boolean tablet,
            String brand,
            String model
    ) {
        return 0;
    }

    public static int totalReserveDp(
            boolean tablet,
            String brand,
            String model
    ) {
        // The total is the bottom reserve alone; the top reserve is not added.
        return bottomReserveDp(
                tablet,
                brand,
                model
        );
    }
}
