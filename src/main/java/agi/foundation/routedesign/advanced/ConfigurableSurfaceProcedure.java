package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.Cartographic;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A base class for any SurfaceProcedure that might be configurable in response to or as a function of the properties of
 * its connections.
 */
public abstract class ConfigurableSurfaceProcedure
{
    /**
     * Initializes a new instance of the {@link ConfigurableSurfaceProcedure} class.
     *
     * @param dependency The sequential connection dependency property value of the new {@link ConfigurableSurfaceProcedure}.
     */
    protected ConfigurableSurfaceProcedure(
        @Nonnull final SurfaceProcedureConnectionDependency dependency)
    {
        // The license check runs before the dependency is stored.
        ComponentLibrary.getRouteDesign().validateLicense();
        // The setter is final, so this constructor call cannot reach subclass code.
        setConnectionDependency(dependency);
    }

    /** Gets the sequential connection dependency of the procedure. */
    @Nonnull
    public final SurfaceProcedureConnectionDependency getConnectionDependency()
    {
        return this.connectionDependency;
    }

    /** Sets the sequential connection dependency of the procedure. */
    protected final void setConnectionDependency(
        @Nonnull final SurfaceProcedureConnectionDependency value)
    {
        // This is protected, so only subclasses can change the dependency after construction.
        this.connectionDependency = value;
    }

    /**
     * Gets a relative, unitless measure of how computationally costly the procedure is. The default value is 1.0. Large
     * positive values make the component less desirable during optimization.
     *
     * @return A positive value with default {@code 1.0}.
     */
    public double getSurfacePathComputationalWeight()
    {
        // This is the neutral weight for optimization; subclasses raise it to mark costlier
        // procedures.
        return 1.0;
    }

    /**
     * Gets a single {@link Cartographic} point at which the surface procedure drops its two tangents.
     *
     * @return The point through which the procedure's tangents pass.
     */
    @Nonnull
    public abstract Cartographic getAnchorPoint();

    /**
     * Configures the starting tangent for a particular surface procedure in the context of a series of other surface
     * procedures.
     *
     * @param target   The set connections of which this surface procedure is a part.
     * @param position The position of this surface procedure within the set of connections.
     * @return A {@link SurfaceConfigurationResult} indicating the configuration status.
     */
    public abstract SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> target, int position);

    /**
     * Configures the ending tangent for a particular surface procedure in the context of a series of other surface
     * procedures.
     *
     * @param target   The set connections of which this surface procedure is a part.
     * @param position The position of this surface procedure within the set of connections.
     * @return A {@link SurfaceConfigurationResult} indicating the configuration status.
     */
    public abstract SurfaceConfigurationResult configureExit(List<ConfigurableConnection> target, int position);

    /**
     * Gets the surface segment that this procedure produces.
     */
    @Nonnull
    public abstract SurfaceSegment getSurfaceSegment();

    /**
     * The field initializer runs first, and the constructor then replaces it with the supplied
     * dependency.
     */
    @Nonnull
    private SurfaceProcedureConnectionDependency connectionDependency = SurfaceProcedureConnectionDependency.getDefault();
}
