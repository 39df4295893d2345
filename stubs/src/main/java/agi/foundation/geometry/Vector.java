// Stand-in for the absent core library's type agi.foundation.geometry.Vector: the common base of VectorFixed and VectorVelocity (the project never names it).
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * A vector that may vary with time, evaluated as components in some axes.
 */
public abstract class Vector extends DefinitionalObject {
    Vector() {
    }

    Vector(@Nonnull Vector existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    /** Gets an evaluator of the vector's components, and their derivatives, in the axes it names. */
    abstract ComponentsEvaluator getComponentsEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * Evaluates a vector's components and their time derivatives as seen from {@link #getAxes()}.
     */
    abstract static class ComponentsEvaluator extends MotionEvaluator1<Cartesian> {
        ComponentsEvaluator(@Nonnull EvaluatorGroup group) {
            super(group);
        }

        ComponentsEvaluator(@Nonnull ComponentsEvaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
        }

        /** Gets the axes the components are given in. */
        abstract Axes getAxes();
    }
}
