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
 * Turns so the route arrives at the waypoint going the desired direction.
 */
public class TurnBeforeWaypointProcedure extends SimpleRouteProcedure
{
	private Ellipsoid surfaceShape;

    public TurnBeforeWaypointProcedure()
    {
    	// Without a terrain or shape argument, the Earth shape of the current central bodies
    	// context is used.
    	surfaceShape = CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    /**
     * Initializes a new <see cref="TurnBeforeWaypointProcedure"/>.
     * @param waypoint The waypoint at which the route terminates with a turn.
     * @param turningRadius The turning radius.
     * @param maneuverSpeed The speed along the procedure.
     */
    public TurnBeforeWaypointProcedure(@Nonnull Cartographic waypoint, double turningRadius, double maneuverSpeed)
    {
        // The profile is set from the waypoint height first, because the reference terrain read
        // next comes from that profile.
        setProfileFromHeight(maneuverSpeed, waypoint.getHeight());
        TerrainProvider terrain = getProfileReferenceTerrain();
        assert(terrain != null) : "terrain != null";
        surfaceShape = terrain.getShape();
        m_waypoint = waypoint;
        m_radius = turningRadius;
    }

    /**
     * Initializes a new <see cref="TurnBeforeWaypointProcedure"/>.
     * @param longitude The longitude of the waypoint.
     * @param latitude The latitude of the waypoint.
     * @param turningRadius The turning radius.
     * @param maneuverSpeed The speed along the procedure.
     * @param heightAboveSurface The height of the procedure above the reference surface.
     * @param heightReference The reference for the height.
     */
    public TurnBeforeWaypointProcedure(double longitude, double latitude, double turningRadius, double maneuverSpeed, double heightAboveSurface, @Nonnull RouteHeightReference heightReference)
    {
    	super(maneuverSpeed, heightAboveSurface, heightReference);
		TerrainProvider terrain = getProfileReferenceTerrain();
		assert(terrain != null) : "terrain != null";
		surfaceShape = terrain.getShape();
        // The waypoint height is the requested height plus the terrain height at that point, so it
        // is measured from the shape.
        double terrainHeight = terrain.getHeightRelativeToShape(longitude, latitude);
        m_waypoint = new Cartographic(longitude, latitude, heightAboveSurface + terrainHeight);
        m_radius = turningRadius;
    }

    /**
     * Initializes a new <see cref="TurnBeforeWaypointProcedure"/>.
     * @param longitude The longitude of the waypoint.
     * @param latitude The latitude of the waypoint.
     * @param turningRadius The turning radius.
     * @param maneuverSpeed The speed along the procedure.
     * @param heightAboveSurface The height of the procedure above the terrain.
     * @param terrain The terrain the height is measured from.
     */
    public TurnBeforeWaypointProcedure(double longitude, double latitude, double turningRadius, double maneuverSpeed, double heightAboveSurface, @Nonnull TerrainProvider terrain)
    {
    	super(maneuverSpeed, heightAboveSurface, terrain);
		surfaceShape = terrain.getShape();
        double terrainHeight = terrain.getHeightRelativeToShape(longitude, latitude);
        m_waypoint = new Cartographic(longitude, latitude, heightAboveSurface + terrainHeight);
        m_radius = turningRadius;
    }

	public TurnBeforeWaypointProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic goal, double radius, RouteProfile surfacePreference)
	{
		super(surfacePreference);
		this.surfaceShape = surfaceShape;
		m_waypoint = goal;
		m_radius = radius;
	}

    /**
     * Copy Constructor
     */
    protected TurnBeforeWaypointProcedure(@Nonnull TurnBeforeWaypointProcedure source, @Nonnull CopyContext copyContext)
    {
        super(source, copyContext);
        m_direction = source.m_direction;
        m_radius = source.m_radius;
        // The shape goes through the copy context so a copied graph can swap in its own ellipsoid;
        // the waypoint is assigned directly.
        surfaceShape = copyContext.updateReference(source.surfaceShape);
        m_waypoint = source.m_waypoint;
    }

	@Override
	public Object clone(CopyContext copyContext)
	{
		return new TurnBeforeWaypointProcedure(this, copyContext);
	}

    /**
     * See <see cref="DefinitionalObject.CheckForSameDefinition(DefinitionalObject)"/>.
     * @param other The other object to compare.
     * @return <c>true</c> if <paramref name="other"/> is equivalent to this instance; <c>false</c> otherwise.
     */
    @Override
	protected final boolean checkForSameDefinition(SimpleRouteProcedure other)
    {
        // Only instances of this class compare equal; the overload then also requires the exact
        // runtime class to match.
        TurnBeforeWaypointProcedure derived = (other instanceof  TurnBeforeWaypointProcedure) ? (TurnBeforeWaypointProcedure)other : null;
        return derived != null &&
            areSameDefinition(surfaceShape, derived.surfaceShape) &&
            areSameDefinition(m_direction, derived.m_direction) &&
            areSameDefinition(m_radius, derived.m_radius) &&
            areSameDefinition(m_waypoint, derived.m_waypoint) &&
            checkForSameDefinition(derived);
    }
	
	/**
	 * This method should be overridden and called by derived classes to check for definitional equality.
	 * The default implementation ensures that the other object is not null and is of the same type as this object.
	 * @param other The object to compare this object to.
	 * @return <c>true</c> if the other object is equivalent to this object; <c>false</c> otherwise.
	 */
	protected boolean checkForSameDefinition(TurnBeforeWaypointProcedure other)
	{
		// Requiring the exact class keeps a subclass from being seen as the same definition unless
		// it overrides this method.
		return other != null &&  other.getClass() == TurnBeforeWaypointProcedure.class;
	}

    /**
     * Recomputes the temporary representation of this object's definition.  This method should be overridden by derived classes to provide their computations.
     * @return The representation of this object's definition at this time.
     */
    @Override
	protected int computeCurrentDefinitionHashCode()
    {
        // The constant seeds the hash so this type hashes apart from other procedures with the
        // same field values.
        return HashCode.combine(new int[]{1595029666,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(surfaceShape),
            DefinitionalObject.getDefinitionHashCode(m_direction),
            getDefinitionHashCode(m_radius),
            DefinitionalObject.getDefinitionHashCode(m_waypoint)});
    }

    /**
     * The turn direction from the previous segment to the next segment.
     */
    @Nonnull
    public final WaypointTurnDirection getTurnDirection()
    {
        return m_direction;
    }

    public final void setTurnDirection(@Nonnull WaypointTurnDirection value)
    {
        throwIfFrozen();
        m_direction = value;
    }

    /**
     * The turning radius.
     */
    public final double getTurningRadius()
    {
        return m_radius;
    }

    public final void setTurningRadius(double value)
    {
        throwIfFrozen();
        m_radius = value;
    }

    /**
     * The surface shape.
     * This should match the shape used by the surface upon which the route will be placed.
     */
    public final Ellipsoid getSurfaceShape()
    {
        return surfaceShape;
    }

    public final void setSurfaceShape(Ellipsoid shape)
    {
        throwIfFrozen();
        surfaceShape = shape;
    }

    /**
     * The waypoint to which the turn procedure tracks.
     */
    @Nonnull
    public final Cartographic getWaypoint()
    {
        return m_waypoint;
    }

    public final void setWaypoint(@Nonnull Cartographic value)
    {
        throwIfFrozen();
        m_waypoint = value;
    }

    @Override
	public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // Checked when the path is requested, not in the setters, so invalid values fail only when
        // the route is built.
        if(m_radius < 0)
            throw new PropertyInvalidException("TurningRadius", PropertyInvalidException.PropertyCannotBeNegative);
        if(surfaceShape == null)
            throw new PropertyInvalidException("SurfaceShape", PropertyInvalidException.PropertyCannotBeNull);

        // The configurable procedure captures the current values, so later setter calls do not
        // change a path already returned.
        return new ConfigurableTurnBeforeProcedure(surfaceShape, m_waypoint, m_radius, m_direction);
    }


    @Nonnull private Cartographic m_waypoint = new Cartographic();
    private double m_radius;
    @Nonnull private WaypointTurnDirection m_direction = WaypointTurnDirection.UNSPECIFIED;


    public static enum ConfigurationData implements Enumeration
    {
        /**
         * The procedure is configured successfully.
         */
        SUCCESSFUL(0),

        /**
         * There is currently no meaning for this value.
         */
        UNKNOWN(1),

        /**
         * The previous point is inside the turn circle meaning a turn cannot be configured.
         */
        PREVIOUS_POINT_INSIDE_TURN(2);

        ConfigurationData(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        @Nonnull
        public static ConfigurationData getFromValue(int value) {
            switch (value) {
                case 0: return SUCCESSFUL;
                case 1: return UNKNOWN;
                case 2: return PREVIOUS_POINT_INSIDE_TURN;
            }
            throw new IllegalArgumentException("Undefined enum value.");
        }

        @Nonnull
        public static ConfigurationData getDefault()
        {
            return SUCCESSFUL;
        }

        private final int value;
    }

    @Deprecated
	@Internal
	public static class ConfigurableTurnBeforeProcedure extends ConfigurableSurfaceProcedure implements IWaypointProcedure
	{
		private Ellipsoid surfaceShape;

		public ConfigurableTurnBeforeProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic goal, double radius, @Nonnull WaypointTurnDirection direction)
		{
			// Connection order is NEXT_CONNECTION_FIRST because the turn is built from the exit
			// heading of the next connection.
			super(SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST);
			this.surfaceShape = surfaceShape;
			m_waypoint = goal;
			m_radius = radius;
			m_direction = direction;
		}

		@Deprecated
		@Internal
		public final double getTurnRadius()
		{
			return m_radius;
		}

		@Override
		public final SurfaceArc[] getPossibleArcs()
		{
			// Gives an empty array until configureEntry has built the candidate arcs.
			if(m_possibleTurns != null)
				return m_possibleTurns;
			else return new SurfaceArc[0];
		}

		@Override
		public final SurfaceArc getTurnArc()
		{
			return m_turn;
		}

		@Override
		public final void setTurnArc(SurfaceArc value)
		{
			m_turn = value;
		}

		@Override
		public SurfaceSegment getSurfaceSegment()
		{
			// Without a turn arc, a degenerate segment at the waypoint is returned, pointing along
			// the stored heading.
			if(m_turn != null)
				return m_turn.getSegment(0);
			else
				// Turn exiting waypoint
				return new DegenerateSurfaceSegment(surfaceShape, m_waypoint, m_heading);
		}

		@Override
        @Nonnull
		public Cartographic getAnchorPoint()
		{
			return m_waypoint;
		}

		@Override
		public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> connections, int index)
		{
			ConfigurableConnection nextConnection = (index + 1 < connections.size()) ? connections.get(index + 1) : null;
			// A negative index means this procedure begins the route, so there is no incoming
			// connection; a last index means there is no outgoing connection.
			ConfigurableConnection thisConnection = (index >= 0) ? connections.get(index) : null;

			SurfaceConfigurationResult result;
			// If this is called twice, we need to see which way to turn.
			if(nextConnection != null && thisConnection != null)
			{
				double arrivingHeading = thisConnection.getFinalHeading();
				double exitHeading = nextConnection.getInitialHeading();
				m_heading = exitHeading;

				double spanFromIncoming = Trig.getSmallSpan(arrivingHeading, exitHeading);
				// Trig.getSmallSpan gives a signed span, so a non-negative value from arriving to
				// exit heading is read as a right turn and a negative value as a left turn.
				ClosedTurnDirection direction = (spanFromIncoming >= 0.0) ? ClosedTurnDirection.RIGHT : ClosedTurnDirection.LEFT;
				// ----------------------------
				// decide which way to turn
				SurfaceArc rightTurn = TurnProcedureUtilities.setupTurn(surfaceShape, m_waypoint, m_radius, exitHeading, ClosedTurnDirection.RIGHT);
				SurfaceArc leftTurn = TurnProcedureUtilities.setupTurn(surfaceShape, m_waypoint, m_radius, exitHeading, ClosedTurnDirection.LEFT);

				// On the first pass the turn is chosen here; on later passes it is only checked
				// against the direction the headings imply.
				if(m_turn == null)
				{
					// we can turn in two directions
					if(m_direction == WaypointTurnDirection.RIGHT)
					{
						m_turn = rightTurn;
						m_possibleTurns = new SurfaceArc[]{ m_turn };
						result = thisConnection.targetConnection(m_turn, KindOfTangent.INCOMING_TANGENT);
					}
					else if(m_direction == WaypointTurnDirection.LEFT)
					{
						m_turn = leftTurn;
						m_possibleTurns = new SurfaceArc[]{ m_turn };
						result = thisConnection.targetConnection(m_turn, KindOfTangent.INCOMING_TANGENT);
					}
					else
					{
						// With no direction fixed, the incoming connection picks whichever of the
						// two arcs it can reach and reports it through temp.
						m_possibleTurns = new SurfaceArc[]{ rightTurn, leftTurn };
						SurfaceArc[] temp = { null };
						result = thisConnection.targetConnection(m_possibleTurns, KindOfTangent.INCOMING_TANGENT, temp);
						m_turn = temp[0];
					}
				}
				else
				{
					// make sure we're turning in the correct direction
					if(m_direction == WaypointTurnDirection.UNSPECIFIED && m_turn.getTurnDirection() != direction)
					{
						// if we've tried to change this 5 times consider the turn a failure
						if(m_count < 5)
						{
							m_count++;

							m_possibleTurns = new SurfaceArc[]{ rightTurn, leftTurn };
							SurfaceArc[] temp = { null };
							result = thisConnection.targetConnection(m_possibleTurns, KindOfTangent.INCOMING_TANGENT, temp);
							m_turn = temp[0];
						}
						else
						{
							if(m_turn != null)
								result = nextConnection.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
							else
								result = SurfaceConfigurationResult.Configured;
						}
					}
					else
					{
						// Already configured to turn in needed direction
						if(!RouteUtilities.surfacePointsAreCollocated(thisConnection.getFinalPoint(), m_turn.getSurfacePointFromParameter(m_turn.getStartParameter())) || Math.abs(thisConnection.getFinalHeading() - m_turn.getHeadingFromParameter(m_turn.getStartParameter())) > 1.0539284253265964e-08)
							result = thisConnection.targetConnection(m_turn, KindOfTangent.INCOMING_TANGENT);
						else
							result = SurfaceConfigurationResult.Configured;
					}
				}
			}
			// We're ending coming into a turn.
			else
			{
				if(thisConnection != null)
					m_heading = thisConnection.getFinalHeading();
				else if(nextConnection != null)
					m_heading = nextConnection.getInitialHeading();

				m_turn = null;
				result = SurfaceConfigurationResult.Configured;
			}
			// An impossible connection whose start lies inside the chosen turn circle is reported
			// with PREVIOUS_POINT_INSIDE_TURN, so callers can tell why it failed.
			if((result.getConnectionStatus() == SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE) && (m_turn != null) && (thisConnection != null) && m_turn.checkIsInside(thisConnection.getInitialPoint()))
				result = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.PREVIOUS_POINT_INSIDE_TURN);
			return result;
		}

		@Override
		public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> connections, int index)
		{
			SurfaceConfigurationResult result;
			if(index < connections.size())
			{
				ConfigurableConnection connection = connections.get(index);
				m_heading = connection.getInitialHeading();

				// if we need to add a new turn segment
				if((m_turn != null) && (!connection.getInitialPoint().isEquivalent(m_turn.getSurfacePointFromParameter(m_turn.getStopParameter()), 1.0539284253265964e-08) || Math.abs(connection.getInitialHeading() - m_turn.getHeadingFromParameter(m_turn.getStopParameter())) > 1.0539284253265964e-08))
				{
					result = connection.targetConnection(m_turn, KindOfTangent.OUTGOING_TANGENT);
					// When the outgoing connection cannot leave the arc, the turn is dropped and
					// the connection starts straight from the waypoint.
					if(!connection.getIsValid())
					{
						m_turn = null;
						// Turn at waypoint if necessary
						connection.setStart(m_waypoint);
					}
				}
				else
				{
					// The turn is already connected at the end of the last connection.
					if(m_turn == null)
					{
						// we no longer need a turn
						result = SurfaceConfigurationResult.Configured;
					}
					else
					{
						// we still need the turn for this connection
						// Configure the current connection with the current turn parameters
						result = SurfaceConfigurationResult.Configured;
					}
				}
			}
			else
			{
				m_turn = null;
				result = SurfaceConfigurationResult.Configured;
			}
			return result;
		}

		@Deprecated
		@Internal
		public final SurfaceArc getTurn(@Nonnull ClosedTurnDirection value)
		{
			// Builds the arc from the last recorded heading, so the result depends on which
			// configure call ran last.
			return TurnProcedureUtilities.setupTurn(surfaceShape, m_waypoint, m_radius, m_heading, value);
		}

		@Nonnull
		private Cartographic m_waypoint = new Cartographic();
		private double m_radius;
		@Nonnull
		private WaypointTurnDirection m_direction = WaypointTurnDirection.getDefault();
		private SurfaceArc m_turn;
		private SurfaceArc[] m_possibleTurns;
		private double m_heading;
		private int m_count;
	}
}
