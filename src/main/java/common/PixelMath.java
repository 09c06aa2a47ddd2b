/*
 * Integer helpers for the raster converters' error sharing and text.
 */
package common;

/** Arithmetic and text helpers of the raster converters. */
public final class PixelMath {

    private PixelMath() {
    }

    /** a · b / c + d, in integer arithmetic: the share of an error that a neighbour gets. */
    public static int mulDivAdd(int a, int b, int c, int d) {
        // The product is taken before the division, and the division truncates toward zero. So
        // (32, 7, 16, 200) gives 14 + 200 = 214, and (-5, 7, 16, 0) gives -2. A c of 0 throws
        // ArithmeticException.
        return a * b / c + d;
    }

    /** A builder holding before, the number, then after. */
    public static StringBuilder builderOf(int number, String before, String after) {
        // For example (5, "x", "y") gives a builder holding "x5y".
        return new StringBuilder(before).append(number).append(after);
    }
}
