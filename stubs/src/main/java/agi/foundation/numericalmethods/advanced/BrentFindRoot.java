// Stand-in for the absent core library's type agi.foundation.numericalmethods.advanced.BrentFindRoot: only the members this library calls.
package agi.foundation.numericalmethods.advanced;

import agi.foundation.numericalmethods.RealValuedScalarFunction;

import javax.annotation.Nonnull;

/**
 * Finds a root of a function inside a bracket where it changes sign, with Brent's method
 * (inverse quadratic interpolation and secant steps, falling back to bisection).
 * Usage: check the bracket, set it, call {@link #findRoot(int)}, then read {@link #getRoot()}.
 */
public class BrentFindRoot {
    private static final double EPSILON = Math.ulp(1.0);

    private final RealValuedScalarFunction m_function;
    private final double m_xTolerance;
    private final double m_yTolerance;
    private final BrentSolutionType m_solutionType;
    private final ConvergenceCriteria m_criteria;

    private boolean m_hasBracket;
    private double m_x0;
    private double m_y0;
    private double m_x1;
    private double m_y1;
    private double m_root = Double.NaN;

    /**
     * Initializes the root finder.
     *
     * @param function The function whose root is sought.
     * @param xTolerance The tolerance on the variable: the search may stop once the bracket is this narrow.
     * @param yTolerance The tolerance on the function value: the search may stop once |f| is this small.
     * @param solutionType Which side of zero the function value at the returned root must be on.
     * @param criteria Which tolerances may stop the search.
     */
    public BrentFindRoot(@Nonnull RealValuedScalarFunction function, double xTolerance, double yTolerance,
            @Nonnull BrentSolutionType solutionType, @Nonnull ConvergenceCriteria criteria) {
        m_function = function;
        m_xTolerance = Math.abs(xTolerance);
        m_yTolerance = Math.abs(yTolerance);
        m_solutionType = solutionType;
        m_criteria = criteria;
    }

    /** Returns the function whose root is sought. */
    @Nonnull
    public RealValuedScalarFunction getFunction() {
        return m_function;
    }

    /** Returns true if the function has opposite signs at the two points, or is zero at one of them. */
    public boolean checkInitialBracketingPoints(double x0, double x1) {
        return checkInitialBracketingPoints(x0, m_function.invoke(x0), x1, m_function.invoke(x1));
    }

    /** Like {@link #checkInitialBracketingPoints(double, double)}, with the function values y0 = f(x0), y1 = f(x1) known. */
    public boolean checkInitialBracketingPoints(double x0, double y0, double x1, double y1) {
        if (Double.isNaN(x0) || Double.isNaN(x1) || Double.isNaN(y0) || Double.isNaN(y1)) {
            return false;
        }
        return y0 == 0.0 || y1 == 0.0 || (y0 < 0.0) != (y1 < 0.0);
    }

    /** Sets the bracket to search; the points may be given in either order. */
    public void setInitialBracketingPoints(double x0, double x1) {
        setInitialBracketingPoints(x0, m_function.invoke(x0), x1, m_function.invoke(x1));
    }

    /** Sets the bracket to search, with the function values y0 = f(x0), y1 = f(x1) known. */
    public void setInitialBracketingPoints(double x0, double y0, double x1, double y1) {
        m_x0 = x0;
        m_y0 = y0;
        m_x1 = x1;
        m_y1 = y1;
        m_hasBracket = true;
        m_root = Math.abs(y0) <= Math.abs(y1) ? x0 : x1;
    }

    /**
     * Searches the bracket for a root.
     *
     * @param maxIterations The most function evaluations to spend.
     * @return true if the search converged; {@link #getRoot()} then gives the root. On false,
     *         {@link #getRoot()} gives the best estimate found (NaN if no bracket was set).
     */
    public boolean findRoot(int maxIterations) {
        if (!m_hasBracket || !checkInitialBracketingPoints(m_x0, m_y0, m_x1, m_y1)) {
            return false;
        }
        double a = m_x0;
        double fa = m_y0;
        double b = m_x1;
        double fb = m_y1;
        if (fa == 0.0 || fb == 0.0) {
            m_root = fa == 0.0 ? a : b;
            return true;
        }
        double c = a;
        double fc = fa;
        double d = b - a;
        double e = d;
        for (int iteration = 0; ; iteration++) {
            if ((fb > 0.0 && fc > 0.0) || (fb < 0.0 && fc < 0.0)) {
                // Keep c on the other side of the root from b.
                c = a;
                fc = fa;
                d = b - a;
                e = d;
            }
            if (Math.abs(fc) < Math.abs(fb)) {
                // Make b the best estimate.
                a = b;
                b = c;
                c = a;
                fa = fb;
                fb = fc;
                fc = fa;
            }
            double tolerance = 2.0 * EPSILON * Math.abs(b)
                    + (m_criteria == ConvergenceCriteria.EITHER ? 0.5 * m_xTolerance : 0.0);
            double half = 0.5 * (c - b);
            boolean wantNonNegative = m_solutionType == BrentSolutionType.ON_OR_ABOVE_ZERO;
            double candidate = wantNonNegative && fb < 0.0 ? c : b;
            double candidateValue = wantNonNegative && fb < 0.0 ? fc : fb;
            m_root = candidate;
            if (candidateValue == 0.0 || Math.abs(candidateValue) <= m_yTolerance) {
                return true;
            }
            if (Math.abs(half) <= tolerance) {
                // The bracket cannot usefully shrink further: converged on the variable, unless
                // only the function value may stop the search.
                return m_criteria == ConvergenceCriteria.EITHER;
            }
            if (iteration >= maxIterations) {
                return false;
            }
            if (Math.abs(e) >= tolerance && Math.abs(fa) > Math.abs(fb)) {
                double s = fb / fa;
                double p;
                double q;
                if (a == c) {
                    // Secant step.
                    p = 2.0 * half * s;
                    q = 1.0 - s;
                } else {
                    // Inverse quadratic interpolation.
                    double qa = fa / fc;
                    double r = fb / fc;
                    p = s * (2.0 * half * qa * (qa - r) - (b - a) * (r - 1.0));
                    q = (qa - 1.0) * (r - 1.0) * (s - 1.0);
                }
                if (p > 0.0) {
                    q = -q;
                }
                p = Math.abs(p);
                double limit1 = 3.0 * half * q - Math.abs(tolerance * q);
                double limit2 = Math.abs(e * q);
                if (2.0 * p < Math.min(limit1, limit2)) {
                    e = d;
                    d = p / q;
                } else {
                    d = half;
                    e = d;
                }
            } else {
                d = half;
                e = d;
            }
            a = b;
            fa = fb;
            double step = Math.abs(d) > tolerance ? d : Math.copySign(Math.max(tolerance, Math.ulp(b)), half);
            b += step;
            fb = m_function.invoke(b);
            if (Double.isNaN(fb)) {
                m_root = candidate;
                return false;
            }
        }
    }

    /** Returns the root found by the last search, or its best estimate. */
    public double getRoot() {
        return m_root;
    }
}
