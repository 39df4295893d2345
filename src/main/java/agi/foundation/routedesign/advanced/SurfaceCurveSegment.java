package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.routedesign.internal.FiniteDifference;
import agi.foundation.routedesign.internal.RouteUtilities;

import javax.annotation.Nonnull;

/**
 This is a basic segment that uses an <see cref="EllipsoidSurfaceCurve"/> as a strategy between the initial and final surface points.
*/
public class SurfaceCurveSegment extends SurfaceSegment
{
    /**
     * The curve alone defines geometry; a geodesic or rhumb line gives exact headings, while other
     * curves fall back to differencing.
     */
    private EllipsoidSurfaceCurve m_curve;
    /**
     * Step used for the fourth-order finite differences; it depends on the curve length and is
     * fixed at construction.
     */
    private double m_delta;

    /**
     Initializes a new instance of the <see cref="SurfaceCurveSegment"/> class.

     @param surfaceCurve The curve strategy for the segment.
    */
    public SurfaceCurveSegment(EllipsoidSurfaceCurve surfaceCurve)
    {
        super(surfaceCurve.getEllipsoid(), surfaceCurve.getSurfaceDistance());
        m_curve = surfaceCurve;

        //set delta
        m_delta = FiniteDifference.checkDeltaForFourthOrder(.1, 0, m_curve.getSurfaceDistance());

        // A step below 1e-9 would make differencing meaningless, so such curves are rejected at
        // construction.
        if (m_delta < 1e-9)
        {
            //weird ellipsoid or something...you should not be here
            throw new IllegalStateException(Localization.getArcLengthInvalid());
        }
    }

    /**
     Initializes a new instance of the <see cref="SurfaceCurveSegment"/> class from another instance. Use this
     copy constructor as a convenience because the heap memory will be copied by value.

     @param existingInstance The existing instance from which to copy definition, construction and state information.
     @param context The object used to help the object copy itself.
    */
    protected SurfaceCurveSegment(@Nonnull SurfaceCurveSegment existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_delta = existingInstance.m_delta;
        // The curve goes through the copy context so shared curves stay shared, or get copied,
        // consistently across one copy operation.
        m_curve = context.updateReference(existingInstance.m_curve);
    }

    /**
     Creates a new instance of this <see cref="SurfaceCurveSegment"/> copies the contents into the new instance.

     @param context The object used to help the object copy itself.

     @return A new instance of this <see cref="SurfaceCurveSegment"/>.
    */
    public Object clone(CopyContext context)
    {
        return new SurfaceCurveSegment(this, context);
    }

    /**
     Indicates whether the logical parts (not the reference) of another <see cref="SurfaceCurveSegment"/> is the same as this one.

     @param other An instance to compare with this object.

     @return <c>true</c> if the logical parts of the <see cref="SurfaceCurveSegment"/> is the same as this one; otherwise, <c>false</c>.
    */
    @Override
    protected final boolean checkForSameDefinition(SurfaceSegment other)
    {
        // Any other segment type gives null here and so compares unequal.
        SurfaceCurveSegment typedOther = other instanceof SurfaceCurveSegment ? (SurfaceCurveSegment)other : null;

        return typedOther != null &&
               areSameDefinition(m_delta, typedOther.m_delta) &&
               areSameDefinition(m_curve, typedOther.m_curve) &&
               checkForSameDefinition(typedOther);
    }

    /**
     Checks for the same definition.

     @param other The other segment.

     @return True if the other segment is defined the same as this segment.
    */
    protected boolean checkForSameDefinition(SurfaceCurveSegment other)
    {
        // Exact class check stops a subclass from counting as equal to a plain segment; subclasses
        // override this to add their own fields.
        return other != null && other.getClass() == SurfaceCurveSegment.class;
    }

    /**
     Computes the hash code.

     @return The new hashcode.
    */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        final int HASH_SEED = 68731;
        // Must cover the same fields as the definition comparison, delta and curve, so equal
        // definitions hash alike.
        return HashCode.combine(HASH_SEED,
                                super.computeCurrentDefinitionHashCode(),
                                getDefinitionHashCode(m_delta),
                                DefinitionalObject.getDefinitionHashCode(m_curve));
    }

    /**
     Traverses to distance using surface distance starting from this segment's origin.
     Use <see cref="getSurfaceDistance"/> to get the distance of this segment.

     @param distance The distance along the ellipse.

     @return The <see cref="Cartesian"/> ECEF position relative to this segment.
    */
    @Nonnull
    @Override
    public Cartesian traverseFixed(double distance)
    {
        return m_curve.getEllipsoid().cartographicToCartesian(m_curve.interpolateUsingSurfaceDistance(distance));
    }

    /**
     Gets the heading relative to this surface segment's origin.

     @param surfaceDistance Distance along this surface segment's curve.

     @return Heading at the given point.
    */
    @Override
    public double getHeading(double surfaceDistance)
    {
        // A rhumb line keeps one constant heading, so the distance is ignored.
        EllipsoidRhumbLine rhumb = m_curve instanceof EllipsoidRhumbLine ? (EllipsoidRhumbLine)m_curve : null;
        if (rhumb != null)
        {
            return rhumb.getHeading(); //is there more than one heading used by a rhumb line? Why use this?
        }

        // A geodesic heading changes along the path, so it is evaluated at the interpolated point.
        final EllipsoidGeodesic geo = (m_curve instanceof EllipsoidGeodesic) ? (EllipsoidGeodesic)m_curve : null;
        if (geo != null)
        {
            double distanceTest = surfaceDistance;
            Cartographic tempPoint = m_curve.interpolateUsingSurfaceDistance(distanceTest);
            return geo.heading(tempPoint);
        }

        // Other curve types have no closed-form heading, so it is estimated by differencing along
        // this segment.
        return RouteUtilities.getHeadingByDifferencing(surfaceDistance, m_curve.getEllipsoid(), this);
    }

    /**
     This calculates angular rate and angular rate acceleration by numerical differentiation. This guarantees
     smooth data, but does not always produce accurate numbers. By calculating angular rate in some subclasses using an
     <see cref="EllipsoidGeodesic"/>, angular rate can be controlled to be less than one half its limit.
     Otherwise, numerical differentiation will produce parabolic angular rate, consisting of two line
     segments with a limit of twice the correct numbers. This may be acceptable, but it may also produce
     excessive applied forces.

     @param surfaceDistance Surface distance traversed into this turn.
     @param order The order.
     @return Heading motion and angular motion.
    */
    @Nonnull
    @Override
    public Motion1<Double> getHeading(@Nonnull Motion1<Double> surfaceDistance, int order)
    {
        // This puts order 1 numbers into order 2, order 2 numbers into order 3. It uses the independent variable
        // as if it is differentiable, but assigns it the differentiation of movement, which is not right and
        // is actually more like the low order portions of a Galerkin (finite element) method.

        //LESS: make sure calling this for constant rate turns is correct for angular rate = 0
        Motion1<Double> angularState = FiniteDifference.computeAngularMotionFourthOrder(new RealValuedScalarFunction(this, "getHeading", new Class<?>[]{ double.class })
            {
                public double invoke(double surfaceDistance)
                {
                    return SurfaceCurveSegment.this.getHeading(surfaceDistance);
                }
            }, surfaceDistance.getValue(), m_delta, 0.0, m_curve.getSurfaceDistance(), Math.min(order, surfaceDistance.getOrder()));

        // One slot per derivative order, limited by both the requested order and the order of the
        // input motion.
        double[] headingMotion = new double[angularState.getOrder() + 1];

        headingMotion[0] = angularState.get(0);
        if (angularState.getOrder() > 0)
        {
            // Chain rule: heading rate equals heading change per distance times speed, e.g. 0.001
            // rad/m at 50 m/s gives 0.05 rad/s.
            headingMotion[1] = angularState.getFirstDerivative() * surfaceDistance.getFirstDerivative();
            if (angularState.getOrder() > 1)
            {
                // Second derivative by the product rule: curvature change times speed squared, plus
                // heading change per distance times acceleration.
                headingMotion[2] = angularState.getSecondDerivative() * surfaceDistance.getFirstDerivative() * surfaceDistance.getFirstDerivative()
                                  + angularState.getFirstDerivative() * surfaceDistance.getSecondDerivative();
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(headingMotion));
    }

    /**
     Traverses to distance using surface distance starting from this segment's origin.
     Use <see cref="getSurfaceDistance"/> to get the distance of this segment.

     @param distance The distance along the ellipse.

     @return The <see cref="Cartographic"/> position relative to this segment.
    */
    @Nonnull
    @Override
    public Cartographic traverseSurface(double distance)
    {
        return m_curve.interpolateUsingSurfaceDistance(distance);
    }

    /**
     Provides a list of transition points using surface distance starting from the beginning of this segment.

     @return A list of progress made so far on this segment that is needed to determine the best segment to switch to next on a route.
    */
    @Override
    public double[] getTransitionPoints()
    {
        return new double[] { 0, m_curve.getSurfaceDistance() };
    }

    /**
     Gets the initial surface <see cref="Cartographic"/> coordinates of this segment.

     @return The initial surface <see cref="Cartographic"/> coordinates of this segment.
    */
    @Nonnull
    @Override
    public Cartographic getInitialSurfacePoint()
    {
        return m_curve.getInitialPoint();
    }

    /**
     Gets the final surface <see cref="Cartographic"/> coordinates of this segment.

     @return The final surface <see cref="Cartographic"/> coordinates of this segment.
    */
    @Nonnull
    @Override
    public Cartographic getFinalSurfacePoint()
    {
        return m_curve.getFinalPoint();
    }

    /**
     Returns the initial heading of the segment.

     @return Initial heading of the segment.
    */
    @Override
    public double getInitialHeading()
    {
        // Exact headings for geodesic and rhumb curves; only other curve types pay for the base
        // class differencing.
        EllipsoidGeodesic geo = m_curve instanceof EllipsoidGeodesic ? (EllipsoidGeodesic)m_curve : null;
        if (geo != null)
        {
            return geo.getInitialHeading();
        }

        EllipsoidRhumbLine rhumb = m_curve instanceof EllipsoidRhumbLine ? (EllipsoidRhumbLine)m_curve : null;
        if (rhumb != null)
        {
            return rhumb.getHeading();
        }

        return super.getInitialHeading();
    }

    /**
     Returns the final heading of the segment. This performs the numerical differentiation required to get
     the final heading. When taking a lot of samples, this can be slow.

     @return Final heading of the segment.
    */
    @Override
    public double getFinalHeading()
    {
        EllipsoidGeodesic geo = m_curve instanceof EllipsoidGeodesic ? (EllipsoidGeodesic)m_curve : null;
        if (geo != null)
        {
            return geo.getFinalHeading();
        }

        EllipsoidRhumbLine rhumb = m_curve instanceof EllipsoidRhumbLine ? (EllipsoidRhumbLine)m_curve : null;
        if (rhumb != null)
        {
            return rhumb.getHeading();
        }

        return super.getFinalHeading();
    }

    /**
     Creates the <see cref="EllipsoidSurfaceCurve"/> that describes the path from the start to the end point.

     @return Returns the surface curve.
    */
    @Override
    public EllipsoidSurfaceCurve createSurfaceCurve()
    {
        // Returns the held curve itself, so callers share it with this segment.
        return m_curve;
    }

    @Override
    protected CartographicExtent computeCartographicExtent()
    {
        return m_curve.computeCartographicExtent();
    }
}
