/*
 * Saturating arithmetic for non-negative capacities: products and sums clamp at Long.MAX_VALUE
 * instead of overflowing, and negative inputs throw.
 */
package mekanism.cloudworks.common.service;

public final class CloudworksQuantities {
    private CloudworksQuantities() {
    }

    public static long multiplyLimit(long a, long b) {
        if (a < 0 || b < 0) throw new IllegalArgumentException("Negative capacity factor");
        // Example: Long.MAX_VALUE times 2 clamps to Long.MAX_VALUE.
        if (a == 0 || b <= Long.MAX_VALUE / a) return a * b;
        return Long.MAX_VALUE;
    }

    public static long addLimit(long a, long b) {
        if (a < 0 || b < 0) throw new IllegalArgumentException("Negative capacity");
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }

    public static int operationLimit(long count, int threads, int rate) {
        // The result is also clamped to Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, multiplyLimit(multiplyLimit(count, threads), rate));
    }
}
