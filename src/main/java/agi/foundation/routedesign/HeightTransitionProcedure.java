package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.StandardTransitionProfileSegment;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IWaypointProcedure;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SpeedHeuristics;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.terrain.TerrainProvider;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A <code>HeightTransitionProcedure</code> describes a loop that has a waypoint,
 * turn radius, and an initial and final height.
 */
public class HeightTransitionProcedure extends RouteProcedure
{
	/**
	 * Initializes a new instance of the <code>HeightTransitionProcedure</code> class.
	 */
	public HeightTransitionProcedure()
	{		
	}
	
	/**
	 * Initializes a new instance of the <code>HeightTransitionProcedure</code> class.
	 * 
	 * @param heightReferenceSurface The height referece surface to use.  
	 * @param waypoint The waypoint for the procedure.  
	 * @param turningRadius The turn radius to use for the turn loop.  
	 * @param dynamics The procedure dynamics to use.  
	 * @param speed The target speed to use for reaching the ascent altitude.  
	 * @param initialHeight The initial height to use at the waypoint.  
	 * @param finalHeight The final height to use at the waypoint.  
	 */
	public HeightTransitionProcedure(TerrainProvider heightReferenceSurface, 
		@Nonnull Cartographic waypoint, 
		double turningRadius, 
		ProfileDynamics dynamics,
		ProfileSpeed speed,
		double initialHeight, 
		double finalHeight)
	{
		// Both modification flags keep their default of false, so configured heights stay fixed
		// unless enabled.
		m_heightReferenceSurface = heightReferenceSurface;
		m_waypoint = waypoint;	
		m_turningRadius = turningRadius;
		m_initialHeight = initialHeight;  
		m_finalHeight = finalHeight;
		m_speed = speed;
		m_dynamics = dynamics;
	}

	/**
	 * Initializes a new instance of the <code>HeightTransitionProcedure</code> class
	 * with the specified copy context information.
	 * 
	 * @param procedure The HeightTransitionProcedure to use.
	 * @param context The clone context.
	 */
	protected HeightTransitionProcedure(@Nonnull HeightTransitionProcedure procedure, @Nonnull CopyContext context)
	{
		super(procedure, context);
		m_allowModificationOfFinalHeight = procedure.m_allowModificationOfFinalHeight;
		m_allowModificationOfInitialHeight = procedure.m_allowModificationOfInitialHeight;
		m_finalHeight = procedure.m_finalHeight;
		m_initialHeight = procedure.m_initialHeight;
		// Reference-typed members go through the copy context so that shared objects map to their
		// copies. Heights, the radius, the flags and the waypoint are assigned directly.
		m_speed = context.updateReference(procedure.m_speed);
		m_waypoint = procedure.m_waypoint;
		m_heightReferenceSurface = context.updateReference(procedure.m_heightReferenceSurface);
		m_turningRadius = procedure.m_turningRadius;
		m_dynamics = context.updateReference(procedure.m_dynamics);
	}

	/**
	 * Clone an object to a new instance of the same type.
	 * 
	 * @param context The clone context.
	 * @return A copy of the object with mapped references updated.
	 */
	public Object clone(CopyContext context)
	{
		return new HeightTransitionProcedure(this, context);
	}

	/**
	 * Determines if this <code>RouteProcedure</code> is equivalent to the specified object.
	 * 
	 * @param obj The other object to test.
	 * @return <code>true</code> if this and the specified object are semantically identical; otherwise <code>false</code>.
	 */
	@Override
	protected final boolean checkForSameDefinition(RouteProcedure obj)
	{
		// Any other type casts to null here, so the comparison yields false without a
		// ClassCastException.
		HeightTransitionProcedure specificObj = (HeightTransitionProcedure)((obj instanceof HeightTransitionProcedure) ? obj : null);
		return specificObj != null && 		
			areSameDefinition(m_speed, specificObj.m_speed) && 
			areSameDefinition(m_heightReferenceSurface, specificObj.m_heightReferenceSurface) &&
			areSameDefinition(m_dynamics, specificObj.m_dynamics) &&
			areSameDefinition(m_allowModificationOfFinalHeight, specificObj.m_allowModificationOfFinalHeight) &&
			areSameDefinition(m_allowModificationOfInitialHeight, specificObj.m_allowModificationOfInitialHeight) &&
			areSameDefinition(m_finalHeight, specificObj.m_finalHeight) &&
			areSameDefinition(m_initialHeight, specificObj.m_initialHeight) &&
			areSameDefinition(m_waypoint, specificObj.m_waypoint) &&
			areSameDefinition(m_turningRadius, specificObj.m_turningRadius) &&
			checkForSameDefinition(specificObj);
	}

	/**
	 * Called to determine if this RouteProcedure is equivalent to another HeightTransitionProcedure.
	 * The parent method calls this method after determining that they are of the same type.
	 * 
	 * @param obj RouteProcedure
	 * @return boolean True if the objects are identical.
	 */
	protected boolean checkForSameDefinition(HeightTransitionProcedure obj)
	{
		if(obj == null)
		{
			return false;
		}
		// An exact class match is required, so a subclass only compares equal if it overrides this
		// method.
		return obj.getClass() == HeightTransitionProcedure.class;
	}

	/**
	 * Returns the hash code for the current code definition.
	 * 
	 * @return the hash code for the current code definition.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{		
		// The constant seeds the combination for this type. The field list must stay in step with
		// checkForSameDefinition, so that equal definitions hash equally.
		return HashCode.combine(new int[] {
			1697774456,
			super.computeCurrentDefinitionHashCode(),
			DefinitionalObject.getDefinitionHashCode(m_speed),
			DefinitionalObject.getDefinitionHashCode(m_heightReferenceSurface),
			DefinitionalObject.getDefinitionHashCode(m_dynamics),
			getDefinitionHashCode(m_allowModificationOfFinalHeight),
			getDefinitionHashCode(m_allowModificationOfInitialHeight),
			getDefinitionHashCode(m_finalHeight),
			getDefinitionHashCode(m_initialHeight),
			DefinitionalObject.getDefinitionHashCode(m_waypoint),
			getDefinitionHashCode(m_turningRadius) });
	}

	/**
	 * Gets the waypoint for the procedure.
	 * <p>This may include the surface point, an altitude, or both.</p>
	 */
	@Nonnull
	public final Cartographic getWaypoint()
	{
		return m_waypoint;
	}

	/**
	 * Sets the waypoint for the procedure.
	 * <p>This may include the surface point, an altitude, or both.</p>
	 */
	public final void setWaypoint(@Nonnull Cartographic value)
	{
		throwIfFrozen();
		m_waypoint = value;
	}

	/**
	 * Gets the turn radius for the procedure.
	 */
	public final double getTurningRadius()
	{
		return m_turningRadius;
	}

	/**
	 * Sets the turn radius for the procedure.
	 */
	public final void setTurningRadius(double value)
	{
		throwIfFrozen();
		m_turningRadius = value;
	}

	/**
	 * Gets the desired initial height for the procedure.
	 * <p>The default value is zero.</p>
	 */
	public final double getInitialHeight()
	{
		return m_initialHeight;
	}

	/**
	 * Sets the desired initial height for the procedure.
	 * <p>The default value is zero.</p>
	 */
	public final void setInitialHeight(double value)
	{
		throwIfFrozen();
		m_initialHeight = value;
	}

	/**
	 * Gets the desired final height for the procedure.
	 * <p>The default value is zero.</p>
	 */
	public final double getFinalHeight()
	{
		return m_finalHeight;
	}

	/**
	 * Sets the desired final height for the procedure.
	 * <p>The default value is zero.</p>
	 */
	public final void setFinalHeight(double value)
	{
		throwIfFrozen();
		m_finalHeight = value;
	}

	/**
	 * Gets the reference surface to use in the transition.
	 */
	public final TerrainProvider getHeightReferenceSurface()
	{
		return m_heightReferenceSurface;
	}

	/**
	 * Sets the reference surface to use in the transition.
	 */
	public final void setHeightReferenceSurface(TerrainProvider value)
	{
		throwIfFrozen();
		m_heightReferenceSurface = value;
	}

	/**
	 * Gets a value which controls whether this <code>HeightTransitionProcedure</code> allows its initial height to be reconfigured when creating a <code>RouteDesign</code>.
	 */
	public final boolean getAllowModificationOfInitialHeight()
	{
		return m_allowModificationOfInitialHeight;
	}

	/**
	 * Sets a value which controls whether this <code>HeightTransitionProcedure</code> allows its initial height to be reconfigured when creating a <code>RouteDesign</code>.
	 */
	public final void setAllowModificationOfInitialHeight(boolean value)
	{
		throwIfFrozen();
		m_allowModificationOfInitialHeight = value;
	}

	/**
	 * Gets a value which controls whether this <code>HeightTransitionProcedure</code> allows its final height to be reconfigured when creating a <code>RouteDesign</code>.
	 */
	public final boolean getAllowModificationOfFinalHeight()
	{
		return m_allowModificationOfFinalHeight;
	}

	/**
	 * Sets a value which controls whether this <code>HeightTransitionProcedure</code> allows its final height to be reconfigured when creating a <code>RouteDesign</code>.
	 */
	public final void setAllowModificationOfFinalHeight(boolean value)
	{
		throwIfFrozen();
		m_allowModificationOfFinalHeight = value;
	}

	/**
	 * Gets the surface procedure used by the route procedure.
	 */
	@Override
	public ConfigurableSurfaceProcedure getSurfacePath()
	{
		// These three are checked here because ConfigurableSurfacePath dereferences the speed in
		// its constructor, the dynamics in calculateRevolutions and the surface's shape in
		// configureEntry.
		PropertyInvalidException.validateNonNull(getDynamics(), "Dynamics");
		PropertyInvalidException.validateNonNull(getHeightReferenceSurface(), "HeightReferenceSurface");
		PropertyInvalidException.validateNonNull(getSpeed(), "Speed");

		return new ConfigurableSurfacePath(this);
	}

	/**
	 * Creates a configurable profile for this procedure.
	 */
	@Override
	public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment)
	{
		return new ConfigurableTransitionProfile(this, segment);
	}

	/**
	 * Gets the dynamics for the transition procedure.
	 */
	public final ProfileDynamics getDynamics()
	{
		return m_dynamics;
	}

	/**
	 * Sets the dynamics for the transition procedure.
	 */
	public final void setDynamics(ProfileDynamics value)
	{
		throwIfFrozen();
		m_dynamics = value;
	}

	/**
	 * Gets the speed to use in the transition.
	 */
	public final ProfileSpeed getSpeed()
	{
		return m_speed;
	}

	/**
	 * Sets the speed to use in the transition.
	 */
	public final void setSpeed(ProfileSpeed value)
	{
		throwIfFrozen();
		m_speed = value;
	}

	/**
	 * Defaults to a new Cartographic, so the waypoint is non-null even after the parameterless
	 * constructor.
	 */
	@Nonnull
	private Cartographic m_waypoint = new Cartographic();

	private double m_turningRadius;

	private ProfileDynamics m_dynamics;

	private ProfileSpeed m_speed;

	private TerrainProvider m_heightReferenceSurface;

	private double m_initialHeight;

	private double m_finalHeight;

	private boolean m_allowModificationOfInitialHeight;

	private boolean m_allowModificationOfFinalHeight;

	private final static class ConfigurableSurfacePath extends ConfigurableSurfaceProcedure implements IWaypointProcedure
	{
		public ConfigurableSurfacePath(HeightTransitionProcedure procedure)
		{
			super(SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST);
			// The surface geometry is delegated to a TurnBeforeWaypointProcedure built from the
			// waypoint's longitude and latitude. Its height is the initial height; the waypoint's
			// own height is not passed. The cast relies on that procedure's getSurfacePath
			// returning a ConfigurableTurnBeforeProcedure.
			m_procedure = (TurnBeforeWaypointProcedure.ConfigurableTurnBeforeProcedure)((new TurnBeforeWaypointProcedure(procedure.getWaypoint().getLongitude(),
				procedure.getWaypoint().getLatitude(), procedure.getTurningRadius(), procedure.getSpeed().getTargetSpeed(), procedure.getInitialHeight(),
				procedure.getHeightReferenceSurface())).getSurfacePath());

			// This replaces the NEXT_CONNECTION_FIRST value given to the base constructor, so this
			// path follows the inner turn's dependency.
			setConnectionDependency(m_procedure.getConnectionDependency());
			m_speed = procedure.getSpeed();
			m_terrain = procedure.getHeightReferenceSurface();
			m_dynamics = procedure.getDynamics();
			m_initialHeight = procedure.getInitialHeight();
			m_finalHeight = procedure.getFinalHeight();
		}

		private TurnBeforeWaypointProcedure.ConfigurableTurnBeforeProcedure m_procedure;
		private double m_initialHeight;
		private double m_finalHeight;
		private ProfileSpeed m_speed;
		private ProfileDynamics m_dynamics;
		private TerrainProvider m_terrain;
		private int m_revolutions;

		/**
		 * Sets the arc to use for the turn.
		 */
		@Override
		public final void setTurnArc(SurfaceArc turn)
		{
			m_procedure.setTurnArc(turn);
		}

		/**
		 * Gets the center for turn procedure.
		 */
		@Override
		@Nonnull
		public Cartographic getAnchorPoint()
		{
			return m_procedure.getAnchorPoint();
		}

		/**
		 * Computes the weight of using this surface path locally for computational performance.
		 */
		@Override
		public double getSurfacePathComputationalWeight()
		{
			// Adds 5 to the inner turn's weight, ranking this path as costlier than the plain turn
			// it wraps.
			return m_procedure.getSurfacePathComputationalWeight()+5;
		}

		/**
		 * Gets the turn arc for the procedure.
		 */
		@Override
		public final SurfaceArc getTurnArc()
		{
			return m_procedure.getTurnArc();
		}

		/**
		 * Computes the number of loops given the specified segment.
		 */
		private final int calculateRevolutions(SurfaceArc segment)
		{
			// The pitch is a constant climb or descent angle from vertical speed over target
			// speed. For example, an ascent speed of 10 and a target speed of 100 give atan2(10,
			// 100), about 0.0997 rad. A descent uses minus the absolute descent speed, so a
			// descent speed of 10 or -10 gives about -0.0997 rad.
			double averagePitch = Math.atan2((m_finalHeight >= m_initialHeight ? m_dynamics.getAscentSpeed() : (-Math.abs(m_dynamics.getDescentSpeed()))), m_speed.getTargetSpeed());
			SurfaceArc segmentCopy = new SurfaceArc(segment);
			// Setting the stop parameter equal to the start makes the copy a closed arc, so
			// getSegment(1.0) measures exactly one full loop around the turn circle.
			segmentCopy.setStopParameter(segmentCopy.getStartParameter());
			double distancePerRevolution = segmentCopy.getSegment(1.0).getSurfaceDistance();
			// With zero added revolutions, this is the distance along the arc as configured, from
			// its start to its stop.
			double initialDistance = segment.getSegment(0.0).getSurfaceDistance();
			int i = 0;
			StandardTransitionProfileSegment finalSegment;
			do
			{
				// Try 0, 1, 2 and more added loops at the fixed pitch. For example, with an
				// initial distance of 2000 and 6000 per loop, the trials use 2000, 8000, 14000 and
				// so on until the height reached passes the final height.
				finalSegment = StandardTransitionProfileSegment.getSegmentAtAngleWithoutFinalHeight(m_initialHeight, 0.0, 0.0, averagePitch, m_speed.getTargetSpeed(),
					m_speed.getTargetSpeed(), (initialDistance + i * distancePerRevolution), m_terrain, m_dynamics);
				i++;
			}while(finalSegment == null || (finalSegment != null && ((m_finalHeight >= m_initialHeight && (finalSegment.getFinalHeight())
				<= m_finalHeight) || (m_finalHeight < m_initialHeight && (finalSegment.getFinalHeight()) > m_finalHeight))));
			// The counter was incremented after the last trial, so i - 1 is the loop count of the
			// trial that ended the search.
			return i - 1;
		}

		/**
		 * Gets the possible arcs for the procedure.
		 */
		@Override
		public final SurfaceArc[] getPossibleArcs()
		{
			return m_procedure.getPossibleArcs();
		}

		/**
		 * Configures the procedure entry, attempting to find some direction of travel that allows a valid entry.
		 */
		@Override
		public SurfaceConfigurationResult configureEntry(java.util.List<ConfigurableConnection> connections, int currentIndex)
		{
			// A right turn is seeded only when this procedure is the last connection and the inner
			// turn offers no candidate arcs. The turn is built about the anchor point with a
			// heading of 0.0, so the revolution count has an arc to work from.
			if((currentIndex == connections.size() - 1))
			{
				if(m_procedure.getPossibleArcs().length == 0)
				{
					m_procedure.setTurnArc(TurnProcedureUtilities.setupTurn(m_terrain.getShape(), m_procedure.getAnchorPoint(), m_procedure.getTurnRadius(),
						0.0, ClosedTurnDirection.RIGHT));
					m_revolutions = calculateRevolutions(m_procedure.getTurnArc());
				}
			}
			// Entry configuration may replace the turn arc, so the revolution count is recomputed
			// afterwards from whatever arc the inner procedure now holds.
			SurfaceConfigurationResult result = m_procedure.configureEntry(connections, currentIndex);
			if(m_procedure.getTurnArc() != null)
			{
				m_revolutions = calculateRevolutions(m_procedure.getTurnArc());
			}
			return result;
		}

		/**
		 * Configures the procedure exit, attempting to find some direction of travel that allows a valid exit.
		 */
		@Override
		public SurfaceConfigurationResult configureExit(java.util.List<ConfigurableConnection> connections, int currentIndex)
		{
			// Exit configuration may also change the turn arc, so the loop count is refreshed in
			// the same way.
			SurfaceConfigurationResult result = m_procedure.configureExit(connections, currentIndex);
			if(m_procedure.getTurnArc() != null)
			{
				m_revolutions = calculateRevolutions(m_procedure.getTurnArc());
			}
			return result;
		}

		/**
		 * Gets the surface path represented by the configurable procedure.
		 */
		@Override
		public SurfaceSegment getSurfaceSegment()
		{
			if(m_procedure.getTurnArc() != null)
			{
				
				// The copy starts where the configured arc stops, so getSegment(m_revolutions)
				// yields only the extra full loops. These are appended after the original arc's
				// own zero-loop segment.
				SurfaceArc loopsArc = new SurfaceArc(m_procedure.getTurnArc());
				loopsArc.setStartParameter(loopsArc.getStopParameter());
				 // The loop count comes from the last configureEntry, configureExit or
				 // getSurfaceSegment call.
				 return new CompositeSurfaceSegment(getTurnArc().getSegment(0.0), loopsArc.getSegment(m_revolutions));
			}

			// With no turn arc fixed yet, use the first candidate arc, or a right turn when there
			// are none. This call also overwrites m_revolutions as a side effect.
			SurfaceArc[] possibleTurns = m_procedure.getPossibleArcs();
			SurfaceArc turn;
			if(possibleTurns.length == 0)
			{
				turn = m_procedure.getTurn(ClosedTurnDirection.RIGHT);
			}
			else
			{
				turn = possibleTurns[0];
			}
			m_revolutions = calculateRevolutions(turn);
			return turn.getSegment(m_revolutions);
		}
	}

	private static final class ConfigurableTransitionProfile extends ConfigurableProfile
	{
		public ConfigurableTransitionProfile(HeightTransitionProcedure procedure, SurfaceSegment segment)
		{
			m_segment = segment;
			m_initialHeight = procedure.getInitialHeight();
			m_finalHeight = procedure.getFinalHeight();
			m_allowModificationInitial = procedure.getAllowModificationOfInitialHeight();
			m_allowModificationFinal = procedure.getAllowModificationOfFinalHeight();
			// Height rates start at zero, and the targets stay fixed at the procedure's heights
			// even after the heights are modified.
			m_initialRate = 0.0;
			m_finalRate = 0.0;
			m_targetInitialHeight = m_initialHeight;
			m_targetFinalHeight = m_finalHeight;
			m_terrain = procedure.getHeightReferenceSurface();
			m_speed = procedure.getSpeed();
			m_dynamics = procedure.getDynamics();
		}

		private double m_targetInitialHeight;
		private double m_targetFinalHeight;
		private TerrainProvider m_terrain;
		private ProfileDynamics m_dynamics;
		private ProfileSpeed m_speed;
		private SurfaceSegment m_segment;

		private double m_initialHeight;
		private double m_finalHeight;
		private double m_initialRate;
		private double m_finalRate;
		private boolean m_allowModificationInitial;
		private boolean m_allowModificationFinal;

		/**
		 * Gets the desired initial height.
		 */
		@Override
		public double getInitialHeight()
		{
			// Heights are stored relative to m_terrain. Getters convert from that surface to the
			// null reference, and the setters convert back the other way.
			return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_initialHeight);
		}

		/**
		 * Sets the desired initial height.
		 */
		@Override
		public void setInitialHeight(double value)
		{
			// When modification is disallowed or frozen, the value is silently ignored rather than
			// rejected.
			if(m_allowModificationInitial)
			{
				m_initialHeight = RouteUtilities.convertHeightToReference(null, m_terrain, m_segment.getInitialSurfacePoint(), value);
			}
		}

		/**
		 * Gets the desired final height.
		 */
		@Override
		public double getFinalHeight()
		{
			return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_finalHeight);
		}

		/**
		 * Sets the desired final height.
		 */
		@Override
		public void setFinalHeight(double value)
		{
			if(m_allowModificationFinal)
			{
				m_finalHeight = RouteUtilities.convertHeightToReference(null, m_terrain, m_segment.getFinalSurfacePoint(), value);
			}
		}

		/**
		 * Gets the desired initial height.
		 */
		@Override
		public double getTargetInitialHeight()
		{
			return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_targetInitialHeight);
		}

		/**
		 * Gets the desired final height.
		 */
		@Override
		public double getTargetFinalHeight()
		{
			return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_targetFinalHeight);
		}

		/**
		 * Gets the surface used as height reference.
		 */
		@Override
		public agi.foundation.terrain.TerrainProvider getHeightReferenceSurface()
		{
			return m_terrain;
		}

		/**
		 * Gets the desired initial speed.
		 */
		@Override
		public ProfileSpeed getInitialSpeed()
		{
			// One speed serves as the initial, final and target speed, and its setters ignore
			// their values, so speed is never reconfigured here.
			return m_speed;
		}

		/**
		 * Ignores the value; the initial speed cannot be modified.
		 */
		@Override
		public void setInitialSpeed(ProfileSpeed value)
		{
		}

		/**
		 * Gets the desired final speed.
		 */
		@Override
		public ProfileSpeed getFinalSpeed()
		{
			return m_speed;
		}

		/**
		 * Ignores the value; the final speed cannot be modified.
		 */
		@Override
		public void setFinalSpeed(ProfileSpeed value)
		{
		}

		/**
		 * Gets the desired initial speed.
		 */
		@Override
		public ProfileSpeed getTargetInitialSpeed()
		{
			return m_speed;
		}

		/**
		 * Gets the desired final speed.
		 */
		@Override
		public ProfileSpeed getTargetFinalSpeed()
		{
			return m_speed;
		}

		/**
		 * Gets a value that indicates whether modification of initial speed value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfInitialSpeed()
		{
			return false;
		}

		/**
		 * Gets a value that indicates whether modification of final speed value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfFinalSpeed()
		{
			return false;
		}

		/**
		 * Gets the desired initial height rate.
		 */
		@Override
		public double getInitialHeightRate()
		{
			// The stored rate is relative to m_terrain. It is converted using the segment's
			// initial point and heading, with a surface speed derived from that same rate.
			return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(),
				SpeedHeuristics.getSurfaceSpeed(m_speed, m_initialRate), m_initialRate);
		}

		/**
		 * Sets the desired initial height rate.
		 */
		@Override
		public void setInitialHeightRate(double value)
		{
			if(m_allowModificationInitial)
			{
				// The surface speed is derived from the incoming rate before conversion, because
				// the conversion depends on the horizontal speed at this point and heading.
				m_initialRate = RouteUtilities.convertHeightRateToReference(null, m_terrain, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(),
					SpeedHeuristics.getSurfaceSpeed(m_speed, value), value);
			}
		}

		/**
		 * Gets the desired final height rate.
		 */
		@Override
		public double getFinalHeightRate()
		{
			return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(),
				SpeedHeuristics.getSurfaceSpeed(m_speed, m_finalRate), m_finalRate);
		}

		/**
		 * Sets the desired final height rate.
		 */
		@Override
		public void setFinalHeightRate(double value)
		{
			if(m_allowModificationFinal)
			{
				m_finalRate = RouteUtilities.convertHeightRateToReference(null, m_terrain, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(),
					SpeedHeuristics.getSurfaceSpeed(m_speed, value), value);
			}
		}

		/**
		 * Gets a value that indicates whether modification of initial height rate value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfInitialHeightRate()
		{
			return true;
		}

		/**
		 * Gets a value that indicates whether modification of final height rate value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfFinalHeightRate()
		{
			return true;
		}

		/**
		 * Gets the desired target initial height rate.
		 */
		@Override
		public double getTargetInitialHeightRate()
		{
			// The target rate is always zero, meaning level flight relative to the reference, at
			// the single configured speed.
			return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(),
				SpeedHeuristics.getSurfaceSpeed(getTargetInitialSpeed(), 0.0), 0.0);
		}

		/**
		 * Gets the desired target final height rate.
		 */
		@Override
		public double getTargetFinalHeightRate()
		{
			return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(),
				SpeedHeuristics.getSurfaceSpeed(getTargetFinalSpeed(), 0.0), 0.0);
		}

		/**
		 * Configure the profiles based on new values.
		 */
		@Override
		public ProfileConfigurationResult configureProfiles(ConfigurableProfile incomingProfile,
		                                                    ConfigurableProfile outgoingProfile, ITrackCalculationProgress progress)
		{
			// The configuration is a single synchronous pass, so completion is reported at 100 in
			// one step, and only when a progress sink is given.
			ProfileConfigurationResult result = configureProfiles(incomingProfile, outgoingProfile);
			if (progress != null)
			{
				progress.reportProgress(100, null);
			}

			return result;
		}

		@Nonnull
		private ProfileConfigurationResult configureProfiles(@Nullable ConfigurableProfile incomingProfile,
			@Nullable ConfigurableProfile outgoingProfile)
		{
			// Boundary configuration runs first. The incline check afterwards can only downgrade
			// the height result, and it keeps the speed result from the boundaries.
			ProfileConfigurationResult profileResult = RouteConnectionUtilities.configureProfileBoundaries(incomingProfile, this, outgoingProfile, m_segment, false);
			double initialSpeed = SpeedHeuristics.getSurfaceSpeed(m_speed, m_initialRate);
			double finalSpeed = SpeedHeuristics.getSurfaceSpeed(m_speed, m_finalRate);
			// Rates are converted to surface speeds first, so the incline check uses speed along
			// the surface over this segment's surface distance.
			if(StandardTransitionProfileSegment.isValidIncline(m_initialHeight, m_initialRate, m_finalHeight, m_finalRate, initialSpeed, finalSpeed,
				m_segment.getSurfaceDistance(), m_dynamics))
			{
				return profileResult;
			}
			else
			{
				// Only the height outcome is replaced. The speed outcome computed by the boundary
				// step is kept as it was.
				return new ProfileConfigurationResult(new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE),
					profileResult.getSpeedConfigurationResult());
			}
		}

		/**
		 * Determines if modification of initial height value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfInitialHeight()
		{
			return m_allowModificationInitial;
		}

		/**
		 * Determines if modification of final height value is allowed.
		 */
		@Override
		public boolean getAllowModificationOfFinalHeight()
		{
			return m_allowModificationFinal;
		}

		/**
		 * Gets a profile segment representing the transition.
		 * 
		 * @return A profile segment representing the transition.
		 */
		@Override
		public ProfileSegment getProfileSegment()
		{
			double initialSpeed = SpeedHeuristics.getSurfaceSpeed(m_speed, m_initialRate);
			double finalSpeed = SpeedHeuristics.getSurfaceSpeed(m_speed, m_finalRate);
			// When no transition satisfying the dynamics can be built, this returns null and the
			// profile falls back to a straight height change over the same distance.
			StandardTransitionProfileSegment segment = StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(m_initialHeight, m_initialRate, m_finalHeight,
				m_finalRate, initialSpeed, finalSpeed, m_segment.getSurfaceDistance(), m_terrain, m_dynamics);
			if(segment != null)
			{
				return segment;
			}
			else
			{
                return StandardTransitionProfileSegment.getStraightSegment(m_initialHeight, m_finalHeight, initialSpeed, finalSpeed, m_segment.getSurfaceDistance(), m_terrain);
			}
		}

		/**
		 * Gets the weight on using this profile locally for computational performance.
		 */
		@Override
		public double getProfileComputationalWeight()
		{
			return 2.0;
		}

		/**
		 * Prevents further modification of the initial conditions of the profile.
		 */
		@Override
		public void freezeInitialConditions()
		{
			// After freezing, setInitialHeight and setInitialHeightRate become no-ops for the rest
			// of configuration.
			m_allowModificationInitial = false;
		}

		/**
		 * Prevents further modification of the final conditions of the profile.
		 */
		@Override
		public void freezeFinalConditions()
		{
			// After freezing, setFinalHeight and setFinalHeightRate become no-ops.
			m_allowModificationFinal = false;
		}
	}
}
