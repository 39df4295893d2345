// Stand-in for the absent core library's type agi.foundation.geometry.ScalarEvaluator: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * An evaluator of a scalar and its derivatives.
 */
public abstract class ScalarEvaluator extends MotionEvaluator1<Double> {
    protected ScalarEvaluator(@Nonnull EvaluatorGroup group) {
        super(group);
    }

    protected ScalarEvaluator(@Nonnull ScalarEvaluator existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }
}
