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
     * @param time The minimum time the {@link Aircraft} spends in the holding pattern.
     * @param prependedSegment The surface segment entering the holding pattern, flown in addition to the revolutions.
     * @param appendedSegment The surface segment exiting the holding pattern, flown in addition to the revolutions. This is often a segment
     * with zero surface distance.
     * @param revolutionSegment The surface segment of one revolution of the holding pattern.
     * @return The minimum number of revolutions the {@link Aircraft} is in the holding pattern.
     */
    public abstract int getMinimumRevolutionsFromTime(@Nonnull Duration time, SurfaceSegment prependedSegment, SurfaceSegment appendedSegment, SurfaceSegment revolutionSegment);
}
