// Stand-in for the absent core library's type agi.foundation.geometry.AxesEvaluator: only the members this library calls.
// Rates convention: derivative 1 is the angular velocity of the axes relative to their parent axes and derivative 2 its rate of change (angular acceleration), both given in the axes themselves.
package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval1;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * An evaluator of the rotation from a set of axes' parent axes (see {@link #getDefinedInIntervals()}) to the axes.
 * The rotation is passive: {@code v.rotate(q)} gives in the axes the components of v given in the parent axes.
 */
public abstract class AxesEvaluator extends Evaluator {
    protected AxesEvaluator(@Nonnull EvaluatorGroup group) {
        super(group);
    }

    protected AxesEvaluator(@Nonnull AxesEvaluator existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    /** Evaluates the rotation from the parent axes to the axes. */
    public abstract UnitQuaternion evaluate(@Nonnull JulianDate date);

    /** Evaluates the rotation with up to {@code order} derivatives: the angular velocity and acceleration, in the axes. */
    public abstract Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order);

    /** Gets the parent axes the rotation starts from, over time. */
    public abstract TimeIntervalCollection1<Axes> getDefinedInIntervals();

    /** Returns a collection that covers all time with the given axes as its data. */
    @Nonnull
    protected static TimeIntervalCollection1<Axes> createConstantDefinedIn(Axes axes) {
        Duration longest = new Duration(Integer.MAX_VALUE, 0.0);
        JulianDate first = new JulianDate().subtract(longest);
        JulianDate last = new JulianDate().add(longest);
        return new TimeIntervalCollection1<Axes>(new TimeInterval1<Axes>(first, last, axes));
    }
}
