package com.dalnevex.tiny2d;

/**
 * Fixed-point helpers. mul and div work on 16.16 values through long, so neither overflows in
 * the middle; round turns a 16.16 value into a whole number, halves rounding up.
 */
public final class TinyUtil {
    private TinyUtil() {
    }

    /** (a * b) >> 16, e.g. mul(0x20000, 0x18000) = 0x30000 (2 * 1.5 = 3). */
    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /** (a << 16) / b, e.g. div(3, 2) = 0x18000. */
    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** (x + 0x8000) >> 16, e.g. 0x18000 gives 2 and 0x17fff gives 1. */
    public static int round(int x) {
        return (x + 0x8000) >> 16;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Length of (x, y) in the scale of its arguments, e.g. hypot(3 << 16, 4 << 16) = 5 << 16. */
    public static int hypot(int x, int y) {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }
}
