// Stand-in for the absent core library's type agi.foundation.geometry.VectorFixed: only the members this library calls.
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
 * A vector with constant components in the given axes.
 */
public class VectorFixed extends Vector {
    private Axes m_axes;
    private Cartesian m_components;

    /** Initializes a vector with the given constant components in the given axes. */
    public VectorFixed(Axes axes, Cartesian components) {
        m_axes = axes;
        m_components = components;
    }

    private VectorFixed(@Nonnull VectorFixed existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_axes = context.updateReference(existingInstance.m_axes);
        m_components = existingInstance.m_components;
    }

    @Override
    public Object clone(@Nonnull CopyContext context) {
        return new VectorFixed(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        if (!(other instanceof VectorFixed)) {
            return false;
        }
        VectorFixed vector = (VectorFixed) other;
        return areSameDefinition(m_axes, vector.m_axes) && areSameDefinition(m_components, vector.m_components);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes),
                getDefinitionHashCode(m_components));
    }

    @Override
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_axes);
    }

    @Override
    ComponentsEvaluator getComponentsEvaluator(@Nonnull EvaluatorGroup group) {
        return new Evaluator(group, m_axes, m_components);
    }

    /** Constant components in the axes: all derivatives are zero. */
    private static final class Evaluator extends ComponentsEvaluator {
        private Axes m_axes;
        private final Cartesian m_components;

        Evaluator(@Nonnull EvaluatorGroup group, Axes axes, Cartesian components) {
            super(group);
            m_axes = axes;
            m_components = components;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_axes = context.updateReference(existingInstance.m_axes);
            m_components = existingInstance.m_components;
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
        }

        @Override
        protected void dispose(boolean disposing) {
        }

        @Override
        Axes getAxes() {
            return m_axes;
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
        public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            Cartesian[] items = new Cartesian[Math.max(order, 0) + 1];
            items[0] = m_components;
            for (int i = 1; i < items.length; i++) {
                items[i] = Cartesian.getZero();
            }
            return new Motion1<Cartesian>(items);
        }
    }
}
