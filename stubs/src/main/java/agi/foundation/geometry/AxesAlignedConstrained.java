// Stand-in for the absent core library's type agi.foundation.geometry.AxesAlignedConstrained: only the members this library calls.
// Degenerate inputs: a zero principal vector gives the identity; a reference parallel to the principal is replaced by the coordinate axis least aligned with it.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.coordinates.AxisIndicator;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * Axes with one axis along a principal vector and a second axis as close as possible to a reference vector,
 * defined in the axes the principal vector is given in.
 */
public class AxesAlignedConstrained extends Axes {
    /** Below this fraction of the reference's length, its part perpendicular to the principal counts as zero. */
    private static final double PARALLEL_TOLERANCE = 1e-12;

    private Vector m_principal;
    private AxisIndicator m_principalAxis;
    private Vector m_reference;
    private AxisIndicator m_referenceAxis;

    /**
     * Initializes axes whose {@code principalAxis} is along {@code principal} and whose {@code referenceAxis} is as
     * close as possible to {@code reference}.
     */
    public AxesAlignedConstrained(Vector principal, AxisIndicator principalAxis, Vector reference,
            AxisIndicator referenceAxis) {
        m_principal = principal;
        m_principalAxis = principalAxis;
        m_reference = reference;
        m_referenceAxis = referenceAxis;
    }

    private AxesAlignedConstrained(@Nonnull AxesAlignedConstrained existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_principal = context.updateReference(existingInstance.m_principal);
        m_principalAxis = existingInstance.m_principalAxis;
        m_reference = context.updateReference(existingInstance.m_reference);
        m_referenceAxis = existingInstance.m_referenceAxis;
    }

    @Override
    public Object clone(@Nonnull CopyContext context) {
        return new AxesAlignedConstrained(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(Axes other) {
        if (!(other instanceof AxesAlignedConstrained)) {
            return false;
        }
        AxesAlignedConstrained axes = (AxesAlignedConstrained) other;
        return areSameDefinition(m_principal, axes.m_principal) && m_principalAxis == axes.m_principalAxis
                && areSameDefinition(m_reference, axes.m_reference) && m_referenceAxis == axes.m_referenceAxis;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_principal),
                getDefinitionHashCode(m_principalAxis), getDefinitionHashCode(m_reference),
                getDefinitionHashCode(m_referenceAxis));
    }

    @Override
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_principal);
        enumerator.enumerate(m_reference);
    }

    @Override
    public AxesEvaluator getEvaluator(@Nonnull EvaluatorGroup group) {
        checkIndicators(m_principalAxis, m_referenceAxis);
        Vector.ComponentsEvaluator principal = m_principal.getComponentsEvaluator(group);
        Vector.ComponentsEvaluator reference = m_reference.getComponentsEvaluator(group);
        Axes axes = principal.getAxes();
        Axes referenceAxes = reference.getAxes();
        AxesEvaluator referenceTransformation = referenceAxes == axes || referenceAxes.isSameDefinition(axes)
                ? null
                : GeometryTransformer.getAxesTransformation(referenceAxes, axes, group);
        return new Evaluator(group, axes, principal, m_principalAxis, reference, m_referenceAxis,
                referenceTransformation);
    }

    /**
     * Computes the rotation from the axes the vectors are given in to axes whose {@code principalAxis} is along
     * {@code principal} and whose {@code referenceAxis} is as close as possible to {@code reference}.
     */
    @Nonnull
    public static UnitQuaternion computeTransformation(@Nonnull Cartesian principal,
            @Nonnull AxisIndicator principalAxis, @Nonnull Cartesian reference, @Nonnull AxisIndicator referenceAxis) {
        checkIndicators(principalAxis, referenceAxis);
        Cartesian[][] axes = alignedAxes(new Cartesian[] { principal }, principalAxis,
                new Cartesian[] { reference }, referenceAxis, 0);
        return axes == null ? new UnitQuaternion() : AxesMotion.fromAxes(axes[0][0], axes[1][0]);
    }

    private static void checkIndicators(AxisIndicator principalAxis, AxisIndicator referenceAxis) {
        if (principalAxis == null || referenceAxis == null || principalAxis == referenceAxis) {
            throw new IllegalArgumentException("The principal and reference axes must be two different axes.");
        }
    }

    /**
     * The three axes, each with its first {@code order} derivatives, given the principal and reference vectors with
     * theirs (missing derivatives count as zero); null when the principal vector is zero.
     */
    private static Cartesian[][] alignedAxes(Cartesian[] principal, AxisIndicator principalAxis,
            Cartesian[] reference, AxisIndicator referenceAxis, int order) {
        if (principal[0].getHasZeroMagnitude()) {
            return null;
        }
        int i = indexOf(principalAxis);
        int j = indexOf(referenceAxis);
        int k = 3 - i - j;
        Cartesian[][] axes = new Cartesian[3][];
        axes[i] = normalized(principal, order);

        // The part of the reference perpendicular to the principal axis: w = r - (r.e) e.
        Cartesian[] e = axes[i];
        Cartesian[] r = padded(reference, order);
        Cartesian[] w = perpendicularPart(r, e, order);
        if (w[0].getMagnitude() <= PARALLEL_TOLERANCE * r[0].getMagnitude()) {
            w = perpendicularPart(padded(new Cartesian[] { leastAlignedAxis(e[0]) }, order), e, order);
        }
        axes[j] = normalized(w, order);
        // Right-handed: e_k = e_i x e_j when (i, j, k) is cyclic, else e_j x e_i.
        axes[k] = j == (i + 1) % 3 ? crossed(axes[i], axes[j], order) : crossed(axes[j], axes[i], order);
        return axes;
    }

    private static int indexOf(AxisIndicator axis) {
        switch (axis) {
            case FIRST:
                return 0;
            case SECOND:
                return 1;
            default:
                return 2;
        }
    }

    private static Cartesian[] perpendicularPart(Cartesian[] r, Cartesian[] e, int order) {
        Cartesian[] w = new Cartesian[order + 1];
        double s0 = r[0].dot(e[0]);
        w[0] = Cartesian.subtract(r[0], Cartesian.multiply(s0, e[0]));
        if (order >= 1) {
            double s1 = r[1].dot(e[0]) + r[0].dot(e[1]);
            w[1] = Cartesian.subtract(r[1], Cartesian.multiply(s1, e[0]).add(Cartesian.multiply(s0, e[1])));
            if (order >= 2) {
                double s2 = r[2].dot(e[0]) + 2.0 * r[1].dot(e[1]) + r[0].dot(e[2]);
                w[2] = Cartesian.subtract(r[2], Cartesian.multiply(s2, e[0])
                        .add(Cartesian.multiply(2.0 * s1, e[1])).add(Cartesian.multiply(s0, e[2])));
            }
        }
        return w;
    }

    /** u / |u| and its derivatives, from u = m e: u' = m' e + m e', u'' = m'' e + 2 m' e' + m e''. */
    private static Cartesian[] normalized(Cartesian[] u, int order) {
        Cartesian[] e = new Cartesian[order + 1];
        double m = u[0].getMagnitude();
        e[0] = Cartesian.divide(u[0], m);
        if (order >= 1) {
            double m1 = e[0].dot(u[1]);
            e[1] = Cartesian.divide(Cartesian.subtract(u[1], Cartesian.multiply(m1, e[0])), m);
            if (order >= 2) {
                double m2 = e[1].dot(u[1]) + e[0].dot(u[2]);
                e[2] = Cartesian.divide(Cartesian.subtract(u[2],
                        Cartesian.multiply(m2, e[0]).add(Cartesian.multiply(2.0 * m1, e[1]))), m);
            }
        }
        return e;
    }

    private static Cartesian[] crossed(Cartesian[] a, Cartesian[] b, int order) {
        Cartesian[] c = new Cartesian[order + 1];
        c[0] = AxesMotion.cross(a[0], b[0]);
        if (order >= 1) {
            c[1] = AxesMotion.cross(a[1], b[0]).add(AxesMotion.cross(a[0], b[1]));
            if (order >= 2) {
                c[2] = AxesMotion.cross(a[2], b[0]).add(Cartesian.multiply(2.0, AxesMotion.cross(a[1], b[1])))
                        .add(AxesMotion.cross(a[0], b[2]));
            }
        }
        return c;
    }

    /** The first {@code order} + 1 items, with zeros where the array is shorter. */
    private static Cartesian[] padded(Cartesian[] items, int order) {
        Cartesian[] result = new Cartesian[order + 1];
        for (int i = 0; i <= order; i++) {
            result[i] = i < items.length ? items[i] : Cartesian.getZero();
        }
        return result;
    }

    private static Cartesian leastAlignedAxis(Cartesian direction) {
        double x = Math.abs(direction.getX());
        double y = Math.abs(direction.getY());
        double z = Math.abs(direction.getZ());
        if (x <= y && x <= z) {
            return new Cartesian(1.0, 0.0, 0.0);
        }
        return y <= z ? new Cartesian(0.0, 1.0, 0.0) : new Cartesian(0.0, 0.0, 1.0);
    }

    private static Cartesian[] itemsOf(Motion1<Cartesian> motion, int order) {
        Cartesian[] items = new Cartesian[Math.min(order, motion.getOrder()) + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = motion.get(i);
        }
        return items;
    }

    private static final class Evaluator extends AxesEvaluator {
        private Axes m_axes;
        private Vector.ComponentsEvaluator m_principal;
        private final AxisIndicator m_principalAxis;
        private Vector.ComponentsEvaluator m_reference;
        private final AxisIndicator m_referenceAxis;
        /** The rotation from the reference vector's axes to m_axes; null when they are the same axes. */
        private AxesEvaluator m_referenceTransformation;
        private boolean m_isDisposed;

        Evaluator(@Nonnull EvaluatorGroup group, Axes axes, Vector.ComponentsEvaluator principal,
                AxisIndicator principalAxis, Vector.ComponentsEvaluator reference, AxisIndicator referenceAxis,
                AxesEvaluator referenceTransformation) {
            super(group);
            m_axes = axes;
            m_principal = principal;
            m_principalAxis = principalAxis;
            m_reference = reference;
            m_referenceAxis = referenceAxis;
            m_referenceTransformation = referenceTransformation;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_axes = context.updateReference(existingInstance.m_axes);
            m_principal = existingInstance.m_principal;
            m_principalAxis = existingInstance.m_principalAxis;
            m_reference = existingInstance.m_reference;
            m_referenceAxis = existingInstance.m_referenceAxis;
            m_referenceTransformation = existingInstance.m_referenceTransformation;
            updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
            m_principal = context.updateReference(m_principal);
            m_reference = context.updateReference(m_reference);
            m_referenceTransformation = context.updateReference(m_referenceTransformation);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_principal.close();
                m_reference.close();
                if (m_referenceTransformation != null) {
                    m_referenceTransformation.close();
                }
            }
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_principal, m_reference, m_referenceTransformation);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_principal, m_reference,
                    m_referenceTransformation);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_principal.getIsTimeVarying() || m_reference.getIsTimeVarying()
                    || (m_referenceTransformation != null && m_referenceTransformation.getIsTimeVarying());
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_principal, m_reference, m_referenceTransformation);
        }

        @Override
        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return createConstantDefinedIn(m_axes);
        }

        @Override
        public UnitQuaternion evaluate(@Nonnull JulianDate date) {
            Cartesian reference = m_reference.evaluate(date);
            if (m_referenceTransformation != null) {
                reference = reference.rotate(m_referenceTransformation.evaluate(date));
            }
            return computeTransformation(m_principal.evaluate(date), m_principalAxis, reference, m_referenceAxis);
        }

        @Override
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            int capped = AxesMotion.cappedOrder(order);
            Cartesian[] principal = padded(itemsOf(m_principal.evaluate(date, capped), capped), capped);
            Cartesian[] reference = padded(itemsOf(m_reference.evaluate(date, capped), capped), capped);
            if (m_referenceTransformation != null) {
                reference = carried(reference, AxesMotion.read(m_referenceTransformation.evaluate(date, capped),
                        capped), capped);
            }
            Cartesian[][] axes = alignedAxes(principal, m_principalAxis, reference, m_referenceAxis, capped);
            if (axes == null) {
                return AxesMotion.identity(capped).toMotion();
            }
            UnitQuaternion rotation = AxesMotion.fromAxes(axes[0][0], axes[1][0]);
            // For unit axes e_k turning at w: w = 1/2 sum(e_k x e_k') and its rate = 1/2 sum(e_k x e_k'').
            Cartesian[] rates = new Cartesian[capped];
            for (int d = 1; d <= capped; d++) {
                Cartesian sum = Cartesian.getZero();
                for (int k = 0; k < 3; k++) {
                    sum = sum.add(AxesMotion.cross(axes[k][0], axes[k][d]));
                }
                rates[d - 1] = Cartesian.multiply(0.5, sum).rotate(rotation);
            }
            return new AxesMotion(rotation, rates).toMotion();
        }

        /**
         * Components v_B with derivatives seen from axes B, carried into axes A given the rotation B to A with the
         * rates of A relative to B (in A): v_A' = C v_B' + W x v_A and v_A'' = C v_B'' + W x C v_B' + W' x v_A + W x v_A',
         * where W = -(rate of A relative to B) is the rate of B relative to A.
         */
        private static Cartesian[] carried(Cartesian[] v, AxesMotion rotation, int order) {
            UnitQuaternion q = rotation.getRotation();
            Cartesian[] result = new Cartesian[order + 1];
            result[0] = v[0].rotate(q);
            if (order >= 1) {
                Cartesian w = Cartesian.negate(rotation.getRate(0));
                Cartesian c1 = v[1].rotate(q);
                result[1] = c1.add(AxesMotion.cross(w, result[0]));
                if (order >= 2) {
                    Cartesian wRate = Cartesian.negate(rotation.getRate(1));
                    result[2] = v[2].rotate(q).add(AxesMotion.cross(w, c1)).add(AxesMotion.cross(wRate, result[0]))
                            .add(AxesMotion.cross(w, result[1]));
                }
            }
            return result;
        }
    }
}
