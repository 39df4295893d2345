/*
 * Defines a path along an ellipsoid surface, measured by surface distance from 0 to a stored
 * total, with subclasses supplying position, heading and transition points. End points and end
 * headings come from evaluating the abstract traversal and heading methods at 0 and at the total
 * distance. Equality and hashing combine the shape and distance with a subclass check. A wrapper
 * that forwards to the segment lets it be used as an EllipsoidSurfaceCurve, including a sampled
 * latitude and longitude extent.
 */
package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.Motion1;
import agi.foundation.Trig;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

public abstract class SurfaceSegment extends DefinitionalObject
{
  protected SurfaceSegment()
  {
    // The two value constructors chain here through this(), so the route design license is
    // validated whenever a segment is built with them.
    ComponentLibrary.getRouteDesign().validateLicense();
  }

  private Ellipsoid m_surfaceShape;

  private double m_surfaceDistance;

  protected SurfaceSegment(Ellipsoid surfaceShape, double surfaceDistance)
  {
    this();
    m_surfaceShape = surfaceShape;
    m_surfaceDistance = surfaceDistance;
  }

  protected SurfaceSegment(@Nonnull SurfaceSegment copyFrom)
  {
    this();
    m_surfaceShape = copyFrom.m_surfaceShape;
    m_surfaceDistance = copyFrom.m_surfaceDistance;
  }

  protected SurfaceSegment(@Nonnull SurfaceSegment copyFrom, @Nonnull CopyContext copyContext)
  {
    super(copyFrom, copyContext);
    m_surfaceDistance = copyFrom.m_surfaceDistance;
    // The shape goes through the copy context so a deep copy can substitute its own copy of the
    // ellipsoid; the distance is a plain value and is copied directly.
    m_surfaceShape = copyContext.updateReference(copyFrom.m_surfaceShape);
  }

  /**
   * Rejects anything that is not a segment, then compares distance and shape before handing off to
   * the abstract overload, so subclasses only need to compare their own fields.
   */
  protected final boolean checkForSameDefinition(DefinitionalObject other)
  {
    SurfaceSegment surfaceSegment = (other instanceof SurfaceSegment) ? (SurfaceSegment)other : null;
    return surfaceSegment != null &&
      areSameDefinition(m_surfaceDistance, surfaceSegment.m_surfaceDistance) &&
      areSameDefinition(m_surfaceShape, surfaceSegment.m_surfaceShape) &&
      checkForSameDefinition(surfaceSegment);
  }

  protected abstract boolean checkForSameDefinition(SurfaceSegment other);

  @Override
  protected int computeCurrentDefinitionHashCode()
  {
    return HashCode.combine(
      9087,
      super.computeCurrentDefinitionHashCode(),
      getDefinitionHashCode(m_surfaceDistance),
      DefinitionalObject.getDefinitionHashCode(m_surfaceShape));
  }

  public final boolean isSameDefinition(SurfaceSegment other)
  {
    return super.isSameDefinition(other);
  }

  @Nonnull
  public Cartesian traverseFixed(double surfaceDistance)
  {
    Cartographic point = traverseSurface(surfaceDistance);
    // Only longitude and latitude are passed, so the result lies on the ellipsoid surface whatever
    // height traverseSurface reports.
    return m_surfaceShape.cartographicToCartesian(point.getLongitude(), point.getLatitude());
  }

  @Nonnull
  public abstract Cartographic traverseSurface(double surfaceDistance);

  public double getHeading(double surfaceDistance)
  {
    // Wraps the distance as a Motion1 with no derivatives, asks for 0 derivatives and returns just
    // the value.
    return getHeading(new Motion1<Double>(new Double[] { Double.valueOf(surfaceDistance) }), 0).getValue();
  }

  @Nonnull
  public abstract Motion1<Double> getHeading(@Nonnull Motion1<Double> surfaceDistance, int derivatives);

  public final Ellipsoid getSurfaceShape()
  {
    return m_surfaceShape;
  }

  protected final void setSurfaceShape(Ellipsoid value)
  {
    // The shape is part of the definition compared and hashed above, so the frozen check runs
    // before the write.
    throwIfFrozen();
    m_surfaceShape = value;
  }

  public final double getSurfaceDistance()
  {
    return m_surfaceDistance;
  }

  protected final void setSurfaceDistance(double value)
  {
    throwIfFrozen();
    m_surfaceDistance = value;
  }

  public abstract double[] getTransitionPoints();

  @Nonnull
  public Cartographic getInitialSurfacePoint()
  {
    return traverseSurface(0.0);
  }

  @Nonnull
  public Cartographic getFinalSurfacePoint()
  {
    return traverseSurface(m_surfaceDistance);
  }

  public double getInitialHeading()
  {
    return getHeading(0.0);
  }

  public double getFinalHeading()
  {
    return getHeading(m_surfaceDistance);
  }

  public EllipsoidSurfaceCurve createSurfaceCurve()
  {
    return new RouteSurfaceCurve(this);
  }

  /**
   * Samples the segment every 10 surface-distance units from 0 and tracks the latitude and
   * longitude bounds. The final point is always sampled; for example, with a distance of 25 the
   * samples are at 0, 10, 20 and 25.
   */
  protected CartographicExtent computeCartographicExtent()
  {
    // Smaller steps catch more of the extremes that fall between samples, at the cost of more
    // traverseSurface calls.
    final double stepSize = 10.0; //Length of interpolation intervals.

    // The bounds start inverted so that the first sample replaces all four.
    double south = Math.PI / 2.0;
    double north = -Math.PI / 2.0;
    double west = Math.PI;
    double east = -Math.PI;
    // Across the antimeridian the west bound is the least non-negative longitude and the east
    // bound the greatest negative one.
    double westOfWrap = Math.PI;
    double eastOfWrap = -Math.PI;

    double previousLongitude = 0.0;
    boolean wraps = false;
    double distance = 0.0;

    while (distance <= m_surfaceDistance)
    {
      Cartographic point = traverseSurface(distance);

      double longitude = Trig.negativePiToPi(point.getLongitude());
      double latitude = point.getLatitude();
      // The step is taken before the bounds are updated. Once the last point has been read, the
      // step goes past the total so the loop ends; with a total of 0, only the point at 0 is
      // sampled.
      distance = (distance < m_surfaceDistance) ? Math.min(distance + stepSize, m_surfaceDistance) : distance + stepSize;

      if (longitude < west) west = longitude;
      if (longitude > east) east = longitude;
      if (latitude < south) south = latitude;
      if (latitude > north) north = latitude;
      if (longitude >= 0.0 && longitude < westOfWrap) westOfWrap = longitude;
      if (longitude < 0.0 && longitude > eastOfWrap) eastOfWrap = longitude;

      // A jump of more than pi between consecutive samples means the path crossed the
      // antimeridian, for example going from 3.1 to -3.1.
      if (Math.abs(longitude - previousLongitude) > Math.PI) wraps = true;
      previousLongitude = longitude;
    }

    // When wrapping is detected, the extent spans the antimeridian.
    if (wraps)
      return new CartographicExtent(westOfWrap, south, eastOfWrap, north);

    return new CartographicExtent(west, south, east, north);
  }

  /**
   * Holds the segment by reference, so the curve follows any later change to that segment.
   */
  private static class RouteSurfaceCurve extends agi.foundation.geometry.shapes.EllipsoidSurfaceCurve
  {
    public RouteSurfaceCurve(SurfaceSegment segment)
    {
      m_segment = segment;
    }

    private SurfaceSegment m_segment;

    @Override
    public Ellipsoid getEllipsoid()
    {
      return m_segment.getSurfaceShape();
    }

    @Nonnull
    @Override
    public Cartographic getInitialPoint()
    {
      return m_segment.getInitialSurfacePoint();
    }

    @Nonnull
    @Override
    public Cartographic getFinalPoint()
    {
      return m_segment.getFinalSurfacePoint();
    }

    @Override
    public double getSurfaceDistance()
    {
      return m_segment.getSurfaceDistance();
    }

    @Nonnull
    @Override
    public Cartographic interpolateUsingFraction(double fraction)
    {
      // The fraction scales the total distance: 0.5 on a 200-unit segment reads the point at 100.
      return m_segment.traverseSurface(fraction * m_segment.getSurfaceDistance());
    }

    @Nonnull
    @Override
    public Cartographic interpolateUsingSurfaceDistance(double surfaceDistance)
    {
      return m_segment.traverseSurface(surfaceDistance);
    }

    @Override
    public CartographicExtent computeCartographicExtent()
    {
      return m_segment.computeCartographicExtent();
    }
  }
}
