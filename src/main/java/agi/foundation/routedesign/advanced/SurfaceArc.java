package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.Trig;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.numericalmethods.advanced.BrentFindRoot;
import agi.foundation.numericalmethods.advanced.BrentSolutionType;
import agi.foundation.numericalmethods.advanced.ConvergenceCriteria;
import agi.foundation.routedesign.ClosedTurnDirection;
import agi.foundation.routedesign.internal.AngularRegion;
import agi.foundation.routedesign.internal.SurfaceEllipseSegment;

import javax.annotation.Nonnull;

// Evolution of SurfaceEllipseSegment and AngularSurfaceRegion
// Computes and adjusts angles
// Necessarily pairs a particular circle in space with an arc length
// Does not make assumptions about entrance and exit angles

/**
 Represents an arc on the surface of an ellipsoid.
*/
// LESS: derive from ArcStrategyBase?
public class SurfaceArc
{
    /**
     * The underlying ellipse; start and stop parameters are angles measured on it, and every point
     * and heading is computed from it.
     */
    private SurfaceEllipseSegment m_segment;
    private Ellipsoid m_shape;

    /**
     * Kept separately from the segment because distance estimates and tangent searches use this
     * value rather than anything the segment holds.
     */
    private double m_radius;
    // LESS: remove m_turnDirection if don't need it
    @Nonnull
    private ClosedTurnDirection m_turnDirection = ClosedTurnDirection.getDefault();
    /**
     * Start and stop begin equal, so a newly built arc has zero angular span until a setter or a
     * targeting call moves one end.
     */
    private double m_startTheta;
    private double m_stopTheta;

    /**
     Initializes a new instance of the <see cref="SurfaceArc"/> class with explicit start point and heading, and calculated endpoint.

     @param surfaceShape The shape on which the arc lies.
     @param center The center of the arc.
     @param heading The heading of the arc at its start.
     @param radius The radius of the arc.
     @param turnDirection The direction of the arc starting at <paramref name="heading"/>.
    */
    public SurfaceArc(@SuppressWarnings("HidingField") Ellipsoid surfaceShape, @Nonnull Cartographic center, double heading, double radius, @Nonnull ClosedTurnDirection turnDirection)
    {
        // A radius below 1e-12 would give a degenerate circle, so construction stops before the
        // geodesic and segment are built.
        if (radius < 1e-12)
        {
            throw new IllegalStateException(Localization.getTurningRadiusZero());
        }

        ComponentLibrary.getRouteDesign().validateLicense();

        // The start heading is rotated a quarter turn toward the turn side; for RIGHT that is
        // heading + pi/2, for LEFT heading - pi/2.
        double headingOffset = Math.PI / 2;
        if (turnDirection == ClosedTurnDirection.LEFT)
        {
            headingOffset = -Math.PI / 2;
        }
        double startHeading = heading + headingOffset;

        // The geodesic runs for twice the radius from the center, so its final point lies one
        // diameter away along the offset heading.
        EllipsoidGeodesic tempEllipseGeo = new EllipsoidGeodesic(surfaceShape, center, startHeading, radius * 2);
        Cartographic end = tempEllipseGeo.getFinalPoint();

        // This overload takes the entrance heading as well, unlike the other constructor, which
        // lets the segment derive it.
        m_segment = new SurfaceEllipseSegment(surfaceShape, center, heading, end);
        // Parameter angle of arc length zero, used as both ends so the arc starts empty.
        m_startTheta = m_segment.getAngleFromArcLength(0);
        m_stopTheta = m_startTheta;

        m_shape = surfaceShape;
        m_radius = radius;
        m_turnDirection = turnDirection;
    }

    /**
     Initializes a new instance of the <see cref="SurfaceArc"/> class with explicit start and end point, and calculated heading.

     @param surfaceShape The shape on which the arc lies.
     @param center The center of the arc.
     @param radius The radius of the arc.
     @param turnDirection The direction of the arc.
    */
    public SurfaceArc(@SuppressWarnings("HidingField") Ellipsoid surfaceShape, @Nonnull Cartographic center, double radius, @Nonnull ClosedTurnDirection turnDirection)
    {
        ComponentLibrary.getRouteDesign().validateLicense();

        // Here the geodesic goes due north (heading 0) for one radius, not two, to find the point
        // that fixes the ellipse.
        EllipsoidGeodesic tempEllipseGeo = new EllipsoidGeodesic(surfaceShape, center, 0, radius);
        Cartographic end = tempEllipseGeo.getFinalPoint();

        m_segment = new SurfaceEllipseSegment(surfaceShape, center, end);
        m_startTheta = m_segment.getAngleFromArcLength(0);
        m_stopTheta = m_startTheta;

        m_shape = surfaceShape;
        m_radius = radius;
        m_turnDirection = turnDirection;
    }

    /**
     Initializes a new instance of the <see cref="SurfaceArc"/> class from another instance. Use this
     copy constructor as a convenience because the heap memory will be copied by value.

     @param existingInstance The existing instance from which to copy definition, construction and state information.
    */
    public SurfaceArc(@Nonnull SurfaceArc existingInstance)
    {
        if (existingInstance == null)
        {
            throw new ArgumentNullException("existingInstance");
        }

        m_turnDirection = existingInstance.m_turnDirection;
        m_radius = existingInstance.m_radius;
        // The segment reference is shared, not copied; this is harmless only while the segment is
        // not changed in place.
        m_segment = existingInstance.m_segment;

        // Does not change in practice
        m_shape = existingInstance.m_shape;
        m_startTheta = existingInstance.m_startTheta;
        m_stopTheta = existingInstance.m_stopTheta;
    }

    /**
     Compares the logical parts (not the reference) of another <see cref="SurfaceArc"/> with this one.

     @param other The other instance to compare to.

     @return <c>true</c> if the two instances are referencing the same circle; otherwise, <c>false</c>.
    */
    public final boolean isSameDefinition(SurfaceArc other)
    {
        // Same reference is equal without comparing fields, which also covers a null compared with
        // itself never reaching the field checks.
        if (ObjectHelper.referenceEquals(this, other))
        {
            return true;
        }

        // The segment and center are not compared; equality rests on direction, radius, shape and
        // the two parameter angles, compared exactly.
        return other != null && other.m_turnDirection == m_turnDirection && other.m_radius == m_radius &&
               other.m_shape.equals(m_shape) && other.m_startTheta == m_startTheta && other.m_stopTheta == m_stopTheta;
    }

    /**
     Gets the center of the circle underlying the arc (not covered by the arc) as a <see cref="Cartographic"/> object.

     @return A <see cref="Cartographic"/> object representing the center of the arc.
    */
    @Nonnull
    public final Cartographic getCenter()
    {
        return m_segment.getCenter();
    }

    /**
     Gets the circle's radius underlying the arc.

     @return The circle's radius underlying the arc.
    */
    public final double getRadius()
    {
        return m_radius;
    }

    /**
     Gets the <see cref="Ellipsoid"/> object used for the arc.

     @return The <see cref="Ellipsoid"/> object used for the arc.
    */
    public final Ellipsoid getSurfaceShape()
    {
        return m_shape;
    }

    /**
     Gets the <see cref="ClosedTurnDirection"/> describing which side of the heading the arc starts.

     @return A <see cref="ClosedTurnDirection"/> representing which side of the heading the arc starts.
    */
    @Nonnull
    public final ClosedTurnDirection getTurnDirection()
    {
        return m_turnDirection;
    }

    /**
     Gets the parameter for which this arc is valid.

     @return The parameter for which this arc is valid.
    */
    public double getStartParameter()
    {
        return m_startTheta;
    }

    /**
     Sets the parameter for which this arc is valid.

     @param value The parameter for which this arc is valid.
    */
    public void setStartParameter(double value)
    {
        // An angle within about 1e-8 radians of the stop angle, modulo a full turn, snaps to
        // exactly the stop value so the span is exactly zero rather than a tiny residue or nearly
        // a full circle.
        if (Trig.areAnglesEquivalent(value, m_stopTheta, 1.0539284253265964e-08))
        {
            m_startTheta = m_stopTheta;
        }
        else
        {
            m_startTheta = value;
        }
    }

    /**
     Gets the parameter for which this arc is valid.

     @return The parameter for which this arc is valid.
    */
    public double getStopParameter()
    {
        return m_stopTheta;
    }

    /**
     Sets the parameter for which this arc is valid.

     @param value The parameter for which this arc is valid.
    */
    public void setStopParameter(double value)
    {
        // Same snapping as the start setter, in the other direction, so either order of setting
        // ends yields an exact zero span.
        if (Trig.areAnglesEquivalent(m_startTheta, value, 1.0539284253265964e-08))
        {
            m_stopTheta = m_startTheta;
        }
        else
        {
            m_stopTheta = value;
        }
    }

    /**
     Returns a surface segment (<see cref="SurfaceEllipseSegment"/> or <see cref="DegenerateSurfaceSegment"/>) representing the arc.

     @param extraRevolutions The number of extra revolutions added to the arc from its start to its stop parameter.

     @return Output is the new segment, which changes to DegenerateSurfaceSegment iff distance is 0
    */
    @Nonnull
    public SurfaceSegment getSegment(double extraRevolutions)
    {
        // The extra revolutions go to the angular region, which adds them to the span from the
        // start to the stop parameter.
        SurfaceEllipseSegment newArc = m_segment.adjustAngles(new AngularRegion(m_startTheta, m_stopTheta, getTurnDirection(), extraRevolutions));

        //Updated to make sure that if a zero-length arc is created then the segment is degenerate
        if (newArc.getSurfaceDistance() == 0)
        {
            // A zero-distance arc still needs a position and heading, so a degenerate segment is
            // built at the start parameter.
            return new DegenerateSurfaceSegment(m_shape, getSurfacePointFromParameter(m_startTheta), getHeadingFromParameter(m_startTheta));
        }

        return newArc;
    }

    /**
     Estimates the surface distance of the arc.

     @return The surface distance of the arc.
    */
    public final double estimateSurfaceDistance()
    {
        // No extra turn gives the raw span; multiplying by radius treats the ellipse as a circle,
        // hence only an estimate. Example: span pi/2 at radius 1000 gives about 1571.
        return Math.abs((new AngularRegion(m_startTheta, m_stopTheta, m_turnDirection, 0)).getAngularSpan() * m_radius);
    }

    /**
     Targets to a point.

     @param connectionStrategy Strategy used to connect.
     @param point Point to go to.
     @param tangentBehavior Indicates whether the connection starts or ends at the point.

     @return Curve strategy between the arc and the point.
    */
    public final EllipsoidSurfaceCurve targetPoint(ConnectionStrategy connectionStrategy, @Nonnull Cartographic point, @Nonnull KindOfTangent tangentBehavior)
    {
        // No tangent line exists from a point inside the ellipse, so null is returned and neither
        // parameter is changed.
        if (checkIsInside(point))
        {
            return null;
        }

        double angle = getArcParameter(connectionStrategy, point, tangentBehavior);

        Cartographic surfacePoint = m_shape.cartesianToCartographic(m_segment.computeFromAngle(angle));

        // Outgoing connections leave the arc, so the tangent point becomes the stop; incoming ones
        // arrive, so it becomes the start.
        if (tangentBehavior == KindOfTangent.OUTGOING_TANGENT)
        {
            m_stopTheta = angle;
            return connectionStrategy.getSurfaceCurve(m_shape, surfacePoint, point);
        }

        m_startTheta = angle;
        return connectionStrategy.getSurfaceCurve(m_shape, point, surfacePoint);
    }

    /**
     Checks to see if a <see cref="Cartographic"/> position is inside the underlying ellipse.

     @param cartographic The position to check.

     @return <c>true</c> if the position is inside the ellipse; otherwise, <c>false</c>.
    */
    public final boolean checkIsInside(@Nonnull Cartographic cartographic)
    {
        return m_segment.checkIsInside(cartographic);
    }

    /**
     Finds the arc parameter at which a connection to the point is tangent to the arc.

     @param connectionStrategy Strategy used to connect.
     @param point Point to go to.
     @param tangentBehavior Indicates whether the connection starts or ends at the point.

     @return Returns parameter for this surface curve.

     @deprecated This method is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public final double getArcParameter(ConnectionStrategy connectionStrategy, @Nonnull Cartographic point, @Nonnull KindOfTangent tangentBehavior)
    {
        // Single-element array so the anonymous function below can read a value that may be
        // replaced before the search.
        final Cartographic[] firstPoint = new Cartographic[] { point };

        EllipsoidSurfaceCurve ellipseToPoint = connectionStrategy.getSurfaceCurve(m_shape, getCenter(), point);

        double initialHeading = connectionStrategy.getInitialHeading(ellipseToPoint);
        // A point inside the ellipse is swapped for one two radii out along the same initial
        // heading, so the tangent search has an outside target.
        if (checkIsInside(firstPoint[0]))
        {
            ellipseToPoint = connectionStrategy.getSurfaceCurve(m_shape, getCenter(), initialHeading, m_radius * 2);
            firstPoint[0] = ellipseToPoint.getFinalPoint();
        }

        BrentFindRoot rootFinder = new BrentFindRoot(
            new RealValuedScalarFunction()
            {
                @SuppressWarnings("CompareEqualsWithDelta")
                public double invoke(double theta)
                {
                    // The root is the angle where the heading of the connection at the arc point
                    // equals the arc heading there, meaning the connection is tangent.
                    Cartographic surfCartographicPosition = m_shape.cartesianToCartographic(m_segment.computeFromAngle(theta));

                    double headingTest;
                    if (tangentBehavior == KindOfTangent.OUTGOING_TANGENT)
                    {
                        headingTest = connectionStrategy.getInitialHeading(m_shape, surfCartographicPosition, firstPoint[0]);
                    }
                    else
                    {
                        headingTest = connectionStrategy.getFinalHeading(m_shape, firstPoint[0], surfCartographicPosition);
                    }

                    double headingExpect = getHeadingFromParameter(theta);
                    double deltaHeading = Trig.getSmallSpan(headingTest, headingExpect);
                    // Wrapped into -pi..pi so the function changes sign across the root instead of
                    // jumping by a full turn.
                    return Trig.negativePiToPi(deltaHeading);
                }
            }, 1e-12, 1e-12, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);

        double minBound;
        double maxBound;
        // Right outgoing and left incoming search the half circle before the heading to the
        // center; the other two cases search the half after.
        if (m_turnDirection == ClosedTurnDirection.RIGHT && tangentBehavior == KindOfTangent.OUTGOING_TANGENT ||
            m_turnDirection == ClosedTurnDirection.LEFT && tangentBehavior == KindOfTangent.INCOMING_TANGENT)
        {
            minBound = initialHeading - Math.PI;
            maxBound = initialHeading;
        }
        else
        {
            minBound = initialHeading;
            maxBound = initialHeading + Math.PI;
        }

        // If the first half turn does not bracket a sign change, windows shifted by pi either way
        // are tried; if none brackets, the search runs with the solver's default bracket.
        if (rootFinder.checkInitialBracketingPoints(minBound, maxBound))
        {
            rootFinder.setInitialBracketingPoints(minBound, maxBound);
        }
        else if (rootFinder.checkInitialBracketingPoints(minBound - Math.PI, maxBound - Math.PI))
        {
            rootFinder.setInitialBracketingPoints(minBound - Math.PI, maxBound - Math.PI);
        }
        else if (rootFinder.checkInitialBracketingPoints(minBound + Math.PI, maxBound + Math.PI))
        {
            rootFinder.setInitialBracketingPoints(minBound + Math.PI, maxBound + Math.PI);
        }

        // At most 20 iterations; the result is returned even when the search did not converge.
        rootFinder.findRoot(20);

        return rootFinder.getRoot();
    }

    /**
     Configures a connection to the requested point from the arc of the specified size.

     @param connection Connection to be configured
     @param tangentBehavior Indicates whether the connection starts or ends at the point.

     @return The heading of the configured connection where it meets the arc, or positive infinity if the connection is invalid.
    */
    @SuppressWarnings({ "CompareEqualsWithDelta", "NumericEquality" })
    public final double configureConnection(final ConfigurableConnection connection, @Nonnull final KindOfTangent tangentBehavior)
    {
        // PERF: review fancy use of closures here. consider storing non-local state in locals for speed

        BrentFindRoot rootFinder;
        double initHeading;

        if (tangentBehavior == KindOfTangent.OUTGOING_TANGENT)
        {
            // A target inside the ellipse cannot be reached by a tangent, so the connection is
            // marked invalid and infinity signals failure.
            if (checkIsInside(connection.getFinalPoint()))
            {
                connection.setIsValid(false);
                return Double.POSITIVE_INFINITY;
            }

            // Anchoring one end at the center first gives the heading toward the point, around
            // which the search window is built.
            connection.setStart(getCenter());

            initHeading = connection.getInitialHeading();
        }
        else
        {
            if (checkIsInside(connection.getInitialPoint()))
            {
                connection.setIsValid(false);
                return Double.POSITIVE_INFINITY;
            }

            connection.setStop(getCenter());
            initHeading = connection.getFinalHeading();
        }

        rootFinder = new BrentFindRoot(new RealValuedScalarFunction()
        {
            public double invoke(double theta)
            {
                double headingTest;

                Cartographic surfCartographicPosition = m_shape.cartesianToCartographic(m_segment.computeFromAngle(theta));

                if (tangentBehavior == KindOfTangent.OUTGOING_TANGENT)
                {
                    // Each evaluation moves the connection endpoint onto the arc, so the
                    // connection is left in a changed state after the search and is set again
                    // below.
                    connection.setPoints(surfCartographicPosition, connection.getFinalPoint());
                    headingTest = connection.getInitialHeading();
                }
                else
                {
                    connection.setPoints(connection.getInitialPoint(), surfCartographicPosition);
                    headingTest = connection.getFinalHeading();
                }

                double headingExpect = getHeadingFromParameter(theta);
                return Trig.getSmallSpan(headingTest, headingExpect);
            }
        }, 1E-12, 1E-12, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);

        double minBound;
        double maxBound;

        // Unlike the point search, the window side here depends only on turn direction, not on
        // tangent behavior.
        if (m_turnDirection == ClosedTurnDirection.RIGHT)
        {
            minBound = initHeading - Math.PI;
            maxBound = initHeading;
        }
        else
        {
            minBound = initHeading;
            maxBound = initHeading + Math.PI;
        }

        // try to bracket
        if (rootFinder.checkInitialBracketingPoints(minBound, maxBound))
        {
            rootFinder.setInitialBracketingPoints(minBound, maxBound);
        }
        else if (rootFinder.checkInitialBracketingPoints(minBound - Math.PI / 2, minBound))
        {
            rootFinder.setInitialBracketingPoints(minBound - Math.PI / 2, minBound);
        }
        else if (rootFinder.checkInitialBracketingPoints(minBound + Math.PI / 2, maxBound + Math.PI / 2))
        {
            rootFinder.setInitialBracketingPoints(minBound + Math.PI / 2, maxBound + Math.PI / 2);
        }
        else
        {
            // With no bracket found the connection is declared invalid instead of guessing an
            // interval.
            connection.setIsValid(false);
            return Double.POSITIVE_INFINITY;
        }

        if (!rootFinder.findRoot(20))
        {
            connection.setIsValid(false);
            return Double.POSITIVE_INFINITY;
        }
        else if (tangentBehavior == KindOfTangent.OUTGOING_TANGENT)
        {
            m_stopTheta = rootFinder.getRoot();

            Cartographic surfPoint = m_shape.cartesianToCartographic(m_segment.computeFromAngle(m_stopTheta));
            connection.setIsValid(true);

            // The connection is reset with the final root, since the last evaluation in the search
            // may have been at another angle.
            connection.setPoints(surfPoint, connection.getFinalPoint());
            return connection.getInitialHeading();
        }
        else
        {
            m_startTheta = rootFinder.getRoot();

            Cartographic surfPoint = m_shape.cartesianToCartographic(m_segment.computeFromAngle(m_startTheta));
            connection.setIsValid(true);

            connection.setPoints(connection.getInitialPoint(), surfPoint);
            return connection.getFinalHeading();
        }
    }

    @Nonnull
    public final Cartographic getSurfacePointFromParameter(double theta)
    {
        return m_shape.cartesianToCartographic(m_segment.computeFromAngle(theta));
    }

    /**
     * For LEFT turns the heading is flipped by pi so it follows the direction of travel rather
     * than the segment's own sense.
     */
    public final double getHeadingFromParameter(double theta)
    {
        double headingTest = m_segment.getHeadingFromAngle(theta);

        // headings track with direction of travel
        if (m_turnDirection == ClosedTurnDirection.LEFT)
        {
            headingTest += Math.PI;
        }

        return headingTest;
    }
}
