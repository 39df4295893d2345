// Stand-in for the absent core library's type agi.foundation.geometry.ReferenceFrame: only the members this library calls.
// Simplified: a frame is only its axes (no origin point); new ReferenceFrame() is a root frame with its own root axes.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * A reference frame, known here by its axes.
 */
public class ReferenceFrame extends DefinitionalObject {
    private Axes m_axes;

    /**
     * Initializes a root frame with its own root axes, which are defined relative to nothing else.
     */
    public ReferenceFrame() {
        m_axes = new RootAxes();
    }

    private ReferenceFrame(@Nonnull ReferenceFrame existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_axes = context.updateReference(existingInstance.m_axes);
    }

    @Override
    public Object clone(@Nonnull CopyContext context) {
        return new ReferenceFrame(this, context);
    }

    /** Gets the axes of this frame. */
    public Axes getAxes() {
        return m_axes;
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof ReferenceFrame && areSameDefinition(m_axes, ((ReferenceFrame) other).m_axes);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes));
    }

    @Override
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_axes);
    }

    /**
     * Root axes: their evaluator is the identity, defined in the axes themselves. Copies share the identity token,
     * so a copy is the same root.
     */
    private static final class RootAxes extends Axes {
        private final Object m_identity;

        RootAxes() {
            m_identity = new Object();
        }

        private RootAxes(@Nonnull RootAxes existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_identity = existingInstance.m_identity;
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new RootAxes(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(Axes other) {
            return other instanceof RootAxes && ((RootAxes) other).m_identity == m_identity;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return HashCode.combine(super.computeCurrentDefinitionHashCode(), System.identityHashCode(m_identity));
        }

        @Override
        public AxesEvaluator getEvaluator(@Nonnull EvaluatorGroup group) {
            return new IdentityEvaluator(group, this);
        }
    }

    /** The identity rotation from the root axes to themselves, available at all times. */
    private static final class IdentityEvaluator extends AxesEvaluator {
        private Axes m_axes;

        IdentityEvaluator(@Nonnull EvaluatorGroup group, @Nonnull Axes axes) {
            super(group);
            m_axes = axes;
        }

        private IdentityEvaluator(@Nonnull IdentityEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_axes = context.updateReference(existingInstance.m_axes);
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new IdentityEvaluator(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
        }

        @Override
        protected void dispose(boolean disposing) {
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return true;
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return consideredIntervals;
        }

        @Override
        public boolean getIsTimeVarying() {
            return false;
        }

        @Override
        public boolean getIsThreadSafe() {
            return true;
        }

        @Override
        public UnitQuaternion evaluate(@Nonnull JulianDate date) {
            return new UnitQuaternion();
        }

        @Override
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            return AxesMotion.identity(AxesMotion.cappedOrder(order)).toMotion();
        }

        @Override
        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return createConstantDefinedIn(m_axes);
        }
    }
}
