package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;

import javax.annotation.Nonnull;

/**
 * Connection strategy for use with rhumb lines.
 */
public class RhumbLineConnectionStrategy
	extends ConnectionStrategy
{
	/**
	 * Initializes a new instance of the RhumbLineConnectionStrategy class.
	 * 
	 * @param shape
	 *     The shape of the connection curve.
	 */
	public RhumbLineConnectionStrategy(Ellipsoid shape)
	{
		// Both end points start as default Cartographic values. Call setPoints or setSurfaceCurve
		// before using the line.
		this(new EllipsoidRhumbLine(shape, new Cartographic(), new Cartographic()));
	}

	/**
	 * Initializes a new instance of the RhumbLineConnectionStrategy class.
	 * 
	 * @param shape
	 *     The shape of the connection curve.
	 * 
	 * @param initialPoint
	 *     The first point of the curve, represented as a <see cref="Cartographic"/>.
	 * 
	 * @param finalPoint
	 *     The second point of the curve, represented as a <see cref="Cartographic"/>.
	 */
	public RhumbLineConnectionStrategy(Ellipsoid shape, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint)
	{
		this(new EllipsoidRhumbLine(shape, initialPoint, finalPoint));
	}

	/**
	 * Initializes a new instance of the RhumbLineConnectionStrategy class.
	 * 
	 * @param rhumbLine
	 *     The rhumb line on the surface of an <see cref="Ellipsoid"/>.
	 */
	public RhumbLineConnectionStrategy(EllipsoidRhumbLine rhumbLine)
	{
		m_line = rhumbLine;
	}

	/**
	 * Sets the initial and final connection points.
	 * 
	 * @param initialPoint First connection point.
	 * @param finalPoint   Second connection point.
	 */
	@Override
	public void setPoints(@Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint)
	{
		// The ellipsoid is kept while the line is rebuilt from new points, so headings and
		// distance are recomputed.
		m_line = new EllipsoidRhumbLine(m_line.getEllipsoid(), initialPoint, finalPoint);
	}

	/**
	 * Sets the initial connection point.
	 * 
	 * @param initialPoint A coordinate or body-fixed Cartesian position.
	 */
	@Override
	public void setStart(@Nonnull Cartographic initialPoint)
	{
		// Only the start point changes. The final point comes from the current line.
		m_line = new EllipsoidRhumbLine(m_line.getEllipsoid(), initialPoint, m_line.getFinalPoint());
	}

	/**
	 * Sets the final connection point.
	 * 
	 * @param finalPoint A coordinate or body-fixed Cartesian position.
	 */
	@Override
	public void setStop(@Nonnull Cartographic finalPoint)
	{
		// Only the end point changes. The initial point comes from the current line.
		m_line = new EllipsoidRhumbLine(m_line.getEllipsoid(), m_line.getInitialPoint(), finalPoint);
	}

	/**
	 * Gets the heading at the first point of the curve.
	 * 
	 * @return The initial heading of the curve, in radians.
	 */
	@Override
	public double getInitialHeading()
	{
		// A rhumb line keeps one heading throughout, so the initial heading, the final heading and
		// the heading at any distance are all this value.
		return m_line.getHeading();
	}

	/**
	 * Gets the heading at the second point of the curve.
	 * 
	 * @return The final heading of the curve, in radians.
	 */
	@Override
	public double getFinalHeading()
	{
		return m_line.getHeading();
	}

	/**
	 * Gets the distance between the two points of the curve.
	 * 
	 * @return The surface distance of the curve.
	 */
	@Override
	public double getDistance()
	{
		return m_line.getSurfaceDistance();
	}

	/**
	 * Gets the curve as a surface segment.
	 * 
	 * @return The surface segment.
	 */
	@Override
	public SurfaceSegment getSurfaceSegment()
	{
		return new SurfaceCurveSegment(m_line);
	}

	/**
	 * Gets the heading at a specified distance along the curve.
	 * 
	 * @param distance A surface distance along the curve in meters.
	 * 
	 * @return The heading at the specified surface distance.
	 */
	@Override
	public double getHeading(double distance)
	{
		// The distance is ignored because the heading is the same everywhere on the line.
		return m_line.getHeading();
	}

	/**
	 * Gets the point at a specified distance along the curve.
	 * 
	 * @param distance A surface distance along the curve in m.
	 * 
	 * @return The surface point at the specified surface distance.
	 */
	@Nonnull
	@Override
	public Cartographic getSurfacePoint(double distance)
	{
		// The distance is measured along the surface from the initial point, in meters.
		return m_line.interpolateUsingSurfaceDistance(distance);
	}

	/**
	 * Gets the first point that defines the curve.
	 * 
	 * @return The start point of the curve.
	 */
	@Nonnull
	@Override
	public Cartographic getInitialPoint()
	{
		return m_line.getInitialPoint();
	}

	/**
	 * Gets the second point that defines the curve.
	 * 
	 * @return The end point of the curve.
	 */
	@Nonnull
	@Override
	public Cartographic getFinalPoint()
	{
		return m_line.getFinalPoint();
	}

	/**
	 * Gets the ellipsoidal surface shape the curve is defined on.
	 * 
	 * @return The ellipsoidal surface shape the curve is defined on.
	 */
	@Override
	public Ellipsoid getSurfaceShape()
	{
		return m_line.getEllipsoid();
	}

	/**
	 * Creates a new surface curve for the connection strategy.
	 * 
	 * @param shape             The shape of the connection curve.
	 * @param initialPoint      The first point of the curve, represented as a cartographic point.
	 * @param finalPoint        The second point of the curve, represented as a cartographic point.
	 * 
	 * @return A new surface curve.
	 */
	@Override
	public EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid shape, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint)
	{
		// This builds a separate curve on the given shape and leaves m_line untouched.
		return new EllipsoidRhumbLine(shape, initialPoint, finalPoint);
	}

	/**
	 * Creates a new surface curve for the connection strategy.
	 * 
	 * @param shape                    The shape of the connection curve.
	 * @param initialPoint             The first point of the curve, represented as a cartographic point.
	 * @param initialSurfaceHeading    The initial heading of the curve on the shape surface, in radians.
	 * @param surfaceDistance          The length of the curve on the surface of the shape, in meters.
	 * 
	 * @return
	 *     A new surface curve.
	 */
	@Override
	public EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid shape, @Nonnull Cartographic initialPoint, double initialSurfaceHeading, double surfaceDistance)
	{
		return new EllipsoidRhumbLine(shape, initialPoint, initialSurfaceHeading, surfaceDistance);
	}

	/**
	 * Gets the initial heading of a curve formed by the strategy, without constructing the curve.
	 * 
	 * @param shape        The shape of the connection curve.
	 * @param initialPoint The first point of the curve, represented as a cartographic point.
	 * @param finalPoint   The second point of the curve, represented as a cartographic point.
	 * 
	 * @return The initial heading of the curve, in radians.
	 */
	@Override
	public double getInitialHeading(Ellipsoid shape, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint)
	{
		// Builds a temporary line only to read its single constant heading.
		return new EllipsoidRhumbLine(shape, initialPoint, finalPoint).getHeading();
	}

	/**
	 * Gets the final heading of a curve formed by the strategy, without constructing the curve.
	 * 
	 * @param shape        The shape of the connection curve.
	 * @param initialPoint The first point of the curve, represented as a cartographic point.
	 * @param finalPoint   The second point of the curve, represented as a cartographic point.
	 * 
	 * @return The final heading of the curve, in radians.
	 */
	@Override
	public double getFinalHeading(Ellipsoid shape, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint)
	{
		return new EllipsoidRhumbLine(shape, initialPoint, finalPoint).getHeading();
	}

	/**
	 * Gets the final heading of a curve formed by the strategy, without constructing the curve.
	 * 
	 * @param shape               The shape of the connection curve.
	 * @param initialPoint        The first point of the curve, represented as a cartographic point.
	 * @param initialSurfaceHeading   The initial heading of the curve on the shape surface, in radians.
	 * @param surfaceDistance     The distance between the two points along the surface curve.
	 * 
	 * @return The final heading of the curve, in radians.
	 */
	@Override
	public double getFinalHeading(Ellipsoid shape, @Nonnull Cartographic initialPoint, double initialSurfaceHeading, double surfaceDistance)
	{
		// A rhumb line never changes heading, so the final heading equals the initial one and
		// nothing needs computing.
		return initialSurfaceHeading;
	}

	/**
	 * Gets the initial heading of the Curve, without constructing the curve internally.
	 * 
	 * @param shapeConnectionCurve The connection curve to get the heading of.
	 * 
	 * @return The initial heading of the curve, in radians.
	 */
	@Override
	public double getInitialHeading(EllipsoidSurfaceCurve shapeConnectionCurve)
	{
		// Only rhumb lines are accepted. Any other curve type throws, and a null curve throws a
		// NullPointerException from getClass.
		EllipsoidRhumbLine rhumbLine = shapeConnectionCurve instanceof EllipsoidRhumbLine ? (EllipsoidRhumbLine)shapeConnectionCurve : null;
		if (rhumbLine == null)
		{
			throw new IllegalStateException(Localization.connectionStrategyInvalidType(EllipsoidRhumbLine.class, shapeConnectionCurve.getClass()));
		}

		return rhumbLine.getHeading();
	}

	/**
	 * Gets the final heading of the Curve, without constructing the curve internally.
	 * 
	 * @param shapeConnectionCurve The connection curve to get the heading of.
	 * 
	 * @return The final heading of the curve, in radians.
	 */
	@Override
	public double getFinalHeading(EllipsoidSurfaceCurve shapeConnectionCurve)
	{
		// Same value as the initial heading, because the heading is constant, and the same type
		// check applies.
		return this.getInitialHeading(shapeConnectionCurve);
	}

	/**
	 * Sets a new surface curve for the connection strategy.
	 * 
	 * @param shapeConnectionCurve The shape of the connection curve.
	 */
	@Override
	public void setSurfaceCurve(EllipsoidSurfaceCurve shapeConnectionCurve)
	{
		EllipsoidRhumbLine rhumbLine = shapeConnectionCurve instanceof EllipsoidRhumbLine ? (EllipsoidRhumbLine)shapeConnectionCurve : null;
		// A rhumb line is stored as it is. Any other curve is rebuilt as a rhumb line between the
		// same end points on the current ellipsoid.
		if (rhumbLine != null)
		{
			m_line = rhumbLine;
		}
		else
		{
			this.setPoints(shapeConnectionCurve.getInitialPoint(), shapeConnectionCurve.getFinalPoint());
		}
	}

	/**
	 * The rhumb line being used for the connection.
	 */
	private EllipsoidRhumbLine m_line;
}
