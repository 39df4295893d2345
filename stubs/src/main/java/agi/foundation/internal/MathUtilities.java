// Stand-in for the absent core library's type agi.foundation.internal.MathUtilities: only the members this library calls.
package agi.foundation.internal;

import agi.foundation.numericalmethods.RealValuedScalarFunction;

import javax.annotation.Nonnull;

/**
 * Numerical helpers.
 */
public final class MathUtilities {
    private static final int ORDER = 20;
    private static final int MAX_DEPTH = 12;
    private static final double RELATIVE_TOLERANCE = 1e-13;
    private static final double[] NODES = new double[ORDER];
    private static final double[] WEIGHTS = new double[ORDER];

    static {
        // Nodes are the roots of the Legendre polynomial P_n, found by Newton's method from
        // Chebyshev-like first guesses; weights are 2 / ((1 - x^2) P_n'(x)^2).
        for (int i = 0; i < ORDER; i++) {
            double x = Math.cos(Math.PI * (i + 0.75) / (ORDER + 0.5));
            double derivative = 0.0;
            for (int iteration = 0; iteration < 100; iteration++) {
                double p0 = 1.0;
                double p1 = x;
                for (int k = 2; k <= ORDER; k++) {
                    double p2 = ((2.0 * k - 1.0) * x * p1 - (k - 1.0) * p0) / k;
                    p0 = p1;
                    p1 = p2;
                }
                derivative = ORDER * (x * p1 - p0) / (x * x - 1.0);
                double dx = p1 / derivative;
                x -= dx;
                if (Math.abs(dx) < 1e-16) {
                    break;
                }
            }
            NODES[i] = x;
            WEIGHTS[i] = 2.0 / ((1.0 - x * x) * derivative * derivative);
        }
    }

    private MathUtilities() {
    }

    /**
     * Integrates the function from a to b with 20-point Gauss-Legendre quadrature, halving the
     * interval adaptively until the two halves agree with the whole to about 1e-13 of the integral
     * of |f|.
     */
    public static double gaussLegendreQuadrature(double a, double b, @Nonnull RealValuedScalarFunction function) {
        if (a == b) {
            return 0.0;
        }
        double[] whole = gauss(a, b, function);
        return adaptive(a, b, function, whole, 0);
    }

    private static double adaptive(double a, double b, RealValuedScalarFunction function, double[] whole, int depth) {
        double middle = 0.5 * (a + b);
        double[] left = gauss(a, middle, function);
        double[] right = gauss(middle, b, function);
        double sum = left[0] + right[0];
        double scale = left[1] + right[1];
        if (depth >= MAX_DEPTH || Math.abs(sum - whole[0]) <= RELATIVE_TOLERANCE * scale || !(scale > 0.0)) {
            return sum;
        }
        return adaptive(a, middle, function, left, depth + 1) + adaptive(middle, b, function, right, depth + 1);
    }

    /** Returns the integral of f and the integral of |f| over [a, b]. */
    private static double[] gauss(double a, double b, RealValuedScalarFunction function) {
        double halfWidth = 0.5 * (b - a);
        double center = 0.5 * (a + b);
        double sum = 0.0;
        double absoluteSum = 0.0;
        for (int i = 0; i < ORDER; i++) {
            double value = function.invoke(center + halfWidth * NODES[i]);
            sum += WEIGHTS[i] * value;
            absoluteSum += WEIGHTS[i] * Math.abs(value);
        }
        return new double[] { halfWidth * sum, Math.abs(halfWidth) * absoluteSum };
    }
}
