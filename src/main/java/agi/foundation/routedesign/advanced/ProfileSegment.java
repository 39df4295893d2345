package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.Motion1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * A ProfileSegment defines how a scalar quantity, such as height or speed, varies along a parameter, usually distance or time.
 * Examples include a ground track height profile and total speed as a function of time.
 */
public abstract class ProfileSegment
	extends DefinitionalObject
{
	/**
	 * Initializes a new instance of the ProfileSegment class.
	 */
	protected ProfileSegment()
	{
		// A new segment can't be built without a route design license. The copy constructor skips
		// this check because its source already passed it.
		ComponentLibrary.getRouteDesign().validateLicense();
	}

	/**
	 * Initializes a new instance of the ProfileSegment class.
	 * 
	 * @param source The object from which to copy.
	 * @param context The object keeping track of the pending copy operations.
	 */
	protected ProfileSegment(@Nonnull ProfileSegment source, @Nonnull CopyContext context)
	{
		super(source, context);
	}

	/**
	 * Determines whether this instance and another specified <see cref="ProfileSegment"/> instance are equal
	 * in their datum definition.
	 * 
	 * @param other
	 *  Another object to compare to.
	 * 
	 * @return
	 *  <langword>true</langword> if <paramref name="other"/> is the same instance or equal in their datum definition to this instance; otherwise, <langword>false</langword>.
	 */
	public final boolean isSameDefinition(ProfileSegment other)
	{
		// Delegates to the base comparison, which ends in the ProfileSegment overload of
		// checkForSameDefinition below.
		return super.isSameDefinition(other);
	}

	/**
	 * Checks for same definition.
	 * 
	 * @param other Another object to compare to.
	 * 
	 * @return
	 *     Result of check for same definition; <see langword = "false" /> only if the base object is not the correct type, otherwise the check is delegated to the inheriting class
	 *     for further checks to determine if they are same definition. 
	 */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		// A non-ProfileSegment, including null, is never the same definition. Only matching types
		// reach the subclass check.
		ProfileSegment otherProfile = other instanceof ProfileSegment ? (ProfileSegment)other : null;
		return otherProfile != null && this.checkForSameDefinition(otherProfile);
	}

	/**
	 * Determines whether this instance and another specified <see cref="ProfileSegment"/> instance are equal
	 * in their datum definition.
	 * 
	 * @param other
	 *  Another object to compare to.
	 * 
	 * @return
	 *  <langword>true</langword> if <paramref name="other"/> is the same instance or equal in their datum definition to this instance; otherwise, <langword>false</langword>.
	 */
	protected abstract boolean checkForSameDefinition(ProfileSegment other);

	/**
	 * Computes the current definition hash code using <see cref="HashCode.Combine(int[])">HashCode.Combine(int[])</see>, for implementations of <see cref="DefinitionalObject.GetDefinitionHashCode()">GetDefinitionHashCode()</see>.
	 * 
	 * @return
	 *     The current definition hash code, for implementations of <see cref="DefinitionalObject.getDefinitionHashCode()">getDefinitionHashCode()</see>.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The constant mixes this type into the hash so that segments with equal base state still
		// hash apart from other definitional types.
		return HashCode.combine(0x2380, super.computeCurrentDefinitionHashCode());
	}

	/**
	 * Gets the height of the segment reference at a specified time.
	 * 
	 * @param time A time corresponding to a point on the segment.
	 * 
	 * @return The height at the specified point in meters.
	 */
	public double getHeight(@Nonnull Duration time)
	{
		// This is the zeroth derivative, so getValue holds the height itself. Unboxing throws if a
		// subclass returns a null value.
		return getHeight(time, 0).getValue();
	}

	/**
	 * Gets the time derivative of the height of the segment at a specified point in time.
	 * The derivative represents the rate of change of the profiled quantity per unit time.
	 * 
	 * @param time A time corresponding to a point on the segment.
	 * @param derivativeOrder Derivative to be calculated of 0, 1, 2, 3, or more.
	 * 
	 * @return The time derivative of the height of the segment at the specified time in meters per second, or time derivative thereof.
	 */
	@Nonnull
	public abstract Motion1<Double> getHeight(@Nonnull Duration time, int derivativeOrder);

	/**
	 * Gets the surface distance traveled along the segment at a specified time.
	 * 
	 * @param time A time corresponding to a point on the segment.
	 * 
	 * @return The surface distance traveled at the specified point in meters.
	 */
	public double getSurfaceMotion(@Nonnull Duration time)
	{
		// The zeroth derivative gives the distance covered by this time. At getTotalTime it should
		// equal the full surface length, which StaticConfigurableProfile checks.
		return getSurfaceMotion(time, 0).getValue();
	}

	/**
	 * Surface distance traveled of the segment at a specified point in time.
	 * 
	 * @param time A time corresponding to a point on the segment.
	 * @param derivativeOrder Derivative of surface motion to be calculated of 0, 1, 2, 3, or more.
	 * 
	 * @return The time derivative of the surface motion of the segment at the specified time in meters, or time derivative thereof in meters per second^N.
	 */
	@Nonnull
	public abstract Motion1<Double> getSurfaceMotion(@Nonnull Duration time, int derivativeOrder);

	/**
	 * Gets the total time along the segment at a specified surface distance.
	 * 
	 * @param surfaceDistance A surface distance traveled along the segment, starting from 0, in meters.
	 * 
	 * @return The time when the corresponding point on the segment is reached.
	 */
	@Nonnull
	public abstract Duration getTotalTime(double surfaceDistance);

	/**
	 * Gets the total time of the segment.
	 * 
	 * @return The total time of the segment.
	 */
	@Nonnull
	public abstract Duration getTotalTime();

	/**
	 * Gets the reference terrain used for height.
	 * 
	 * @param time Time of reference terrain.
	 * 
	 * @return
	 *     The reference terrain used for height.
	 */
	public abstract TerrainProvider getHeightReference(@Nonnull Duration time);
}
