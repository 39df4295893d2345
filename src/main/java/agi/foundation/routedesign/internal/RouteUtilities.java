package agi.foundation.routedesign.internal;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.routedesign.ProfileSpeed;
import agi.foundation.routedesign.SpeedReference;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utilities for working with Routes
 */
@Deprecated
@Internal
public final class RouteUtilities
{
	// Not instantiable
	private RouteUtilities()
	{
	}

	/**
	 * Whether two coordinates on the surface are near-identical
	 */
	@Deprecated
    @Internal
	public static boolean surfacePointsAreCollocated(@Nonnull Cartographic c1, @Nonnull Cartographic c2)
	{
		// Comparisons are made directly on the raw longitude and latitude values, so two points on
		// either side of the antimeridian are not treated as collocated even when they are
		// physically close.
		double longitude1 = c1.getLongitude();
		double longitude2 = c2.getLongitude();

		double latitude1 = c1.getLatitude();
		double latitude2 = c2.getLatitude();

		// The same tolerance applies to both longitude and latitude, in the same angular units
		// that the Cartographic getters return.
		final double tolerance = 1.0539284253265964e-08;

		// The comparisons are written as !(x > tolerance) so that a difference exactly equal to
		// the tolerance still counts as collocated.
		return !(Math.abs(longitude1 - longitude2) > tolerance)
			&& !(Math.abs(latitude1 - latitude2) > tolerance);
	}

	/**
	 * Computes the total time of all segments in this list
	 * 
	 * @return The total time
	 */
	@Deprecated
    @Internal
	@Nonnull
	public static Duration getTotalDuration(List<ParametricRouteSegment> segments)
	{
		// An empty list yields a zero Duration, and a null list throws when the loop starts.
		Duration totalTime = new Duration();
		for (ParametricRouteSegment segment : segments)
			totalTime = Duration.add(totalTime, segment.getProfileGeometry().getTotalTime());
		return totalTime;
	}

	/// For computing headings, points are taken this far along the surface on either side.
	private static final double DifferencingDisplacement = 0.1;

	/**
	 * Computes heading by differencing two points near the given surface distance along the segment
	 */
	@Deprecated
    @Internal
	public static double getHeadingByDifferencing(double surfaceDistance, Ellipsoid ellipsoid, SurfaceSegment surfaceSegment)
	{
		Cartographic before, after;
		// Near the start of the segment, the window is moved forward so that it begins at zero.
		// The window is always twice DifferencingDisplacement wide unless the segment is shorter
		// than that.
		if (surfaceDistance - DifferencingDisplacement < 0.0)
		{
			before = surfaceSegment.traverseSurface(0.0);
			after = surfaceSegment.traverseSurface(DifferencingDisplacement);
		}
		else if (surfaceDistance + DifferencingDisplacement > surfaceSegment.getSurfaceDistance())
		{
			// Near the end of the segment, the window is moved backward so that it finishes
			// exactly at the segment's surface distance.
			before = surfaceSegment.traverseSurface(surfaceSegment.getSurfaceDistance() - DifferencingDisplacement);
			after = surfaceSegment.traverseSurface(surfaceSegment.getSurfaceDistance());
		}
		else
		{
			before = surfaceSegment.traverseSurface(surfaceDistance - DifferencingDisplacement);
			after = surfaceSegment.traverseSurface(surfaceDistance + DifferencingDisplacement);
		}
		// Heading comes from the rhumb line between the two sampled points. When the two points
		// coincide, the result depends on EllipsoidRhumbLine.
		return new EllipsoidRhumbLine(ellipsoid, before, after).getHeading();
	}

	/**
	 * Converts a height relative to a reference terrain to a height relative to a target terrain
	 *
	 */
	@Deprecated
    @Internal
	public static double convertHeightToReference(TerrainProvider referenceTerrain, TerrainProvider targetTerrain, @Nonnull Cartographic position, double referenceHeight)
	{
		double difference = 0.0;
		// Terrain is only sampled when the two terrains differ. A null reference terrain always
		// takes this branch, and a null terrain counts as zero height.
		if (referenceTerrain == null || !referenceTerrain.equals(targetTerrain))
		{
			double referenceTerrainHeight = referenceTerrain == null ? 0.0 : referenceTerrain.getHeightRelativeToShape(position.getLongitude(), position.getLatitude());
			double targetTerrainHeight = targetTerrain == null ? 0.0 : targetTerrain.getHeightRelativeToShape(position.getLongitude(), position.getLatitude());
			if (Double.isNaN(referenceTerrainHeight) || Double.isNaN(targetTerrainHeight))
				throw new IllegalStateException(Localization.terrainProducesNaN(position));
			// For example, with a reference terrain height of 100, a target terrain height of 40,
			// and a reference height of 10, the result is 70.
			difference = referenceTerrainHeight - targetTerrainHeight;
		}
		return referenceHeight + difference;
	}

	/**
	 * Converts a vertical rate relative to a terrain to a vertical rate relative to a target terrain
	 *
	 * @param referenceTerrain The terrain the rate is relative to
	 * @param targetTerrain The terrain the returned rate is relative to
	 * @param position The surface position
	 * @param direction The heading of the motion
	 * @param referenceSpeed The speed along the surface
	 * @param referenceRate The vertical rate relative to the reference terrain
	 * @return The vertical rate relative to the target terrain
	 */
	@Deprecated
    @Internal
	public static double convertHeightRateToReference(TerrainProvider referenceTerrain, TerrainProvider targetTerrain, @Nonnull Cartographic position, double direction, double referenceSpeed, double referenceRate)
	{
		double difference = 0.0;
		// This follows the same rule as convertHeightToReference: equal terrains leave the rate
		// unchanged, and a null terrain contributes zero.
		if (referenceTerrain == null || !referenceTerrain.equals(targetTerrain))
		{
			//------------------------------------
			// Determine the surface up direction.
			//------------------------------------
			UnitCartesian up = Ellipsoid.surfaceNormal(position);
			// East is Z cross up. At the poles this cross product is zero, so normalizing it
			// cannot give a usable direction.
			UnitCartesian east = UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(up)).normalize();
			UnitCartesian north = up.cross(Cartesian.toCartesian(east)).normalize();
			// The direction is treated as a heading measured from north toward east, in radians,
			// so that a direction of 0 points north and pi/2 points east.
			Cartesian predictedVelocity = Cartesian.multiply(referenceSpeed,
					Cartesian.add(UnitCartesian.multiply(Math.cos(direction), north),
					UnitCartesian.multiply(Math.sin(direction), east)));

			double referenceTerrainRate = 0.0;
			if (referenceTerrain != null)
			{
				// The vertical rate caused by the terrain slope is the negative of the gradient
				// dotted with the velocity along the surface.
				referenceTerrainRate = -referenceTerrain.getGradient(position.getLongitude(), position.getLatitude()).dot(predictedVelocity);
			}

			double targetTerrainRate = 0.0;
			if (targetTerrain != null)
			{
				targetTerrainRate = -targetTerrain.getGradient(position.getLongitude(), position.getLatitude()).dot(predictedVelocity);
			}
			if (Double.isNaN(referenceTerrainRate) || Double.isNaN(targetTerrainRate))
				throw new IllegalStateException(Localization.terrainProducesNaN(position));
			difference = referenceTerrainRate - targetTerrainRate;
		}
		return referenceRate + difference;

	}

	/**
	 * Converts a speed specified in one reference to a speed specified in another reference
	 * 
	 * @param initialSpeed The speed to convert
	 * @param verticalSpeed The associated vertical speed
	 * @param surfaceDistance The associated surface distance; not used by the current heuristic.
	 * @param desiredReference The reference frame that will be used for the returned ProfileSpeed
	 * @return The converted speed
	 */
	@Deprecated
    @Internal
	public static ProfileSpeed convertSpeedToReference(ProfileSpeed initialSpeed, double verticalSpeed, double surfaceDistance, @Nonnull SpeedReference desiredReference)
	{
		// When the reference already matches, the same instance is returned and surfaceDistance is
		// ignored.
		if (initialSpeed.getSpeedReference() == desiredReference)
			return initialSpeed;
		else if (desiredReference == SpeedReference.SURFACE)
		{
			// Any reference other than SURFACE is converted to TOTAL.
			double surfaceSpeed = SpeedHeuristics.getSurfaceSpeed(initialSpeed, verticalSpeed);
			return new ProfileSpeed(surfaceSpeed, SpeedReference.SURFACE);
		}
		else
		{
			double totalSpeed = SpeedHeuristics.getTotalSpeed(initialSpeed, verticalSpeed);
			return new ProfileSpeed(totalSpeed, SpeedReference.TOTAL);
		}
	}

	/**
	 *  Adds a scalar to a Motion1
	 *  @param motion The motion to be adjusted
	 *  @param value The value to add
	 *  @return The adjusted motion
	 */
	@Deprecated
    @Internal
	@Nonnull
	public static Motion1<Double> addValueToMotion(@Nonnull Motion1<Double> motion, double value)
	{
		// The array has one slot per derivative, from 0 up to the motion's order. Only the value
		// in slot 0 is shifted, and the derivatives are copied unchanged.
		double[] newCoefficients = new double[motion.getOrder() + 1];
		newCoefficients[0] = motion.getValue() + value;
		for (int i = 1; i < newCoefficients.length; ++i)
			newCoefficients[i] = motion.get(i);

		return new Motion1(ArrayConverter.convertArray(newCoefficients));
	}
}
