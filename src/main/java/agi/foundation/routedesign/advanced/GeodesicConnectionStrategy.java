package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;

import javax.annotation.Nonnull;

/**
 * A strategy that uses an {@link EllipsoidGeodesic} as a surface curve.
 * <p>
 * This class can only be used for routes initially defined on an Earth ellipsoid.
 * Therefore, it can only be used for routes with Earth coordinate systems or
 * one where a height model is specified.
 */
public class GeodesicConnectionStrategy extends ConnectionStrategy
{
    /**
     * Initializes a new instance of the <see cref="GeodesicConnectionStrategy"/> class.
     * @param initialShape The initial shape.
     */
    public GeodesicConnectionStrategy(Ellipsoid initialShape)
    {
        // Both end points start as default Cartographic values. Only the shape carries over when
        // setPoints, setStart, setStop or setSurfaceCurve later set real ends.
        this(new EllipsoidGeodesic(initialShape, new Cartographic(), new Cartographic()));
    }

    /**
     * Initializes a new instance of the <see cref="GeodesicConnectionStrategy"/> class.
     * @param surfaceShape The Earth Ellipsoid.
     * @param start The initial point.
     * @param stop The final point.
     */
    public GeodesicConnectionStrategy(Ellipsoid surfaceShape, @Nonnull Cartographic start, @Nonnull Cartographic stop)
    {
        this(new EllipsoidGeodesic(surfaceShape, start, stop));
    }

    /**
     * Initializes a new instance of the <see cref="GeodesicConnectionStrategy"/> class.
     * @param geodesic The geodesic.
     */
    public GeodesicConnectionStrategy(EllipsoidGeodesic geodesic)
    {
        // The strategy holds the given geodesic itself and later replaces it rather than changing
        // it.
        m_line = geodesic;
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.setPoints
     */
    @Override
    public void setPoints(@Nonnull Cartographic start, @Nonnull Cartographic stop)
    {
        // Geodesics are rebuilt, never mutated. The ellipsoid always carries over from the current
        // line.
        m_line = new EllipsoidGeodesic(m_line.getEllipsoid(), start, stop);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.setStart
     */
    @Override
    public void setStart(@Nonnull Cartographic start)
    {
        // The current final point is kept.
        m_line = new EllipsoidGeodesic(m_line.getEllipsoid(), start, m_line.getFinalPoint());
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.setStop
     */
    @Override
    public void setStop(@Nonnull Cartographic stop)
    {
        // The current initial point is kept.
        m_line = new EllipsoidGeodesic(m_line.getEllipsoid(), m_line.getInitialPoint(), stop);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getInitialHeading
     */
    @Override
    public double getInitialHeading()
    {
        return m_line.getInitialHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getFinalHeading
     */
    @Override
    public double getFinalHeading()
    {
        return m_line.getFinalHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getDistance
     */
    @Override
    public double getDistance()
    {
        return m_line.getSurfaceDistance();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getSurfaceSegment
     */
    @Override
    public SurfaceSegment getSurfaceSegment()
    {
        // Each call wraps the current line in a new segment. Because setters replace m_line,
        // segments returned earlier keep their old end points.
        return new SurfaceCurveSegment(m_line);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getHeading
     */
    @Override
    public double getHeading(double surfaceDistance)
    {
        // The distance is first mapped to a point on the line, and the heading is taken at that
        // point.
        return m_line.heading(m_line.interpolateUsingSurfaceDistance(surfaceDistance));
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getSurfacePoint
     */
    @Override
    @Nonnull
    public Cartographic getSurfacePoint(double surfaceDistance)
    {
        return m_line.interpolateUsingSurfaceDistance(surfaceDistance);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getInitialPoint
     */
    @Override
    @Nonnull
    public Cartographic getInitialPoint()
    {
        return m_line.getInitialPoint();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getFinalPoint
     */
    @Override
    @Nonnull
    public Cartographic getFinalPoint()
    {
        return m_line.getFinalPoint();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getSurfaceShape
     */
    @Override
    public Ellipsoid getSurfaceShape()
    {
        return m_line.getEllipsoid();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getSurfaceCurve
     */
    @Override
    public EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid ellipsoid, @Nonnull Cartographic start, @Nonnull Cartographic stop)
    {
        // These overloads build a new geodesic from their arguments and never touch m_line.
        return new EllipsoidGeodesic(ellipsoid, start, stop);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getSurfaceCurve
     */
    @Override
    public EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid ellipsoid, @Nonnull Cartographic start, double heading, double distance)
    {
        return new EllipsoidGeodesic(ellipsoid, start, heading, distance);
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getInitialHeading
     */
    @Override
    public double getInitialHeading(Ellipsoid ellipsoid, @Nonnull Cartographic start, @Nonnull Cartographic stop)
    {
        return new EllipsoidGeodesic(ellipsoid, start, stop).getInitialHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getFinalHeading
     */
    @Override
    public double getFinalHeading(Ellipsoid ellipsoid, @Nonnull Cartographic start, @Nonnull Cartographic stop)
    {
        return new EllipsoidGeodesic(ellipsoid, start, stop).getFinalHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getFinalHeading
     */
    @Override
    public double getFinalHeading(Ellipsoid ellipsoid, @Nonnull Cartographic start, double initialHeading, double distance)
    {
        return new EllipsoidGeodesic(ellipsoid, start, initialHeading, distance).getFinalHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getInitialHeading
     */
    @Override
    public double getInitialHeading(EllipsoidSurfaceCurve surfaceCurve)
    {
        // Only geodesics are accepted. Any other curve type throws IllegalStateException, and a
        // null curve fails at getClass.
        EllipsoidGeodesic geodesic = (surfaceCurve instanceof EllipsoidGeodesic) ? (EllipsoidGeodesic)surfaceCurve : null;

        if (geodesic == null)
        {
            throw new IllegalStateException(Localization.connectionStrategyInvalidType(EllipsoidGeodesic.class, surfaceCurve.getClass()));
        }

        return geodesic.getInitialHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.getFinalHeading
     */
    @Override
    public double getFinalHeading(EllipsoidSurfaceCurve surfaceCurve)
    {
        EllipsoidGeodesic geodesic = (surfaceCurve instanceof EllipsoidGeodesic) ? (EllipsoidGeodesic)surfaceCurve : null;

        if (geodesic == null)
        {
            throw new IllegalStateException(Localization.connectionStrategyInvalidType(EllipsoidGeodesic.class, surfaceCurve.getClass()));
        }

        return geodesic.getFinalHeading();
    }

    /* (non-Javadoc)
     * @see ConnectionStrategy.setSurfaceCurve
     */
    @Override
    public void setSurfaceCurve(EllipsoidSurfaceCurve surfaceCurve)
    {
        // A geodesic is stored as is. Any other curve gives only its end points, and the current
        // line's ellipsoid is kept rather than the curve's.
        EllipsoidGeodesic surfaceCurveAsEllipsoidGeodesic = (surfaceCurve instanceof EllipsoidGeodesic) ? (EllipsoidGeodesic)surfaceCurve : null;

        if (surfaceCurveAsEllipsoidGeodesic != null)
        {
            m_line = surfaceCurveAsEllipsoidGeodesic;
        }
        else
        {
            setPoints(surfaceCurve.getInitialPoint(), surfaceCurve.getFinalPoint());
        }
    }

    private EllipsoidGeodesic m_line;
}
