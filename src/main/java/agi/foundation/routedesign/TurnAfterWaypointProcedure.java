package agi.foundation.routedesign;

import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.DegenerateSurfaceSegment;
import agi.foundation.routedesign.advanced.KindOfTangent;
import agi.foundation.routedesign.advanced.SimpleRouteProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IWaypointProcedure;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.terrain.TerrainProvider;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Turns after reaching the specified waypoint. This procedure is for highly specialized scenarios.
 *
 */
public class TurnAfterWaypointProcedure extends SimpleRouteProcedure {
    private Ellipsoid m_surfaceShape;

    /**
     * Create a turn after waypoint procedure using Earth as the default central body.
     *
     */
    public TurnAfterWaypointProcedure() {
        m_surfaceShape = CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    /**
     * Initializes a new instance of the {@link TurnAfterWaypointProcedure} class configured to
     * default values for a specified central body surface shape.
     *
     * @param waypoint       The waypoint.
     * @param turningRadius  The turning radius.
     * @param speed          The speed along the procedure.
     */
    public TurnAfterWaypointProcedure(@Nonnull Cartographic waypoint, double turningRadius, double speed) {
        // The profile is set before the terrain is read, because the surface shape comes from the
        // profile's reference terrain.
        setProfileFromHeight(speed, waypoint.getHeight());
        TerrainProvider terrain = getProfileReferenceTerrain();
        assert terrain != null : "terrain != null";
        this.m_surfaceShape = terrain.getShape();
        this.m_waypoint = waypoint;
        this.m_radius = turningRadius;
    }

    /**
     * Initializes a new instance of the {@link TurnAfterWaypointProcedure} class configured to
     * default values for a specified profile and central body surface shape.
     *
     * @param waypointLongitude    The waypoint longitude.
     * @param waypointLatitude     The waypoint latitude.
     * @param turningRadius        The turning radius.
     * @param speed                The speed along the procedure.
     * @param profileAltitude      The profile altitude, also used for the waypoint height above the terrain.
     * @param profileType          The profile type.
     */
    public TurnAfterWaypointProcedure(double waypointLongitude, double waypointLatitude, double turningRadius, double speed, double profileAltitude, @Nonnull RouteHeightReference profileType) {
        super(speed, profileAltitude, profileType);
        TerrainProvider terrain = getProfileReferenceTerrain();
        assert terrain != null : "terrain != null";
        this.m_surfaceShape = terrain.getShape();
        // The given altitude is taken as above the terrain, so the terrain height over the shape
        // is added. For example, an altitude of 100 over terrain 250 above the shape gives a
        // waypoint height of 350.
        double waypointHeightOfShape = terrain.getHeightRelativeToShape(waypointLongitude, waypointLatitude);
        this.m_waypoint = new Cartographic(waypointLongitude, waypointLatitude, profileAltitude + waypointHeightOfShape);
        this.m_radius = turningRadius;
    }

    /**
     * Initializes a new instance of the {@link TurnAfterWaypointProcedure} class configured to
     * default values for a specified profile and central body surface shape.
     *
     * @param waypointLongitude    The waypoint longitude.
     * @param waypointLatitude     The waypoint latitude.
     * @param turningRadius        The turning radius.
     * @param speed                The speed along the procedure.
     * @param profileStopAltitude  The profile stop altitude, also used for the waypoint height above the terrain.
     * @param provider             The terrain provider.
     */
    public TurnAfterWaypointProcedure(double waypointLongitude, double waypointLatitude, double turningRadius, double speed, double profileStopAltitude, @Nonnull TerrainProvider provider) {
        super(speed, profileStopAltitude, provider);
        this.m_surfaceShape = provider.getShape();
        // The stop altitude is above the terrain here, so the terrain height over the shape at the
        // waypoint is added.
        double waypointHeightOfShape = provider.getHeightRelativeToShape(waypointLongitude, waypointLatitude);
        this.m_waypoint = new Cartographic(waypointLongitude, waypointLatitude, profileStopAltitude + waypointHeightOfShape);
        this.m_radius = turningRadius;
    }

    /**
     * Initializes a new instance with the given surface shape, waypoint, turning radius and profile.
     *
     */
    public TurnAfterWaypointProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic waypoint, double turningRadius, RouteProfile profile) {
        super(profile);

        this.m_surfaceShape = surfaceShape;
        this.m_waypoint = waypoint;
        this.m_radius = turningRadius;
    }

    protected TurnAfterWaypointProcedure(@Nonnull TurnAfterWaypointProcedure value, @Nonnull CopyContext copyContext) {
        super(value, copyContext);

        this.m_direction = value.m_direction;
        this.m_radius = value.m_radius;
        // The shape is remapped through the copy context so that a shared ellipsoid stays shared
        // in the copy; the waypoint is assigned as it is.
        this.m_surfaceShape = copyContext.updateReference(value.m_surfaceShape);
        this.m_waypoint = value.m_waypoint;
    }

    /**
     * Creates a deep copy of this instance.
     *
     * @param copyContext Context used to copy object references.
     * @return The new instance.
     */
    @Override
    public Object clone(CopyContext copyContext) {
        return new TurnAfterWaypointProcedure(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(SimpleRouteProcedure other) {
        TurnAfterWaypointProcedure otherTurnAfterWaypointProcedure = other instanceof TurnAfterWaypointProcedure ? (TurnAfterWaypointProcedure) other : null;

        // All four fields and the subclass check must match. The subclass hook is called last, so
        // an inheritor can add its own fields without changing this comparison.
        return (otherTurnAfterWaypointProcedure != null
                && DefinitionalObject.areSameDefinition(this.m_surfaceShape, otherTurnAfterWaypointProcedure.m_surfaceShape)
                && DefinitionalObject.areSameDefinition(this.m_direction, otherTurnAfterWaypointProcedure.m_direction)
                && DefinitionalObject.areSameDefinition(this.m_radius, otherTurnAfterWaypointProcedure.m_radius)
                && DefinitionalObject.areSameDefinition(this.m_waypoint, otherTurnAfterWaypointProcedure.m_waypoint)
                && checkForSameDefinition(otherTurnAfterWaypointProcedure));
    }

    protected boolean checkForSameDefinition(TurnAfterWaypointProcedure other) {
        // The purpose of a protected method is to allow inheritors to compare their own class-specific definitional properties.
        return other != null && other.getClass() == TurnAfterWaypointProcedure.class;
    }

    /**
     * Calculates a hash code based on this object's definition.
     *
     * @return The current definition hash code.
     * @exclude
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The fields must be the same set that checkForSameDefinition compares, so that objects
        // with the same definition get the same hash.
        return HashCode.combine(1078761771,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
                DefinitionalObject.getDefinitionHashCode(m_direction),
                DefinitionalObject.getDefinitionHashCode(m_radius),
                DefinitionalObject.getDefinitionHashCode(m_waypoint));
    }


    /**
     * Gets or sets the waypoint turn direction.
     *
     * @return The waypoint turn direction.
     */
    @Nonnull
    public final WaypointTurnDirection getTurnDirection() {
        return m_direction;
    }

    public final void setTurnDirection(@Nonnull WaypointTurnDirection value) {
        throwIfFrozen();
        m_direction = value;
    }



    /**
     * Gets or sets the turning radius.
     *
     * @return The turning radius.
     */
    public final double getTurningRadius() {
        return m_radius;
    }

    public final void setTurningRadius(double value) {
        throwIfFrozen();
        m_radius = value;
    }



    /**
     * Gets or sets the surface shape.
     *
     * @return The surface shape.
     */
    public final Ellipsoid getSurfaceShape() {
        return m_surfaceShape;
    }

    public final void setSurfaceShape(Ellipsoid value) {
        throwIfFrozen();
        m_surfaceShape = value;
    }



    /**
     * Gets or sets the waypoint.
     *
     * @return The waypoint.
     */
    @Nonnull
    public final Cartographic getWaypoint() {
        return m_waypoint;
    }

    public final void setWaypoint(@Nonnull Cartographic value) {
        throwIfFrozen();
        m_waypoint = value;
    }


    /**
     * Create a copy of the surface path component for incremental configuration by the route configuration service.
     *
     * @return The configurable instance.
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath() {
        // validate arguments
        if (m_radius < 0) {
            throw new PropertyInvalidException("TurningRadius", PropertyInvalidException.PropertyCannotBeNegative);
        }
        if (m_surfaceShape == null) {
            throw new PropertyInvalidException("SurfaceShape", PropertyInvalidException.PropertyCannotBeNull);
        }

        // The configurable copy takes the current values, so getSurfacePath must be called again
        // after any change to them.
        return new ConfigurableTurnAfterProcedure(m_surfaceShape, m_waypoint, m_radius, m_direction);
    }

    @Nonnull
    private Cartographic m_waypoint = new Cartographic();

    private double m_radius;

    @Nonnull
    private WaypointTurnDirection m_direction = WaypointTurnDirection.getDefault();

    /**
     * Specific data passed back during surface procedure configuration.
     *
     */
    public enum ConfigurationData implements Enumeration {
        /**
         * Process successful.
         */
        SUCCESSFUL(0),

        /**
         * State unknown.
         */
        UNKNOWN(1),

        /**
         * Next due point inside turn.
         */
        NEXT_POINT_INSIDE_TURN(2);

        private final int m_value;

        ConfigurationData(int value) {
            m_value = value;
        }

        /**
         * Gets the integer value associated with the enumeration
         *
         * @return the value
         */
        public int getValue() {
            return m_value;
        }

        /**
         * Gets the default value.
         *
         * @return the default value.
         */
        @Nonnull
        public static ConfigurationData getDefault() {
            return SUCCESSFUL;
        }

        /**
         * Gets the enumeration based on the supplied value.
         *
         * @param value The value.
         * @return The enumeration associated with the value.
         */
        @Nonnull
        public static ConfigurationData getFromValue(int value) {
            switch (value) {
                case 0:
                    return SUCCESSFUL;
                case 1:
                    return UNKNOWN;
                case 2:
                    return NEXT_POINT_INSIDE_TURN;
                default:
                    // Only 0, 1 and 2 are defined; any other value is rejected rather than mapped
                    // to a default.
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
    }

    /**
     * A configurable turn after waypoint surface path.
     */
    private static class ConfigurableTurnAfterProcedure extends ConfigurableSurfaceProcedure implements IWaypointProcedure {
        private Ellipsoid m_surfaceShape;

        /**
         * Initializes a new instance of the {@link ConfigurableTurnAfterProcedure} class.
         */
        public ConfigurableTurnAfterProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic waypoint, double turningRadius, @Nonnull WaypointTurnDirection direction) {
            // The entry to the waypoint has to be settled before the turn can be sized from the
            // incoming heading, so the previous connection is configured first.
            super(SurfaceProcedureConnectionDependency.PREVIOUS_CONNECTION_FIRST);

            m_surfaceShape = surfaceShape;
            m_waypoint = waypoint;
            m_radius = turningRadius;
            m_direction = direction;
        }

        /**
         * Gets the turn arcs.
         *
         * @return The turn arcs.
         */
        @Override
        public final SurfaceArc[] getPossibleArcs() {
            // Arcs exist only after configureExit has run with both neighbors; until then an empty
            // array is returned, never null.
            if (m_possibleTurns != null) {
                return m_possibleTurns;
            }
            return new SurfaceArc[0];

        }

        /**
         * Gets the turn arc used to support the procedure.
         *
         * @return The turn arc.
         */
        @Override
        public final SurfaceArc getTurnArc() {
            return m_turn;
        }

        /**
         * Sets the waypoint procedure's turn arc.
         *
         * @param value The turn arc.
         */
        @Override
        public final void setTurnArc(SurfaceArc value) {
            m_turn = value;
        }

        /**
         * Gets the surface segment that comprises the surface path component.
         *
         * @return The surface segment.
         */
        @Override
        public SurfaceSegment getSurfaceSegment() {
            // Once a turn is chosen its first segment is the path. Before that, a zero-length
            // segment at the waypoint with the last known heading stands in.
            if (m_turn != null) {
                return m_turn.getSegment(0);
            }

            return new DegenerateSurfaceSegment(m_surfaceShape, m_waypoint, m_heading);
        }

        /**
         * Gets a surface point that should be used for ordering surface procedure configuration.
         *
         * @return The anchor point.
         */
        @Override
        @Nonnull
        public Cartographic getAnchorPoint() {
            return m_waypoint;
        }

        /**
         * Configure any connection that may be required between the surface path component and the one that precedes it.
         *
         * @param points          The surface points that define the incoming geometric relationships.
         * @param currentPointIdx The index that identifies the current entry.
         * @return The result code that defines state of the configuration.
         */
        @Override
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> points, int currentPointIdx) {
            SurfaceConfigurationResult result;

            // A negative index means there is no incoming connection, so any turn is cleared and
            // the procedure counts as configured as it stands.
            if (currentPointIdx >= 0) {
                // obtain current entry
                ConfigurableConnection entry = points.get(currentPointIdx);

                // solve for turn entry conditions.
                m_heading = entry.getFinalHeading();

                // determine if current turn is a possible solution...
                if (m_turn != null && (!RouteUtilities.surfacePointsAreCollocated(entry.getFinalPoint(), m_turn.getSurfacePointFromParameter(m_turn.getStartParameter()))
                        || Trig.areAnglesEquivalent(m_heading, m_turn.getHeadingFromParameter(m_turn.getStartParameter()), 1.0539284253265964e-08))) {
                    // configure connection to turn.
                    result = entry.targetConnection(m_turn, KindOfTangent.INCOMING_TANGENT);
                    // Targeting can leave the entry invalid; the turn is then dropped and the
                    // entry is pointed straight at the waypoint, so the next exit pass rebuilds
                    // the arcs from the new heading.
                    if (!entry.getIsValid()) {
                        // solution not a good fit, revert turn to default condition...
                        m_turn = null;
                        entry.setStop(m_waypoint);
                        m_heading = entry.getFinalHeading();
                    }
                } else if (!RouteUtilities.surfacePointsAreCollocated(entry.getFinalPoint(), m_waypoint)) {
                    // solution not a good fit, revert turn to default condition...
                    entry.setStop(m_waypoint);
                    m_heading = entry.getFinalHeading();
                    m_turn = null;

                    result = SurfaceConfigurationResult.NextUnconfigured;
                } else {
                    result = SurfaceConfigurationResult.Configured;
                }
            } else {
                m_turn = null;
                result = SurfaceConfigurationResult.Configured;
            }

            return result;
        }

        /**
         * Configure any connection that may be required between the surface path component and the one that follows it.
         *
         * @param points          The surface points that define the outgoing geometric relationships.
         * @param currentPointIdx The index that identifies the current entry.
         * @return The result code that defines state of the configuration.
         */
        @Override
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> points, int currentPointIdx) {
            ConfigurableConnection next = null;
            // An index equal to the list size means there is no next connection; index zero means
            // there is no current one. Either can be null here.
            if (currentPointIdx < points.size()) {
                next = points.get(currentPointIdx);
            }
            ConfigurableConnection current = null;
            if (currentPointIdx - 1 >= 0) {
                current = points.get(currentPointIdx - 1);
            }

            // solve.
            SurfaceConfigurationResult result = SurfaceConfigurationResult.Impossible;
            // A turn is only built when both an incoming and an outgoing connection exist, because
            // the arc needs the incoming heading and the next leg to target. Otherwise only the
            // heading is kept and no turn is set.
            if (current != null && next != null) {
                // solve for turn conditions.
                double headingIn = current.getFinalHeading();
                double headingOut = next.getInitialHeading();
                m_heading = headingIn;
                // The sign of the small span from incoming to outgoing heading gives the turn side
                // the geometry favors now; with no direction forced, a mismatch with the stored
                // turn's side is treated as a wobble. A span of exactly zero counts as right.
                final ClosedTurnDirection jitterTurn = Trig.getSmallSpan(headingIn, headingOut) >= 0 ? ClosedTurnDirection.RIGHT : ClosedTurnDirection.LEFT;

                // support filling out turn path alternatives...
                SurfaceArc rightTurn = TurnProcedureUtilities.setupTurn(m_surfaceShape, m_waypoint, m_radius, headingIn, ClosedTurnDirection.RIGHT);
                SurfaceArc leftTurn = TurnProcedureUtilities.setupTurn(m_surfaceShape, m_waypoint, m_radius, headingIn, ClosedTurnDirection.LEFT);

                if (m_turn == null) {
                    if (m_direction == WaypointTurnDirection.RIGHT) {
                        m_turn = rightTurn;
                        m_possibleTurns = new SurfaceArc[] { rightTurn };
                        result = next.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
                    } else if (m_direction == WaypointTurnDirection.LEFT) {
                        m_turn = leftTurn;
                        m_possibleTurns = new SurfaceArc[] { leftTurn };
                        result = next.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
                    } else {
                        m_possibleTurns = new SurfaceArc[] { rightTurn, leftTurn };
                        // The one-element array carries the arc chosen by targetConnection back to
                        // this method.
                        SurfaceArc[] newTurn = new SurfaceArc[1];
                        result = next.targetConnection(m_possibleTurns, KindOfTangent.OUTGOING_TANGENT, newTurn);
                        m_turn = newTurn[0];
                    }
                } else if (m_direction == WaypointTurnDirection.UNSPECIFIED && m_turn.getTurnDirection() != jitterTurn) {
                    // After five direction flips the current turn is kept and only targeted, so a
                    // right/left oscillation between passes cannot re-pick the arc forever. The
                    // counter is never reset on this instance.
                    if (m_count < 5) {
                        ++m_count;
                        // we need to work out the 'wobbles' in this calc
                        // where we change course from right to left and then back to right etc..

                        // force to whatever is stabley calculated...
                        m_possibleTurns = new SurfaceArc[] { rightTurn, leftTurn };
                        SurfaceArc[] newTurn = new SurfaceArc[1];
                        result = next.targetConnection(m_possibleTurns, KindOfTangent.OUTGOING_TANGENT, newTurn);
                        m_turn = newTurn[0];
                    } else if (m_turn != null) {
                        result = next.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
                    }
                } else {
                    // note: when turn path touches start point, turn winding calculation will result in (by definition)
                    // always 360 degree turns, so if we encounter this situation, we will instead treat it as configured.

                    // This condition touches start point.  This shape should really configure from the *stop* of the
                    // previous procedure leg although this is counter intuitive...

                    if (RouteUtilities.surfacePointsAreCollocated(next.getInitialPoint(), m_turn.getSurfacePointFromParameter(m_turn.getStopParameter()))
                            && !Trig.areAnglesEquivalent(m_heading, m_turn.getHeadingFromParameter(m_turn.getStartParameter()), 1.0539284253265964e-08)) {
                        // this condition will always form 'circles'
                        result = SurfaceConfigurationResult.Configured;
                    } else {
                        result = next.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
                    }
                }
            } else {
                if (current != null) {
                    m_heading = current.getFinalHeading();
                } else {
                    if (next != null) {
                        m_heading = next.getInitialHeading();
                    }
                }
                m_turn = null;
                result = SurfaceConfigurationResult.Configured;
            }

            // Only an impossible connection whose next final point lies inside the turn circle is
            // tagged NEXT_POINT_INSIDE_TURN; other impossible results pass through unchanged. A
            // null turn or null next skips the tag.
            if (result.getConnectionStatus() == SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE && m_turn != null && next != null && m_turn.checkIsInside(next.getFinalPoint())) {
                // in this case the current procedure will never be in a position to configure.  This can happen if the
                // procedure is too far out from the 'next' point for the turn radius...
                result = new SurfaceConfigurationResult(
                        SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.NEXT_POINT_INSIDE_TURN);
            }

            return result;
        }

        @Nonnull
        private Cartographic m_waypoint = new Cartographic();

        private double m_radius;

        @Nonnull
        private WaypointTurnDirection m_direction = WaypointTurnDirection.getDefault();

        private SurfaceArc m_turn;

        private SurfaceArc[] m_possibleTurns;

        /**
         * This heading holds the last incoming heading. The degenerate segment uses it when no
         * turn is set.
         */
        private double m_heading;

        private int m_count;
    }
}
