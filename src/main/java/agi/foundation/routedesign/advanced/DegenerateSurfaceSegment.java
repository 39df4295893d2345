package agi.foundation.routedesign.advanced;

import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * {@link SurfaceSegment} that follows a point.
 */
public class DegenerateSurfaceSegment extends SurfaceSegment
{
    /**
     * Initializes a new instance of the {@link DegenerateSurfaceSegment} class
     * pointing 0 radians clockwise from north.
     *
     * @param surfaceShape The shape of the surface.
     * @param point The point on the shape surface.
     */
    public DegenerateSurfaceSegment(Ellipsoid surfaceShape, @Nonnull Cartographic point)
    {
        // The heading defaults to 0, which is due north.
        this(surfaceShape, point, 0.0);
    }

    /**
     * Initializes a new instance of the {@link DegenerateSurfaceSegment} class.
     *
     * @param surfaceShape The shape of the surface.
     * @param point The point.
     * @param heading The heading in radians clockwise from north.
     */
    public DegenerateSurfaceSegment(Ellipsoid surfaceShape, @Nonnull Cartographic point, double heading)
    {
        super(surfaceShape, 0.);

        // The shape is also kept here for createSurfaceCurve and for the equality and hash checks.
        m_surfaceShape = surfaceShape;
        m_point = point;
        m_heading = heading;
    }

    /**
     * Initializes a new instance of the {@link DegenerateSurfaceSegment} class.
     *
     * @param source The {@link DegenerateSurfaceSegment} to use as the source when copying.
     * @param context The context used to copy the object.
     */
    protected DegenerateSurfaceSegment(@Nonnull DegenerateSurfaceSegment source, @Nonnull CopyContext context)
    {
        super(source, context);

        m_surfaceShape = ((Ellipsoid)((context.updateReference(source.m_surfaceShape))));
        // The point and heading are copied directly. Only the shape goes through the context.
        m_point = source.m_point;
        m_heading = source.m_heading;
    }

    /**
     * Creates a deep copy of the {@link DegenerateSurfaceSegment}.
     * @param context The context to use when copying the object.
     * This is used to preserve relationships between objects and avoid duplication.
     * @return The copy.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new DegenerateSurfaceSegment(this, context);
    }

    /**
     * Checks if the other DefinitionalObject is the same as this object by comparing all the properties that identify the object to other.
     * @param other The object being compared against.
     * @return True if the objects are the same; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(SurfaceSegment other)
    {
        // Any other type gives null here, so the method returns false.
        DegenerateSurfaceSegment otherAsDegenerateSurfaceSegment = (other instanceof DegenerateSurfaceSegment) ? (DegenerateSurfaceSegment)other : null;

        return otherAsDegenerateSurfaceSegment != null && areSameDefinition(m_surfaceShape, otherAsDegenerateSurfaceSegment.m_surfaceShape) && areSameDefinition(m_point, otherAsDegenerateSurfaceSegment.m_point) && areSameDefinition(m_heading, otherAsDegenerateSurfaceSegment.m_heading) && checkForSameDefinition(otherAsDegenerateSurfaceSegment);
    }

    /**
     * Determines if the current derived object has the same definition as another {@link DegenerateSurfaceSegment}.
     * @param other The {@link DegenerateSurfaceSegment} to compare to this instance.
     * @return True if other is the same as this instance; otherwise, false.
     */
    protected boolean checkForSameDefinition(DegenerateSurfaceSegment other)
    {
        // This compares the exact class, so a subclass must override this to match itself.
        return (other != null && other.getClass() == DegenerateSurfaceSegment.class);
    }

    /**
     * Computes the definition hash code of this instance.
     * @return The computed definition hash code of this instance to define
     * the properties that define the object which could also be used
     * as a hash code for this instance.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        int definitionHashCode = super.computeCurrentDefinitionHashCode();

        // This hashes the same three fields that the equality check compares.
        return HashCode.combine(786319, definitionHashCode, DefinitionalObject.getDefinitionHashCode(m_surfaceShape), DefinitionalObject.getDefinitionHashCode(m_point), getDefinitionHashCode(m_heading));
    }

    /**
     * Gets the heading.
     *
     * @param motion Distance along the surface segment.
     * @param derivativesNeeded The number of derivatives needed ranging from 0 to ten.
     * The derivative of heading can only be determined if the distance delta between
     * the end points of the surface segment used to create the profile is specified.
     * @return An array of values for each of the derivatives.
     */
    @Override
    @Nonnull
    public Motion1<Double> getHeading(@Nonnull Motion1<Double> motion, int derivativesNeeded)
    {
        // The result holds only the heading, whatever motion and derivativesNeeded are.
        return new Motion1<Double>(new Double[]{m_heading});
    }

    private Ellipsoid m_surfaceShape;

    /**
     * Gets the initial interpolated surface point.
     */
    @Override
    @Nonnull
    public Cartographic getInitialSurfacePoint()
    {
        return m_point;
    }

    /**
     * Gets the final interpolated surface point.
     */
    @Override
    @Nonnull
    public Cartographic getFinalSurfacePoint()
    {
        // The initial and final points are always the same point.
        return m_point;
    }

    /**
     * Create a curve that models the surface segment as a curve on the surface of the shape.
     */
    @Override
    public EllipsoidSurfaceCurve createSurfaceCurve()
    {
        // A rhumb line whose end points coincide models the segment as a curve of no length.
        return new EllipsoidRhumbLine(m_surfaceShape, m_point, m_point);
    }

    /**
     * Traverses the surface and gets the geodetic point for the given surface distance from the beginning of the surface segment.
     *
     * @param surfaceDistance The distance from the beginning of the surface segment traveled on the surface.
     * This must be a number between zero and the total surface distance.
     * Go to positive infinity to get the end point.
     * @return The point traversed on the surface.
     */
    @Override
    @Nonnull
    public Cartographic traverseSurface(double surfaceDistance)
    {
        // Every distance, including positive infinity, gives the same point.
        return m_point;
    }

    /**
     * Gets the heading of the track on the surface shape at the given surface distance from the beginning of the surface segment.
     *
     * @param surfaceDistance The distance along the surface segment.
     * This must be a number between zero and the total surface distance.
     * @return The heading in radians, measured clockwise from north.
     */
    @Override
    public double getHeading(double surfaceDistance)
    {
        return m_heading;
    }

    private double m_heading;

    /**
     * Gets the surface distance values that are used for transition points in this segment.
     */
    @Override
    public double[] getTransitionPoints()
    {
        // A fixed point has no transitions, so the array is empty.
        return new double[0];
    }

    /**
     * Gets the initial heading of the surface segment in radians measured clockwise from north.
     */
    @Override
    public double getInitialHeading()
    {
        return m_heading;
    }

    /**
     * Gets the final heading of the surface segment in radians measured clockwise from north.
     */
    @Override
    public double getFinalHeading()
    {
        return m_heading;
    }

    /**
     * Both constructors overwrite this initial value.
     */
    @Nonnull
    private Cartographic m_point = new Cartographic();

    /**
     * Computes the bounding range for this object if has one.
     */
    @Override
    protected CartographicExtent computeCartographicExtent()
    {
        // Both corners are the point, so the extent has zero width and zero height.
        return new CartographicExtent(m_point.getLongitude(), m_point.getLatitude(), m_point.getLongitude(), m_point.getLatitude());
    }
}
