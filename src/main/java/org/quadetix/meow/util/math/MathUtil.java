/*
 * Provides horizontal length and a float gcd, which RotationTracker uses to find mouse steps.
 */
package org.quadetix.meow.util.math;

public final class MathUtil {
    private MathUtil() {
    }

    public static double hypot(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Euclid's greatest common divisor on floats, stopped once the remainder is below any mouse
     * step; gcd(a, 0) is a.
     */
    public static float gcd(float a, float b) {
        // Example: gcd(0.6, 0.45) takes remainder 0.15, then 0.45 % 0.15 is about 0, so it returns
        // 0.15; the threshold also stops float remainders that never reach exactly 0.
        while (b > 1.0E-4F) {
            final float remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }
}
