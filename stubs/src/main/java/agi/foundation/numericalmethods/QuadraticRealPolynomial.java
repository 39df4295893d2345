// Stand-in for the absent core library's type agi.foundation.numericalmethods.QuadraticRealPolynomial: only the members this library calls.
package agi.foundation.numericalmethods;

import javax.annotation.Nonnull;

/**
 * Roots of a x^2 + b x + c.
 */
public final class QuadraticRealPolynomial {
    private QuadraticRealPolynomial() {
    }

    /**
     * Returns the distinct real roots of {@code a x^2 + b x + c} in increasing order: two, one
     * (a double root, or a linear polynomial when a is zero) or none (also when a and b are both
     * zero).
     */
    @Nonnull
    public static double[] realRoots(double a, double b, double c) {
        if (a == 0.0) {
            return b == 0.0 ? new double[0] : new double[] { -c / b };
        }
        double discriminant = b * b - 4.0 * a * c;
        // A discriminant that is zero to rounding (against b^2) is a double root, not none.
        if (Math.abs(discriminant) <= 1e-14 * b * b) {
            return new double[] { -b / (2.0 * a) };
        }
        if (discriminant < 0.0 || Double.isNaN(discriminant)) {
            return new double[0];
        }
        // q has the sign of b, so b + q never cancels; the other root follows from x1 x2 = c / a.
        double q = -0.5 * (b + Math.copySign(Math.sqrt(discriminant), b));
        double first = q / a;
        double second = c / q;
        return first <= second ? new double[] { first, second } : new double[] { second, first };
    }
}
