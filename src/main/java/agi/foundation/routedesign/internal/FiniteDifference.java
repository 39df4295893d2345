/*
 * Estimates first and second derivatives of a function of one parameter s by sampling it at evenly
 * spaced points and combining the samples with fixed fourth-order weights. Public dispatchers
 * compare the room that [sStart, sEnd] leaves on each side of s. They pick a central five-point
 * stencil when two steps fit on both sides, otherwise a one-sided stencil reaching four steps
 * (first derivative) or five (second derivative), and they throw IllegalStateException when none
 * fits. Three families share this layout: Cartesian-valued functions, scalar functions, and
 * angular scalar functions whose samples are compared with Trig.getSmallSpan instead of being
 * subtracted. Two computeMotion methods gather the value and derivatives into a Motion1, and
 * checkDeltaForFourthOrder caps the step at a seventh of the domain, the room the widest stencils
 * need. No state is kept, and every call samples the function afresh.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.Trig;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.numericalmethods.RealValuedScalarFunction;

import javax.annotation.Nonnull;

/**
 * Provides low-level methods for computing motions and derivatives using finite differences.
 */
@Internal
@Deprecated
public final class FiniteDifference
{
    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private FiniteDifference()
    {

    }



    /**
     * Caps the step at a third of the domain length; a desired value already below the cap passes
     * through unchanged. With delta no larger than that, each s in the domain either has a full
     * step on both sides or has at least two full steps on one side. For example, a desired 1 on
     * [0, 1.5] becomes 0.5, and s = 0.2 then has 1.3 of room ahead, more than the two steps of
     * 1.0.
     */
    public static double checkDeltaForSecondOrder(final double desiredDelta,
                                                  final double sStart,
                                                  final double sEnd)
    {
        return Math.min(desiredDelta, (sEnd - sStart) / 3.0);
    }

    /**
     * Same clamp as the second-order version, but for the wider fourth-order stencils. For
     * example, a desired 5 on [0, 14] becomes 2, so the central stencil or a one-sided stencil
     * reaching five steps fits at every s in the 14-long domain.
     */
    public static double checkDeltaForFourthOrder(final double desiredDelta,
                                                  final double sStart,
                                                  final double sEnd)
    {
        return Math.min(desiredDelta, (sEnd - sStart) / 7.0);
    }



    /**
     * Estimates the derivative of a vector function at s, per component, with a fourth-order
     * stencil of step delta chosen from the room the domain leaves around s. For example, s = 1
     * and delta = 1 on [0, 10] fails the central and backward tests and uses the forward stencil,
     * sampling s through s + 4.
     */
    @Nonnull
    public static Cartesian firstDerivativeFourthOrder(final RealValuedCartesianFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta,
                                                                 final double sStart,
                                                                 final double sEnd)
    {
        // Central is tried first because it needs only two steps on each side. When it fails, one
        // side has less than two steps and so less than four, so at most one of the one-sided
        // tests below can pass and their order does not change the outcome.
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return firstDerivativeFourthOrderCentralDiff(positionAtSFunction, s, delta);
        }
        else if (sStart <= s - 4.0 * delta)
        {
            return firstDerivativeFourthOrderBackwardDiff(positionAtSFunction, s, delta);
        }
        else if (sEnd >= s + 4.0 * delta)
        {
            return firstDerivativeFourthOrderForwardDiff(positionAtSFunction, s, delta);
        }
        else
        {
            // Reached only when the room around s is shorter than every stencil needs, for
            // instance s = 1 and delta = 1 on [0, 4]: central needs 2 behind, backward needs 4
            // behind, and forward needs s + 4 = 5 to lie within 4.
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }

    /**
     * Same dispatch as the first derivative, but the one-sided second-derivative stencils reach
     * five steps. With s = 1 and delta = 1 on [0, 10], central and backward fail and the forward
     * stencil samples s through s + 5 = 6.
     */
    @Nonnull
    public static Cartesian secondDerivativeFourthOrder(final RealValuedCartesianFunction positionAtSFunction,
                                                              final double s,
                                                              final double delta,
                                                              final double sStart,
                                                              final double sEnd)
    {
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return secondDerivativeFourthOrderCentralDiff(positionAtSFunction, s, delta);
        }
        else if (sStart <= s - 5.0 * delta)
        {
            // Only reached once central has failed, so as with the first derivative at most one of
            // the two five-step tests can hold.
            return secondDerivativeFourthOrderBackwardDiff(positionAtSFunction, s, delta);
        }
        else if (sEnd >= s + 5.0 * delta)
        {
            return secondDerivativeFourthOrderForwardDiff(positionAtSFunction, s, delta);
        }
        else
        {
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }



    @Nonnull
    private static Cartesian firstDerivativeSecondOrderCentralDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                          final double s,
                                                                          final double delta)
    {
        return Cartesian.divide(Cartesian.subtract(positionAtSFunction.invoke(s + delta), positionAtSFunction.invoke(s - delta)), 2.0 * delta);
    }

    @Nonnull
    private static Cartesian firstDerivativeSecondOrderForwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                          final double s,
                                                                          final double delta)
    {
        return Cartesian.divide(
            Cartesian.subtract(
                Cartesian.add(Cartesian.multiply(-1.5, positionAtSFunction.invoke(s)), Cartesian.multiply(2.0, positionAtSFunction.invoke(s + delta))),
                Cartesian.multiply(0.5, positionAtSFunction.invoke(s + 2.0 * delta))),
            delta);
    }

    @Nonnull
    private static Cartesian firstDerivativeSecondOrderBackwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                           final double s,
                                                                           final double delta)
    {
        return Cartesian.divide(
            Cartesian.add(
                Cartesian.subtract(Cartesian.multiply(1.5, positionAtSFunction.invoke(s)), Cartesian.multiply(2.0, positionAtSFunction.invoke(s - delta))),
                Cartesian.multiply(0.5, positionAtSFunction.invoke(s - 2.0 * delta))),
            delta);
    }

    @Nonnull
    private static Cartesian secondDerivativeSecondOrderCentralDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                           final double s,
                                                                           final double delta)
    {
        return Cartesian.divide(
            Cartesian.add(
                Cartesian.subtract(positionAtSFunction.invoke(s + delta), Cartesian.multiply(2.0, positionAtSFunction.invoke(s))),
                positionAtSFunction.invoke(s - delta)),
            delta * delta);
    }



    /**
     * Applies the five-point central weights 1/12, -2/3, 0, 2/3, -1/12 on s - 2δ through s + 2δ to
     * each component and divides by delta; the sample at s has zero weight and is never evaluated.
     * For f = x^3 at s = 1, delta = 1: -27/12 + 16/3 - 0 - 1/12 = 3 = f'(1).
     */
    @Nonnull
    private static Cartesian firstDerivativeFourthOrderCentralDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                          final double s,
                                                                          final double delta)
    {
        return Cartesian.divide(
                Cartesian.add(
                    Cartesian.subtract(
                        Cartesian.add(
                            Cartesian.multiply(-1.0 / 12.0, positionAtSFunction.invoke(s + 2.0 * delta)),
                            Cartesian.multiply(2.0 / 3.0, positionAtSFunction.invoke(s + delta))),
                        Cartesian.multiply(2.0 / 3.0, positionAtSFunction.invoke(s - delta))),
                    Cartesian.multiply(1.0 / 12.0, positionAtSFunction.invoke(s - 2.0 * delta))),
                delta);
    }

    /**
     * One-sided weights -25/12, 4, -3, 4/3, -1/4 on s through s + 4δ, divided by delta. The
     * weights sum to zero, so a constant function gives zero. For f = x at s = 0, delta = 1: 0 + 4
     * - 6 + 4 - 1 = 1.
     */
    @Nonnull
    private static Cartesian firstDerivativeFourthOrderForwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                          final double s,
                                                                          final double delta)
    {
        return Cartesian.divide(
                Cartesian.subtract(
                    Cartesian.add(
                        Cartesian.subtract(
                            Cartesian.add(
                                Cartesian.multiply(-25.0 / 12.0, positionAtSFunction.invoke(s)),
                                Cartesian.multiply(4.0, positionAtSFunction.invoke(s + delta))),
                            Cartesian.multiply(3.0, positionAtSFunction.invoke(s + 2.0 * delta))),
                        Cartesian.multiply(4.0 / 3.0, positionAtSFunction.invoke(s + 3.0 * delta))),
                    Cartesian.multiply(0.25, positionAtSFunction.invoke(s + 4.0 * delta))),
                delta);
    }

    /**
     * Mirror of the forward stencil on s down to s - 4δ with every weight negated, since stepping
     * backward flips the sign of a first difference. For f = x at s = 0, delta = 1: 0 + 4 - 6 + 4
     * - 1 = 1 again.
     */
    @Nonnull
    private static Cartesian firstDerivativeFourthOrderBackwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                           final double s,
                                                                           final double delta)
    {
        return Cartesian.divide(
                Cartesian.add(
                    Cartesian.subtract(
                        Cartesian.add(
                            Cartesian.subtract(
                                Cartesian.multiply(25.0 / 12.0, positionAtSFunction.invoke(s)),
                                Cartesian.multiply(4.0, positionAtSFunction.invoke(s - delta))),
                            Cartesian.multiply(3.0, positionAtSFunction.invoke(s - 2.0 * delta))),
                        Cartesian.multiply(4.0 / 3.0, positionAtSFunction.invoke(s - 3.0 * delta))),
                    Cartesian.multiply(0.25, positionAtSFunction.invoke(s - 4.0 * delta))),
                delta);
    }

    /**
     * Central second-derivative weights -1/12, 4/3, -5/2, 4/3, -1/12 over s - 2δ through s + 2δ,
     * divided by delta squared. For f = x^2 at s = 0, delta = 1: -4/12 + 4/3 - 0 + 4/3 - 4/12 = 2.
     */
    @Nonnull
    private static Cartesian secondDerivativeFourthOrderCentralDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                           final double s,
                                                                           final double delta)
    {
        return Cartesian.divide(
                Cartesian.subtract(
                    Cartesian.add(
                        Cartesian.subtract(
                            Cartesian.add(
                                Cartesian.multiply(-1.0 / 12.0, positionAtSFunction.invoke(s + 2.0 * delta)),
                                Cartesian.multiply(4.0 / 3.0, positionAtSFunction.invoke(s + delta))),
                            Cartesian.multiply(5.0 / 2.0, positionAtSFunction.invoke(s))),
                        Cartesian.multiply(4.0 / 3.0, positionAtSFunction.invoke(s - delta))),
                    Cartesian.multiply(1.0 / 12.0, positionAtSFunction.invoke(s - 2.0 * delta))),
                delta * delta);
    }

    /**
     * Weights 15/4, -77/6, 107/6, -13, 61/12, -5/6 on s through s + 5δ, divided by delta squared;
     * they sum to zero. For f = x^2 at s = 0, delta = 1 the terms give (0 - 154 + 856 - 1404 + 976
     * - 250) / 12 = 2.
     */
    @Nonnull
    private static Cartesian secondDerivativeFourthOrderForwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                           final double s,
                                                                           final double delta)
    {
        // A six-point stencil reaching s + 5 * delta, matching the dispatcher's 5 * delta check.
        return Cartesian.divide(
                Cartesian.subtract(
                    Cartesian.add(
                        Cartesian.subtract(
                            Cartesian.add(
                                Cartesian.subtract(
                                    Cartesian.multiply(15.0 / 4.0, positionAtSFunction.invoke(s)),
                                    Cartesian.multiply(77.0 / 6.0, positionAtSFunction.invoke(s + delta))),
                                Cartesian.multiply(107.0 / 6.0, positionAtSFunction.invoke(s + 2.0 * delta))),
                            Cartesian.multiply(13.0, positionAtSFunction.invoke(s + 3.0 * delta))),
                        Cartesian.multiply(61.0 / 12.0, positionAtSFunction.invoke(s + 4.0 * delta))),
                    Cartesian.multiply(5.0 / 6.0, positionAtSFunction.invoke(s + 5.0 * delta))),
                delta * delta);
    }

    /**
     * Uses the forward weights unchanged on s down to s - 5δ. Mirroring the stencil leaves the
     * sign of a second difference alone, unlike the first-derivative backward stencil, so x^2 at s
     * = 0 again gives 2.
     */
    @Nonnull
    private static Cartesian secondDerivativeFourthOrderBackwardDiff(final RealValuedCartesianFunction positionAtSFunction,
                                                                            final double s,
                                                                            final double delta)
    {
        return Cartesian.divide(
                Cartesian.subtract(
                    Cartesian.add(
                        Cartesian.subtract(
                            Cartesian.add(
                                Cartesian.subtract(
                                    Cartesian.multiply(15.0 / 4.0, positionAtSFunction.invoke(s)),
                                    Cartesian.multiply(77.0 / 6.0, positionAtSFunction.invoke(s - delta))),
                                Cartesian.multiply(107.0 / 6.0, positionAtSFunction.invoke(s - 2.0 * delta))),
                            Cartesian.multiply(13.0, positionAtSFunction.invoke(s - 3.0 * delta))),
                        Cartesian.multiply(61.0 / 12.0, positionAtSFunction.invoke(s - 4.0 * delta))),
                    Cartesian.multiply(5.0 / 6.0, positionAtSFunction.invoke(s - 5.0 * delta))),
                delta * delta);
    }



    /**
     * Builds a Motion1 from the value at s and, as far as derivativeOrder asks, the first and
     * second derivatives from the scalar dispatchers, passing the same delta and domain to both.
     */
    @Nonnull
    public static Motion1<Double> computeMotionFourthOrder(final RealValuedScalarFunction positionAtSFunction,
                                                           final double s,
                                                           final double delta,
                                                           final double sStart,
                                                           final double sEnd,
                                                           final int derivativeOrder)
    {
        // Orders above 2 are capped: 5 still yields three entries (value, first and second
        // derivative), and 0 yields the value alone. A negative order gives a zero-length or
        // negative-size array and fails with ArrayIndexOutOfBoundsException or
        // NegativeArraySizeException.
        final double[] derivatives = new double[Math.min(derivativeOrder, 2) + 1];
        derivatives[0] = positionAtSFunction.invoke(s);
        if (derivatives.length > 1)
        {
            derivatives[1] = firstDerivativeFourthOrder(positionAtSFunction, s, delta, sStart, sEnd);
            if (derivatives.length > 2)
            {
                // Each derivative runs its own dispatcher, so a domain can be wide enough for the
                // first derivative but not the second. On [0, 5.5] with s = 1 and delta = 1, the
                // first derivative uses the forward stencil and this call throws.
                derivatives[2] = secondDerivativeFourthOrder(positionAtSFunction, s, delta, sStart, sEnd);
            }
        }

        // Converted with ArrayConverter for the Motion1<Double> constructor.
        return new Motion1<Double>(ArrayConverter.convertArray(derivatives));
    }

    /**
     * Scalar counterpart of the Cartesian dispatcher with identical tests and thresholds: two
     * steps on each side for central, otherwise four steps behind or ahead.
     */
    public static double firstDerivativeFourthOrder(final RealValuedScalarFunction positionAtSFunction,
                                                    final double s,
                                                    final double delta,
                                                    final double sStart,
                                                    final double sEnd)
    {
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return firstDerivativeFourthOrderCentralDiff(positionAtSFunction, s, delta);
        }
        else if (sStart <= s - 4.0 * delta)
        {
            return firstDerivativeFourthOrderBackwardDiff(positionAtSFunction, s, delta);
        }
        else if (sEnd >= s + 4.0 * delta)
        {
            return firstDerivativeFourthOrderForwardDiff(positionAtSFunction, s, delta);
        }
        else
        {
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }

    /**
     * Scalar second derivative. The one-sided stencils reach five steps, one more than those of
     * the first derivative.
     */
    public static double secondDerivativeFourthOrder(final RealValuedScalarFunction positionAtSFunction,
                                                     final double s,
                                                     final double delta,
                                                     final double sStart,
                                                     final double sEnd)
    {
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return secondDerivativeFourthOrderCentralDiff(positionAtSFunction, s, delta);
        }
        else if (sStart <= s - 5.0 * delta)
        {
            return secondDerivativeFourthOrderBackwardDiff(positionAtSFunction, s, delta);
        }
        else if (sEnd >= s + 5.0 * delta)
        {
            return secondDerivativeFourthOrderForwardDiff(positionAtSFunction, s, delta);
        }
        else
        {
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }



    private static double firstDerivativeSecondOrderCentralDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                final double s,
                                                                final double delta)
    {
        return (positionAtSFunction.invoke(s + delta) - positionAtSFunction.invoke(s - delta)) / (2.0 * delta);
    }

    private static double firstDerivativeSecondOrderForwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                final double s,
                                                                final double delta)
    {
        return (-1.5 * positionAtSFunction.invoke(s) + 2.0 * positionAtSFunction.invoke(s + delta) - 0.5 * positionAtSFunction.invoke(s + 2.0 * delta)) /
               delta;
    }

    private static double firstDerivativeSecondOrderBackwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta)
    {
        return (1.5 * positionAtSFunction.invoke(s) - 2.0 * positionAtSFunction.invoke(s - delta) + 0.5 * positionAtSFunction.invoke(s - 2.0 * delta)) /
               delta;
    }

    private static double secondDerivativeSecondOrderCentralDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta)
    {
        return (positionAtSFunction.invoke(s + delta) - 2.0 * positionAtSFunction.invoke(s) + positionAtSFunction.invoke(s - delta)) /
               (delta * delta);
    }



    /**
     * Scalar form of the five-point central weights. A delta of 0 passes the dispatcher's tests
     * for any s in the domain and then divides by zero, which yields a non-finite double rather
     * than an exception.
     */
    private static double firstDerivativeFourthOrderCentralDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                final double s,
                                                                final double delta)
    {
        return (-1.0 / 12.0 * positionAtSFunction.invoke(s + 2.0 * delta) + 2.0 / 3.0 * positionAtSFunction.invoke(s + delta) -
                2.0 / 3.0 * positionAtSFunction.invoke(s - delta) +
                1.0 / 12.0 * positionAtSFunction.invoke(s - 2.0 * delta)) /
               delta;
    }

    /**
     * The same weights as the Cartesian forward stencil, applied to plain doubles.
     */
    private static double firstDerivativeFourthOrderForwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                final double s,
                                                                final double delta)
    {
        return (-25.0 / 12.0 * positionAtSFunction.invoke(s) + 4.0 * positionAtSFunction.invoke(s + delta) -
                3.0 * positionAtSFunction.invoke(s + 2.0 * delta) +
                4.0 / 3.0 * positionAtSFunction.invoke(s + 3.0 * delta) -
                0.25 * positionAtSFunction.invoke(s + 4.0 * delta)) /
               delta;
    }

    /**
     * Backward mirror with negated weights, sampling down to s - 4δ. The dispatcher picks it only
     * when sStart <= s - 4δ, so for positive delta no sample falls before sStart.
     */
    private static double firstDerivativeFourthOrderBackwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta)
    {
        return (25.0 / 12.0 * positionAtSFunction.invoke(s) - 4.0 * positionAtSFunction.invoke(s - delta) +
                3.0 * positionAtSFunction.invoke(s - 2.0 * delta) -
                4.0 / 3.0 * positionAtSFunction.invoke(s - 3.0 * delta) +
                0.25 * positionAtSFunction.invoke(s - 4.0 * delta)) /
               delta;
    }

    /**
     * Divided by delta squared, so a delta of 0.1 scales the weighted sum by 100.
     */
    private static double secondDerivativeFourthOrderCentralDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta)
    {
        return (-1.0 / 12.0 * positionAtSFunction.invoke(s + 2.0 * delta) + 4.0 / 3.0 * positionAtSFunction.invoke(s + delta) -
                5.0 / 2.0 * positionAtSFunction.invoke(s) + 4.0 / 3.0 * positionAtSFunction.invoke(s - delta) -
                1.0 / 12.0 * positionAtSFunction.invoke(s - 2.0 * delta)) /
               (delta * delta);
    }

    /**
     * Forward weights reaching s + 5δ. The dispatcher calls this only when sEnd >= s + 5δ, so for
     * positive delta every sample lies at or before sEnd.
     */
    private static double secondDerivativeFourthOrderForwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                 final double s,
                                                                 final double delta)
    {
        return (15.0 / 4.0 * positionAtSFunction.invoke(s) - 77.0 / 6.0 * positionAtSFunction.invoke(s + delta) +
                107.0 / 6.0 * positionAtSFunction.invoke(s + 2.0 * delta) -
                13.0 * positionAtSFunction.invoke(s + 3.0 * delta) +
                61.0 / 12.0 * positionAtSFunction.invoke(s + 4.0 * delta) -
                5.0 / 6.0 * positionAtSFunction.invoke(s + 5.0 * delta)) /
               (delta * delta);
    }

    /**
     * Backward second-derivative stencil: the forward weights unchanged, sampled toward sStart.
     */
    private static double secondDerivativeFourthOrderBackwardDiff(final RealValuedScalarFunction positionAtSFunction,
                                                                  final double s,
                                                                  final double delta)
    {
        return (15.0 / 4.0 * positionAtSFunction.invoke(s) - 77.0 / 6.0 * positionAtSFunction.invoke(s - delta) +
                107.0 / 6.0 * positionAtSFunction.invoke(s - 2.0 * delta) -
                13.0 * positionAtSFunction.invoke(s - 3.0 * delta) +
                61.0 / 12.0 * positionAtSFunction.invoke(s - 4.0 * delta) -
                5.0 / 6.0 * positionAtSFunction.invoke(s - 5.0 * delta)) /
               (delta * delta);
    }



    /**
     * Angular counterpart of computeMotionFourthOrder, with the same array sizing and capping of
     * derivativeOrder, but the derivatives come from the span-based angular dispatchers.
     */
    @Nonnull
    public static Motion1<Double> computeAngularMotionFourthOrder(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                  final double s,
                                                                  final double delta,
                                                                  final double sStart,
                                                                  final double sEnd,
                                                                  final int derivativeOrder)
    {
        final double[] derivatives = new double[Math.min(derivativeOrder, 2) + 1];
        // The value is stored exactly as the function returns it; only the derivative stencils
        // compare samples through Trig.getSmallSpan.
        derivatives[0] = angularComponentAtSFunction.invoke(s);
        if (derivatives.length > 1)
        {
            derivatives[1] = angularFirstDerivativeFourthOrder(angularComponentAtSFunction, s, delta, sStart, sEnd);
            if (derivatives.length > 2)
            {
                derivatives[2] = angularSecondDerivativeFourthOrder(angularComponentAtSFunction, s, delta, sStart, sEnd);
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(derivatives));
    }

    /**
     * Same thresholds and stencil preference as the scalar first-derivative dispatcher; only the
     * stencils it calls differ.
     */
    public static double angularFirstDerivativeFourthOrder(final RealValuedScalarFunction angularComponentAtSFunction,
                                                           final double s,
                                                           final double delta,
                                                           final double sStart,
                                                           final double sEnd)
    {
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return angularFirstDerivativeFourthOrderCentralDiff(angularComponentAtSFunction, s, delta);
        }
        else if (sStart <= s - 4.0 * delta)
        {
            return angularFirstDerivativeFourthOrderBackwardDiff(angularComponentAtSFunction, s, delta);
        }
        else if (sEnd >= s + 4.0 * delta)
        {
            return angularFirstDerivativeFourthOrderForwardDiff(angularComponentAtSFunction, s, delta);
        }
        else
        {
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }

    /**
     * Same thresholds as the scalar second-derivative dispatcher: central with two steps on each
     * side, otherwise five steps behind or ahead, else IllegalStateException.
     */
    public static double angularSecondDerivativeFourthOrder(final RealValuedScalarFunction angularComponentAtSFunction,
                                                            final double s,
                                                            final double delta,
                                                            final double sStart,
                                                            final double sEnd)
    {
        if (sStart <= s - 2.0 * delta && sEnd >= s + 2.0 * delta)
        {
            return angularSecondDerivativeFourthOrderCentralDiff(angularComponentAtSFunction, s, delta);
        }
        else if (sStart <= s - 5.0 * delta)
        {
            return angularSecondDerivativeFourthOrderBackwardDiff(angularComponentAtSFunction, s, delta);
        }
        else if (sEnd >= s + 5.0 * delta)
        {
            return angularSecondDerivativeFourthOrderForwardDiff(angularComponentAtSFunction, s, delta);
        }
        else
        {
            throw new IllegalStateException(Localization.getFiniteDifferenceDomainTooSmall());
        }
    }



    private static double angularFirstDerivativeSecondOrderCentralDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                       final double s,
                                                                       final double delta)
    {
        double spanMinus = Trig.getSmallSpan(angularComponentAtSFunction.invoke(s + delta), angularComponentAtSFunction.invoke(s - delta));
        return spanMinus / (2.0 * delta);
    }

    private static double angularFirstDerivativeSecondOrderForwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                       final double s,
                                                                       final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s + 2.0 * delta);
        double spanPlus1 = Trig.getSmallSpan(A, B);
        double spanPlus2 = Trig.getSmallSpan(A, C);
        return (2.0 * spanPlus1 - 0.5 * spanPlus2) / delta;
    }

    private static double angularFirstDerivativeSecondOrderBackwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                        final double s,
                                                                        final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s - delta);
        double C = angularComponentAtSFunction.invoke(s - 2.0 * delta);
        double spanMinus1 = Trig.getSmallSpan(A, B);
        double spanMinus2 = Trig.getSmallSpan(A, C);

        return (-2.0 * spanMinus1 + 0.5 * spanMinus2) / delta;
    }

    private static double angularSecondDerivativeSecondOrderCentralDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                        final double s,
                                                                        final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s - delta);
        double spanPlus = Trig.getSmallSpan(A, B);
        double spanMinus = Trig.getSmallSpan(A, C);
        return (spanPlus + spanMinus) / (delta * delta);
    }



    /**
     * Rewrites the central first-derivative sum in terms of spans from the sample at s. The
     * weights sum to zero, so the sum of w_k f_k equals the sum of w_k (f_k - f_s), and each
     * difference is taken by Trig.getSmallSpan(A, sample) instead. A is sampled only as the
     * reference for those spans, because its own weight is zero. When each span equals the plain
     * difference sample minus A, the result equals the scalar central stencil.
     */
    private static double angularFirstDerivativeFourthOrderCentralDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                       final double s,
                                                                       final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s + 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s - delta);
        double E = angularComponentAtSFunction.invoke(s - 2.0 * delta);
        double spanPlus1 = Trig.getSmallSpan(A, B);
        double spanPlus2 = Trig.getSmallSpan(A, C);
        double spanMinus1 = Trig.getSmallSpan(A, D);
        double spanMinus2 = Trig.getSmallSpan(A, E);
        return (1.0 / 12.0 * spanMinus2 - 2.0 / 3.0 * spanMinus1 + 2.0 / 3.0 * spanPlus1 - 1.0 / 12.0 * spanPlus2) / delta;
    }

    /**
     * The -25/12 weight on A is absorbed, because the five weights sum to zero. That leaves 4, -3,
     * 4/3, -1/4 on the spans to s + δ through s + 4δ. With spans 1, 2, 3, 4 (a rate of 1 and delta
     * = 1), the sum is 4 - 6 + 4 - 1 = 1.
     */
    private static double angularFirstDerivativeFourthOrderForwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                       final double s,
                                                                       final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s + 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s + 3.0 * delta);
        double E = angularComponentAtSFunction.invoke(s + 4.0 * delta);
        double spanPlus1 = Trig.getSmallSpan(A, B);
        double spanPlus2 = Trig.getSmallSpan(A, C);
        double spanPlus3 = Trig.getSmallSpan(A, D);
        double spanPlus4 = Trig.getSmallSpan(A, E);
        return (4.0 * spanPlus1 - 3.0 * spanPlus2 + 4.0 / 3.0 * spanPlus3 - 0.25 * spanPlus4) / delta;
    }

    /**
     * Backward version: spans to s - δ through s - 4δ with the forward span weights negated. Spans
     * -1, -2, -3, -4 for a unit rate give 4 - 6 + 4 - 1 = 1.
     */
    private static double angularFirstDerivativeFourthOrderBackwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                        final double s,
                                                                        final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s - delta);
        double C = angularComponentAtSFunction.invoke(s - 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s - 3.0 * delta);
        double E = angularComponentAtSFunction.invoke(s - 4.0 * delta);
        double spanMinus1 = Trig.getSmallSpan(A, B);
        double spanMinus2 = Trig.getSmallSpan(A, C);
        double spanMinus3 = Trig.getSmallSpan(A, D);
        double spanMinus4 = Trig.getSmallSpan(A, E);
        return (-4.0 * spanMinus1 + 3.0 * spanMinus2 - 4.0 / 3.0 * spanMinus3 + 0.25 * spanMinus4) / delta;
    }

    /**
     * The -5/2 weight on the sample at s drops out for the same zero-sum reason, leaving -1/12,
     * 4/3, 4/3, -1/12 on the four spans. Spans 4, 1, 1, 4 (a quadratic with second derivative 2,
     * delta = 1) give -4/12 + 4/3 + 4/3 - 4/12 = 2.
     */
    private static double angularSecondDerivativeFourthOrderCentralDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                        final double s,
                                                                        final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s + 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s - delta);
        double E = angularComponentAtSFunction.invoke(s - 2.0 * delta);
        double spanPlus1 = Trig.getSmallSpan(A, B);
        double spanPlus2 = Trig.getSmallSpan(A, C);
        double spanMinus1 = Trig.getSmallSpan(A, D);
        double spanMinus2 = Trig.getSmallSpan(A, E);
        return (-1.0 / 12.0 * spanMinus2 + 4.0 / 3.0 * spanMinus1 + 4.0 / 3.0 * spanPlus1 - 1.0 / 12.0 * spanPlus2) / (delta * delta);
    }

    /**
     * Drops the 15/4 weight on the sample at s, since the six weights sum to zero; the remaining
     * five act on spans to s + δ through s + 5δ. For spans 1, 4, 9, 16, 25 with delta = 1: (-154 +
     * 856 - 1404 + 976 - 250) / 12 = 2.
     */
    private static double angularSecondDerivativeFourthOrderForwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                        final double s,
                                                                        final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s + delta);
        double C = angularComponentAtSFunction.invoke(s + 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s + 3.0 * delta);
        double E = angularComponentAtSFunction.invoke(s + 4.0 * delta);
        double F = angularComponentAtSFunction.invoke(s + 5.0 * delta);
        double spanPlus1 = Trig.getSmallSpan(A, B);
        double spanPlus2 = Trig.getSmallSpan(A, C);
        double spanPlus3 = Trig.getSmallSpan(A, D);
        double spanPlus4 = Trig.getSmallSpan(A, E);
        double spanPlus5 = Trig.getSmallSpan(A, F);
        return (-77.0 / 6.0 * spanPlus1 + 107.0 / 6.0 * spanPlus2 - 13.0 * spanPlus3 + 61.0 / 12.0 * spanPlus4 - 5.0 / 6.0 * spanPlus5) / (delta * delta);
    }

    /**
     * Same five span weights as the forward version, taken toward s - 5δ. The signs stay because a
     * second difference is unchanged by mirroring, so spans 1, 4, 9, 16, 25 backward also give 2.
     */
    private static double angularSecondDerivativeFourthOrderBackwardDiff(final RealValuedScalarFunction angularComponentAtSFunction,
                                                                         final double s,
                                                                         final double delta)
    {
        double A = angularComponentAtSFunction.invoke(s);
        double B = angularComponentAtSFunction.invoke(s - delta);
        double C = angularComponentAtSFunction.invoke(s - 2.0 * delta);
        double D = angularComponentAtSFunction.invoke(s - 3.0 * delta);
        double E = angularComponentAtSFunction.invoke(s - 4.0 * delta);
        double F = angularComponentAtSFunction.invoke(s - 5.0 * delta);
        double spanMinus1 = Trig.getSmallSpan(A, B);
        double spanMinus2 = Trig.getSmallSpan(A, C);
        double spanMinus3 = Trig.getSmallSpan(A, D);
        double spanMinus4 = Trig.getSmallSpan(A, E);
        double spanMinus5 = Trig.getSmallSpan(A, F);
        return (-77.0 / 6.0 * spanMinus1 + 107.0 / 6.0 * spanMinus2 - 13.0 * spanMinus3 + 61.0 / 12.0 * spanMinus4 - 5.0 / 6.0 * spanMinus5) /
               (delta * delta);
    }
}
