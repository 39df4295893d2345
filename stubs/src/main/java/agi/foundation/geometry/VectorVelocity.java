// Stand-in for the absent core library's type agi.foundation.geometry.VectorVelocity: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * The velocity of a point as observed in a reference frame, given in the frame's axes.
 */
public class VectorVelocity extends Vector {
    /** Step, in seconds, of the central difference used when the point gives no velocity of its own. */
    private static final double DIFFERENCE_STEP = 1e-3;

    private Point m_point;
    private ReferenceFrame m_frame;

    /** Initializes the velocity of the point observed in the frame. */
    public VectorVelocity(Point point, ReferenceFrame frame) {
        m_point = point;
        m_frame = frame;
    }

    private VectorVelocity(@Nonnull VectorVelocity existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_point = context.updateReference(existingInstance.m_point);
        m_frame = context.updateReference(existingInstance.m_frame);
    }

    @Override
    public Object clone(@Nonnull CopyContext context) {
        return new VectorVelocity(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        if (!(other instanceof VectorVelocity)) {
            return false;
        }
        VectorVelocity vector = (VectorVelocity) other;
        return areSameDefinition(m_point, vector.m_point) && areSameDefinition(m_frame, vector.m_frame);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point),
                getDefinitionHashCode(m_frame));
    }

    @Override
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_point);
        enumerator.enumerate(m_frame);
    }

    @Override
    ComponentsEvaluator getComponentsEvaluator(@Nonnull EvaluatorGroup group) {
        return new Evaluator(group, GeometryTransformer.observePoint(m_point, m_frame, group), m_frame.getAxes());
    }

    /** The point's motion shifted down by one order: its derivative i + 1 is the velocity's derivative i. */
    private static final class Evaluator extends ComponentsEvaluator {
        private PointEvaluator m_pointEvaluator;
        private Axes m_axes;
        private boolean m_isDisposed;

        Evaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator pointEvaluator, Axes axes) {
            super(group);
            m_pointEvaluator = pointEvaluator;
            m_axes = axes;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_pointEvaluator = existingInstance.m_pointEvaluator;
            m_axes = context.updateReference(existingInstance.m_axes);
            updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_pointEvaluator.close();
            }
        }

        @Override
        Axes getAxes() {
            return m_axes;
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_pointEvaluator.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_pointEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_pointEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_pointEvaluator.getIsThreadSafe();
        }

        @Override
        public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            int wanted = Math.max(order, 0);
            Motion1<Cartesian> motion = m_pointEvaluator.evaluate(date, wanted + 1);
            int available = Math.min(wanted, motion.getOrder() - 1);
            if (available < 0) {
                // The point gives positions only: estimate the velocity by a central difference.
                Cartesian after = m_pointEvaluator.evaluate(date.addSeconds(DIFFERENCE_STEP));
                Cartesian before = m_pointEvaluator.evaluate(date.subtractSeconds(DIFFERENCE_STEP));
                return new Motion1<Cartesian>(new Cartesian[] {
                    Cartesian.divide(Cartesian.subtract(after, before), 2.0 * DIFFERENCE_STEP) });
            }
            Cartesian[] items = new Cartesian[available + 1];
            for (int i = 0; i <= available; i++) {
                items[i] = motion.get(i + 1);
            }
            return new Motion1<Cartesian>(items);
        }
    }
}
