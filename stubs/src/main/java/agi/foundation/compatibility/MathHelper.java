// Stand-in for the absent core library's type agi.foundation.compatibility.MathHelper: only the members this library calls.
package agi.foundation.compatibility;

/**
 * Math helpers.
 */
public final class MathHelper {
    private MathHelper() {
    }

    /** Returns -1, 0 or 1 according to the sign of the value; 0 for zero and NaN. */
    public static int sign(double value) {
        return value > 0.0 ? 1 : value < 0.0 ? -1 : 0;
    }
}
