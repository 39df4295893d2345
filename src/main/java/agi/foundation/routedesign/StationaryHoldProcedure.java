package agi.foundation.routedesign;

import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.DegenerateSurfaceSegment;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.StaticRouteProfile;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IWaypointProcedure;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specifies that no movement should occur over the referenced phase of the trip.
 */
public class StationaryHoldProcedure extends RouteProcedure
{
      /**
     * Initializes a new instance of the StationaryHoldProcedure class.
     */
    public StationaryHoldProcedure()
    {
        // Both the default waypoint and the default hold time come from the field initializers.
        // The height reference is the Earth ellipsoid of the current CentralBodiesFacet context,
        // so heights are ellipsoidal.
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        m_heightReference = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
    }

    /**
     * Initializes a new instance of the StationaryHoldProcedure class.
     * @param waypoint Specifies the location at which the airframe is to remain stationary.  The height defaults to ellipsoidal height.
     * @param holdTime Specifies the amount of time over which the airframe remains stationary.
     */
    public StationaryHoldProcedure(@Nonnull Cartographic waypoint, @Nonnull Duration holdTime)
    {
        m_waypoint = waypoint;
        m_holdTime = holdTime;

        // Ellipsoidal height is the default reference, matching the parameterless constructor.
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        m_heightReference = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
    }

    /**
     * Initializes a new instance of the StationaryHoldProcedure class.
     * @param longitude Specifies the longitude of the point at which the entity will remain stationary.
     * @param latitude Specifies the latitude of the point at which the entity will remain stationary.
     * @param holdTime Specifies the amount of time over which the airframe remains stationary.
     * @param waypointHeight The height of the waypoint (as specified in {@link StationaryHoldProcedure#getReferenceSurface()}).
     * @param heightReference The {@link RouteHeightReference} of the waypoint height.
     */
    public StationaryHoldProcedure(double longitude, double latitude, @Nonnull Duration holdTime, double waypointHeight, @Nonnull RouteHeightReference heightReference)
    {
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();

        // Only MEAN_SEA_LEVEL selects a different surface. Every other RouteHeightReference falls
        // through to the ellipsoid.
        switch (heightReference) {
            case MEAN_SEA_LEVEL:
                m_heightReference = earth.getMeanSeaLevel();
                break;

            default:
                m_heightReference = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
                break;
        }

        m_waypoint = new Cartographic(longitude, latitude, waypointHeight);
        m_holdTime = holdTime;
    }

    /**
     * Initializes a new instance of the StationaryHoldProcedure class.
     * @param longitude Specifies the longitude of the point at which the entity will remain stationary.
     * @param latitude Specifies the latitude of the point at which the entity will remain stationary.
     * @param holdTime Specifies the amount of time over which the airframe remains stationary.
     * @param waypointHeight The height of the waypoint (as specified in heightReference).
     * @param heightReference The surface provider for the waypoint height.
     */
    public StationaryHoldProcedure(double longitude, double latitude, @Nonnull Duration holdTime, double waypointHeight, TerrainProvider heightReference)
    {
        // No null check is made here. A null provider is only rejected later, when getSurfacePath
        // throws PropertyInvalidException.
        m_heightReference = heightReference;
        m_waypoint = new Cartographic(longitude, latitude, waypointHeight);
        m_holdTime = holdTime;
    }

    /**
     * Copy constructor, which creates a deep copy of the provided StationaryHoldProcedure.
     * @param source The original StationaryHoldProcedure to copy.
     * @param context Tracks objects that have already been cloned.
     */
    protected StationaryHoldProcedure(@Nonnull StationaryHoldProcedure source, @Nonnull CopyContext context)
    {
        super(source, context);

        // Hold time and waypoint are assigned directly. Only the terrain provider goes through the
        // copy context, so a provider shared across the copied graph stays shared in the copy.
        m_holdTime = source.m_holdTime;
        m_heightReference = context.updateReference(source.m_heightReference);
        m_waypoint = source.m_waypoint;
    }

    /**
     * Create a new instance that is a copy of the current StationaryHoldProcedure.
     * @param context Contains the object graph already cloned.
     * @return A new StationaryHoldProcedure that is a copy of this StationaryHoldProcedure.
     */
    public Object clone(CopyContext context)
    {
        return new StationaryHoldProcedure(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(RouteProcedure other)
    {
        // Any other procedure type, or null, is never the same definition.
        StationaryHoldProcedure m = other instanceof StationaryHoldProcedure ? (StationaryHoldProcedure) other : null;

        if (m == null)
        {
            return false;
        }

        if (!areSameDefinition(m_heightReference, m.m_heightReference))
        {
            return false;
        }

        if (!areSameDefinition(m_holdTime, m.m_holdTime))
        {
            return false;
        }

        if (!areSameDefinition(m_waypoint, m.m_waypoint))
        {
            return false;
        }

        // Defers to the typed overload so a subclass can add its own fields to the comparison.
        return checkForSameDefinition(m);
    }

    /**
     * Determines whether the specified StationaryHoldProcedure is equal to the current StationaryHoldProcedure.
     * @param other The StationaryHoldProcedure to compare with the current StationaryHoldProcedure.
     * @return True if the specified StationaryHoldProcedure is equal to the current StationaryHoldProcedure; otherwise, false.
     */
    protected boolean checkForSameDefinition(StationaryHoldProcedure other)
    {
        // This requires an exact class match. A subclass instance compares unequal here unless the
        // subclass overrides this overload.
        return other != null && other.getClass() == StationaryHoldProcedure.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same three fields that checkForSameDefinition compares, so equal definitions
        // produce equal hash codes.
        return HashCode.combine(
            258338713, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_heightReference),
            DefinitionalObject.getDefinitionHashCode(m_holdTime),
            DefinitionalObject.getDefinitionHashCode(m_waypoint));
    }

    /**
     * Specifies the amount of time over which the airframe remains stationary.
     */
    @Nonnull
    public final Duration getHoldTime()
    {
        return m_holdTime;
    }
    /**
     * Specifies the amount of time over which the airframe remains stationary.
     */
    public final void setHoldTime(@Nonnull Duration value)
    {
        // Frozen procedures reject changes. Hold time is not range-checked here; a negative value
        // is only caught by getSurfacePath.
        throwIfFrozen();
        m_holdTime = value;
    }
    @Nonnull
    private Duration m_holdTime = new Duration();

    /**
     * Specifies the reference for the height component of the {@link StationaryHoldProcedure#getWaypoint()}.
     * The reference is used along with the latitude and longitude to define the waypoint's position, but is not involved in the computation of the trajectory between waypoints.
     */
    public final TerrainProvider getReferenceSurface()
    {
        return m_heightReference;
    }
    /**
     * Specifies the reference for the height component of the {@link StationaryHoldProcedure#getWaypoint()}.
     * The reference is used along with the latitude and longitude to define the waypoint's position, but is not involved in the computation of the trajectory between waypoints.
     */
    public final void setReferenceSurface(TerrainProvider value)
    {
        throwIfFrozen();
        m_heightReference = value;
    }
    private TerrainProvider m_heightReference;

    /**
     * Specifies the location at which the airframe is to remain stationary.
     * The altitude component of the waypoint is relative to the {@link StationaryHoldProcedure#getReferenceSurface()}.
     */
    @Nonnull
    public final Cartographic getWaypoint()
    {
        return m_waypoint;
    }
    /**
     * Specifies the location at which the airframe is to remain stationary.
     * The altitude component of the waypoint is relative to the {@link StationaryHoldProcedure#getReferenceSurface()}.
     */
    public final void setWaypoint(@Nonnull Cartographic value)
    {
        throwIfFrozen();
        m_waypoint = value;
    }
    @Nonnull
    private Cartographic m_waypoint = new Cartographic();

    /**
     * Creates a configurable surface procedure that remains at the waypoint.
     * @return A {@link ConfigurableSurfaceProcedure} appropriate for this procedure.
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // Zero hold time is allowed and only negative values are rejected. The check runs when the
        // path is built, not in the setter.
        if (getHoldTime().getTotalSeconds() < 0)
        {
            throw new PropertyInvalidException("HoldTime", PropertyInvalidException.PropertyCannotBeNegative);
        }

        if (m_heightReference == null)
        {
            throw new PropertyInvalidException("ReferenceSurface", PropertyInvalidException.PropertyCannotBeNull);
        }

        // Only the reference surface's shape is passed on. The surface procedure stays at latitude
        // and longitude, and height is handled by the profile.
        return new ConfigurableStationaryProcedure(m_heightReference.getShape(), getWaypoint());
    }

    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment surfaceSegment)
    {
        // Hold time, waypoint height and reference surface are read at call time. Later setter
        // calls do not change a profile that already exists.
        return new StaticRouteProfile.StaticConfigurableProfile(new StationaryProfileSegment(getHoldTime(), getWaypoint().getHeight(), getReferenceSurface()), surfaceSegment);
    }

    /**
     * Profile for a hold: the height stays constant, surface motion is zero, and the duration is
     * the hold time regardless of surface distance.
     */
    private static final class StationaryProfileSegment extends ProfileSegment
    {
        public StationaryProfileSegment(@Nonnull Duration holdTime, double height, TerrainProvider heightReference)
        {
            m_duration = holdTime;
            m_height = height;
            m_reference = heightReference;
        }

        /**
         * Initializes a new instance of the profile segment that is a copy of another.
         * @param source The other instance to copy.
         * @param context Tracks what has been cloned.
         */
        private StationaryProfileSegment(@Nonnull StationaryProfileSegment source, @Nonnull CopyContext context)
        {
            super(source, context);

            m_duration = source.m_duration;
            m_height = source.m_height;
            m_reference = context.updateReference(source.m_reference);
        }

        /**
         * Creates a new instance that is a deep copy of the current StationaryProfileSegment.
         * @param context Tracks what has been cloned.
         * @return A new StationaryProfileSegment that is a copy of this StationaryProfileSegment.
         */
        public Object clone(CopyContext context)
        {
            return new StationaryProfileSegment(this, context);
        }

        @Override
        protected final boolean checkForSameDefinition(ProfileSegment other)
        {
            StationaryProfileSegment m = other instanceof StationaryProfileSegment ? (StationaryProfileSegment) other : null;
            if (m == null)
            {
                return false;
            }

            if (!areSameDefinition(m_duration, m.m_duration))
            {
                return false;
            }

            // Height is compared as a plain double, so an ellipsoid height and an MSL height with
            // the same number match only if m_reference also matches.
            if (!areSameDefinition(m_height, m.m_height))
            {
                return false;
            }

            if (!areSameDefinition(m_reference, m.m_reference))
            {
                return false;
            }

            return true;
        }

        @Override
        protected int computeCurrentDefinitionHashCode()
        {
            // Covers the same fields as checkForSameDefinition.
            return HashCode.combine(
                1952, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_duration),
                getDefinitionHashCode(m_height),
                DefinitionalObject.getDefinitionHashCode(m_reference)
            );
        }

        @Nonnull
        private Duration m_duration = new Duration();
        private double m_height;
        private TerrainProvider m_reference;

        @Override
        @Nonnull
        public Motion1<Double> getHeight(@Nonnull Duration time, int derivativeCount)
        {
            // Index 0 is the height. Higher derivatives stay at Java's zero default. For example,
            // with derivativeCount 2 and height 100 the result is [100, 0, 0]. derivativeCount
            // must be at least 0, or the array creation or the store throws.
            double[] values = new double[derivativeCount + 1];
            values[0] = m_height;
            return new Motion1<Double>(ArrayConverter.convertArray(values));
        }

        @Override
        @Nonnull
        public Motion1<Double> getSurfaceMotion(@Nonnull Duration time, int derivativeCount)
        {
            // Every entry is zero: zero surface distance along the segment and no surface velocity
            // or acceleration at any time.
            double[] values = new double[derivativeCount + 1];
            return new Motion1<Double>(ArrayConverter.convertArray(values));
        }

        @Override
        @Nonnull
        public Duration getTotalTime(double totalSurfaceDistance)
        {
            // The surface distance is ignored, because a hold covers no ground and lasts exactly
            // the hold time.
            return m_duration;
        }

        @Override
        @Nonnull
        public Duration getTotalTime()
        {
            return m_duration;
        }

        @Override
        public TerrainProvider getHeightReference(@Nonnull Duration time)
        {
            return m_reference;
        }
    }

    /**
     * Enumeration describing the procedure's configuration.
     */
    public enum ConfigurationData implements Enumeration
    {
        /**
         * The procedure was successfully configured.
         */
        SUCCESSFUL(0),

        /**
         * The configuration status is unknown.
         */
        UNKNOWN(1);

        private ConfigurationData(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        private final int value;

        /**
         * Gets the {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData} for the specified integer.
         * @param value The integer value of the {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData}.
         * @return The corresponding {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData}.
         */
        @Nonnull
        public static ConfigurationData getFromValue(int value)
        {
            // Inverse of getValue. Any integer other than 0 or 1 throws.
            switch (value) {
                case 0:
                    return SUCCESSFUL;
                case 1:
                    return UNKNOWN;
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        /**
         * Gets the default {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData} for a new {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData}, {@code ConfigurationData.SUCCESSFUL}.
         * @return The default {@link agi.foundation.routedesign.StationaryHoldProcedure.ConfigurationData}.
         */
        @Nonnull
        public static ConfigurationData getDefault()
        {
            return SUCCESSFUL;
        }
    }

    /**
     * Configurable surface procedure that implements a stationary procedure.
     */
    @Deprecated
    @Internal
    public static final class ConfigurableStationaryProcedure extends ConfigurableSurfaceProcedure implements IWaypointProcedure
    {
        /**
         * Initializes a new instance of the ConfigurableStationaryProcedure class.
         * @param surfaceShape Shape that the surface path will be defined over.
         * @param waypoint Location to remain stationary.
         */
        @SuppressWarnings("deprecation")
        public ConfigurableStationaryProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic waypoint)
        {
            // NO_DEPENDENCY: the surface path depends only on the waypoint, not on neighbouring
            // procedures.
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);

            m_surfaceShape = surfaceShape;
            m_waypoint = waypoint;
        }

        /**
         * The estimated computational weight for our component.
         * @return 1.
         */
        @Override
        public double getSurfacePathComputationalWeight()
        {
            // The weight is constant, since the segment is a single degenerate point.
            return 1.0;
        }

        /**
         * Return the stationary surface segment.
         * @return An Empty array.
         */
        @Override
        public final SurfaceArc[] getPossibleArcs()
        {
            // Offers no arcs, so connections end at and start from the waypoint itself rather than
            // at a turn.
            return new SurfaceArc[0];
        }

        /**
         * Gets the stops designation needed to construct a valid path through this surface procedure.
         * @return Always null.
         */
        @Override
        public final SurfaceArc getTurnArc()
        {
            // There is never a turn arc to report, and setTurnArc discards its value.
            return null;
        }

        /**
         * Sets the stops designation.
         * @param value Ignored.
         */
        @Override
        public final void setTurnArc(SurfaceArc value)
        {
        }

        /**
         * Stops either the entry or exit connections to this surface procedure.
         * @return The equivalent of {@link StationaryHoldProcedure.ConfigurableStationaryProcedure#m_waypoint}.
         */
        @Override
        @Nonnull
        public Cartographic getAnchorPoint()
        {
            return m_waypoint;
        }
        /**
         * Location to remain stationary.
         */
        @Nonnull
        private Cartographic m_waypoint = new Cartographic();

        /**
         * Surface path.
         * @return 0-length path at the waypoint specified.
         */
        @Override
        public SurfaceSegment getSurfaceSegment()
        {
            // The 0.0 fallback is stored. After this, configureExit's null check no longer
            // replaces it, although configureEntry still overwrites it.
            if (m_heading == null)
            {
                // The heading will only be null if we were asked to compute the path before we were configured.
                m_heading = 0.0;
            }
            return new DegenerateSurfaceSegment(m_surfaceShape, m_waypoint, m_heading.doubleValue());
        }
        /*
         * Heading to use for generating a degenerate surface segment.
         */
        @Nullable
        private Double m_heading = null;
        /*
         * Ellipsoid containing the degenerate surface segment.
         */
        private Ellipsoid m_surfaceShape;

        /**
         * Attempts to configure this surface procedure to arrive at the desired stop point.
         * @param transitionArcs Transitions that need an arc on this surface.
         * @param arrivalTransitionIndex Index in transitionArcs corresponding to the segment that ends at the stop point.
         * @return SurfaceConfigurationResult.Configured.
         * @remarks Since the surface segment is degenerate anyhow, there's no real configuration occurring; we do however update the surface segment to match the desired stop point.
         */
        @Override
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> transitionArcs, int arrivalTransitionIndex)
        {
            // A negative index means nothing arrives before this procedure. The heading is then
            // left as it was.
            ConfigurableConnection connection = (arrivalTransitionIndex >= 0 ? transitionArcs.get(arrivalTransitionIndex) : null);
            if (connection != null)
            {
                //
                // Update the entry.  The key is currently to replace the end point of the path with the stop position.
                //
                if (!connection.getFinalPoint().isEquivalent(m_waypoint, 1e-12))
                {
                    connection.setStop(m_waypoint);
                }

                // The arrival heading always wins. configureExit only supplies a heading when none
                // has been set yet.
                m_heading = connection.getFinalHeading();
            }

            return SurfaceConfigurationResult.Configured;
        }

        /**
         * Attempts to configure this surface procedure to arrive at the desired stop point.
         * @param transitionArcs Transitions that need an arc on this surface.
         * @param departureTransitionIndex Index in transitionArcs corresponding to the arc that starts at the stops point.
         * @return SurfaceConfigurationResult.Configured.
         * @remarks Since the surface segment is degenerate anyhow, there's no real configuration occurring; the stop point has already been verified.
         */
        @Override
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> transitionArcs, int departureTransitionIndex)
        {
            // An index equal to transitionArcs.size() means nothing departs after this procedure.
            // A negative index would throw from get.
            ConfigurableConnection connection = (departureTransitionIndex < transitionArcs.size() ? transitionArcs.get(departureTransitionIndex) : null);
            if (connection != null)
            {
                //
                // Update the exit.  The key is currently to replace the start point of the path with the stop position.
                //
                if (!connection.getFinalPoint().isEquivalent(m_waypoint, 1e-12))
                {
                    connection.setStart(m_waypoint);
                }

                // The departure heading is used only when no arrival connection set one, for
                // example when this is the first procedure.
                if (m_heading == null)
                {
                    // The heading will only be null if we were asked to compute the path before we were configured.
                    m_heading = connection.getInitialHeading();
                }
            }

            return SurfaceConfigurationResult.Configured;
        }
    }
}
