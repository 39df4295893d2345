// Stand-in for the absent core library's type agi.foundation.Trig: only the members this library calls.
package agi.foundation;

/**
 * Angle helpers. All angles are in radians.
 */
public final class Trig {
    private static final double TWO_PI = 2.0 * Math.PI;

    private Trig() {
    }

    /**
     * Returns the signed span from the first angle to the second, {@code end - start} reduced into
     * [-pi, pi]: positive when the shortest way from start to end is the increasing direction.
     */
    public static double getSmallSpan(double start, double end) {
        return negativePiToPi(end - start);
    }

    /** Reduces the angle into [0, 2 pi). */
    public static double zeroToTwoPi(double angle) {
        if (angle >= 0.0 && angle < TWO_PI) {
            return angle;
        }
        double result = angle % TWO_PI;
        if (result < 0.0) {
            result += TWO_PI;
        }
        // Adding 2 pi to a tiny negative remainder can round to 2 pi itself.
        return result >= TWO_PI ? 0.0 : result;
    }

    /** Reduces the angle into [-pi, pi). */
    public static double negativePiToPi(double angle) {
        if (angle >= -Math.PI && angle < Math.PI) {
            return angle;
        }
        double result = zeroToTwoPi(angle);
        return result >= Math.PI ? result - TWO_PI : result;
    }

    /** Returns true when the two angles differ by at most epsilon, modulo 2 pi. */
    public static boolean areAnglesEquivalent(double first, double second, double epsilon) {
        return Math.abs(negativePiToPi(second - first)) <= epsilon;
    }
}
