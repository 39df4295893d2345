package agi.foundation.routedesign.advanced;

import agi.foundation.routedesign.RouteProfile;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * A profile that is best suited for modeling the height and speed of
 * a holding pattern element, which has a motion of going downwards to reach
 * a desired altitude.
 */
public abstract class HoldingPatternProfile extends RouteProfile
{
    /**
     * Gets the minimum number of revolutions that the {@link Aircraft} is in the holding pattern.
     *
     * @param time The time at which the {@link Aircraft} enters the holding pattern. The beginning of the holding pattern is defined by
     * as the largest index of the segments that have non-zero distances because the exit segment often has a duration of
     * zero so the exit surface point can be used instead.
     * @param prependedSegment The surface segment entering the holding pattern.
     * @param holdingPattern The surface segment for the holding pattern. This is assumed to be
     * a circular arc from a {@link CircularArc} and are are not used in this computation.
     * @param appendedSegment The surface segment exiting the holding pattern. This is often a segment
     * with zero surface distance.
     * @return The minimum number of revolutions the {@link Aircraft} is in the holding pattern.
     */
    public abstract int getMinimumRevolutionsFromTime(@Nonnull Duration time, SurfaceSegment prependedSegment, SurfaceSegment holdingPattern, SurfaceSegment appendedSegment);
}
