package agi.foundation.routedesign;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.DegenerateSurfaceSegment;
import agi.foundation.routedesign.advanced.SimpleRouteProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is used to position the route at the specified position and heading. The procedure
 * always connected to another procedure by the turn.
 */
public class HeadingAtWaypointProcedure extends SimpleRouteProcedure {
    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure}.
     */
    public HeadingAtWaypointProcedure() {
        // The default constructor uses the Earth's shape from the current context, so the position
        // and heading must be set before the procedure is used.
        m_surfaceShape = CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} with the specified
     * position and heading.
     * @param position The position at which the route should be placed.
     * @param turningRadius The minimum turning radius.
     * @param heading The heading at which the route should be placed.
     * @param speed The speed along the procedure.
     */
    public HeadingAtWaypointProcedure(@Nonnull final Cartographic position, final double turningRadius, final double heading, final double speed) {
        // The profile must be set up before the terrain is read, because
        // getProfileReferenceTerrain comes from the profile that this call creates.
        this.setProfileFromHeight(speed, position.getHeight());
        final TerrainProvider terrain = this.getProfileReferenceTerrain();
        assert terrain != null : "terrain != null";
        this.m_surfaceShape = terrain.getShape();
        this.m_position = position;
        this.m_turningRadius = turningRadius;
        this.m_heading = heading;
    }

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} with the specified
     * position and heading.
     * @param longitude The longitude at which the route should be placed.
     * @param latitude The latitude at which the route should be placed.
     * @param turningRadius The minimum turning radius.
     * @param heading The heading at which the route should be placed.
     * @param speed The speed along the procedure.
     * @param heightAboveTerrain The height of the procedure above terrain.
     * @param heightReference The reference for the {@code heightAboveTerrain}.
     */
    public HeadingAtWaypointProcedure(final double longitude, final double latitude, final double turningRadius, final double heading, final double speed, final double heightAboveTerrain, @Nonnull final RouteHeightReference heightReference) {
        super(speed, heightAboveTerrain, heightReference);
        final TerrainProvider terrain = this.getProfileReferenceTerrain();
        assert terrain != null : "terrain != null";
        this.m_surfaceShape = terrain.getShape();
        // The position's height is stored above the shape, not above the terrain. For example, a
        // terrain height of 120 with heightAboveTerrain of 50 gives a stored height of 170.
        final double terrainHeight = terrain.getHeightRelativeToShape(longitude, latitude);
        this.m_position = new Cartographic(longitude, latitude, heightAboveTerrain + terrainHeight);
        this.m_turningRadius = turningRadius;
        this.m_heading = heading;
    }

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} with the specified
     * position and heading.
     * @param longitude The longitude at which the route should be placed.
     * @param latitude The latitude at which the route should be placed.
     * @param turningRadius The minimum turning radius.
     * @param heading The heading at which the route should be placed.
     * @param speed The speed along the procedure.
     * @param heightAboveTerrain The height of the procedure above terrain.
     * @param terrain The terrain provider used to find the elevation.
     */
    public HeadingAtWaypointProcedure(final double longitude, final double latitude, final double turningRadius, final double heading, final double speed, final double heightAboveTerrain, @Nonnull final TerrainProvider terrain) {
        super(speed, heightAboveTerrain, terrain);
        this.m_surfaceShape = terrain.getShape();
        final double terrainHeight = terrain.getHeightRelativeToShape(longitude, latitude);
        this.m_position = new Cartographic(longitude, latitude, heightAboveTerrain + terrainHeight);
        this.m_turningRadius = turningRadius;
        this.m_heading = heading;
    }

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} with the specified
     * position, heading and profile.
     * @param surfaceShape The surface shape on which the route should be placed.
     * @param position The position at which the route should be placed.
     * @param turningRadius The minimum turning radius.
     * @param heading The heading at which the route should be placed.
     * @param profile The route profile that specifies the height.
     */
    public HeadingAtWaypointProcedure(final Ellipsoid surfaceShape, @Nonnull final Cartographic position, final double turningRadius, final double heading, final RouteProfile profile) {
        super(profile);
        this.m_surfaceShape = surfaceShape;
        this.m_position = position;
        this.m_turningRadius = turningRadius;
        this.m_heading = heading;
    }

    /* LCOV_EXCL_START */
    /**
     * Used for cloning.
     * @param source The source.
     * @param context The cloning context.
     */
    protected HeadingAtWaypointProcedure(@Nonnull final HeadingAtWaypointProcedure source, @Nonnull final CopyContext context) {
        super(source, context);
        this.m_heading = source.m_heading;
        this.m_position = source.m_position;
        this.m_turningRadius = source.m_turningRadius;
        // The shape goes through the copy context so that a shared shape is mapped the way the
        // context directs, while the immutable position and the primitive fields are copied
        // directly.
        this.m_surfaceShape = context.updateReference(source.m_surfaceShape);
    }

    /**
     * @param context The cloning context.
     * @return A deep clone of {@code this}.
     */
    @Override
    public Object clone(final CopyContext context) {
        return new HeadingAtWaypointProcedure(this, context);
    }

    /**
     * Checks to see if the definition of this object is the same as the raw definition of the
     * {@code other} object.
     * @param other The other object.
     * @return True if the objects are the same definition; false otherwise.
     */
    @Override
    protected final boolean checkForSameDefinition(final SimpleRouteProcedure other) {
        // Any other subtype of SimpleRouteProcedure fails the instanceof test, so it is never the
        // same definition.
        final HeadingAtWaypointProcedure otherProcedure = other instanceof HeadingAtWaypointProcedure ? (HeadingAtWaypointProcedure) other : null;
        // The comparison ends by calling the typed overload, which subclasses can override to add
        // their own checks.
        return otherProcedure != null && areSameDefinition(this.m_surfaceShape, otherProcedure.m_surfaceShape) && areSameDefinition(this.m_heading, otherProcedure.m_heading) && areSameDefinition(this.m_position, otherProcedure.m_position) && areSameDefinition(this.m_turningRadius, otherProcedure.m_turningRadius) && this.checkForSameDefinition(otherProcedure);
    }

    /**
     * Carries out the checks for equality for this type plus additional checks if required. This
     * method is only called if <em>other</em> is the same type and shares the same definition as
     * <em>this</em>.
     * @param other The other object. This is the same type as {@code this}.
     * @return True if the objects are the same definition; false otherwise.
     */
    protected boolean checkForSameDefinition(final HeadingAtWaypointProcedure other) {
        // An exact class check keeps a subclass from comparing equal to a base instance that has
        // the same fields.
        return other != null && other.getClass() == HeadingAtWaypointProcedure.class;
    }

    /**
     * Computes a unique hash code for this object. The hash code changes each time the object's
     * value changes, so it should not be cached.
     * @return The hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The hash must be built from the same fields that checkForSameDefinition compares, so
        // that equal definitions always give equal hashes.
        return HashCode.combine(1865833199, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(this.m_surfaceShape), getDefinitionHashCode(this.m_heading), DefinitionalObject.getDefinitionHashCode(this.m_position), getDefinitionHashCode(this.m_turningRadius));
    }
    /* LCOV_EXCL_STOP */

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} to start another route
     * procedure at specified state.
     * @param inertialFrame The central body whose shape and fixed frame are used.
     * @param previousState The previous state at which the next route is located.
     * @param profileHeightRate The dynamics of the profile.
     * @param turningRadius The minimum turning radius.
     * @return The new instance of {@link HeadingAtWaypointProcedure}.
     */
    public static HeadingAtWaypointProcedure getInitialFromPreviousState(final CentralBody inertialFrame, @Nonnull final Motion1<Cartesian> previousState, final ProfileDynamics profileHeightRate, final double turningRadius) {
        return HeadingAtWaypointProcedure.getFromState(inertialFrame, previousState, profileHeightRate, turningRadius, true);
    }

    /**
     * Creates a new instance of {@link HeadingAtWaypointProcedure} to end at the specified
     * state.
     * @param inertialFrame The central body whose shape and fixed frame are used.
     * @param nextState The next state from which the route procedure is created. It also contains the route's final position and heading.
     * @param profileHeightRate The dynamics of the profile.
     * @param turningRadius The minimum turning radius.
     * @return The new instance of {@link HeadingAtWaypointProcedure}.
     */
    public static HeadingAtWaypointProcedure getFinalFromNextState(final CentralBody inertialFrame, @Nonnull final Motion1<Cartesian> nextState, final ProfileDynamics profileHeightRate, final double turningRadius) {
        return HeadingAtWaypointProcedure.getFromState(inertialFrame, nextState, profileHeightRate, turningRadius, false);
    }

    private static HeadingAtWaypointProcedure getFromState(final CentralBody inertialFrame, @Nonnull final Motion1<Cartesian> state, final ProfileDynamics profileHeightRate, final double turningRadius, final boolean isInitial) {
        // The heading and speed come from the velocity, so a position-only state (order 0) cannot
        // define this procedure and is rejected.
        if (state.getOrder() < 1) {
            throw new IllegalStateException(Localization.getStateMustContainFirstDerivative());
        }

        // The shape's surface normal at the state's position is the local up axis; heading and
        // vertical speed below are both measured against this local east-north-up frame.
        final UnitCartesian upfieldAxis = inertialFrame.getShape().surfaceNormalMotion(state.getValue());
        // East is the body's Z axis crossed with up, so it is perpendicular to both and lies in
        // the local horizontal plane. At a pole, up is parallel to Z, the cross product is zero,
        // and the normalized east axis has no defined direction.
        final UnitCartesian eastAxis = UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(upfieldAxis)).normalize();
        // North completes the right-handed frame as up crossed with east, so the three axes are
        // mutually perpendicular.
        final UnitCartesian northAxis = upfieldAxis.cross(Cartesian.toCartesian(eastAxis)).normalize();
        final double xDot = state.getFirstDerivative().dot(Cartesian.toCartesian(northAxis));
        final double yDot = state.getFirstDerivative().dot(Cartesian.toCartesian(eastAxis));
        // The arguments are (east, north), so the heading is measured from north toward east. For
        // example, a velocity of 10 north and 10 east gives atan2(10, 10) = pi/4, and a purely
        // east velocity gives pi/2.
        final double heading = Math.atan2(yDot, xDot);

        final Cartographic prevPosition = inertialFrame.getShape().cartesianToCartographic(state.getValue());
        // The velocity's component along the surface normal becomes the climb or descent rate that
        // the profile must match at the end adjoining the given state.
        final double verticalSpeed = state.getFirstDerivative().dot(Cartesian.toCartesian(upfieldAxis));

        // The speed is the full magnitude of the velocity, including its vertical part, so it is
        // tagged as TOTAL rather than a horizontal speed.
        final ProfileSpeed profileSpeed = new ProfileSpeed(state.getFirstDerivative().getMagnitude(), SpeedReference.TOTAL);

        // An ellipsoid terrain provider makes profile heights relative to the body's shape itself,
        // matching the height returned by cartesianToCartographic above.
        final EllipsoidTerrainProvider ellipsoidTerrain = new EllipsoidTerrainProvider(inertialFrame.getShape(), inertialFrame.getFixedFrame());
        final StandardTransitionProfile profile = new StandardTransitionProfile(profileHeightRate, profileSpeed, ellipsoidTerrain);
        // The initial and final heights both start at the state's height; the branch below decides
        // which end may be adjusted.
        profile.setInitialHeight(prevPosition.getHeight());
        profile.setFinalHeight(prevPosition.getHeight());
        profile.setUseDirectTransition(true);

        // For an initial procedure, the end that joins the previous state is the start. The start
        // keeps the state's height and vertical rate fixed, while the far end levels off and its
        // height may change. For a final procedure, the roles are mirrored so that the end matches
        // the next state.
        if (isInitial) {
            profile.setInitialHeightRate(verticalSpeed);
            profile.setFinalHeightRate(0);
            profile.setAllowModificationOfInitialHeight(false);
            profile.setAllowModificationOfFinalHeight(true);
        } else {
            profile.setInitialHeightRate(0);
            profile.setFinalHeightRate(verticalSpeed);
            profile.setAllowModificationOfInitialHeight(true);
            profile.setAllowModificationOfFinalHeight(false);
        }

        return new HeadingAtWaypointProcedure(inertialFrame.getShape(), prevPosition, turningRadius, heading, profile);
    }

    /**
     * Gets the minimum turning radius.
     * @return The minimum turning radius.
     */
    public final double getTurningRadius() {
        return this.m_turningRadius;
    }

    /**
     * Sets the minimum turning radius.
     * @param value The minimum turning radius.
     */
    public final void setTurningRadius(final double value) {
        this.throwIfFrozen();
        this.m_turningRadius = value;
    }

    /**
     * Gets the surface shape on which the route is located.
     * @return The surface shape on which the route is located.
     */
    public final Ellipsoid getSurfaceShape() {
        return this.m_surfaceShape;
    }

    /**
     * Sets the surface shape on which the route is located.
     * @param value The surface shape on which the route is located.
     */
    public final void setSurfaceShape(final Ellipsoid value) {
        this.throwIfFrozen();
        this.m_surfaceShape = value;
    }

    /**
     * Gets the position at which the route procedure is located.
     * @return The position at which the route procedure is located.
     */
    @Nonnull
    public final Cartographic getPosition() {
        return this.m_position;
    }

    /**
     * Sets the position at which the route procedure is located.
     * @param value The position at which the route procedure is located.
     */
    public final void setPosition(@Nonnull final Cartographic value) {
        this.throwIfFrozen();
        this.m_position = value;
    }

    /**
     * Gets the heading at which the route is located.
     * @return The heading at which the route is located.
     */
    public final double getHeading() {
        return this.m_heading;
    }

    /**
     * Sets the heading at which the route is located.
     * @param value The heading at which the route is located.
     */
    public final void setHeading(final double value) {
        this.throwIfFrozen();
        this.m_heading = value;
    }

    /**
     * Gets the configurable surface procedure that places the route at this position and heading.
     * @return The configurable surface procedure.
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath() {
        // The shape can be null through setSurfaceShape, so it is checked here before the turns
        // are built from it.
        PropertyInvalidException.validateNonNull(this.getSurfaceShape(), "SurfaceShape");
        return new ConfigurablePositionAndHeading(this.m_surfaceShape, this.m_position, this.m_heading, this.m_turningRadius);
    }

    /**
     * The surface shape on which the route is defined.
     */
    private Ellipsoid m_surfaceShape;
    /**
     * The position at which the route should be placed.
     */
    @Nonnull
    private Cartographic m_position = new Cartographic();
    /**
     * The heading at which the route should be located.
     */
    private double m_heading;
    /**
     * The minimum turning radius.
     */
    private double m_turningRadius;

    /**
     * Implements the configurable surface procedure that is used to position the route.
     */
    private static class ConfigurablePositionAndHeading extends ConfigurableSurfaceProcedure implements IExitArcSurfaceProcedure, IEntryArcSurfaceProcedure {
        /**
         * Creates a new instance of {@link ConfigurablePositionAndHeading}.
         * @param surfaceShape The surface shape on which the route should be located.
         * @param position The position at which the route should be located.
         * @param heading The heading at which the route should be located.
         * @param radius The minimum turning radius.
         */
        public ConfigurablePositionAndHeading(final Ellipsoid surfaceShape, @Nonnull final Cartographic position, final double heading, final double radius) {
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);
            this.m_surfaceShape = surfaceShape;
            this.m_point = position;
            this.m_heading = heading;
            // Entries and exits come from identical setupTurns calls, so both ends offer the same
            // candidate turn arcs through the point at this heading. They are separate arrays, so
            // neither set shares an array with the other.
            this.m_possibleEntries = TurnProcedureUtilities.setupTurns(this.m_surfaceShape, this.m_point, radius, this.m_heading);
            this.m_possibleExits = TurnProcedureUtilities.setupTurns(this.m_surfaceShape, this.m_point, radius, this.m_heading);
        }

        /**
         * Configures the entry segment of this procedure by targeting the connection at the
         * given index to the entry arc. If there is no such connection a
         * {@link SurfaceConfigurationResult#PreviousUnconfigured} value is returned.
         * @param surfaceConnections The surface connections of the procedure.
         * @param connectionIndex The index of the connection to be configured.
         * @return An instance of {@link SurfaceConfigurationResult} that indicates the
         *         configuration result.
         */
        @Override
        public SurfaceConfigurationResult configureEntry(final List<ConfigurableConnection> surfaceConnections, final int connectionIndex) {
            // A negative index means there is no previous connection, and the entry is reported as
            // unconfigured instead of being looked up.
            final ConfigurableConnection connection = connectionIndex >= 0 ? surfaceConnections.get(connectionIndex) : null;
            if (connection != null) {
                // The cast picks the entry-arc overload of targetConnectionToArc, since this class
                // implements both arc interfaces.
                return connection.targetConnectionToArc((IEntryArcSurfaceProcedure) this);
            }

            return SurfaceConfigurationResult.PreviousUnconfigured;
        }

        /**
         * Configures the exit segment of this procedure by targeting the connection at the
         * given index to the exit arc. If there is no such connection a
         * {@link SurfaceConfigurationResult#NextUnconfigured} value is returned.
         * @param surfaceConnections The surface connections of the procedure.
         * @param connectionIndex The index of the connection to be configured.
         * @return An instance of {@link SurfaceConfigurationResult} that indicates the
         *         configuration result.
         */
        @Override
        public SurfaceConfigurationResult configureExit(final List<ConfigurableConnection> surfaceConnections, final int connectionIndex) {
            // An index at or past the end of the list means there is no following connection, and
            // the exit is reported as unconfigured.
            final ConfigurableConnection connection = connectionIndex < surfaceConnections.size() ? surfaceConnections.get(connectionIndex) : null;
            if (connection != null) {
                // The cast picks the exit-arc overload, so the connection is aimed at the exit
                // arcs rather than the entry arcs.
                return connection.targetConnectionToArc((IExitArcSurfaceProcedure) this);
            }

            return SurfaceConfigurationResult.NextUnconfigured;
        }

        /**
         * Gets the surface segment that corresponds to this {@link ConfigurableSurfaceProcedure}.
         * These segments are chained with each other to create a contiguous segments that describe
         * the surface path.
         * @return The surface segment.
         */
        @Override
        public SurfaceSegment getSurfaceSegment() {
            // Only the first segment of each chosen arc is used for the path through this point.
            final SurfaceSegment entryPathSegment = this.m_entry != null ? this.m_entry.getSegment(0) : null;
            final SurfaceSegment exitPathSegment = this.m_exit != null ? this.m_exit.getSegment(0) : null;
            // When both arcs are set, the entry turn is followed by the exit turn, in that order.
            if (entryPathSegment != null && exitPathSegment != null) {
                return new CompositeSurfaceSegment(entryPathSegment, exitPathSegment);
            }

            if (entryPathSegment != null) {
                return entryPathSegment;
            }

            if (exitPathSegment != null) {
                return exitPathSegment;
            }

            // When neither arc has been chosen, a zero-length segment still carries the point and
            // heading so that the path stays contiguous.
            return new DegenerateSurfaceSegment(this.m_surfaceShape, this.m_point, this.m_heading);
        }

        /**
         * Gets the possible exit arcs for this procedure.
         * @return An array of the possible exit arcs.
         */
        @Override
        public final SurfaceArc[] getPossibleExitArcs() {
            return this.m_possibleExits;
        }

        /**
         * Gets the current exit arc for this ANCHOR.
         * @return The current exit arc for this object.
         */
        @Override
        public final SurfaceArc getExitArc() {
            return this.m_exit;
        }

        /**
         * Sets the current exit arc for this ANCHOR.
         * @param value The new exit arc for this object.
         */
        @Override
        public final void setExitArc(final SurfaceArc value) {
            this.m_exit = value;
        }

        /**
         * Gets the anchor point for this arc.
         * @return The anchor point. This value should not be modified.
         */
        @Nonnull
        @Override
        public Cartographic getAnchorPoint() {
            return this.m_point;
        }

        /**
         * Returns the possible entry arcs for this ANCHOR.
         * @return The possible entry arcs for this ANCHOR; this array should not be modified.
         */
        @Override
        public final SurfaceArc[] getPossibleEntryArcs() {
            return this.m_possibleEntries;
        }

        /**
         * Gets the current entry arc for this ANCHOR.
         * @return The current entry arc being used by this object.
         */
        @Override
        public final SurfaceArc getEntryArc() {
            return this.m_entry;
        }

        /**
         * Sets the current entry arc for this ANCHOR.
         * @param value The new entry arc for this object.
         */
        @Override
        public final void setEntryArc(final SurfaceArc value) {
            this.m_entry = value;
        }

        /**
         * The surface shape on which the procedure is defined.
         */
        private Ellipsoid m_surfaceShape;
        /**
         * The anchor point at which the turns are calculated.
         */
        @Nonnull
        private Cartographic m_point = new Cartographic();
        /**
         * The heading at which the turns are calculated.
         */
        private double m_heading;
        /**
         * The possible entry arcs.
         */
        @Nonnull
        private SurfaceArc[] m_possibleEntries;
        /**
         * The possible exit arcs.
         */
        @Nonnull
        private SurfaceArc[] m_possibleExits;
        /**
         * The current entry arc.
         */
        private SurfaceArc m_entry;
        /**
         * The current exit arc.
         */
        private SurfaceArc m_exit;
    }
}
