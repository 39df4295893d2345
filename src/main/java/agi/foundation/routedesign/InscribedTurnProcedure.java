package agi.foundation.routedesign;

import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.numericalmethods.advanced.BrentFindRoot;
import agi.foundation.numericalmethods.advanced.BrentSolutionType;
import agi.foundation.numericalmethods.advanced.ConvergenceCriteria;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.DegenerateSurfaceSegment;
import agi.foundation.routedesign.advanced.SimpleRouteProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.ConstantTorsionSurfaceSegment;
import agi.foundation.routedesign.internal.IWaypointProcedure;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.terrain.TerrainProvider;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link RouteProcedure} in which the route turns from one leg of the route to another
 * along an inscribed arc of the specified turning radius.
 * 
 * <p><img src="../../../Unlinked/agi/foundation/routedesign/InscribedTurnProcedure.bmp" /></p>
 */
public class InscribedTurnProcedure
        extends SimpleRouteProcedure {
    /**
     * Initializes a new instance.
     */
    public InscribedTurnProcedure() {
        // Without a terrain, the shape defaults to the Earth's shape from the current central
        // bodies context; the waypoint stays at its default Cartographic and the turning radius at
        // zero.
        m_surfaceShape = CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    /**
     * Initializes a new instance with the given surface waypoint and turning radius.
     * 
     * @param waypoint The turn waypoint.  This waypoint also indicates the height of the
     * profile.
     * @param turningRadius The radius of the turn arc, in meters.
     * @param speed The speed of the profile, in meters per second.
     */
    public InscribedTurnProcedure(@Nonnull Cartographic waypoint,
            double turningRadius,
            double speed) {
        // Generate a profile.
        setProfileFromHeight(speed, waypoint.getHeight());

        // Get a reference to the TerrainProvider for easier access
        TerrainProvider terrain = getProfileReferenceTerrain();
        // The profile set up just above must leave a reference terrain, because the surface shape
        // is read from it.
        assert terrain != null : "terrain != null";

        // Save off a shape for easier access.
        m_surfaceShape = terrain.getShape();

        // Save off the waypoint.
        m_waypoint = waypoint;

        // Save off the turning radius.
        m_turningRadius = turningRadius;
    }

    /**
     * Initializes a new instance with the given surface waypoint and turning radius.
     * 
     * @param longitude Longitude of the surface waypoint, in radians.
     * @param latitude Latitude of the surface waypoint, in radians.
     * @param turningRadius The radius of the turn arc, in meters.
     * @param speed The speed of the profile.
     * @param exit The height of the profile; the waypoint height is this value
     * above the terrain.
     * @param heightReference The reference surface from which the profile heights are
     * measured.
     */
    public InscribedTurnProcedure(double longitude,
            double latitude,
            double turningRadius,
            double speed,
            double exit,
            @Nonnull RouteHeightReference heightReference) {
        // The profile must be set up first, since the terrain used for the shape and the waypoint
        // height comes from it.
        super(speed, exit, heightReference);

        // Save off a shape for easier access.
        TerrainProvider terrain = getProfileReferenceTerrain();
        assert terrain != null : "terrain != null";
        m_surfaceShape = terrain.getShape();

        // Save off the waypoint.
        double height = terrain.getHeightRelativeToShape(longitude, latitude);
        // The waypoint height is the exit value plus the terrain height relative to the shape, so
        // the profile exit is measured above the terrain at the waypoint.
        m_waypoint = new Cartographic(longitude, latitude, exit + height);

        // Save off the turning radius.
        m_turningRadius = turningRadius;
    }

    /**
     * Initializes a new instance with the given surface waypoint and turning radius.
     * 
     * @param longitude Longitude of the surface waypoint, in radians.
     * @param latitude Latitude of the surface waypoint, in radians.
     * @param turningRadius The radius of the turn arc, in meters.
     * @param speed The speed of the profile.
     * @param exit The height of the profile; the waypoint height is this value
     * above the terrain.
     * @param terrain The terrain used to interpret height values and to provide the
     * surface shape.
     */
    public InscribedTurnProcedure(double longitude,
            double latitude,
            double turningRadius,
            double speed,
            double exit,
            @Nonnull TerrainProvider terrain) {
        super(speed, exit, terrain);

        // Save off the shape for easier access;
        m_surfaceShape = terrain.getShape();

        // Save off the waypoint.
        double height = terrain.getHeightRelativeToShape(longitude, latitude);
        // The height is taken the same way as in the height-reference overload: the exit value
        // plus the terrain height at the waypoint.
        m_waypoint = new Cartographic(longitude, latitude, exit + height);

        // Save off the turning radius.
        m_turningRadius = turningRadius;
    }

    /**
     * Initializes a new instance with the given non-default shape, waypoint, turning
     * radius, and profile specification.
     * 
     * @param surfaceShape The surface shape that applies to this procedure.
     * @param waypoint The turn waypoint.
     * @param turningRadius The radius of the turn arc, in meters.
     * @param profile The vertical profile that defines the flight profile for this flight
     * procedure.
     */
    public InscribedTurnProcedure(Ellipsoid surfaceShape,
            @Nonnull Cartographic waypoint,
            double turningRadius,
            RouteProfile profile) {
        super(profile);

        // The shape may be null here; getSurfacePath then falls back to the profile's reference
        // terrain, or throws if that gives no shape either.
        m_surfaceShape = surfaceShape;
        m_waypoint = waypoint;
        m_turningRadius = turningRadius;
    }

    /**
     * Copies an existing instance.
     */
    protected InscribedTurnProcedure(@Nonnull InscribedTurnProcedure existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);

        m_turningRadius = existingInstance.m_turningRadius;
        // The shape goes through the copy context so the clone can share or replace it as the
        // context decides; the waypoint reference is shared as is.
        m_surfaceShape = context.updateReference(existingInstance.m_surfaceShape);
        m_waypoint = existingInstance.m_waypoint;
    }

    /**
     * Clones the current instance by copying all information from it to a new instance
     * that is independent of the original.
     * 
     * @return A clone of the current instance.
     * @see agi.foundation.infrastructure.CopyContext
     */
    @Override
    public Object clone(CopyContext copyContext) {
        return new InscribedTurnProcedure(this, copyContext);
    }

    /**
     * Determines whether this object is the same definition as the specified object by
     * comparing all definition values.
     * 
     * @param obj The object to compare with this object.
     * @return <b>true</b> if this object is the same definition as <paramref
     * name="obj" />; otherwise, <b>false</b>.
     */
    @Override
    protected final boolean checkForSameDefinition(SimpleRouteProcedure obj) {
        // Any other procedure type fails the match, and the last call lets a subclass veto
        // equality through its own overload.
        InscribedTurnProcedure other = obj instanceof InscribedTurnProcedure ? (InscribedTurnProcedure) obj : null;
        return other != null
                && areSameDefinition(m_surfaceShape, other.m_surfaceShape)
                && areSameDefinition(m_turningRadius, other.m_turningRadius)
                && areSameDefinition(m_waypoint, other.m_waypoint)
                && checkForSameDefinition(other);
    }

    /**
     * Determines whether this object is the same definition as the specified object by
     * comparing all definition values.
     * 
     * @param obj The object to compare with this object.
     * @return <b>true</b> if this object is the same definition as <paramref
     * name="obj" />; otherwise, <b>false</b>.
     */
    protected boolean checkForSameDefinition(InscribedTurnProcedure obj) {
        // The exact class check keeps a subclass that does not override this overload from
        // comparing equal to a plain InscribedTurnProcedure.
        return obj != null && obj.getClass() == InscribedTurnProcedure.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        int hash = super.computeCurrentDefinitionHashCode();
        // Every field compared in checkForSameDefinition must also feed this hash, so that equal
        // definitions give equal hash codes.
        return HashCode.combine(1576930938, hash,
                DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
                getDefinitionHashCode(m_turningRadius),
                DefinitionalObject.getDefinitionHashCode(m_waypoint));
    }

    /**
     * Gets the radius of the turn arc, in meters.
     */
    public final double getTurningRadius() {
        return m_turningRadius;
    }

    /**
     * Sets the radius of the turn arc, in meters.
     * 
     * @param value The turning radius of the procedure.
     */
    public final void setTurningRadius(double value) {
        // After freezing, the radius can no longer change, which keeps the definition hash stable.
        throwIfFrozen();
        m_turningRadius = value;
    }

    private double m_turningRadius;

    /**
     * Gets the shape of the surface on which the turn lies.
     */
    public final Ellipsoid getSurfaceShape() {
        return m_surfaceShape;
    }

    /**
     * Sets the shape of the surface on which the turn lies.
     * 
     * @param value The surface shape of the procedure.
     */
    public final void setSurfaceShape(Ellipsoid value) {
        throwIfFrozen();
        m_surfaceShape = value;
    }

    private Ellipsoid m_surfaceShape;

    /**
     * Gets the waypoint that marks the location of the turn.
     */
    @Nonnull
    public final Cartographic getWaypoint() {
        return m_waypoint;
    }

    /**
     * Sets the waypoint that marks the location of the turn.  Clients should <b>not</b>
     * modify this object after assigning it.
     * 
     * @param value The waypoint on the ground of the turn procedure.
     */
    public final void setWaypoint(@Nonnull Cartographic value) {
        throwIfFrozen();
        m_waypoint = value;
    }

    @Nonnull
    private Cartographic m_waypoint = new Cartographic();

    /**
     * Returns a new configurable surface procedure, which is used to configure individual
     * surface connections for the flight procedure.
     * 
     * @return A new {@link ConfigurableSurfaceProcedure} instance.
     * @throws PropertyInvalidException <ul>
     * <li>The {@link #getTurningRadius()} property is negative or</li>
     * <li>The {@link #getSurfaceShape()} property is <b>null</b>.</li>
     * </ul>
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath() {
        // A radius of exactly zero passes this check, but configuring the turn divides by it,
        // giving an infinite curvature.
        if (this.getTurningRadius() < 0.0) {
            throw new PropertyInvalidException("TurningRadius",
                    PropertyInvalidException.PropertyCannotBeNegative);
        }

        // This fills in the shape lazily from the profile terrain, so this getter can change the
        // procedure's own state.
        if (m_surfaceShape == null) {
            if (this.getProfileReferenceTerrain() != null) {
                m_surfaceShape = this.getProfileReferenceTerrain().getShape();
            }

            if (m_surfaceShape == null) {
                throw new PropertyInvalidException("SurfaceShape",
                        PropertyInvalidException.PropertyCannotBeNull);
            }
        }

        // The configurable procedure gets the current values, so later setter calls do not reach a
        // configurable procedure that was already returned.
        return new ConfigurableInscribedTurnProcedure(m_surfaceShape, m_waypoint, m_turningRadius);
    }

    /**
     * Contains possible configuration data for {@link InscribedTurnProcedure}.
     */
    public enum ConfigurationData implements Enumeration {
        /** Configuration was successful and no further information needs to be provided. */
        SUCCESSFUL(0),
        /** The result of the configuration is unknown. */
        UNKNOWN(1),
        /** No turn was necessary. */
        WARNING_NEGLIGIBLE_TURN(2),
        /** The turn cannot be made inscribed because the surface distance is not long enough for the turn procedure. */
        INSUFFICIENT_SPACE_FOR_TURN(3);

        /**
         * Gets the integer value of the enumeration.
         */
        public int getValue() {
            return value;
        }

        private final int value;

        ConfigurationData(int value) {
            this.value = value;
        }

        /**
         * Gets the {@link ConfigurationData} that corresponds to the given integer value.
         * @param value The integer value {@link ConfigurationData} to get.
         */
        @Nonnull
        public static ConfigurationData getFromValue(int value) {
            switch (value) {
                case 0:
                    return SUCCESSFUL;
                case 1:
                    return UNKNOWN;
                case 2:
                    return WARNING_NEGLIGIBLE_TURN;
                case 3:
                    return INSUFFICIENT_SPACE_FOR_TURN;
            }

            // The integers match the values given to the constants; any other integer is rejected
            // rather than mapped to UNKNOWN.
            throw new IllegalArgumentException("Undefined enum value.");
        }

        /**
         * Gets the default value for the {@link ConfigurationData} enumeration.
         */
        @Nonnull
        public static ConfigurationData getDefault() {
            return SUCCESSFUL;
        }
    }

    /**
     * Represents a configurable surface path procedure that describes an inscribed turn
     * connection between two or more surface connections.
     */
    @Deprecated
    @Internal // not intended to be accessed by users.
    public static class ConfigurableInscribedTurnProcedure
            extends ConfigurableSurfaceProcedure
            implements IWaypointProcedure {
        /**
         * Initializes a new instance.
         */
        public ConfigurableInscribedTurnProcedure(Ellipsoid surfaceShape,
                @Nonnull Cartographic waypoint,
                double radius) {
            // Both neighbouring connections are needed because the turn is fitted between the
            // entry leg and the exit leg together.
            super(SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED);
            m_surfaceShape = surfaceShape;
            m_waypoint = waypoint;
            m_radius = radius;
        }

        /**
         * Gets a value representing the relative computational weight of this type of
         * surface segment.
         */
        @Override
        public double getSurfacePathComputationalWeight() {
            return 2.0;
        }

        /**
         * This procedure provides no possible arcs, so the result is always empty.
         */
        @Override
        public final SurfaceArc[] getPossibleArcs() {
            return new SurfaceArc[0];
        }

        /**
         * This procedure has no turn arc, so the result is always <b>null</b>.
         */
        @Override
        public final SurfaceArc getTurnArc() {
            return null;
        }

        // The turn arc is not used by this procedure, so the value is ignored.
        @Override
        public final void setTurnArc(SurfaceArc value) {
        }

        /**
         * Gets the waypoint at which this turn is anchored.
         */
        @Override
        @Nonnull
        public Cartographic getAnchorPoint() {
            return m_waypoint;
        }

        @Nonnull
        private Cartographic m_waypoint = new Cartographic();

        /**
         * Gets the configured surface segment to which this procedure corresponds.
         * 
         * @return The configured surface segment to which this procedure corresponds.
         */
        @Override
        public SurfaceSegment getSurfaceSegment() {
            if (m_segment != null) {
                return m_segment;
            }

            // If no turn was made, return a degenerate segment at the waypoint
            // location.
            return new DegenerateSurfaceSegment(m_surfaceShape, m_waypoint, m_heading);
        }

        /**
         * Configures the entry of the surface procedure once its entry has been connected
         * to a surface connection.
         * 
         * @param connections A list containing all connections to be configured.
         * @param index The index of the entry connection in <paramref name="connections" />.
         * @return Application-specific information describing the result of the configuration,
         * or its status.
         */
        @Override
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> connections, int index) {
            // A negative index means there is no entry connection, and the turn then reduces to
            // taking over a single heading.
            ConfigurableConnection entryConnection = index >= 0 ? connections.get(index) : null;

            //make sure that a turn is needed for this points entry and exit connections
            if (checkPreviousConnection(entryConnection)) {
                // The exit connection is assumed to follow the entry connection directly in the
                // list.
                ConfigurableConnection exitConnection = index + 1 < connections.size() ? connections.get(index + 1) : null;
                return configure(entryConnection, exitConnection);
            }

            return SurfaceConfigurationResult.Configured;
        }

        /**
         * Configures the exit of the surface procedure once its exit has been connected
         * to a surface connection.
         * 
         * @param connections A list containing all connections to be configured.
         * @param index The index of the exit connection in <paramref name="connections" />.
         * @return Application-specific information describing the result of the configuration,
         * or its status.
         */
        @Override
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> connections, int index) {
            // An index past the end of the list means there is no exit connection.
            ConfigurableConnection exitConnection = index < connections.size() ? connections.get(index) : null;

            //make sure that a turn is needed for this points entry and exit connections
            if (checkNextConnection(exitConnection)) {
                ConfigurableConnection entryConnection = index - 1 >= 0 ? connections.get(index - 1) : null;
                return configure(entryConnection, exitConnection);
            }

            return SurfaceConfigurationResult.Configured;
        }

        /**
         * Configures a surface procedure given an entry and exit surface connection that
         * need to be configured in sync.
         * 
         * @param entryConnection The entry connection
         * @param exitConnection The exit connection
         * @return Application-specific information describing the result of the configuration,
         * or its status.
         */
        private SurfaceConfigurationResult configure(ConfigurableConnection entryConnection, ConfigurableConnection exitConnection) {
            // The connections' ends are moved to the waypoint first, so configureSegment starts
            // from legs that meet at the corner and then pulls them back to the tangent points.
            if (entryConnection != null && exitConnection != null) {
                //set each connections start/stop to the waypoint
                entryConnection.setStop(m_waypoint);
                exitConnection.setStart(m_waypoint);

                //configure the entry-waypoint-exit segments as a single unit
                return configureSegment(entryConnection, exitConnection, m_radius);
            } else {
                //with only one connection, just take over its heading
                if (entryConnection != null) {
                    m_heading = entryConnection.getFinalHeading();
                } else if (exitConnection != null) {
                    m_heading = exitConnection.getInitialHeading();
                }

                // Clearing the segment makes getSurfaceSegment return a degenerate segment at the
                // waypoint with the heading taken over above.
                m_segment = null;
                return SurfaceConfigurationResult.Configured;
            }
        }

        /**
         * Checks whether this surface procedure needs to be configured against an entry
         * surface connection.
         * 
         * @param entryConnection The entry connection
         * @return <b>true</b> if the turn needs to be configured, <b>false</b> if it does
         * not and the current connection should be marked as configured.
         */
        private boolean checkPreviousConnection(ConfigurableConnection entryConnection) {
            if (entryConnection == null) {
                //no entry connection, so no turn will be done...we can mark ourselves as done
                return false;
            }

            // This also has the side effect of updating m_heading to the segment's start heading
            // before the comparison.
            if (m_segment == null) {
                // No turn segment has been computed yet, so configure it.
                return true;
            }

            //check if the entry connections final position/heading match the current segment's initial position/heading.
            m_heading = m_segment.getHeading(0.0);
            double entryFinalHeading = entryConnection.getFinalHeading();
            double headingDifference = Math.abs(Trig.getSmallSpan(m_heading, entryFinalHeading));

            // This tolerance is the same one used for the negligible-turn test and for the zero
            // check after a failed solve.
            if (headingDifference > 1.0539284253265964e-08) {
                //no need to check for position since the headings don't agree...we have to make a turn
                return true;
            }

            Cartographic segmentInitialPosition = m_segment.traverseSurface(0.0);
            Cartographic entryFinalPosition = entryConnection.getFinalPoint();
            if (!RouteUtilities.surfacePointsAreCollocated(segmentInitialPosition, entryFinalPosition)) {
                //the positions don't agree...we have to make a turn
                return true;
            }

            //headings and positions agree...don't turn
            return false;
        }

        /**
         * Checks whether this surface procedure needs to be configured against an exit
         * surface connection.
         * 
         * @param exitConnection The exit connection
         * @return <b>true</b> if the turn needs to be configured, <b>false</b> if it does
         * not and the current connection should be marked as configured.
         */
        private boolean checkNextConnection(ConfigurableConnection exitConnection) {
            if (exitConnection == null) {
                //no exit connection, so no turn will be done...we can mark ourselves as done
                return false;
            }

            if (m_segment == null) {
                // No turn segment has been computed yet, so configure it.
                return true;
            }

            //check if the exit connections initial position/heading match the current segment's final position/heading.
            m_heading = m_segment.getHeading(m_segment.getSurfaceDistance());
            double exitInitialHeading = exitConnection.getInitialHeading();
            double headingDifference = Math.abs(Trig.getSmallSpan(m_heading, exitInitialHeading));

            if (headingDifference > 1.0539284253265964e-08) {
                //no need to check for position since the headings don't agree...we have to make a turn
                return true;
            }

            Cartographic segmentFinalPosition = m_segment.traverseSurface(m_segment.getSurfaceDistance());
            Cartographic exitInitialPosition = exitConnection.getInitialPoint();
            if (!RouteUtilities.surfacePointsAreCollocated(segmentFinalPosition, exitInitialPosition)) {
                //the positions don't agree...we have to make a turn
                return true;
            }

            //headings and positions agree...don't turn
            return false;
        }

        /**
         * Creates a surface segment for the turn based on turning radius.
         * 
         * @param entryConnection The entry connection
         * @param exitConnection The exit connection
         * @param turningRadius The turning radius
         * @return The result of the surface segment configuration.
         */
        private SurfaceConfigurationResult configureSegment(final ConfigurableConnection entryConnection, final ConfigurableConnection exitConnection, double turningRadius) {

            // The spatial layout of the turn is:

            //                   P2
            //    * * * * * * * * * * * * *
            //   * *                       * *
            //  *   *                       *  *
            // P1    P1 = m1 = WP1 - WP0        P2 = m2 = WP2 - WP0
            //        .                     .   Angle between m1 and m2 is phi
            //         *                   *
            //          *      Circle     *    Circle has radius = R
            //           *                *
            //            *             *
            //             *   *****   *
            // *************************************
            //              *---------* Arc
            //             WP0   Angle theta. Theta = 180 - phi

            Ellipsoid shape = entryConnection.getSurfaceShape();

            //The starting position of the turn lies at the final position of the entry connection
            Cartographic WP1 = entryConnection.getFinalPoint();

            //final heading of th entry connection to connect us to WP0
            double fHeading = entryConnection.getFinalHeading();

            //Initial heading to use to connect from WP2 to the end of the exit connection
            double iHeading = exitConnection.getInitialHeading();

            //The reversed entry heading, pointing back along the entry connection.
            double fHeading2;
            // Adding or subtracting pi according to the relative order keeps the reversed heading
            // on the side that gives the small span toward iHeading.
            if (fHeading > iHeading) {
                fHeading2 = fHeading + Math.PI;
            } else {
                fHeading2 = fHeading - Math.PI;
            }

            //the angle phi
            double phi = Trig.getSmallSpan(iHeading, fHeading2);

            //if the current turn is negligible, just continue.
            if (Math.abs(Math.PI - Trig.zeroToTwoPi(phi)) < 1.0539284253265964e-08) {
                SurfaceConfigurationResult result = SurfaceConfigurationResult.Configured;
                m_segment = null;
                m_heading = fHeading;
                return result;
            }

            //half the size of phi
            double halfPhi = 0.5 * phi;

            // minimum surface distance from the waypoint that the turn needs on each connection
            double ecc2 = 1.0 - (shape.getSemiminorAxisLength() * shape.getSemiminorAxisLength())
                    / (shape.getSemimajorAxisLength() * shape.getSemimajorAxisLength());
            // C is the square of the first eccentricity squared, not the eccentricity squared
            // itself.
            double C = ecc2 * ecc2;
            double parallelRadius = (shape.getSemimajorAxisLength() * (1.0 - C)) / Math.sqrt(1.0 - C * Math.sin(WP1.getLatitude()) * Math.sin(WP1.getLatitude()));
            // This estimate is the tangent distance along each leg; it is doubled below to set the
            // upper end of the root bracket.
            double turnEllipsoidPointMinimumSurfaceDistance = shape.getSemimajorAxisLength() * Math.abs(Math.asin(Math.tan(turningRadius / parallelRadius) / Math.tan(halfPhi)));

            //if the starting point of the turn is past the maximum distance that allows for an inscribed turn, then we can't do it
            if (turnEllipsoidPointMinimumSurfaceDistance > entryConnection.getSurfaceDistance() || turnEllipsoidPointMinimumSurfaceDistance > exitConnection.getSurfaceDistance()) {
                SurfaceConfigurationResult result = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.INSUFFICIENT_SPACE_FOR_TURN);
                m_segment = null;
                m_heading = fHeading;
                return result;
            }

            // m_segment is a constant torsion curve -- it can be described by the curvature and distance traversed.
            double[] arcCurvature = {1.0 / turningRadius};
            // A negative phi gives negative curvature, which makes the segment turn left.
            if (phi < 0.0) {
                //we want the curve to turn to the left
                arcCurvature[0] *= -1.0;
            }
            // The arc length is the heading change divided by the curvature; for example, a 90
            // degree change at R = 1000 gives about 1571 m.
            final double turnDistance = Math.abs(Trig.getSmallSpan(fHeading, iHeading) / arcCurvature[0]);

            // The solver searches for the distance back from the corner at which an arc of fixed
            // length, started on the entry leg, ends on a heading that matches the exit leg.
            BrentFindRoot solver = new BrentFindRoot(
                    new RealValuedScalarFunction() {
                        @Override
                        public double invoke(double distance) {
                            //distance along the entry connection where the turn begins
                            double turnStartDistance = entryConnection.getSurfaceDistance() - distance;

                            Cartographic turnStartPoint = entryConnection.getPoint(turnStartDistance);
                            double initialTurnHeading = entryConnection.getHeading(turnStartDistance);

                            ConstantTorsionSurfaceSegment firstSegment = new ConstantTorsionSurfaceSegment(shape, turnStartPoint, arcCurvature[0], initialTurnHeading, turnDistance);
                            Cartographic finalPoint = firstSegment.traverseSurface(turnDistance);

                            // Start the exit connection at the end of the turn and compare the heading
                            // at the end of the turn with the initial heading of the exit connection.
                            exitConnection.setStart(finalPoint);
                            return Trig.getSmallSpan(firstSegment.getFinalHeading(), exitConnection.getInitialHeading());
                        }
                    }, 1e-14, 1e-14, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);

            double distance1 = 0.0;
            // The bracket runs from the corner out to twice the estimated tangent distance.
            double distance2 = turnEllipsoidPointMinimumSurfaceDistance * 2.0;

            //can we solve for our inscribed turn point?
            if (solver.checkInitialBracketingPoints(distance1, distance2)) {
                solver.setInitialBracketingPoints(distance1, distance2);
                // The solver is limited to 20 iterations; the root is used as found, without
                // checking whether it converged.
                solver.findRoot(20);
                double distanceBackFromCorner = solver.getRoot();

                //turn point for entry connection that configures our turn to be inscribed
                Cartographic entryTurnPoint = entryConnection.getPoint(entryConnection.getSurfaceDistance() - distanceBackFromCorner);
                entryConnection.setStop(entryTurnPoint);

                // The final segment is rebuilt from the trimmed entry connection so that it starts
                // exactly where that leg now stops.
                ConstantTorsionSurfaceSegment secondSegment = new ConstantTorsionSurfaceSegment(shape, entryConnection.getFinalPoint(), arcCurvature[0], entryConnection.getFinalHeading(), turnDistance);

                Cartographic exitTurnPoint = secondSegment.traverseSurface(turnDistance);
                exitConnection.setStart(exitTurnPoint);

                SurfaceConfigurationResult result = SurfaceConfigurationResult.Configured;
                m_segment = secondSegment;
                return result;
            }

            //there is no solution for an inscribed route
            if (Math.abs(solver.getFunction().invoke(0)) < 1.0539284253265964e-08) {
                //no turn is needed; mark the result as correct but note why no turn was made
                SurfaceConfigurationResult result = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY, ConfigurationData.WARNING_NEGLIGIBLE_TURN);
                m_segment = null;
                m_heading = fHeading;
                return result;
            }

            //the surface connection could not be computed
            SurfaceConfigurationResult result = new SurfaceConfigurationResult(SurfaceConnectionStatus.UNKNOWN, ConfigurationData.UNKNOWN);
            // By this point the exit connection's start has been left at the last trial point from
            // the solver.
            m_segment = null;
            m_heading = fHeading;
            return result;
        }

        /**
         * The shape of the surface to perform the turn along.
         */
        private Ellipsoid m_surfaceShape;

        /**
         * The radius of the turn arc, in meters.
         */
        private double m_radius;

        /**
         * The heading to use in the event of no turn.
         */
        private double m_heading;

        /**
         * The turn surface segment, left as null if no such segment has been calculated yet.
         */
        private ConstantTorsionSurfaceSegment m_segment;
    }
}
