package agi.foundation.routedesign;

import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.KindOfTangent;
import agi.foundation.routedesign.advanced.RhumbLineConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceCurveSegment;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.routedesign.internal.WaypointTurn;
import agi.foundation.routedesign.internal.WaypointTurnKind;
import agi.foundation.terrain.TerrainProvider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/// <summary>
/// Specifies a set of route points over which the surface route will pass.  Entry and exit arcs
/// are used to transition from and back to adjacent procedures.  If no entry or exit is defined,
/// the route connects directly to the first and last vertices.
/// </summary>
/// <remarks>
/// <para>No additional points are added at the beginning and end of this procedure.  The
/// <see cref="FollowPathProcedure"/> entry arc is built at the first vertex in the list passed to this
/// procedure through the <see cref="FollowPathProcedure"/> constructor. In addition, the procedure exit arc
/// is built at the last vertex passed to this procedure.</para>
/// </remarks>
public class FollowPathProcedure
        extends RouteProcedure {

    private List<Cartographic> m_vertices;
    private Ellipsoid m_surfaceShape;
    private double m_turningRadius;
    private ConstantHeightProfile m_profile;

    ///#region Constructors
    /// <summary>
    /// Creates a default <see cref="FollowPathProcedure"/> object.
    /// </summary>
    public FollowPathProcedure() {
        // Only the default constructor starts with an empty list. It leaves the profile null and
        // the radius at zero, so getSurfacePath fails until at least two vertices and a profile
        // are supplied.
        m_vertices=new ArrayList<Cartographic>();
    }

    /// <summary>
    /// Creates a <see cref="FollowPathProcedure"/> object with the specified
    /// <paramref name="terrainProvider"/>, <paramref name="vertices"/>, and
    /// <paramref name="height"/>.
    /// </summary>
    /// <param name="terrainProvider">
    /// The terrain provider used to get surface elevations.
    /// </param>
    /// <param name="vertices">
    /// The set of points, including entry and exit points, over which the route will pass.
    /// </param>
    /// <param name="turningRadius">The turn radius.</param>
    /// <param name="speed">
    /// The speed along the procedure.
    /// </param>
    /// <param name="height">
    /// The height above the terrain or ellipsoid surface, given in meters.
    /// </param>
    public FollowPathProcedure(
            TerrainProvider terrainProvider,
            List<Cartographic> vertices,
            double turningRadius,
            double speed,
            double height) {
        // The surface shape is taken from the terrain provider. The profile then measures height
        // relative to that terrain.
        m_surfaceShape = terrainProvider.getShape();
        m_turningRadius = turningRadius;
        m_vertices = vertices;
        m_profile = new ConstantHeightProfile(
                speed,
                height,
                terrainProvider);
    }

    /// <summary>
    /// Creates a <see cref="FollowPathProcedure"/> object with the specified
    /// <paramref name="surfaceShape"/>, <paramref name="vertices"/>, and
    /// <paramref name="height"/>.
    /// </summary>
    /// <param name="surfaceShape">The ellipsoid on which the route is drawn.</param>
    /// <param name="vertices">
    /// The set of points, including entry and exit points, over which the route will pass.
    /// </param>
    /// <param name="turningRadius">The turn radius.</param>
    /// <param name="speed">
    /// The speed along the procedure.
    /// </param>
    /// <param name="height">
    /// The height above the reference altitude, given in meters.
    /// </param>
    /// <param name="referenceAltitude">The reference altitude.</param>
    public FollowPathProcedure(
            Ellipsoid surfaceShape,
            List<Cartographic> vertices,
            double turningRadius,
            double speed,
            double height,
            @Nonnull RouteHeightReference referenceAltitude) {
        m_surfaceShape = surfaceShape;
        m_turningRadius = turningRadius;
        m_vertices = vertices;
        m_profile = new ConstantHeightProfile(
                speed,
                height,
                referenceAltitude);
    }

    /// <summary>
    /// Creates a <see cref="FollowPathProcedure"/> object with the specified
    /// <paramref name="surfaceShape"/>, <paramref name="vertices"/>, and
    /// <paramref name="profile"/>.
    /// </summary>
    /// <param name="surfaceShape">The ellipsoid on which the route is drawn.</param>
    /// <param name="vertices">
    /// The set of points, including entry and exit points, over which the route will pass.
    /// </param>
    /// <param name="turningRadius">The turn radius.</param>
    /// <param name="profile">
    /// The profile that defines how this object is graphed in three-dimensional space.
    /// </param>
    public FollowPathProcedure(
            Ellipsoid surfaceShape,
            List<Cartographic> vertices,
            double turningRadius,
            ConstantHeightProfile profile) {
        m_surfaceShape = surfaceShape;
        m_turningRadius = turningRadius;
        m_vertices = vertices;
        m_profile = profile;
    }
    ///#endregion

    ///#region ICloneable Overrides
    /// <inheritdoc/>
    protected FollowPathProcedure(
            @Nonnull FollowPathProcedure resource,
            @Nonnull CopyContext context) {
        super(resource, context);
        m_profile = context.updateReference(resource.m_profile);
        m_surfaceShape = context.updateReference(resource.m_surfaceShape);
        m_turningRadius = resource.m_turningRadius;
        // The vertex list goes through the copy context like the other references, so whether it
        // is shared or duplicated depends on the context.
        m_vertices = context.updateReference(resource.m_vertices);
    }

    /// <inheritdoc/>
    @Override
    public Object clone(CopyContext context) {
        return new FollowPathProcedure(
                this,
                context);
    }
    ///#endregion

    ///#region DefinitionalObject Overrides
    /// <inheritdoc/>
    @Override
    protected final boolean checkForSameDefinition(RouteProcedure other) {
        // Every field has to match, and then the typed overload is also called. That overload
        // returns true only when the other object is exactly FollowPathProcedure, so instances of
        // a subclass are never equal to this class.
        FollowPathProcedure otherProcedure = (other instanceof FollowPathProcedure) ? (FollowPathProcedure) other : null;
        return (otherProcedure != null) &&
                areSameDefinition(m_profile, otherProcedure.m_profile) &&
                areSameDefinition(m_surfaceShape, otherProcedure.m_surfaceShape) &&
                DefinitionalObject.collectionItemsAreSameDefinition(m_vertices, otherProcedure.m_vertices) &&
                areSameDefinition(m_turningRadius, otherProcedure.m_turningRadius) &&
                checkForSameDefinition(otherProcedure);
    }

    /// <summary>
    /// Checks whether or not this <see cref="RouteProcedure"/> object has the same defining
    /// properties as the <paramref name="other"/> one.  For this method to
    /// return <see langword="true"/>, the DefinitionHashCode of this object has to equal
    /// the DefinitionHashCode of the <paramref name="other"/> one.
    /// </summary>
    /// <param name="other">
    /// The <see cref="RouteProcedure"/> object to compare with this <see cref="RouteProcedure"/> object.
    /// </param>
    /// <returns>
    /// <see langword="true"/> if the specified <see cref="RouteProcedure"/> object is the same
    /// as this <see cref="RouteProcedure"/> object; otherwise, <see langword="false"/>.
    /// </returns>
    protected boolean checkForSameDefinition(FollowPathProcedure other) {
        return (other != null) && other.getClass() == FollowPathProcedure.class;
    }

    /// <inheritdoc/>
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The seed constant separates this type's hash from other procedures. The fields combined
        // here are the same ones compared in checkForSameDefinition, which keeps equal definitions
        // hashing equally.
        return HashCode.combine(new int[] {
                810284927,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_profile),
                DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
                getDefinitionHashCode(m_turningRadius),
                DefinitionalObject.getCollectionHashCode(m_vertices)
        });
    }
    ///#endregion

    ///#region Public Members
    /// <summary>
    /// Gets or sets the definition of the ellipsoid on which the turns
    /// are drawn.
    /// </summary>
    /// <seealso cref="Ellipsoid"/>
    public final Ellipsoid getSurfaceShape() {
        return m_surfaceShape;
    }

    public final void setSurfaceShape(Ellipsoid value) {
        throwIfFrozen();

        m_surfaceShape = value;
    }
    /// <summary>
    /// Gets or sets the radius of the turns made at the vertices; must not be negative.
    /// </summary>
    public final double getTurningRadius() {
        return m_turningRadius;
    }

    public final void setTurningRadius(double value) {
        throwIfFrozen();

        m_turningRadius = value;
    }
    /// <summary>Gets the set of points over which the route will pass.</summary>
    public final List<Cartographic> getVertices() {
        return m_vertices;
    }

    /// <summary>Gets or sets the object that defines how this object is graphed in three-dimensional space.</summary>
    /// <seealso cref="ConstantHeightProfile"/>
    public final ConstantHeightProfile getProfile() {
        return m_profile;
    }

    public final void setProfile(ConstantHeightProfile value) {
        throwIfFrozen();

        m_profile = value;
    }
    ///#endregion

    ///#region Protected & Internal & Private Members
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath() {
        // These checks run each time a path is requested, because the setters validate nothing and
        // getVertices exposes a list the caller can change. Fewer than two vertices would make the
        // index lookups in the inner class fail.
        if ((m_vertices == null) || (m_vertices.size() < 2))
            throw new PropertyInvalidException("Vertices",Localization.getFollowPathRequiresAtLeastTwo());
        if (m_profile == null)
            throw new PropertyInvalidException("Profile", PropertyInvalidException.PropertyCannotBeNull);
        // A turning radius of zero passes this check; only negative values are rejected.
        if (m_turningRadius < 0)
            throw new PropertyInvalidException("TurningRadius",PropertyInvalidException.PropertyCannotBeNegative);

        // The vertex list is handed over without copying, so later edits to that list also change
        // the configurable procedure.
        return new ConfigurableFollowPathProcedure(
                m_surfaceShape,
                m_vertices,
                m_turningRadius);
    }

    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment surfaceSegment) {
        return m_profile.createConfigurableProfile(surfaceSegment);
    }
    ///#endregion

    private static final class ConfigurableFollowPathProcedure
            extends ConfigurableSurfaceProcedure
            implements IEntryArcSurfaceProcedure, IExitArcSurfaceProcedure {

        private List<Cartographic> m_vertices;
        private Ellipsoid m_shape;
        private double m_turningRadius;
        private SurfaceArc m_entry;
        private SurfaceArc m_exit;

        public ConfigurableFollowPathProcedure(
                Ellipsoid shape,
                List<Cartographic> vertices,
                double turningRadius) {
            // This procedure's geometry comes only from its own vertices, so it declares no
            // dependency on its neighbouring procedures.
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);
            m_shape = shape;
            m_vertices = vertices;
            m_turningRadius = turningRadius;
        }

        ///#region Private Members
        @Nonnull
        private ArrayList<WaypointTurn> getWaypoints() {
            ArrayList<WaypointTurn> waypoints = new ArrayList<WaypointTurn>();

            waypoints.add(new WaypointTurn(
                    m_vertices.get(0),
                    WaypointTurnKind.TURN_BEFORE,
                    m_turningRadius));
            // Interior vertices turn short, meaning the route cuts the corner instead of passing
            // over the vertex. The first vertex takes TURN_BEFORE and the last takes TURN_AFTER.
            // With exactly two vertices the loop adds nothing and only the two end waypoints
            // exist.
            for(int i=1;i<m_vertices.size()-1;i++)
                waypoints.add(new WaypointTurn(
                        m_vertices.get(i),
                        WaypointTurnKind.TURN_SHORT,
                        m_turningRadius));
            waypoints.add(new WaypointTurn(
                    m_vertices.get(m_vertices.size() - 1),
                    WaypointTurnKind.TURN_AFTER,
                    m_turningRadius));
            return waypoints;
        }
        ///#endregion

        ///#region IEntryArcSurfaceRouteProcedure Overrides
        @Override
        public final SurfaceArc[] getPossibleEntryArcs() {
            // The entry arcs are built at the first vertex and aligned with the rhumb-line heading
            // from vertex 0 to vertex 1. This needs at least two vertices, which getSurfacePath
            // enforces.
            EllipsoidRhumbLine segment =
                    new EllipsoidRhumbLine(
                            m_shape,
                            m_vertices.get(0),
                            m_vertices.get(1));
            double entryHeading = segment.getHeading();
            return TurnProcedureUtilities.setupTurns(
                    m_shape,
                    m_vertices.get(0),
                    m_turningRadius,
                    entryHeading);
        }

        @Override
        public final SurfaceArc getEntryArc() {
            return m_entry;
        }

        @Override
        public final void setEntryArc(SurfaceArc value) {
            m_entry = value;
        }
        ///#endregion

        ///#region ConfigurableSurfaceRouteProcedure Overrides
        /// <inherit-doc/>
        @Nonnull
        @Override
        public Cartographic getAnchorPoint() {
            // The first vertex anchors the procedure, which is also where the entry arcs are
            // built.
            return m_vertices.get(0);
        }

        /// <inherit-doc/>
        @Override
        public SurfaceConfigurationResult configureEntry(
                List<ConfigurableConnection> connections,
                int index) {
            // Get the connection for which we are designing an entry.
            ConfigurableConnection connection = (index >= 0) ? connections.get(index) : null;

            // If we have no preceding connection, null the entry.
            if (connection == null) {
                m_entry = null;
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED);
            }

            // Setup entry turn, if there wasn't one created for an incoming tangent.
            if (m_entry == null)
                return connection.targetConnectionToArc((IEntryArcSurfaceProcedure) this);

            // If the entry point and heading from entry turn are the same as the
            // final point and heading of the previous connection, we don't need
            // a connection between them.
            if (RouteUtilities.surfacePointsAreCollocated(
                    connection.getFinalPoint(),
                    m_entry.getSurfacePointFromParameter(m_entry.getStartParameter())) &&
                    !(Math.abs(
                            connection.getFinalHeading() - m_entry.getHeadingFromParameter(m_entry.getStartParameter())) >
                            1.0539284253265964e-08))
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);
            else
                return connection.targetConnection(
                        m_entry,
                        KindOfTangent.INCOMING_TANGENT);
        }
        ///#endregion

        ///#region IExitArcSurfaceRouteProcedure overrides
        /// <inherit-doc/>
        @Override
        public SurfaceConfigurationResult configureExit(
                List<ConfigurableConnection> connections,
                int index) {
            // Get the connection for which we are designing an exit.
            ConfigurableConnection connection = (index < connections.size()) ? connections.get(index) : null;

            // If we have no following connection, null the exit.
            if (connection == null) {
                m_exit = null;
                return SurfaceConfigurationResult.NextUnconfigured;
            }

            // Setup exit turn, if there wasn't one created for an outgoing tangent.
            if (m_exit == null)
                return connection.targetConnectionToArc((IExitArcSurfaceProcedure) this);

            // If the exit point and heading from exit turn are the same as the
            // initial point and heading of the following connection, we don't need
            // a connection between them.
            if (RouteUtilities.surfacePointsAreCollocated(
                    connection.getInitialPoint(),
                    m_exit.getSurfacePointFromParameter(m_exit.getStopParameter())) &&
                    !(Math.abs(
                            connection.getInitialHeading() - m_exit.getHeadingFromParameter(m_exit.getStopParameter())) >
                            1.0539284253265964e-08))
                return SurfaceConfigurationResult.Configured;
            else
                return connection.targetConnection(
                        m_exit,
                        KindOfTangent.OUTGOING_TANGENT);
        }

        @Override
        public final SurfaceArc[] getPossibleExitArcs() {
            // The exit heading is the rhumb-line heading of the last leg, from vertex size-2 to
            // vertex size-1, and the arcs are placed at the last vertex.
            EllipsoidRhumbLine segment =
                    new EllipsoidRhumbLine(
                            m_shape,
                            m_vertices.get(m_vertices.size() - 2),
                            m_vertices.get(m_vertices.size() - 1));
            double exitHeading = segment.getHeading();
            return TurnProcedureUtilities.setupTurns(
                    m_shape,
                    m_vertices.get(m_vertices.size() - 1),
                    m_turningRadius,
                    exitHeading);
        }

        @Override
        public final SurfaceArc getExitArc() {
            return m_exit;
        }

        @Override
        public final void setExitArc(SurfaceArc value) {
            m_exit = value;
        }
        ///#endregion

        ///#region ConfigurableSurfaceRouteProcedure Overrides
        /// <inherit-doc/>
        @Override
        public SurfaceSegment getSurfaceSegment() {
            // The order of the segments in the list is the order in which they are travelled, so
            // each arc is added before the transition that leaves it.
            ArrayList<WaypointTurn> waypoints = getWaypoints();
            List<SurfaceSegment> segments = new ArrayList<SurfaceSegment>();
            RhumbLineConnectionStrategy connectionStrategy =
                    new RhumbLineConnectionStrategy(m_shape);

            // With only the start and end waypoints, there are no intermediate turns.
            if (waypoints.size() < 3) {
                if ((m_entry != null) && (m_exit != null)) {
                    // We have both a entry and exit, get a connection to make between them.
                    EllipsoidSurfaceCurve transition =
                            RouteConnectionUtilities.setupArcToArcSegments(
                                    connectionStrategy,
                                    m_entry,
                                    m_exit);

                    // Add the entry arc.
                    segments.add(m_entry.getSegment(0));

                    // Add transition.
                    if (transition != null)
                        segments.add(new SurfaceCurveSegment(transition));

                    // Add the exit arc.
                    segments.add(m_exit.getSegment(0));
                } else {
                    // With no turns to make, the path between the two vertices is a single rhumb
                    // line. An entry or exit arc attached here is placed next to that line without
                    // any transition segment between them.
                    EllipsoidRhumbLine segment =
                            new EllipsoidRhumbLine(
                                    m_shape,
                                    m_vertices.get(0),
                                    m_vertices.get(1));
                    if (m_entry != null) {
                        // Add entry arc.
                        segments.add(m_entry.getSegment(0));

                        // Add this route procedure.
                        segments.add(new SurfaceCurveSegment(segment));
                    } else if (m_exit != null) {
                        // Add this route procedure.
                        segments.add(new SurfaceCurveSegment(segment));

                        // Add the exit arc.
                        segments.add(m_exit.getSegment(0));
                    } else {
                        // Add this route procedure.
                        segments.add(new SurfaceCurveSegment(segment));
                    }
                }
            } else {
                // Create the first turn.
                SurfaceArc turnArc =
                        TurnProcedureUtilities.setupTurnShort(
                                m_shape,
                                waypoints.get(0).getPosition(),
                                waypoints.get(1).getPosition(),
                                waypoints.get(2).getPosition(),
                                m_turningRadius);

                // If we have a entry, transition to it.
                if (m_entry != null) {
                    // Get a connection to make between the entry and first turn.
                    EllipsoidSurfaceCurve transition =
                            RouteConnectionUtilities.setupArcToArcSegments(
                                    connectionStrategy,
                                    m_entry,
                                    turnArc);

                    // Add the entry arc.
                    segments.add(m_entry.getSegment(0));

                    // Add transition.
                    if (transition != null)
                        segments.add(new SurfaceCurveSegment(transition));
                } else {
                    // Add the connection between the starting waypoint and the first turn.
                    EllipsoidSurfaceCurve segment =
                            turnArc.targetPoint(
                                    connectionStrategy,
                                    m_vertices.get(0),
                                    KindOfTangent.INCOMING_TANGENT);
                    // A connection to the starting vertex may be null, in which case no leading
                    // segment is added. Null transitions are skipped the same way everywhere else
                    // in this method.
                    if (segment != null)
                        segments.add(new SurfaceCurveSegment(segment));
                }

                // Add intermediate turns and connections.
                for (int i = 2; i < waypoints.size() - 1; i++) {
                    // Make the next turn.
                    SurfaceArc nextTurnArc =
                            TurnProcedureUtilities.setupTurnShort(
                                    m_shape,
                                    waypoints.get(i - 1).getPosition(),
                                    waypoints.get(i).getPosition(),
                                    waypoints.get(i + 1).getPosition(),
                                    m_turningRadius);

                    // Create the connection between the current turn and the next turn.
                    EllipsoidSurfaceCurve transition =
                            RouteConnectionUtilities.setupArcToArcSegments(
                                    connectionStrategy,
                                    turnArc,
                                    nextTurnArc);

                    // Add the current turn.
                    segments.add(turnArc.getSegment(0));

                    // Add transition.
                    if (transition != null)
                        segments.add(new SurfaceCurveSegment(transition));

                    // Remember this turn.
                    turnArc = nextTurnArc;
                }

                // If we have a exit, transition to it.
                if (m_exit != null) {
                    // Get a connection to make between the last turn and the exit.
                    EllipsoidSurfaceCurve transition =
                            RouteConnectionUtilities.setupArcToArcSegments(
                                    connectionStrategy,
                                    turnArc,
                                    m_exit);

                    // Add the current arc.
                    segments.add(turnArc.getSegment(0));

                    // Add transition.
                    if (transition != null)
                        segments.add(new SurfaceCurveSegment(transition));

                    // Add the exit arc.
                    segments.add(m_exit.getSegment(0));
                } else {
                    // Connect the last turn with the ending waypoint.
                    EllipsoidSurfaceCurve segment =
                            turnArc.targetPoint(
                                    connectionStrategy,
                                    m_vertices.get(m_vertices.size() - 1),
                                    KindOfTangent.OUTGOING_TANGENT);

                    // Add the current turn arc.
                    segments.add(turnArc.getSegment(0));
                    if (segment != null)
                        segments.add(new SurfaceCurveSegment(segment));
                }
            }
            // The entry and exit arcs each contribute only segment 0. Which segment that is, is
            // left to SurfaceArc.
            return new CompositeSurfaceSegment(segments);
        }
        ///#endregion
    }
}
