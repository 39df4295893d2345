package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.RouteSegment;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ParametricRouteSegment extends DefinitionalObject
{
	/**
	 Creates parametric route segment geometry from a surface segment and a profile segment.

	 There is no guarantee that parametric segments created this way will be continuous. The user is responsible for
	 ensuring continuity between segments manually.

	 @param surfaceGeometry The surface segment.
	 @param profileGeometry The profile segment.
	 @param segmentDefinition The segment definition.
	 */
	@Internal
	@Deprecated
	public ParametricRouteSegment(SurfaceSegment surfaceGeometry, ProfileSegment profileGeometry, RouteSegment segmentDefinition)
	{
		this.m_segment = surfaceGeometry;
		this.m_profile = profileGeometry;
		this.m_parentSegment = segmentDefinition;
	}

	/**
	 Clones another ParametricRouteSegment object. Don't use this unless you know what you're doing.

	 @param original The object to be cloned.

	 @param context The context.
	 */
	private ParametricRouteSegment(@Nonnull ParametricRouteSegment original, @Nonnull CopyContext context)
	{
		super(original, context);

		// References go through the copy context so that objects shared within one copy stay
		// shared in the clone.
		this.m_parentSegment = context.updateReference(original.m_parentSegment);
		this.m_profile = context.updateReference(original.m_profile);
		this.m_segment = context.updateReference(original.m_segment);
	}

	/**
	 {@inheritDoc}

	 @param context The context.

	 @return Returns a copy of this object.
	 */
	@Override
	public Object clone(CopyContext context)
	{
		return new ParametricRouteSegment(this, context);
	}

	/**
	 This method determines whether this object is the same definition as another object.

	 @param other The object to compare for the same definition.

	 @return Returns true if this object is the same definition as another object, otherwise false.
	 */
	@Internal
	@Deprecated
	public final boolean isSameDefinition(ParametricRouteSegment other)
	{
		// This compares only the surface and profile geometry; the parent route segment is
		// ignored, unlike checkForSameDefinition, which also compares it.
		return other.m_segment.isSameDefinition(this.m_segment) && other.m_profile.isSameDefinition(this.m_profile);
	}

	/**
	 See base.
	 */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		ParametricRouteSegment obj = other instanceof ParametricRouteSegment ? (ParametricRouteSegment)other : null;

		if (obj != null)
		{
			// All three fields take part here and in the hash code below, so equal definitions
			// always hash alike.
			return areSameDefinition(m_parentSegment, obj.m_parentSegment) && areSameDefinition(m_profile, obj.m_profile) && areSameDefinition(m_segment, obj.m_segment);
		}

		return false;
	}

	/**
	 See base.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(1431293383, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parentSegment), getDefinitionHashCode(m_profile), getDefinitionHashCode(m_segment));
	}

	/**
	 This routine adds the object it depends upon to the enumerator instance.

	 @param enumerator The enumerator to which to add dependencies.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(this.m_parentSegment);
		enumerator.enumerate(this.m_profile);
		enumerator.enumerate(this.m_segment);
	}

	/**
	 Gets the parametric surface geometry.
	 */
	public final SurfaceSegment getSurfaceGeometry()
	{
		return m_segment;
	}
	private SurfaceSegment m_segment;

	/**
	 Gets the parametric profile geometry.
	 */
	public final ProfileSegment getProfileGeometry()
	{
		return m_profile;
	}
	private ProfileSegment m_profile;

	/**
	 Gets the related route segment.
	 */
	public final RouteSegment getSegmentDefinition()
	{
		return m_parentSegment;
	}
	private RouteSegment m_parentSegment;

	/**
	 Gets the position, velocity and, if maxOrder = 2, acceleration. Assumes heading rotates about the fixed z axis, altitude is relative to the surface shape, pitch is relative to the surface tangent, angle of attack is relative to the surface tangent, and bank angle is relative to the surface normal.

	 @param time The total time at which to query.

	 @param maxOrder The maximum order of position to return.

	 @return The state of the route at that time.
	 */
	@Nonnull public final Motion1<Cartesian> traverseFixed(@Nonnull Duration time, int maxOrder)
	{
		// The array holds position plus one slot per derivative, so a maxOrder of 2 gives three
		// entries: position, velocity and acceleration.
		Cartesian[] pos = new Cartesian[maxOrder + 1];

		for (int i = 0; i < maxOrder + 1; ++i)
		{
			pos[i] = new Cartesian();
		}

		// Order 0 of this motion is the surface distance traveled at the time; its derivatives are
		// ground speed and ground acceleration.
		Motion1<Double> T_motion = m_profile.getSurfaceMotion(time, maxOrder); // maxOrder = 0 case, distance traveled

		Cartographic result = m_segment.traverseSurface(T_motion.getValue());

		// Height is requested only to the order the surface motion actually delivered, so the two
		// stay consistent.
		Motion1<Double> height_motion = m_profile.getHeight(time, T_motion.getOrder());

		Motion1<Double> heading_motion = m_segment.getHeading(T_motion, maxOrder);

		// If heading has no derivative, the heading is taken as constant, as in
		// addTerrainHeightDynamics, so the acceleration is still computed.
		if (maxOrder > 0 && heading_motion.getOrder() < 1)
		{
			heading_motion = new Motion1<Double>(heading_motion.getValue(), 0.0);
		}

		// compute height and height derivatives
		height_motion = addTerrainHeightDynamics(m_profile.getHeightReference(time), result, height_motion, heading_motion, T_motion, 1.0);

		Ellipsoid surfaceShape = m_segment.getSurfaceShape();

		pos[0] = surfaceShape.cartographicToCartesian(new Cartographic(result.getLongitude(), result.getLatitude(), height_motion.getValue()));

		// position
		Cartesian p_ecefVector = m_segment.traverseFixed(T_motion.getValue());

		if (maxOrder > 0)
		{
			// The local frame takes east as z cross the normal and north as the normal cross east,
			// so heading 0 points north and pi/2 points east.
			UnitCartesian n = Ellipsoid.surfaceNormal(result);
			UnitCartesian east = UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(n)).normalize();
			UnitCartesian north = n.cross(Cartesian.toCartesian(east)).normalize();
			UnitCartesian head = (north.multiply(Math.cos(heading_motion.getValue())).add(east.multiply(Math.sin(heading_motion.getValue())))).normalize();

			Cartesian v_surface = UnitCartesian.multiply(T_motion.getFirstDerivative(), head);									 // surface velocity
			Motion1<Cartesian> p_surface = new Motion1<Cartesian>(p_ecefVector, v_surface);

			Motion2<UnitCartesian, Cartesian> n_motion = surfaceShape.surfaceNormalMotion(p_surface, 1);									 // surface normal motion

			Cartesian v_vertical_surface = UnitCartesian.multiply(height_motion.getFirstDerivative(), n);						 // vertical surface velocity due to vertical offset (distance above surface changes)
			Cartesian v_vertical_tangency = Cartesian.multiply(height_motion.getValue(), n_motion.getFirstDerivative());			 // vertical surface velocity due to surface normal changes (same distance above surface, different velocity direction)
			// Velocity is ground speed along the heading plus the rate of height change along the
			// normal, plus height times the normal's rate of turn.
			pos[1] = UnitCartesian.multiply(T_motion.getFirstDerivative(), head).add(v_vertical_surface.add(v_vertical_tangency));

			if (maxOrder > 1)
			{
				// This is the centripetal-like term: ground speed times heading rate along the
				// direction perpendicular to the heading within the surface plane.
				Cartesian heading_dot_tangency = Cartesian.multiply(T_motion.getFirstDerivative() * heading_motion.getFirstDerivative(), (north.multiply(-Math.sin(heading_motion.getValue())).add(east.multiply(Math.cos(heading_motion.getValue())))));
				Cartesian v_surface_dot = UnitCartesian.multiply(T_motion.getSecondDerivative(), head).add(heading_dot_tangency); // surface acceleration
				// North and east turn as the point moves over the curved surface (east = z x n / |z x n|,
				// north = n x east), which adds the surface's curvature to the acceleration.
				Cartesian n_rate = n_motion.getFirstDerivative();
				Cartesian z_cross_n_rate = UnitCartesian.getUnitZ().cross(n_rate);
				Cartesian east_rate = Cartesian.divide(Cartesian.subtract(z_cross_n_rate, east.multiply(east.dot(z_cross_n_rate))), UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(n)).getMagnitude());
				Cartesian north_rate = Cartesian.subtract(n.cross(east_rate), east.cross(n_rate));
				v_surface_dot = v_surface_dot.add(Cartesian.multiply(T_motion.getFirstDerivative(), Cartesian.multiply(Math.cos(heading_motion.getValue()), north_rate).add(Cartesian.multiply(Math.sin(heading_motion.getValue()), east_rate))));

				Motion1<Cartesian> p_ecefVector_surface = new Motion1<Cartesian>(p_ecefVector, v_surface, v_surface_dot);

				Motion2<UnitCartesian, Cartesian> n_dot_motion = surfaceShape.surfaceNormalMotion(p_ecefVector_surface, 2);

				Cartesian v_vertical_surface_dot = UnitCartesian.multiply(height_motion.getSecondDerivative(), n_dot_motion.getValue());	 // vertical surface acceleration due to vertical offset (distance above surface changes)
				// The factor 2 comes from the product rule on height times normal: (h n)'' = h'' n
				// + 2 h' n' + h n''.
				Cartesian v_vertical_surface_dot2 = Cartesian.multiply(2.0 * height_motion.getFirstDerivative(), n_dot_motion.getFirstDerivative()); // middle term of vertical surface acceleration due to surface normal changes
				Cartesian v_vertical_surface_dot3 = Cartesian.multiply(height_motion.getValue(), n_dot_motion.getSecondDerivative());						 // end term of vertical surface acceleration due to surface normal changes;

				pos[2] = v_surface_dot.add(v_vertical_surface_dot.add(v_vertical_surface_dot2).add(v_vertical_surface_dot3));
			}
		}

		return new Motion1<Cartesian>(pos);
	}

	/**
	 Gets the waypoint total traversed height above the tangent plane of the surface. Assumes altitude is relative to the surface provided, MSL if <c>null</c>.

	 @param time The total time at which to query.

	 @param surface The surface relative to which the altitude will be computed. If <c>null</c>, altitude is relative to MSL.

	 @return The height.
	 */
	public final double getHeight(@Nonnull Duration time, @Nullable TerrainProvider surface)
	{
		double distance = m_profile.getSurfaceMotion(time);
		Cartographic result = m_segment.traverseSurface(distance);
		double height = m_profile.getHeight(time);
		double heading = m_segment.getHeading(distance);

		// return our current height if we don't have any changes to apply
		TerrainProvider waypointSurface = m_profile.getHeightReference(time);

		// When no surface is given or it matches the waypoint's own reference, the profile height
		// already holds the answer.
		if (surface == null || surface.equals(waypointSurface))
		{
			return height;
		}

		// The waypoint terrain is added first and the requested surface is then subtracted, moving
		// the height from one reference to the other.
		height = addTerrainHeightDynamics(waypointSurface, result, height, heading, distance, 1);

		// fix height relative to waypoint surface shape
		height = addTerrainHeightDynamics(surface, result, height, heading, distance, -1);

		return height;
	}

	/**
	 Gets the waypoint traversed height above and relative to the surface. Assumes altitude is relative to the surface provided, MSL if <c>null</c>.

	 @param time The total time at which to query.

	 @param maxOrder The maximum order of height to return.

	 @param surface The surface relative to which the altitude will be computed. If <c>null</c>, altitude is relative to MSL.

	 @return The height.
	 */
	@Nonnull public final Motion1<Double> getHeight(@Nonnull Duration time, int maxOrder, @Nullable TerrainProvider surface)
	{
		Motion1<Double> distance = m_profile.getSurfaceMotion(time, maxOrder);
		Cartographic result = m_segment.traverseSurface(distance.getValue());
		Motion1<Double> height = m_profile.getHeight(time, maxOrder);
		Motion1<Double> heading = m_segment.getHeading(distance, maxOrder);

		// compute the height and height derivatives
		// if height provided relative to waypoint's surface shape, fix height relative to shape
		TerrainProvider waypointSurface = m_profile.getHeightReference(time);

		if (surface == null || surface.equals(waypointSurface))
		{
			return height;
		}

		height = addTerrainHeightDynamics(waypointSurface, result, height, heading, distance, 1);

		height = addTerrainHeightDynamics(surface, result, height, heading, distance, -1);

		return height;
	}

	/**
	 Gets the waypoint traversed heading (theta). Assumes heading provided relative to north, where north is the tangent of the local meridian.

	 @param time The total time at which to query.

	 @return The heading, clockwise.
	 */
	public final double getHeading(@Nonnull Duration time)
	{
		double distance = m_profile.getSurfaceMotion(time);

		return m_segment.getHeading(distance);
	}

	/**
	 Gets the waypoint traversed heading (theta). Assumes heading provided relative to north, where north is the tangent of the local meridian.

	 @param time The total time at which to query.

	 @param maxOrder The maximum derivative of heading to return.

	 @return The heading, clockwise.
	 */
	@Nonnull public final Motion1<Double> getHeading(@Nonnull Duration time, int maxOrder)
	{
		Motion1<Double> distance = m_profile.getSurfaceMotion(time, maxOrder);

		return m_segment.getHeading(distance, maxOrder);
	}

	/**
	 * Multiplier 1 adds terrain height and -1 removes it; a NaN terrain height is reported as an
	 * error.
	 */
	private static double addTerrainHeightDynamics(TerrainProvider surface, @Nonnull Cartographic result, double height, double heading, double distance, double multiplier)
	{
		double terrainHeight = surface.getHeightRelativeToShape(result.getLongitude(), result.getLatitude());

		if (Double.isNaN(terrainHeight))
		{
			throw new IllegalStateException(Localization.terrainProducesNaN(result));
		}

		return height + multiplier * terrainHeight;
	}

	@Nonnull
	private static Motion1<Double> addTerrainHeightDynamics(TerrainProvider surface, @Nonnull Cartographic result, @Nonnull Motion1<Double> height, @Nonnull Motion1<Double> heading, @Nonnull Motion1<Double> distance, double multiplier)
	{
		// Output order is limited by whichever of height or distance has fewer derivatives.
		int maxOrder = Math.min(height.getOrder(), distance.getOrder());

		double[] heightOutput = new double[maxOrder + 1];

		double terrainHeight = surface.getHeightRelativeToShape(result.getLongitude(), result.getLatitude());

		if (Double.isNaN(terrainHeight))
		{
			throw new IllegalStateException(Localization.terrainProducesNaN(result));
		}

		heightOutput[0] = height.getValue() + multiplier * terrainHeight;

		// add terrain height derivatives to the height derivatives
		if (maxOrder > 0)
		{
			Cartesian p_grad = surface.getGradient(result.getLongitude(), result.getLatitude());
			UnitCartesian n = Ellipsoid.surfaceNormal(result.getLongitude(), result.getLatitude());
			UnitCartesian east = UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(n)).normalize();
			UnitCartesian north = n.cross(Cartesian.toCartesian(east)).normalize();
			Cartesian head = (UnitCartesian.multiply(Math.cos(heading.getValue()), north).add(UnitCartesian.multiply(Math.sin(heading.getValue()), east)));
			Cartesian v_surface = Cartesian.multiply(distance.getFirstDerivative(), head);
			// Terrain height rate is the negated gradient dotted with the ground velocity.
			double height_dot = -p_grad.dot(v_surface);
			heightOutput[1] = height.getFirstDerivative() + multiplier * height_dot;

			if (maxOrder > 1)
			{
				Matrix3By3 p_hessian = surface.getHessian(result.getLongitude(), result.getLatitude());
				// Without a heading derivative the heading direction is taken as constant.
				Cartesian head_dot = (heading.getOrder() == 0) ? Cartesian.getZero() : Cartesian.multiply(heading.getFirstDerivative(), Cartesian.add(UnitCartesian.multiply(-Math.sin(heading.getValue()), north), UnitCartesian.multiply(Math.cos(heading.getValue()), east)));
				Cartesian v_surface_dot = (Cartesian.multiply(distance.getSecondDerivative(), head)).add(Cartesian.multiply(distance.getFirstDerivative(), head_dot));
				// Second derivative takes the curvature term from the Hessian along the velocity
				// and the gradient term along the ground acceleration.
				double height_dot_dot = -(v_surface.dot(p_hessian.multiply(v_surface))) - p_grad.dot(v_surface_dot);

				heightOutput[2] = height.getSecondDerivative() + multiplier * height_dot_dot;
			}
		}

		return new Motion1<Double>(ArrayConverter.convertArray(heightOutput));
	}

	/**
	 Gets the waypoint surface shape.
	 */
	public final Ellipsoid getSurfaceShape()
	{
		return m_segment.getSurfaceShape();
	}

	/**
	 Gets the waypoint surface distance.
	 */
	public final double getSurfaceDistance()
	{
		return m_segment.getSurfaceDistance();
	}

	/**
	 Gets the locations of transition points (if any) as date times.

	 @param epoch The datetime reference.

	 @return The date times.
	 */
	@Nonnull @Internal
	@Deprecated
	public final List<JulianDate> getSpecialTimes(@Nonnull JulianDate epoch)
	{
		List<Duration> transitions = getSpecialTimes();
		List<JulianDate> pointsInTime = new ArrayList<JulianDate>(transitions.size());

		for (Duration p : transitions)
		{
			pointsInTime.add(epoch.add(p));
		}

		return pointsInTime;
	}

	/**
	 Gets the locations of transition points (if any).

	 @return The time distances.
	 */
	@Nonnull public final List<Duration> getSpecialTimes()
	{
		double[] pointsInSurfaceDistance = m_segment.getTransitionPoints();

		List<Duration> transitions = new ArrayList<Duration>(pointsInSurfaceDistance.length);

		for (int k = 0; k < pointsInSurfaceDistance.length; k++)
		{
			transitions.add(getProfileGeometry().getTotalTime(pointsInSurfaceDistance[k]));
		}

		// Transitions are sorted so that equal times sit next to each other; adjacent duplicates
		// are then removed, with i stepped back so the new neighbour is checked.
		Collections.sort(transitions);

		for (int i = 0; i < transitions.size() - 1; ++i)
		{
			if (transitions.get(i).equalsType(transitions.get(i + 1)))
			{
				transitions.remove(i--);
			}
		}

		return transitions;
	}
}
