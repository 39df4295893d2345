// Stand-in for the absent core library's type agi.foundation.MotionEvaluator1: only the members this library calls.
package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * An evaluator of a value and its derivatives with respect to time.
 */
public abstract class MotionEvaluator1<T> extends Evaluator {
    protected MotionEvaluator1(@Nonnull EvaluatorGroup group) {
        super(group);
    }

    protected MotionEvaluator1(@Nonnull MotionEvaluator1<T> existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    /** Evaluates the value alone at the given date. */
    public T evaluate(@Nonnull JulianDate date) {
        return evaluate(date, 0).getValue();
    }

    /** Evaluates the value and up to {@code order} derivatives at the given date. */
    public abstract Motion1<T> evaluate(@Nonnull JulianDate date, int order);
}
