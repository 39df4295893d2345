// Stand-in for the absent core library's type agi.foundation.geometry.PointEvaluator: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * An evaluator of a point's position and its derivatives, given in the axes of the frame it is defined in.
 */
public abstract class PointEvaluator extends MotionEvaluator1<Cartesian> {
    protected PointEvaluator(@Nonnull EvaluatorGroup group) {
        super(group);
    }

    protected PointEvaluator(@Nonnull PointEvaluator existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    /** Gets the reference frame the position is given in, over time. */
    public abstract TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals();
}
