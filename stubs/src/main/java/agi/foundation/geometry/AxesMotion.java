// Package-private helper of the stand-in for the absent core library's geometry types: a rotation with its angular velocity and acceleration (given in the rotated axes), and the vector maths the evaluators share.
package agi.foundation.geometry;

import agi.foundation.Motion2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.OrthonormalBasis;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;

import javax.annotation.Nonnull;

/**
 * A rotation from axes A to axes B with up to two rates: the angular velocity of B relative to A and its rate of
 * change, both given in B (the convention of {@link AxesEvaluator}).
 */
final class AxesMotion {
    /** The highest derivative order the geometry evaluators produce. */
    static final int MAXIMUM_ORDER = 2;

    private final UnitQuaternion m_rotation;
    private final Cartesian[] m_rates;

    AxesMotion(@Nonnull UnitQuaternion rotation, @Nonnull Cartesian... rates) {
        m_rotation = rotation;
        m_rates = rates;
    }

    /** Returns the order actually produced for a requested order: between 0 and {@link #MAXIMUM_ORDER}. */
    static int cappedOrder(int order) {
        return Math.max(0, Math.min(order, MAXIMUM_ORDER));
    }

    /** The identity rotation with zero rates up to the given (capped) order. */
    @Nonnull
    static AxesMotion identity(int order) {
        Cartesian[] rates = new Cartesian[order];
        for (int i = 0; i < order; i++) {
            rates[i] = Cartesian.getZero();
        }
        return new AxesMotion(new UnitQuaternion(), rates);
    }

    /** Reads the rotation and its first {@code order} (capped) rates from an evaluator's motion. */
    @Nonnull
    static AxesMotion read(@Nonnull Motion2<UnitQuaternion, Cartesian> motion, int order) {
        Cartesian[] rates = new Cartesian[order];
        if (order > 0) {
            rates[0] = motion.getFirstDerivative();
        }
        if (order > 1) {
            rates[1] = motion.getSecondDerivative();
        }
        return new AxesMotion(motion.getValue(), rates);
    }

    @Nonnull
    UnitQuaternion getRotation() {
        return m_rotation;
    }

    /** The angular velocity (index 0) or acceleration (index 1). */
    @Nonnull
    Cartesian getRate(int index) {
        return m_rates[index];
    }

    /** The rotation back from B to A, with the rates of A relative to B given in A. */
    @Nonnull
    AxesMotion inverse() {
        UnitQuaternion inverse = m_rotation.conjugate();
        Cartesian[] rates = new Cartesian[m_rates.length];
        for (int i = 0; i < rates.length; i++) {
            rates[i] = Cartesian.negate(m_rates[i].rotate(inverse));
        }
        return new AxesMotion(inverse, rates);
    }

    /** This rotation (A to B) followed by {@code next} (B to C): the rotation A to C with the rates of C relative to A. */
    @Nonnull
    AxesMotion then(@Nonnull AxesMotion next) {
        UnitQuaternion rotation = compose(m_rotation, next.m_rotation);
        int order = Math.min(m_rates.length, next.m_rates.length);
        Cartesian[] rates = new Cartesian[order];
        if (order > 0) {
            // w(C/A) = w(C/B) + w(B/A), the latter carried from B into C.
            Cartesian carried = m_rates[0].rotate(next.m_rotation);
            rates[0] = next.m_rates[0].add(carried);
            if (order > 1) {
                // d/dt w(C/A) = a(C/B) + a(B/A) + w(B/A) x w(C/B).
                rates[1] = next.m_rates[1].add(m_rates[1].rotate(next.m_rotation))
                        .add(cross(carried, next.m_rates[0]));
            }
        }
        return new AxesMotion(rotation, rates);
    }

    @Nonnull
    Motion2<UnitQuaternion, Cartesian> toMotion() {
        return new Motion2<UnitQuaternion, Cartesian>(m_rotation, m_rates);
    }

    /** The rotation {@code first} (A to B) followed by {@code second} (B to C). */
    @Nonnull
    static UnitQuaternion compose(@Nonnull UnitQuaternion first, @Nonnull UnitQuaternion second) {
        // The X and Y axes of C, carried back through B into A, define the rotation from A to C.
        UnitQuaternion firstBack = first.conjugate();
        UnitQuaternion secondBack = second.conjugate();
        UnitCartesian x = UnitCartesian.getUnitX().rotate(secondBack).rotate(firstBack);
        UnitCartesian z = UnitCartesian.getUnitZ().rotate(secondBack).rotate(firstBack);
        return new OrthonormalBasis(x, z).getRotation();
    }

    /** The rotation from the reference axes to the axes whose X and Y axes have the given reference components. */
    @Nonnull
    static UnitQuaternion fromAxes(@Nonnull Cartesian xAxis, @Nonnull Cartesian yAxis) {
        return new OrthonormalBasis(xAxis.normalize(), cross(xAxis, yAxis).normalize()).getRotation();
    }

    @Nonnull
    static Cartesian cross(@Nonnull Cartesian a, @Nonnull Cartesian b) {
        return new Cartesian(a.getY() * b.getZ() - a.getZ() * b.getY(),
                a.getZ() * b.getX() - a.getX() * b.getZ(),
                a.getX() * b.getY() - a.getY() * b.getX());
    }
}
