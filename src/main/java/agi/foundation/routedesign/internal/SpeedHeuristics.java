package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.ProfileSpeed;
import agi.foundation.routedesign.SpeedReference;

import javax.annotation.Nonnull;

/**
 * Provides heuristics for selecting speeds
 */
@Deprecated
@Internal
public final class SpeedHeuristics 
{
	// Not instantiable
	private SpeedHeuristics()
	{
	}

	/**
	 * Accepts a speed and converts it to match the requested speed reference, using a heuristic
	 *
	 * @param speed The ProfileSpeed to convert from 
	 * @param reference The desired reference for the new ProfileSpeed
	 * @param verticalSpeed The vertical speed associated with the ProfileSpeed
	 *
	 * @return A ProfileSpeed with the input speed type and the desired reference type.
	 *
	 * If the ProfileSpeed provided already has the correct speed reference, this function will return 
	 * the input argument without changing anything.
	 */
	@Nonnull
	public static ProfileSpeed configureDynamics(@Nonnull ProfileSpeed speed, @Nonnull SpeedReference reference, double verticalSpeed)
	{
		// When the speed already has the wanted reference, the same instance is returned and
		// verticalSpeed is ignored.
		if (speed.getSpeedReference() == reference)
		{
			return speed;
		}
		else if (reference == SpeedReference.SURFACE)
		{
			return speedToSurface(speed, verticalSpeed);
		}
		else
		{
			return speedToTotal(speed, verticalSpeed);
		}
	}

	/**
	 * When a ProfileSpeed is created and the speed reference it was selected for is not the required speed reference, this
	 * heuristic is used to convert the speed into surface speed.
	 * 
	 * @param inSpeed The value of the ProfileSpeed.
	 * @param verticalVelocity The expected vertical speed. 
	 * @return A surface reference ProfileSpeed.
	 */
	@Nonnull
	private static ProfileSpeed speedToSurface(@Nonnull ProfileSpeed inSpeed, double verticalVelocity)
	{
		// Surface speed is found from the right triangle sqrt(total^2 - vertical^2); for example,
		// a total of 5 with a vertical of 3 gives 4. If the vertical speed is larger than the
		// total, the square root produces NaN.
		double squareOfSurface = (inSpeed.getTargetSpeed() * inSpeed.getTargetSpeed()) - (verticalVelocity * verticalVelocity);
		return new ProfileSpeed(Math.sqrt(squareOfSurface), SpeedReference.SURFACE);
	}

	/**
	 * When a ProfileSpeed is created and the speed reference it was selected for is not the required speed reference, this
	 * heuristic is used to convert the speed into a total speed.
	 *
	 * @param inSpeed The value of the ProfileSpeed.
	 * @param verticalVelocity The expected vertical speed.
	 * @return A total reference ProfileSpeed.
	 */
	@Nonnull
	private static ProfileSpeed speedToTotal(@Nonnull ProfileSpeed inSpeed, double verticalVelocity)
    {
		// Total speed is sqrt(surface^2 + vertical^2); for example, a surface speed of 4 with a
		// vertical of 3 gives 5.
		double squareOfTotal = (inSpeed.getTargetSpeed() * inSpeed.getTargetSpeed()) + (verticalVelocity * verticalVelocity);
		return new ProfileSpeed(Math.sqrt(squareOfTotal), SpeedReference.TOTAL);
    }

	/**
	 * Determines whether the speed of two speeds is identical
	 * @param speed1 The first speed to compare
	 * @param speed2 The second speed to compare
	 * @param verticalVelocity The expected vertical speed 
	 * @return True if the speeds are identical
	 * speed2 will be converted to the reference frame of speed1
	 */
	public static boolean speedsAreEqual(@Nonnull ProfileSpeed speed1, @Nonnull ProfileSpeed speed2, double verticalVelocity)
    {
        ProfileSpeed s2WithReference1BySpeed = SpeedHeuristics.configureDynamics(speed2, speed1.getSpeedReference(), verticalVelocity);
		// The tolerance is absolute, so it does not scale with the size of the speeds. A NaN
		// produced by the conversion always compares as unequal.
		return Math.abs(speed1.getTargetSpeed() - s2WithReference1BySpeed.getTargetSpeed()) < 1.0e-12;
    }

	/**
     * Converts a ProfileSpeed into surface speed if necessary
     * @param speed The ProfileSpeed to convert
     * @param verticalSpeed The vertical speed
	 * @return The speed in value of surface speed
     */
	public static double getSurfaceSpeed(@Nonnull ProfileSpeed speed, double verticalSpeed)
    {
        if (speed.getSpeedReference() == SpeedReference.SURFACE)
            return speed.getTargetSpeed();
        else
            return SpeedHeuristics.speedToSurface(speed, verticalSpeed).getTargetSpeed();
    }

	/**
     * Converts a ProfileSpeed into total speed if necessary
     * @param speed The ProfileSpeed to convert
     * @param verticalSpeed The vertical speed
	 * @return The total speed
     */
	public static double getTotalSpeed(@Nonnull ProfileSpeed speed, double verticalSpeed)
    {
        if (speed.getSpeedReference() == SpeedReference.TOTAL)
            return speed.getTargetSpeed();
        else
            return SpeedHeuristics.speedToTotal(speed, verticalSpeed).getTargetSpeed();
    }
}
