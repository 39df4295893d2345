package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Identifies a segment that can adapt itself to its connection with other segments. */
public abstract class ConfigurableConnection
{
    /** Initializes a new instance of the {@link ConfigurableConnection} class. */
    protected ConfigurableConnection()
    {
        // The license is checked in every subclass instance's construction, before any subclass
        // state is set.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Gets a relative, unitless measure of how computationally costly the connection is. The default value is 1.0. Large
     * positive values make the component less desirable during optimization.
     *
     * @return A positive value with default {@code 1.0}.
     */
    public double getComputationalWeight()
    {
        // This is the neutral weight for optimization; subclasses raise it to mark costlier
        // connections.
        return 1.0;
    }

    /** Gets the surface segment that is endowed with a connection. */
    public abstract SurfaceSegment getSurfaceSegment();

    /**
     * Indicates that this procedure connects to other configurable parts of the track before it is configured.
     *
     * A {@link SurfaceProcedureConnectionDependency} indicating the parts of the track that this connection's
     * configuration depends on.
     */
    @Nonnull
    public abstract SurfaceProcedureConnectionDependency getDependency();

    /**
     * Configures a particular segment with respect to its neighbors in a set of connections.
     *
     * @param target   The set of connections into which this segment fits.
     * @param position The position of the segment that needs to be configured.
     * @param progress A progress notification {@link ITrackCalculationProgress}.
     */
    @Deprecated
    @Internal
    public static void configureConnection(
        final List<ConfigurableConnection> target,
        final int position,
        final ITrackCalculationProgress progress)
    {
        // An out-of-range position configures nothing, but the final 100 progress report is still
        // sent.
        if (position >= 0 && position < target.size())
        {
            final ConfigurableConnection nextOne = target.get(position);
            // The initial value of previousEntryHeading is overwritten on the first pass.
            double previousEntryHeading = 0.0, currentEntryHeading = nextOne.getInitialHeading();
            int counter = 0;

            // configure runs at least once. Because counter is tested after incrementing, there
            // are at most 11 calls.
            do
            {
                previousEntryHeading = currentEntryHeading;
                nextOne.configure(target, position);
                counter++;
                currentEntryHeading = nextOne.getInitialHeading();
                if (progress != null)
                {
                    // Progress grows with the square root. Counter 1 reports 31 and counter 10
                    // reports 100.
                    progress.reportProgress(
                        (int)Math.sqrt(
                            1000 *
                                counter),

                        null);
                }
            }
            // The loop stops when either side is impossible, or when the entry heading has moved
            // by no more than 1e-6 and both sides report CONFIGURED_CORRECTLY.
            while (counter <= 10 &&
                nextOne.getExitFromPreviousConfiguration().getConnectionStatus() != SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE &&
                nextOne.getEntryToNextConfiguration().getConnectionStatus() != SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE &&
                (Math.abs(currentEntryHeading - previousEntryHeading) > 1.0e-6 ||
                    nextOne.getEntryToNextConfiguration().getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY ||
                    nextOne.getExitFromPreviousConfiguration().getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY));
        }

        if (progress != null)
        {
            progress.reportProgress(100, null);
        }
    }

    /**
     * configures a particular segment with respect to its neighbors in a set of connections.
     *
     * @param target   The set of connections into which this segment fits.
     * @param position The position of the segment that needs to be configured.
     */
    public abstract void configure(List<ConfigurableConnection> target, int position);

    /** Gets the status of the configuration of this segment with respect to the following segment. */
    public abstract SurfaceConfigurationResult getEntryToNextConfiguration();

    /** Gets the status of the configuration of this segment with respect to the previous segment. */
    public abstract SurfaceConfigurationResult getExitFromPreviousConfiguration();

    /**
     * Targets a {@link SurfaceArc} to this connection with the specified tangency.
     *
     * @param target   The target {@link SurfaceArc} to connect to.
     * @param tangency The kind of tangency for which the incoming or outgoing {@link SurfaceArc} connects to this
     *                 connection.
     * @return A {@link SurfaceConfigurationResult} indicating whether configuring the connection succeeded.
     */
    @Internal
    @Deprecated
    @Nonnull
    public final SurfaceConfigurationResult targetConnection(
        @Nullable final SurfaceArc target,
        @Nonnull final KindOfTangent tangency)
    {
        if (target != null)
        {
            // The arc adjusts this connection. Validity is read afterwards, so the result reflects
            // the arc's changes.
            target.configureConnection(this, tangency);
            return new SurfaceConfigurationResult((this.getIsValid()
                ? SurfaceConnectionStatus.CONFIGURED_CORRECTLY
                : SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE));
        }

        // With no arc there is nothing to target, so the result reports CONFIGURED_CORRECTLY and
        // nothing changes.
        return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);
    }

    /**
     * Targets the exit tangent of this connection to a particular {@link IExitArcSurfaceProcedure}.
     *
     * @param target The {@link IExitArcSurfaceProcedure} to which to target this connection.
     * @return A {@link SurfaceConfigurationResult} indicating whether configuring the connection succeeded.
     */
    @Internal
    @Deprecated
    @Nonnull
    public final SurfaceConfigurationResult targetConnectionToArc(@Nonnull final IExitArcSurfaceProcedure target)
    {
        SurfaceArc[] ref = new SurfaceArc[1];
        // The chosen arc is handed back through a single-element array. It is set on the procedure
        // even when it is null.
        final SurfaceConfigurationResult result = targetConnection(target.getPossibleExitArcs(), KindOfTangent.OUTGOING_TANGENT, ref);
        target.setExitArc(ref[0]);
        return result;
    }

    /**
     * Targets the entry tangent of this connection to a particular {@link IEntryArcSurfaceProcedure}.
     *
     * @param target The {@link IEntryArcSurfaceProcedure} to which to target this connection.
     * @return A {@link SurfaceConfigurationResult} indicating whether configuring the connection succeeded.
     */
    @Internal
    @Deprecated
    @Nonnull
    public final SurfaceConfigurationResult targetConnectionToArc(@Nonnull final IEntryArcSurfaceProcedure target)
    {
        SurfaceArc[] ref = new SurfaceArc[1];
        final SurfaceConfigurationResult result = targetConnection(target.getPossibleEntryArcs(), KindOfTangent.INCOMING_TANGENT, ref);
        target.setEntryArc(ref[0]);
        return result;
    }

    /**
     * Targets the tangency to a particular choice of {@link SurfaceArc} from a set of possible target arcs.
     *
     * @param targets The possible {@link SurfaceArc}s to which to target this connection's tangency.
     * @param kind    An enumeration denoting whether the tangency under configuration is for the incoming or outgoing
     *                tangent.
     * @param target  The reference to the chosen {@link SurfaceArc}.
     * @return A {@link SurfaceConfigurationResult} indicating whether configuring the connection succeeded.
     */
    @Internal
    @Deprecated
    @Nonnull
    public final SurfaceConfigurationResult targetConnection(
        @Nonnull final SurfaceArc[] targets,
        @Nonnull final KindOfTangent kind,
        @Nonnull final SurfaceArc[] target)
    {
        // The slot is cleared first, so null afterwards means no candidate left the connection
        // valid.
        target[0] = null;
        double smallestDistance = Double.MAX_VALUE;

        if (targets.length > 0)
        {
            for (final SurfaceArc surfaceArc : targets)
            {
                // Each candidate reconfigures this connection in turn, so its state reflects the
                // most recent candidate.
                targetConnection(surfaceArc, kind);
                if (getIsValid())
                {
                    // The cost is this connection's distance plus the arc's estimated distance.
                    // Strict less-than keeps the earliest candidate among ties.
                    final double temporaryDistance = getSurfaceDistance() + surfaceArc.estimateSurfaceDistance();
                    if (temporaryDistance < smallestDistance)
                    {
                        smallestDistance = temporaryDistance;
                        target[0] = surfaceArc;
                    }
                }
            }

            // Reconfiguring is skipped when the best arc matches the last one tried, since the
            // connection is already set for it.
            if (target[0] != null &&
                !target[0].isSameDefinition(targets[targets.length - 1]))
            {
                targetConnection(target[0], kind);
            }
        }

        // When the candidate array is empty, this reports the connection's current validity
        // without any retargeting.
        return new SurfaceConfigurationResult(getIsValid()
            ? SurfaceConnectionStatus.CONFIGURED_CORRECTLY
            : SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE);
    }

    /**
     * Sets both the start and stop points for this connection.
     *
     * @param start Where this connection begins.
     * @param stop  Where this connection ends.
     */
    public abstract void setPoints(@Nonnull Cartographic start, @Nonnull Cartographic stop);

    /**
     * Sets the start point of this connection.
     *
     * @param start Where this connection begins.
     */
    public abstract void setStart(@Nonnull Cartographic start);

    /**
     * Sets the end point of this connection.
     *
     * @param stop Where this connection ends.
     */
    public abstract void setStop(@Nonnull Cartographic stop);

    /**
     * Gets whether this connection has been fully configured with a valid start and stop point.
     *
     * @return {@code true} if the connection is configured properly.
     */
    public abstract boolean getIsValid();

    /**
     * Sets if the connection is valid.
     *
     * @param value {@code true} if the connection is configured properly.
     */
    public abstract void setIsValid(boolean value);

    /**
     * Gets the heading of this connection as a function of distance traveled along its surface.
     *
     * @param distance The distance at which to get the heading.
     * @return The heading at the given distance.
     */
    public abstract double getHeading(double distance);

    /**
     * Gets the Cartographic location of this connection as a function of distance traveled along its surface.
     *
     * @param distance The distance at which to get the point.
     * @return The point along the surface.
     */
    @Nonnull
    public abstract Cartographic getPoint(double distance);

    /** Gets an angle heading at the initial point. */
    public abstract double getInitialHeading();

    /** Gets an angle heading at the final point. */
    public abstract double getFinalHeading();

    /** Gets the surface distance of the connection. */
    public abstract double getSurfaceDistance();

    /** Gets the initial point of the connection. */
    @Nonnull
    public abstract Cartographic getInitialPoint();

    /** Gets the final point of the connection. */
    @Nonnull
    public abstract Cartographic getFinalPoint();

    /** Gets the ellipsoid shape describing the connection's surface. */
    public abstract Ellipsoid getSurfaceShape();
}
