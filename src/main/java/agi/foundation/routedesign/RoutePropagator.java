/*
 * Turns an ordered list of route segments into a propagated route in three stages. getConnections
 * links each procedure to the next one, filling any gap with a default connection, and configures
 * those surface connections repeatedly in an order set by their dependencies. configureProfiles
 * then builds one height and speed profile per procedure and per connection and walks them
 * forward, stepping back when a result disturbs the previous profile. propagate stitches surface
 * segments and profiles into parametric segments and collects failure reports. The iteration limit
 * bounds both retry loops, and the helpers return their extra lists through one-element arrays
 * whose indices must stay aligned: procedure k at index 2k, connection k at 2k+1.
 */
package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.Stack;
import agi.foundation.infrastructure.AverageSubCalculationProgress;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DefinitionalObjectCollection;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.ConnectionConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.ProcedureConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A route propagator, which computes points across a ground path defined by a set of elements.
 */
public class RoutePropagator extends DefinitionalObject
{
	/**
	 * Creates a connection for two adjacent procedures that have no explicit connection between
	 * them, used only while no custom default connection is set; setCentralBody updates its
	 * surface shape and terrain.
	 */
	private DefaultConnectionBehavior m_defaultConnectionBehavior;
	/**
	 * When non-null, this one instance is used for every implicit gap between adjacent procedures,
	 * and the behavior is bypassed.
	 */
	private RouteConnection m_defaultConnection;
	/**
	 * Must begin with a RouteProcedure, and each RouteConnection must sit between two procedures;
	 * getConnections throws an IllegalStateException for any other arrangement.
	 */
	@Nonnull
	private DefinitionalObjectCollection<RouteSegment> m_segments;
	/**
	 * The setter accepts null, but propagation then throws a PropertyInvalidException.
	 */
	private CentralBody m_body;

	/**
	 * Initializes a new instance of this type.
	 */
	public RoutePropagator()
	{
		// Starts with an empty segment list, so segments must be added before propagating;
		// propagating with zero segments throws.
		this(null, new ArrayList<RouteSegment>());
	}

	/**
	 * Initializes a new instance of this type.
	 * 
	 * @param segments The segments of the ground path.
	 */
	public RoutePropagator(RouteSegment... segments)
	{
		// The array is copied into a new ArrayList, so later writes to the caller's array do not
		// reach the segment list.
		this(null, new ArrayList<RouteSegment>(ArrayHelper.<RouteSegment>arrayAsList(segments)));
	}

	/**
	 * Initializes a new instance of this type.
	 * 
	 * @param defaultConnection Default connection to use between procedures that have no explicit connection.
	 * @param segments The segments of the ground path.
	 */
	public RoutePropagator(RouteConnection defaultConnection, List<RouteSegment> segments)
	{
		// The license check runs before any field is set. The body is assigned directly rather
		// than through setCentralBody, so the behavior's surface shape and terrain are not updated
		// from it here.
		ComponentLibrary.getRouteDesign().validateLicense();
		m_body = CentralBodiesFacet.getFromContext().getEarth();
		m_segments = new DefinitionalObjectCollection<RouteSegment>(segments);
		m_defaultConnectionBehavior = new DefaultConnectionBehavior();
		m_defaultConnection = defaultConnection;
	}

	/**
	 * Copy constructor used by clone; the context decides whether referenced objects are shared or
	 * replaced by their copies.
	 */
	protected RoutePropagator(RoutePropagator copySource, CopyContext context)
	{
		super(copySource, context);

		//Reference Types
		m_body = context.<CentralBody>updateReference(copySource.m_body);
		m_defaultConnection = context.<RouteConnection>updateReference(copySource.m_defaultConnection);
		m_iterationLimit = copySource.m_iterationLimit;
		m_defaultConnectionBehavior = context.<DefaultConnectionBehavior>updateReference(copySource.m_defaultConnectionBehavior);
		// If the context maps the behavior to the same instance, the copy gets its own clone, so
		// changing one propagator's behavior leaves the other's as it was.
		if (ObjectHelper.referenceEquals(m_defaultConnectionBehavior, copySource.m_defaultConnectionBehavior))
		{
			m_defaultConnectionBehavior = (DefaultConnectionBehavior)copySource.m_defaultConnectionBehavior.clone(context);
		}

		m_segments = context.<DefinitionalObjectCollection<RouteSegment>>updateReference(copySource.m_segments);
		// Likewise, when the context keeps the same collection, a new collection is built from the
		// source's, so adding or removing segments on one propagator does not affect the other.
		if (ObjectHelper.referenceEquals(m_segments, copySource.m_segments))
		{
			m_segments = new DefinitionalObjectCollection<RouteSegment>(copySource.m_segments);
		}
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new RoutePropagator(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		// Compares body, custom default connection, behavior, iteration limit and segments, then
		// defers to the overload below so that a subclass can add its own fields.
		RoutePropagator otherRoutePropagator = other instanceof RoutePropagator ? (RoutePropagator)other : null;
		return otherRoutePropagator != null && areSameDefinition(m_body, otherRoutePropagator.m_body) 
			&& areSameDefinition(m_defaultConnection, otherRoutePropagator.m_defaultConnection) 
			&& areSameDefinition(m_defaultConnectionBehavior, otherRoutePropagator.m_defaultConnectionBehavior) 
			&& areSameDefinition(m_iterationLimit, otherRoutePropagator.m_iterationLimit) 
			&& areSameDefinition(m_segments, otherRoutePropagator.m_segments) 
			&& this.checkForSameDefinition(otherRoutePropagator);
	}

	/// <summary> Subclass overridable method used internally to compare definitions. 
	/// </summary>
	/// <param name="other"> Other instance to compare against </param>
	/// <returns> <c>true</c> if the objects are the same; otherwise<c>false</c>. </returns>
	protected boolean checkForSameDefinition(RoutePropagator other)
	{
		// Requires the exact class RoutePropagator, so a subclass must override this overload for
		// two instances of it to compare as equal.
		return other != null && other.getClass() == RoutePropagator.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Hashes the same fields that checkForSameDefinition compares, seeded with a fixed
		// constant, so two equal definitions give the same hash.
		return HashCode.combine(1677357812,
									super.computeCurrentDefinitionHashCode(),
									DefinitionalObject.getDefinitionHashCode(m_body),
									DefinitionalObject.getDefinitionHashCode(m_defaultConnection),
									DefinitionalObject.getDefinitionHashCode(m_defaultConnectionBehavior),
									getDefinitionHashCode(m_iterationLimit),
									DefinitionalObject.getDefinitionHashCode(m_segments));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		// The iteration limit is a plain int and so has no dependencies to enumerate.
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_body);
		enumerator.enumerate(m_defaultConnection);
		enumerator.enumerate(m_defaultConnectionBehavior);
		enumerator.enumerate(m_segments);
	}

	@Override
	protected void freezeAggregatedObjects()
	{
		super.freezeAggregatedObjects();
		// Freezes only the segment collection and the behavior, the two members the copy
		// constructor duplicates for itself; the body and the custom default connection are left
		// as they are.
		m_segments.freeze();
		m_defaultConnectionBehavior.freeze();
	}

	/**
	 * Gets the segments of the ground path.
	 * 
	 */
	public final List<RouteSegment> getSegments()
	{
		// Returns the live collection rather than a copy, so edits through it change the next
		// propagation; once this object is frozen, the collection is frozen too.
		return m_segments;
	}

	/**
	 * Gets the central body the ground path lies upon.
	 * <value>Default value: <c>Earth</c></value>
	 */
	public final CentralBody getCentralBody()
	{
		return m_body;
	}

	/**
	 * Sets the central body the ground path lies upon.
	 */
	public final void setCentralBody(CentralBody value)
	{
		throwIfFrozen();
		m_body = value;

		// A null body is stored without touching the behavior, which keeps the shape and terrain
		// of the previous body.
		if (m_body != null)
		{
			EarthCentralBody earthBody = m_body instanceof EarthCentralBody ? (EarthCentralBody)m_body : null;
			if (earthBody != null)
			{
				m_defaultConnectionBehavior.setSurfaceShape(earthBody.getShape());
				// For Earth the mean sea level terrain is preferred; when it is null, an ellipsoid
				// terrain on the Earth's shape in its fixed frame is used instead.
				TerrainProvider meanSea = earthBody.getMeanSeaLevel();
				m_defaultConnectionBehavior.setTerrainSurface((meanSea != null) ? meanSea : new EllipsoidTerrainProvider(earthBody.getShape(), earthBody.getFixedFrame()));
			}
			else
			{
				// Any other body always gets an ellipsoid terrain built from its own shape and
				// fixed frame.
				m_defaultConnectionBehavior.setSurfaceShape(m_body.getShape());
				m_defaultConnectionBehavior.setTerrainSurface(new EllipsoidTerrainProvider(m_body.getShape(), m_body.getFixedFrame()));
			}
		}
	}

	/**
	 * Gets the behavior used to generate default connection RouteSegments
	 * if CustomDefaultConnection is null.
	 * 
	 */
	public final DefaultConnectionBehavior getDefaultConnectionBehavior()
	{
		return m_defaultConnectionBehavior;
	}

	/**
	 * Gets the connection between all segments of a specific RouteSegment class. If the value is null,
	 * the DefaultConnectionBehavior creates the connections.
	 * <value>Default value: <c>null</c></value>
	 */
	public final RouteConnection getCustomDefaultConnection()
	{
		return m_defaultConnection;
	}

	/**
	 * Sets the connection between all segments of a specific RouteSegment class. If the value is null,
	 * the DefaultConnectionBehavior creates the connections.
	 */
	public final void setCustomDefaultConnection(RouteConnection value)
	{
		throwIfFrozen();
		// A non-null value replaces the behavior for every implicit gap; setting null restores
		// creation by the behavior.
		m_defaultConnection = value;
	}

	/**
	 * Gets the maximum number of times the algorithm tries to converge to a solution. If the route cannot be computed
	 * after IterationLimit times, the algorithm does not throw an exception and the invalid segments are flagged.
	 * 
	 */
	public final int getIterationLimit()
	{
		return m_iterationLimit;
	}

	/**
	 * Sets the maximum number of times the algorithm tries to converge to a solution. If the route cannot be computed
	 * after IterationLimit times, the algorithm does not throw an exception and the invalid segments are flagged.
	 */
	public final void setIterationLimit(int value)
	{
		throwIfFrozen();
		// The value is not checked here; propagate rejects values below 1.
		m_iterationLimit = value;
	}

	/**
	 * Propagate the ground path forwards starting from a specific time.
	 * 
	 * @param startTime Initial time of the ground path.
	 * @return PropagatedRoute.
	 */
	public final PropagatedRoute propagateFromTime(@Nonnull JulianDate startTime)
	{
		// The given time becomes the start of the route, and the segments are laid out after it.
		return propagate(startTime, true, null);
	}

	/**
	 * Propagate the ground path forwards starting from a specific time.
	 * 
	 * @param startTime Initial time of the ground path.
	 * @param progress Track Calculation Progress.
	 * @return PropagatedRoute.
	 */
	public final PropagatedRoute propagateFromTime(@Nonnull JulianDate startTime, ITrackCalculationProgress progress)
	{
		return propagate(startTime, true, progress);
	}

	/**
	 * Propagate the ground path backwards starting from a specific time.
	 * 
	 * @param endTime Finish time of the ground path.
	 * @return PropagatedRoute.
	 */
	public final PropagatedRoute propagateTowardTime(@Nonnull JulianDate endTime)
	{
		// The given time becomes the end of the route; propagate picks the PropagatedRoute
		// constructor that takes the body before the time.
		return propagate(endTime, false, null);
	}

	/**
	 * Propagate the ground path backwards starting from a specific time.
	 * 
	 * @param endTime Finish time of the ground path.
	 * @param progress Track Calculation Progress.
	 * @return PropagatedRoute.
	 */
	public final PropagatedRoute propagateTowardTime(@Nonnull JulianDate endTime, ITrackCalculationProgress progress)
	{
		return propagate(endTime, false, progress);
	}

	/**
	 * Validates the setup, builds and configures the connections, configures the profiles, then
	 * assembles route segments and failure reports. The surface segments and profiles alternate
	 * procedure, connection, procedure, so n connections give 2n+1 entries. Cancellation only
	 * stops the loops in the helpers, and the pending request is then turned into a
	 * CancellationException before any assembly.
	 */
	private final PropagatedRoute propagate(@Nonnull JulianDate time, boolean isStartTime, ITrackCalculationProgress progress)
	{
		// The checks run in a fixed order (central body, then iteration limit, then segment
		// count), so only the first failing property is reported.
		if (getCentralBody() == null)
		{
			throw new PropertyInvalidException("CentralBody", PropertyInvalidException.PropertyCannotBeNull);
		}

		if (getIterationLimit() < 1)
		{
			throw new PropertyInvalidException("IterationLimit", PropertyInvalidException.PropertyCannotBeNegative);
		}

		if (m_segments.size() == 0)
		{
			throw new PropertyInvalidException("Segments", PropertyInvalidException.PropertyCannotHaveZeroElements);
		}

		// Connection configuration is weighted 2 and the route assembly and profile configuration
		// 1 each, matching the relative cost of the stages.
		AverageSubCalculationProgress progressCalculator = new AverageSubCalculationProgress(progress);
		ITrackCalculationProgress connectionsProgress = progressCalculator.forSubCalculation(2.0);
		ITrackCalculationProgress routeProgress = progressCalculator.forSubCalculation(1.0);
		ITrackCalculationProgress profileProgress = progressCalculator.forSubCalculation(1.0);

		//Get procedures
		ArrayList<RouteProcedure> procedures = getProcedures(m_segments);

		//Generate configurable connections and grab surface paths
		ArrayList<RouteConnection> connections;
		ArrayList<SurfaceConfigurationResult> surfaceResults = null;
		ArrayList<ConfigurableConnection> configurableConnections;
		ArrayList<ConfigurableSurfaceProcedure> surfacePaths;
		// One-element arrays act as out parameters: tempVar receives the surface results, tempVar2
		// the surface paths (one per procedure) and tempVar3 the configurable connections (one per
		// connection).
		ArrayList[] tempVar = new ArrayList[1];
		ArrayList[] tempVar2 = new ArrayList[1];
		ArrayList[] tempVar3 = new ArrayList[1];
		// The returned connections hold one RouteConnection per gap, implicit or explicit, in
		// route order, which lines up with the procedures from getProcedures.
		connections = getConnections(m_segments, connectionsProgress, tempVar, tempVar2, tempVar3);
		surfaceResults = tempVar[0];
		configurableConnections = tempVar3[0];
		surfacePaths = tempVar2[0];

		//Configure height and speed profiles.
		ArrayList<SurfaceSegment> surfaceSegments = null;
		ArrayList<ConfigurableProfile> configurableProfiles;
		ProfileConfigurationResult[] surfaceProfileResults;
		ProfileConfigurationResult[][] tempVar4 = new ProfileConfigurationResult[1][];
		// tempVar5 starts out holding null and is filled in by configureProfiles; tempVar4
		// receives one profile result per profile.
		ArrayList[] tempVar5 = new ArrayList[]{surfaceSegments};
		configurableProfiles = configureProfiles(surfacePaths, procedures, configurableConnections, connections, profileProgress, tempVar5, tempVar4);
		surfaceProfileResults = tempVar4[0];
		surfaceSegments = tempVar5[0];
		// Loops stopped for a cancellation leave results unfilled, so no route is assembled.
		if (progress != null && progress.getCancellationPending())
		{
			throw new CancellationException("The route propagation was cancelled.");
		}

		//Create return values
		ArrayList<ProcedureConfigurationResult> procedureResults = new ArrayList<ProcedureConfigurationResult>();
		// Only problems are collected: a procedure or a connection appears in these lists just
		// when a surface, height or speed check failed.
		ArrayList<ConnectionConfigurationResult> connectionResults = new ArrayList<ConnectionConfigurationResult>();
		ArrayList<ParametricRouteSegment> routeSegments = new ArrayList<ParametricRouteSegment>();

		// procIndex counts procedures while i walks the alternating segment list. For 3 procedures
		// there are 5 entries: i=0 handles procedure 0 and connection 0 (i=1), i=2 handles
		// procedure 1 and connection 1 (i=3), and i=4 fails the test, leaving the last procedure
		// to the code after the loop.
		int procIndex = 0;
		for (int i = 0; i < surfaceSegments.size() - 1; i++)
		{
			// Progress is the share of surface segments handled so far, for example 2 of 5 gives
			// 40.
			routeProgress.reportProgress((int)(100.0 * ((double)i / surfaceSegments.size())), null);
			// A procedure whose segment has no surface geometry produces no route segment, but its
			// configuration results are still checked below.
			ParametricRouteSegment segment = new ParametricRouteSegment(surfaceSegments.get(i), configurableProfiles.get(i).getProfileSegment(), procedures.get(procIndex));
			if (segment.getSurfaceGeometry() != null)
			{
				routeSegments.add(segment);
			}

			// Surface slot 2p holds the entry result of the connection before procedure p, and
			// slot 2p+1 the exit result of the connection after it. The first procedure has no
			// connection before it, so it gets a fresh correctly configured result; within the
			// loop p is below the connection count, so the next slot always exists.
			SurfaceConfigurationResult prev = procIndex * 2 > 0 ? surfaceResults.get(procIndex * 2) : new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);
			SurfaceConfigurationResult next = procIndex * 2 + 1 < surfaceResults.size() - 1 ? surfaceResults.get(procIndex * 2 + 1) : new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);

			// A procedure is reported if either of its surface connections failed, if its height
			// status is neither HEIGHTS_MATCH nor NEXT_HEIGHT_CHANGED, or if its speed violates
			// the profile dynamics; the three branches add the same report.
			if (prev.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY || next.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)

			{
				procedureResults.add(new ProcedureConfigurationResult(procedures.get(procIndex), prev, next, surfaceProfileResults[procIndex * 2]));
			}
			else if (surfaceProfileResults[procIndex * 2].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.HEIGHTS_MATCH && surfaceProfileResults[procIndex * 2].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.NEXT_HEIGHT_CHANGED)
			{
				procedureResults.add(new ProcedureConfigurationResult(procedures.get(procIndex), prev, next, surfaceProfileResults[procIndex * 2]));
			}
			else if (surfaceProfileResults[procIndex * 2].getSpeedConfigurationResult().getConnectionStatus() == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
			{
				procedureResults.add(new ProcedureConfigurationResult(procedures.get(procIndex), prev, next, surfaceProfileResults[procIndex * 2]));
			}

			// The second increment moves i onto the connection that follows procedure procIndex;
			// the loop header then skips to the next procedure.
			i++;
			// Connection segments are always added, with no geometry check, and use the
			// RouteConnection recorded for this gap.
			routeSegments.add(new ParametricRouteSegment(surfaceSegments.get(i), configurableProfiles.get(i).getProfileSegment(), connections.get(procIndex)));
			procIndex++;

			routeProgress.reportProgress((int)(100.0 * ((double)i / surfaceSegments.size())), null);

			// After the increment, procIndex * 2 - 1 is the profile index of the connection just
			// added; for connection 0 that is index 1.
			if (surfaceProfileResults[(procIndex) * 2 - 1].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.HEIGHTS_MATCH && surfaceProfileResults[(procIndex) * 2 - 1].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.NEXT_HEIGHT_CHANGED)
			{
				// A failed connection is reported together with the procedures on both sides of
				// it.
				connectionResults.add(new ConnectionConfigurationResult(procedures.get(procIndex - 1), procedures.get(procIndex), surfaceProfileResults[procIndex * 2 - 1]));
			}
			else if (surfaceProfileResults[(procIndex) * 2 - 1].getSpeedConfigurationResult().getConnectionStatus() == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
			{
				connectionResults.add(new ConnectionConfigurationResult(procedures.get(procIndex - 1), procedures.get(procIndex), surfaceProfileResults[procIndex * 2 - 1]));
			}
		}

		// The last procedure is handled here because the loop only visits procedures that are
		// followed by a connection; with a single procedure the loop never runs and this is the
		// only segment.
		ParametricRouteSegment lastsegment = new ParametricRouteSegment(surfaceSegments.get(surfaceSegments.size() - 1), configurableProfiles.get(configurableProfiles.size() - 1).getProfileSegment(), procedures.get(procedures.size() - 1));
		if (lastsegment.getSurfaceGeometry() != null)
		{
			routeSegments.add(lastsegment);
		}

		// Slot size - 2, that is 2n, is the entry result of the last connection; with no
		// connections it is the leading slot, which is always configured correctly.
		SurfaceConfigurationResult prev = surfaceResults.get(surfaceResults.size() - 2);
		// Because && binds tighter than ||, this reads as: surface failed, or height status
		// outside HEIGHTS_MATCH and NEXT_HEIGHT_CHANGED, or speed violates dynamics, the same test
		// used inside the loop.
		if (prev.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY || surfaceProfileResults[surfaceProfileResults.length - 1].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.HEIGHTS_MATCH && surfaceProfileResults[surfaceProfileResults.length - 1].getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.NEXT_HEIGHT_CHANGED || surfaceProfileResults[surfaceProfileResults.length - 1].getSpeedConfigurationResult().getConnectionStatus() == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
		{
			// There is no connection after the last procedure, so its next result is the fixed
			// configured value.
			procedureResults.add(new ProcedureConfigurationResult(procedures.get(procIndex), prev, SurfaceConfigurationResult.Configured, surfaceProfileResults[surfaceProfileResults.length - 1]));
		}

		PropagatedRoute propagatedRoute = null;
		// The argument order of the PropagatedRoute constructor decides whether the time is the
		// start or the end of the route.
		if (isStartTime)
		{
			propagatedRoute = new PropagatedRoute(time, m_body, routeSegments, procedureResults, connectionResults);
		}
		else
		{
			propagatedRoute = new PropagatedRoute(m_body, time, routeSegments, procedureResults, connectionResults);
		}

		if (progress != null)
		{
			progress.reportProgress(100, null);
		}
		return propagatedRoute;
	}

	/**
	 * Walks the ordered elements and pairs each procedure with the following one. The connection
	 * comes from an explicit RouteConnection element when one is present, or otherwise from the
	 * custom default or the behavior. For [P0, P1, C, P2] the result is [default for P0 and P1,
	 * C], and the surface paths are those of P0, P1 and P2. It then configures the connections
	 * until every surface result is correct, the iteration limit is used up, or cancellation is
	 * requested.
	 */
	@Nonnull
	private final <T extends RouteSegment> ArrayList<RouteConnection> getConnections(@Nonnull List<T> orderedElements, @Nullable ITrackCalculationProgress progress, @Nonnull ArrayList<SurfaceConfigurationResult>[] surfaceConnectionResults, @Nonnull ArrayList<ConfigurableSurfaceProcedure>[] surfacePaths, @Nonnull ArrayList<ConfigurableConnection>[] configurableConnections)
	{
		AverageSubCalculationProgress progressCalculator = new AverageSubCalculationProgress(progress);

		ArrayList<ITrackCalculationProgress> subprogress = new ArrayList<ITrackCalculationProgress>();
		ArrayList<RouteConnection> disconnects = new ArrayList<RouteConnection>();
		configurableConnections[0] = new ArrayList<ConfigurableConnection>();
		surfacePaths[0] = new ArrayList<ConfigurableSurfaceProcedure>();
		SurfaceConfigurationResult[] currentSurfaceConnectionResults;

		ConfigurableSurfaceProcedure currentSurfacePath;
		RouteProcedure currentProcedure;

		ConfigurableSurfaceProcedure nextSurfacePath;
		RouteProcedure nextProcedure;

		int currentIndex = 0;
		// The first element must be a procedure, because every connection needs a procedure before
		// it.
		RouteProcedure tempVar = orderedElements.get(currentIndex) instanceof RouteProcedure ? (RouteProcedure)orderedElements.get(currentIndex) : null;
		currentProcedure = tempVar != null ? tempVar : null;

		if (currentProcedure == null)
		{
			throw new IllegalStateException(Localization.getInvalidRouteSegment());
		}

		currentSurfacePath = currentProcedure.getSurfacePath();
		surfacePaths[0].add(currentSurfacePath);

		// Each pass consumes either one procedure or one connection followed by one procedure, so
		// currentIndex can advance by one or by two.
		while (currentIndex < orderedElements.size() - 1)
		{
			RouteProcedure tangent1 = currentProcedure;
			ConfigurableSurfaceProcedure surfacePath1 = currentSurfacePath;

			currentIndex++;
			RouteProcedure tempVar2 = orderedElements.get(currentIndex) instanceof RouteProcedure ? (RouteProcedure)orderedElements.get(currentIndex) : null;
			nextProcedure = tempVar2 != null ? tempVar2 : null;

			RouteConnection disconnect;
			ConfigurableConnection configurableConnection;
			if (nextProcedure != null)
			{
				nextSurfacePath = nextProcedure.getSurfacePath();
				// Two adjacent procedures get an implicit connection: the shared custom default
				// when one is set, otherwise a new one created by the behavior for this pair.
				disconnect = (m_defaultConnection != null) ? m_defaultConnection : m_defaultConnectionBehavior.createConnection(tangent1, nextProcedure);
				configurableConnection = disconnect.createConnection(surfacePath1, nextSurfacePath, tangent1, nextProcedure);
			}
			else
			{
				// A segment that is neither a procedure nor a connection, or two connections in a
				// row, ends up here with a null connection and throws.
				RouteConnection tempVar4 = orderedElements.get(currentIndex) instanceof RouteConnection ? (RouteConnection)orderedElements.get(currentIndex) : null;
				disconnect = tempVar4 != null ? tempVar4 : null;

				if (disconnect == null)
				{
					throw new IllegalStateException(Localization.getInvalidRouteSegment());
				}

				currentIndex++;
				// The bounds check makes a trailing connection with no procedure after it throw
				// instead of reading past the end of the list.
				RouteProcedure tempVar5 = currentIndex < orderedElements.size() && orderedElements.get(currentIndex) instanceof RouteProcedure ? (RouteProcedure)orderedElements.get(currentIndex) : null;
				nextProcedure = tempVar5 != null ? tempVar5 : null;

				if (nextProcedure == null)
				{
					throw new IllegalStateException(Localization.getInvalidRouteSegment());
				}

				nextSurfacePath = nextProcedure.getSurfacePath();
				configurableConnection = disconnect.createConnection(surfacePath1, nextSurfacePath, tangent1, nextProcedure);
			}

			currentProcedure = nextProcedure;
			currentSurfacePath = nextSurfacePath;
			// The connections, configurable connections and surface paths grow together, so
			// surface path k is the procedure before connection k, and surface path k+1 the
			// procedure after it.
			disconnects.add(disconnect);
			configurableConnections[0].add(configurableConnection);
			surfacePaths[0].add(nextSurfacePath);
		}

		int iterations = 0;

		// Two results per connection plus a leading and a trailing slot.
		currentSurfaceConnectionResults = new SurfaceConfigurationResult[2 * disconnects.size() + 2];

		// The order lists connection indices, possibly with repeats, so that a connection that
		// depends on its neighbor is configured after that neighbor.
		ArrayList<Integer> disconnectIndices = determineOrder(configurableConnections[0]);

		// One progress share per entry in the order, weighted by the connection's computational
		// weight truncated to an int; the list is left empty when no progress reporter was given.
		for (int i = 0; i < disconnectIndices.size(); i++)
		{
			if (progress != null)
			{
				subprogress.add(progressCalculator.forSubCalculation((int)configurableConnections[0].get(disconnectIndices.get(i)).getComputationalWeight()));
			}
		}

		// The leading slot stands in for the missing connection before the first procedure and
		// always counts as configured.
		currentSurfaceConnectionResults[0] = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);

		// The first pass reports progress; later passes are retries. The condition tests
		// cancellation first, then the post-incremented iteration count, then the results. With a
		// limit of 3 the counter is tested at 0, 1, 2 and 3, so at most 4 passes run, and a
		// pending cancellation stops the loop without counting a pass.
		do
		{
			for (int i = 0; i < disconnectIndices.size(); i++)
			{
				int index = disconnectIndices.get(i);
				// Only the first pass hands out progress reporters, so retries neither report nor
				// check for cancellation inside this loop.
				ITrackCalculationProgress progressOrNull = iterations == 0 ? subprogress.get(i) : null;

				// Breaking here leaves the remaining slots null; checkIsConfigured skips nulls,
				// and propagate turns the pending cancellation into an exception.
				if (progressOrNull != null && progressOrNull.getCancellationPending())
				{
					break;
				}

				// Configuration gets the whole list together with the index, so a connection can
				// be set up against its neighbors.
				ConfigurableConnection.configureConnection(configurableConnections[0], index, progressOrNull);
				// Connection k writes its exit from the previous procedure to slot 2k+1 and its
				// entry into the next procedure to slot 2k+2, the layout propagate reads back.
				currentSurfaceConnectionResults[2 * index + 1] = configurableConnections[0].get(index).getExitFromPreviousConfiguration();
				currentSurfaceConnectionResults[2 * index + 2] = configurableConnections[0].get(index).getEntryToNextConfiguration();

				if (subprogress.get(i) != null)
				{
					subprogress.get(i).reportProgress(100, null);
				}
			}

		}
		while ((progress == null || progress.getCancellationPending() == false) && iterations++ < m_iterationLimit && !checkIsConfigured(configurableConnections[0], currentSurfaceConnectionResults));

		// The trailing slot stands in for the missing connection after the last procedure and
		// always counts as configured.
		currentSurfaceConnectionResults[2 * disconnects.size() + 1] = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);

		if (progress != null)
		{
			progress.reportProgress(100, null);
		}

		// The array is copied into a new list, so the caller receives 2n+2 results, where n is the
		// number of connections.
		surfaceConnectionResults[0] = new ArrayList<SurfaceConfigurationResult>(ArrayHelper.<SurfaceConfigurationResult>arrayAsList(currentSurfaceConnectionResults));
		return disconnects;
	}

	@Nonnull
	private static ArrayList<RouteProcedure> getProcedures(@Nonnull List<RouteSegment> elements)
	{
		// Keeps only procedures, in route order, so index k matches surface path k and the
		// procedure profile at 2k.
		ArrayList<RouteProcedure> procedures = new ArrayList<RouteProcedure>();
		for (RouteSegment element : elements)
		{
			RouteProcedure procedure = element instanceof RouteProcedure ? (RouteProcedure)element : null;
			if (procedure != null)
			{
				procedures.add(procedure);
			}
		}
		return procedures;
	}

	/**
	 * The outcome depends only on the result array: true when every non-null result is
	 * CONFIGURED_CORRECTLY, so slots left null by a cancelled pass do not block it.
	 */
	private static boolean checkIsConfigured(List<ConfigurableConnection> disconnects, SurfaceConfigurationResult[] disconnectResults)
	{
		for (SurfaceConfigurationResult result : disconnectResults)
		{
			if (result != null && result.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Groups each run of connections whose dependency asks for the next connection first, and
	 * pushes their indices on one stack per group; popping a stack reverses the run. For
	 * dependencies [NEXT_CONNECTION_FIRST, NEXT_CONNECTION_FIRST, something else] the stack is [0,
	 * 1, 2] and the order is 2, 1, 0. For [NEXT_CONNECTION_FIRST, BOTH_CONNECTIONS_NEEDED] the
	 * stack is [0, 1, 0], so the order 0, 1, 0 configures connection 0 both before and after
	 * connection 1.
	 */
	private static ArrayList<Integer> determineOrder(List<ConfigurableConnection> configuredElements)
	{
		ArrayList<Stack<Integer>> connectionBoundaries = new ArrayList<Stack<Integer>>();
		ArrayList<Integer> connectionOrder = new ArrayList<Integer>();

		for (int i = 0; i < configuredElements.size(); i++)
		{
			Stack<Integer> boundary = new Stack<Integer>();
			int j = i;
			boundary.push(i);
			while (j + 1 < configuredElements.size() && (configuredElements.get(j).getDependency() == SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST || configuredElements.get(j).getDependency() == SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED))
			{
				// When the next connection needs both neighbors, it is pushed and then the current
				// one is pushed again, so the current connection is configured once more after it.
				if (configuredElements.get(j + 1).getDependency() == SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED)
				{
					boundary.push(j + 1);
					boundary.push(j);
					j++;
				}
				else
				{
					j++;
					boundary.push(j);
				}
			}
			connectionBoundaries.add(boundary);
			// The scan resumes after the last index of this group, because the loop header adds
			// one to j.
			i = j;
		}

		// Groups are emitted in route order, and only the order within each group is reversed.
		for (Stack<Integer> innerBoundary : connectionBoundaries)
		{
			while (innerBoundary.size() > 0)
			{
				connectionOrder.add(innerBoundary.pop());
			}
		}

		return connectionOrder;
	}

	@Nonnull
	private final ArrayList<ConfigurableProfile> configureProfiles(@Nonnull List<ConfigurableSurfaceProcedure> surfacePaths, @Nonnull List<RouteProcedure> procedures, @Nonnull List<ConfigurableConnection> configurableConnections, @Nonnull List<RouteConnection> disconnects, @Nullable ITrackCalculationProgress progress, @Nonnull ArrayList<SurfaceSegment>[] surfaceSegments, @Nonnull ProfileConfigurationResult[][] profileConfigurationResults)
	{
		// Builds one profile per surface segment in alternating procedure, connection order, then
		// configures them front to back. Each profile is configured against its previous and next
		// neighbors. A result that changes the previous profile's end sends the loop back one step
		// to reconfigure that profile, until the previous profile has been accepted more times
		// than the iteration limit. After that, ends are frozen and the result is accepted as it
		// stands.
		surfaceSegments[0] = new ArrayList<SurfaceSegment>(surfacePaths.size() + disconnects.size());

		ArrayList<ConfigurableProfile> profiles = new ArrayList<ConfigurableProfile>(surfacePaths.size() + disconnects.size());

		AverageSubCalculationProgress progressCalculator = new AverageSubCalculationProgress(progress);
		ITrackCalculationProgress[] subProgress = new ITrackCalculationProgress[surfacePaths.size() + disconnects.size()];
		int progressIndex = 0;

		SurfaceSegment arc1;

		//First Procedure
		arc1 = surfacePaths.get(0).getSurfaceSegment();
		surfaceSegments[0].add(arc1);
		ConfigurableProfile temp = procedures.get(0).createConfigurableProfile(arc1);
		profiles.add(temp);
		subProgress[progressIndex++] = progressCalculator.forSubCalculation(temp.getProfileComputationalWeight());
		// Counts how many times each profile's result has been accepted; a count above the limit
		// stops further stepping back into that profile.
		int[] profileIterations = new int[surfacePaths.size() + disconnects.size()];
		profileIterations[0] = 0;

		// Procedure i is preceded by connection i - 1, which yields the layout procedure at 2k and
		// connection at 2k+1 that propagate relies on.
		for (int i = 1; i < surfacePaths.size(); i++)
		{
			profileIterations[i] = 0;

			//Disconnection
			arc1 = configurableConnections.get(i - 1).getSurfaceSegment();
			surfaceSegments[0].add(arc1);
			temp = disconnects.get(i - 1).createConfigurableProfile(arc1);
			profiles.add(temp);
			subProgress[progressIndex++] = progressCalculator.forSubCalculation(temp.getProfileComputationalWeight());

			//Procedure
			arc1 = surfacePaths.get(i).getSurfaceSegment();
			surfaceSegments[0].add(arc1);
			temp = procedures.get(i).createConfigurableProfile(arc1);
			profiles.add(temp);
			subProgress[progressIndex++] = progressCalculator.forSubCalculation(temp.getProfileComputationalWeight());
		}

		// temp1, temp2 and temp3 are the previous, current and next profiles; index always points
		// at temp2.
		int index = 0;
		boolean going = true;
		ConfigurableProfile temp1 = null;
		ConfigurableProfile temp2 = profiles.get(0);
		ProfileConfigurationResult result;
		profileConfigurationResults[0] = new ProfileConfigurationResult[profiles.size()];

		while (index < profiles.size())
		{
			ConfigurableProfile tangent1 = temp1;
			ConfigurableProfile tangent2 = temp2;
			ConfigurableProfile temp3 = index + 1 < profiles.size() ? profiles.get(index + 1) : null;

			// going is false right after a step back, so reconfiguring the previous profile
			// neither reports progress nor checks for cancellation.
			ITrackCalculationProgress subProgressOrNull = going ? subProgress[index] : null;
			// A null current profile is skipped without storing a result.
			if (tangent2 == null)
			{
				index++;
				continue;
			}

			// A cancelled profile is skipped and its result slot stays null; propagate throws
			// before reading the results.
			if (subProgressOrNull != null && subProgressOrNull.getCancellationPending())
			{
				index++;
				continue;
			}

			// Once the previous profile has been accepted more times than the limit, this
			// profile's start is frozen so that it has to meet that profile as it is.
			if (index > 0 && profileIterations[index - 1] > m_iterationLimit)
			{
				tangent2.freezeInitialConditions();
			}

			// The profile reports its own result, which is then checked against the actual joins
			// with both of its neighbors.
			result = tangent2.configureProfiles(tangent1, temp3, subProgressOrNull);
			result = updateProfileConnectionResults(tangent1, tangent2, temp3, surfaceSegments[0].get(index), result);

			// Accepted when the result does not change or mismatch the previous profile's height,
			// height rate or speed; a change on the next side is fixed later, when the next
			// profile is configured.
			if (result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED && result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED && result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE && result.getSpeedConfigurationResult().getConnectionStatus() != SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED && result.getSpeedConfigurationResult().getConnectionStatus() != SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED && result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH)
			{
				temp1 = tangent2;
				temp2 = temp3;
				index++;
				going = true;
				// The result is stored at the index just left, so each slot holds the latest
				// accepted result of its profile.
				profileConfigurationResults[0][index - 1] = result;
				profileIterations[index - 1]++;
			}
			else
			{
				// If the previous profile still has retries left, the loop steps back one so that
				// it is reconfigured against the changed current profile. With a limit of 3 the
				// previous profile may be reconfigured while its count is 1, 2 or 3.
				if (index > 0 && profileIterations[index - 1] <= m_iterationLimit)
				{
					// Step back and reconfigure the previous profile.
					if (index > 1)
					{
						temp1 = profiles.get(index - 2);
						temp2 = profiles.get(index - 1);
					}
					else
					{
						temp1 = null;
						temp2 = profiles.get(0);
					}
					index--;
					going = false;
				}
				else
				{
					// With no retries left, the previous profile's end is frozen, and the result
					// is taken as matching heights unless it is a dynamics or other error, so the
					// loop goes on; a profile's own NO_HEIGHT_CONNECTION_POSSIBLE is still stored,
					// so that the route flags it.
					if (temp1 != null)
					{
						// Freezing the previous profile's end keeps the next attempt from asking
						// it to move again.
						temp1.freezeFinalConditions();
					}

					// Keeps a NO_HEIGHT_CONNECTION_POSSIBLE result so it can be stored even though
					// the result is rewritten below.
					ProfileConfigurationResult noConnection = result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE ? result : null;
					if (result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS && result.getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR)
					{
						// Only the height status is replaced; the speed status is carried over, so
						// a speed problem is still checked by the update that follows.
						result = new ProfileConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH, result.getSpeedConfigurationResult().getConnectionStatus());
					}

					// The rewritten result goes through the join checks again, which can bring
					// back NO_HEIGHT_CONNECTION_POSSIBLE or a rate or speed mismatch.
					result = updateProfileConnectionResults(tangent1, tangent2, temp3, surfaceSegments[0].get(index), result);
					going = true;

					// Stored at index itself, because index has not moved in this branch.
					profileConfigurationResults[0][index] = noConnection != null ? noConnection : result;
					profileIterations[index] += 1;

					// Otherwise the same profile is configured again.
					if (profileIterations[index] > m_iterationLimit || result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE)
					{
						// Moving on only after the count passes the limit, or when no height
						// connection exists, caps how often one profile is retried.
						temp1 = tangent2;
						temp2 = temp3;
						index++;
						going = true;
					}
				}
			}
		}

		// Reported once at the end, covering profiles that were skipped or reconfigured without
		// progress reporting.
		if (progress != null)
		{
			progress.reportProgress(100, null);
		}

		return profiles;
	}

	/**
	 * Only a result whose height status is HEIGHTS_MATCH or NEXT_HEIGHT_CHANGED is rechecked; any
	 * other result is returned as it is. The recheck compares heights and speeds at the segment's
	 * first point with the previous profile and at its last point with the next profile. The two
	 * outcomes are merged through updateStatus, and the data of the original height and speed
	 * results is kept.
	 */
	private final ProfileConfigurationResult updateProfileConnectionResults(ConfigurableProfile tangent1, ConfigurableProfile tangent2, ConfigurableProfile temp, SurfaceSegment surfacePath, ProfileConfigurationResult result)
	{
		// A missing neighbor leaves its side at HEIGHTS_MATCH and DYNAMICS_MATCH, so the first and
		// the last profile are checked on one side only.
		if (result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.HEIGHTS_MATCH || result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED)
		{

			HeightConfigurationStatus convergedInitialHeight = HeightConfigurationStatus.HEIGHTS_MATCH;
			SpeedConfigurationStatus convergedInitialSpeed = SpeedConfigurationStatus.DYNAMICS_MATCH;
			if (tangent1 != null)
			{
				boolean connected = false;
				boolean initialHeightRatesMatch = false;
				int tangent1Index = 0;
				int tangent2Index = 0;
				boolean[] connectedResult = {false};
				boolean[] ratesMatchResult = {false};
				// Heights are compared at the initial surface point and heading with a tolerance
				// of 1E-06; a join that fails gives NO_HEIGHT_CONNECTION_POSSIBLE, and a join
				// whose height rates differ gives PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH.
				RouteConnectionUtilities.areHeightsConnected(tangent1, tangent2, surfacePath.getInitialSurfacePoint(), surfacePath.getInitialHeading(), 1E-06, connectedResult, ratesMatchResult);
				initialHeightRatesMatch = ratesMatchResult[0];
				connected = connectedResult[0];
				if (!connected)
				{
					convergedInitialHeight = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
				}
				else if (!initialHeightRatesMatch)
				{
					convergedInitialHeight = HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH;
				}

				boolean initialSpeedConnected = RouteConnectionUtilities.areSpeedsConnected(tangent1, tangent2, surfacePath.getInitialSurfacePoint(), surfacePath.getInitialHeading());
				if (!initialSpeedConnected)
				{
					convergedInitialSpeed = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
				}
			}

			HeightConfigurationStatus convergedFinalHeight = HeightConfigurationStatus.HEIGHTS_MATCH;
			SpeedConfigurationStatus convergedFinalSpeed = SpeedConfigurationStatus.DYNAMICS_MATCH;
			if (temp != null)
			{
				boolean connected = false;
				boolean finalHeightRatesMatch = false;
				int tangent1Index = 0;
				int tangent2Index = 0;
				boolean[] connectedResult = {false};
				boolean[] ratesMatchResult = {false};
				// The same test runs at the final point against the next profile, and a rate
				// mismatch there gives NEXT_HEIGHT_RATES_DO_NOT_MATCH.
				RouteConnectionUtilities.areHeightsConnected(tangent2, temp, surfacePath.getFinalSurfacePoint(), surfacePath.getFinalHeading(), 1E-06, connectedResult, ratesMatchResult);
				finalHeightRatesMatch = ratesMatchResult[0];
				connected = connectedResult[0];
				if (!connected)
				{
					convergedFinalHeight = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
				}
				else if (!finalHeightRatesMatch)
				{
					convergedFinalHeight = HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH;
				}

				boolean finalSpeedConnected = RouteConnectionUtilities.areSpeedsConnected(tangent2, temp, surfacePath.getFinalSurfacePoint(), surfacePath.getFinalHeading());
				if (!finalSpeedConnected)
				{
					convergedFinalSpeed = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
				}
			}

			// The initial and final statuses are merged into one height status and one speed
			// status for the whole profile.
			HeightConfigurationResult heightResult = new HeightConfigurationResult( RouteConnectionUtilities.updateStatus(convergedInitialHeight, convergedFinalHeight), result.getHeightConfigurationResult().getData());
			SpeedConfigurationResult speedResult = new SpeedConfigurationResult(RouteConnectionUtilities.updateStatus(convergedInitialSpeed, convergedFinalSpeed), result.getSpeedConfigurationResult().getData());

			// The join checks cannot detect a dynamics violation or an unknown speed status, so
			// that original status is merged back in rather than being overwritten by the
			// recomputed one.
			if (result.getSpeedConfigurationResult().getConnectionStatus() == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS || result.getSpeedConfigurationResult().getConnectionStatus() == SpeedConfigurationStatus.UNKNOWN)
			{
				speedResult = new SpeedConfigurationResult(RouteConnectionUtilities.updateStatus(result.getSpeedConfigurationResult().getConnectionStatus(), speedResult.getConnectionStatus()), result.getSpeedConfigurationResult().getData());
			}

			result = new ProfileConfigurationResult(heightResult, speedResult);
		}

		return result;
	}

	/**
	 * The default iteration limit is three. Values below 1 are rejected at propagation time,
	 * not when the value is set.
	 */
	private int m_iterationLimit = 3;
}
