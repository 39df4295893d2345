package agi.foundation.routedesign.advanced;

import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.internal.ConstantSpeedDynamics;
import agi.foundation.routedesign.internal.PathDynamics;
import agi.foundation.routedesign.internal.SpeedTransitionDynamics;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * A {@link ProfileSegment} that maintains a constant height.
 */
public class ConstantHeightSegment extends ProfileSegment
{
    /**
     * Initializes a new instance of the <see cref="ConstantHeightSegment"/> class.
     * @param surfaceSegment The {@link SurfaceSegment} for the profile.
     * @param initialSpeed The initial speed in meters per second.
     * @param height The height in meters.
     * @param heightReference The reference altitude which the height is relative to.
     */
    public ConstantHeightSegment(SurfaceSegment surfaceSegment, double initialSpeed, double height, TerrainProvider heightReference)
    {
        m_height = height;
        m_segment = surfaceSegment;
        // The segment is read here for its surface distance, so a null segment fails during
        // construction. The constant-speed dynamics span the segment's whole surface distance.
        m_dynamics = new ConstantSpeedDynamics(initialSpeed, surfaceSegment.getSurfaceDistance());
        m_heightReference = heightReference;
    }

    /**
     * Initializes a new instance of the {@link ConstantHeightSegment} class.
     *
     * @param constantSpeedSurfaceSegment The {@link SurfaceSegment} for the profile.
     * @param initialSpeed The initial speed in meters per second.
     * @param finalSpeed The final speed in meters per second.
     * @param height The height in meters.
     * @param heightReference The reference altitude which the height is relative to.
     */
    public ConstantHeightSegment(SurfaceSegment constantSpeedSurfaceSegment, double initialSpeed, double finalSpeed, double height, TerrainProvider heightReference)
    {
        m_height = height;
        m_segment = constantSpeedSurfaceSegment;
        // The speed transition from initialSpeed to finalSpeed spans the full surface distance of
        // the segment.
        m_dynamics = SpeedTransitionDynamics.fromInitialAndFinalSpeeds(initialSpeed, finalSpeed, constantSpeedSurfaceSegment.getSurfaceDistance());
        m_heightReference = heightReference;
    }

    /**
     * Initializes a new instance of the <see cref="ConstantHeightSegment"/> class.
     * @param surfaceSegment The segment of surface that this profile is constrained to.
     * @param height The height in meters.
     * @param dynamics The speed dynamics.
     * @param heightReference The reference altitude which the height is relative to.
     * @deprecated Internal use only.
     */
    @Deprecated
    @Internal
    public ConstantHeightSegment(SurfaceSegment surfaceSegment, double height, SpeedTransitionDynamics dynamics, TerrainProvider heightReference)
    {
        // The dynamics are stored as given, not built from the segment's surface distance.
        m_height = height;
        m_segment = surfaceSegment;
        m_dynamics = dynamics;
        m_heightReference = heightReference;
    }

    /**
     * Initializes a new instance of the {@link ConstantHeightSegment} class.
     * @param surfaceSegment The segment of surface that this profile is constrained to.
     * @param dynamics The dynamics.
     * @param height The height in meters.
     * @param heightReference The reference altitude which the height is relative to.
     * @deprecated Internal use only.
     */
    @Deprecated
    @Internal
    public ConstantHeightSegment(SurfaceSegment surfaceSegment, @Nonnull PathDynamics dynamics, double height, TerrainProvider heightReference)
    {
        // This is checked before any field is set, so a null dynamics fails at construction rather
        // than at the first motion query.
        if (dynamics == null)
        {
            throw new ArgumentNullException("dynamics");
        }

        m_height = height;
        m_segment = surfaceSegment;
        m_dynamics = dynamics;
        m_heightReference = heightReference;
    }

    /**
     * Initializes a new instance of the <see cref="ConstantHeightSegment"/> class.
     * @param source The {@link ConstantHeightSegment} to use as the source when copying.
     * @param context The context used to copy the object.
     */
    protected ConstantHeightSegment(@Nonnull ConstantHeightSegment source, @Nonnull CopyContext context)
    {
        super(source, context);

        // The height is copied by value. The segment, dynamics and height reference go through the
        // context, so shared objects stay shared in the copy.
        m_height = source.m_height;
        m_segment = ((SurfaceSegment)((context.updateReference(source.m_segment))));
        m_dynamics = ((PathDynamics)((context.updateReference(source.m_dynamics))));
        m_heightReference = ((TerrainProvider)((context.updateReference(source.m_heightReference))));
    }

    /**
     * Creates a deep copy of the {@link ConstantHeightSegment}.
     * @param context The context to use when copying the object.
     * This is used to preserve relationships between objects and avoid duplication.
     * @return The copy.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new ConstantHeightSegment(this, context);
    }

    /**
     * Checks if the other DefinitionalObject is the same as this object by comparing all the properties that identify the object to other.
     * @param other The object being compared against.
     * @return True if the objects are the same; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(ProfileSegment other)
    {
        // Any other type gives null here, so the method returns false.
        ConstantHeightSegment otherAsConstantHeightSegment = (other instanceof ConstantHeightSegment) ? (ConstantHeightSegment)other : null;

        // The last call goes to the typed overload, which lets a subclass add its own fields to
        // the comparison.
        return otherAsConstantHeightSegment != null && areSameDefinition(m_height, otherAsConstantHeightSegment.m_height) && areSameDefinition(m_dynamics, otherAsConstantHeightSegment.m_dynamics) && areSameDefinition(m_segment, otherAsConstantHeightSegment.m_segment) && areSameDefinition(m_heightReference, otherAsConstantHeightSegment.m_heightReference) && checkForSameDefinition(otherAsConstantHeightSegment);
    }

    /**
     * Determines if the current derived object has the same definition as another {@link ConstantHeightSegment}.
     * @param other The {@link ConstantHeightSegment} to compare to this instance.
     * @return True if other is the same as this instance; otherwise, false.
     */
    protected boolean checkForSameDefinition(ConstantHeightSegment other)
    {
        // This compares the exact class, so a subclass must override this to match itself.
        return (other != null && other.getClass() == ConstantHeightSegment.class);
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

        // This hashes the same four fields that the equality check compares.
        return HashCode.combine(123854, definitionHashCode, getDefinitionHashCode(m_height), DefinitionalObject.getDefinitionHashCode(m_segment), DefinitionalObject.getDefinitionHashCode(m_dynamics), DefinitionalObject.getDefinitionHashCode(m_heightReference));
    }

    /**
     * Enumerates the dependencies of the {@link DefinitionalObject} instance
     * to the {@link DependencyEnumerator}.
     * @param dependencyEnumerator The {@link DependencyEnumerator} in use.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);

        // Only the segment and the dynamics are reported. The height reference is not enumerated.
        dependencyEnumerator.enumerate(m_segment);
        dependencyEnumerator.enumerate(m_dynamics);
    }

    /**
     * Gets the height at a time in meters, where height is relative to geoid.
     * @param time The time in seconds to compute the height.
     * @return The height in meters.
     */
    @Override
    public double getHeight(@Nonnull Duration time)
    {
        // The time is ignored because the height does not change along the segment.
        return m_height;
    }

    /**
     * Gets the height at a time in meters, where height is relative to geoid.
     * @param time The time in seconds to compute the height.
     * @param derivativesNeeded The number of derivatives needed ranging from 0 to ten.
     * The derivative of the height can only be determined
     * if the time delta between the end points of the surface segment used
     * to create the profile is specified.
     * @return The height in meters.
     */
    @Override
    @Nonnull
    public Motion1<Double> getHeight(@Nonnull Duration time, int derivativesNeeded)
    {
        // The array holds derivativesNeeded + 1 entries. Java zero-fills them, so every derivative
        // is 0. For example, 2 gives {height, 0, 0}. derivativesNeeded must be at least 0, or
        // data[0] fails.
        double[] data = new double[derivativesNeeded + 1];
        data[0] = m_height;
        return new Motion1<Double>(ArrayConverter.convertArray(data));
    }

    /**
     * Gets the surface motion at a given time.
     * @param time The time in seconds since the beginning of the profile.
     * @return The arc length in meters.
     */
    @Override
    public double getSurfaceMotion(@Nonnull Duration time)
    {
        // The along-track distance depends only on the dynamics, whatever the height.
        return m_dynamics.getArcLength(time);
    }

    /**
     * Gets the kinematics of the surface segment at a given time.
     * @param time The time in seconds to compute the advancement.
     * @param derivativesNeeded The number of derivatives needed ranging from 0 to ten.
     * The derivative of advancement can only be determined if the time delta between
     * the end points of the surface segment used to create the profile is specified.
     * @return An array of values for each of the derivatives.
     */
    @Override
    @Nonnull
    public Motion1<Double> getSurfaceMotion(@Nonnull Duration time, int derivativesNeeded)
    {
        return m_dynamics.getArcLength(time, derivativesNeeded);
    }

    /**
     * Gets the total time associated with the surface segment.
     */
    @Override
    @Nonnull
    public Duration getTotalTime()
    {
        // The total time is taken over the segment's whole surface distance.
        return m_dynamics.getTotalTime(m_segment.getSurfaceDistance());
    }

    /**
     * Gets the time in seconds needed for the {@link Aircraft}
     * to travel a specified surface distance.
     * @param surfaceDistance The arc length along the {@link SurfaceSegment}.
     * @return The time in seconds needed for the {@link Aircraft} to travel a specified surface distance.
     */
    @Override
    @Nonnull
    public Duration getTotalTime(double surfaceDistance)
    {
        return m_dynamics.getTotalTime(surfaceDistance);
    }

    /**
     * Gets the height reference.
     * @param time Time.
     */
    @Override
    public TerrainProvider getHeightReference(@Nonnull Duration time)
    {
        // The same reference applies at every time.
        return m_heightReference;
    }

    private TerrainProvider m_heightReference;

    private double m_height;
    private SurfaceSegment m_segment;
    private PathDynamics m_dynamics;
}
