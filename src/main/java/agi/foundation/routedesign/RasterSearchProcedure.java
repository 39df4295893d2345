package agi.foundation.routedesign;

import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.EllipsoidSurfaceRegionCurveConnectionType;
import agi.foundation.geometry.SpecifiedNodesEllipsoidSurfaceRegionBuilder;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.RhumbLineConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Procedure used to plan raster search flight paths, covering a rectangular region of space flying parallel track lines */
public class RasterSearchProcedure extends agi.foundation.routedesign.advanced.SimpleRouteProcedure
{
	//region Constructor(s)

	/** Intializes a new instance of the RasterSearchProcedure class. */
	public RasterSearchProcedure()
	{
		m_surfaceShape = CentralBodiesFacet.getFromContext().getEarth().getShape();
	}

	/** Initializes a new instance of the RasterSearchProcedure class on the Earth shape. */
	public RasterSearchProcedure(@Nonnull Cartographic center, double headingAlongLength, double length, double width, double turningRadius, double speed, double height, @Nonnull RouteHeightReference reference)
	{
		this(CentralBodiesFacet.getFromContext().getEarth().getShape(), center, headingAlongLength, length, width, turningRadius, speed, height, reference);
	}

	/**
	 Initializes a new instance of the RasterSearchProcedure class.
	 @param ellipsoid <see cref="agi.foundation.geometry.shapes.Ellipsoid"/> shape over which the search pattern is performed.
	 @param center The center point of the raster search area.
	 @param headingAlongLength The heading (after a complete turn) to flight along the length of the raster search.
	 @param length The length of the raster search pattern.
	 @param width The width of the raster search pattern.
	 @param turningRadius The turn radius at the end of each line.
	 @param speed The speed of the constant height profile.
	 @param height The height of the constant height profile.
	 @param reference The height reference of the profile.
	 */
	public RasterSearchProcedure(agi.foundation.geometry.shapes.Ellipsoid ellipsoid, @Nonnull Cartographic center, double headingAlongLength, double length, double width, double turningRadius, double speed, double height, @Nonnull RouteHeightReference reference)
	{
		this(ellipsoid, center, headingAlongLength, length, width, turningRadius, new ConstantHeightProfile(speed, 0.0, 0.0, height, reference));
	}

	/**
	 Initializes a new instance of the RasterSearchProcedure class.
	 @param ellipsoid <see cref="agi.foundation.geometry.shapes.Ellipsoid"/> shape over which the search pattern is performed.
	 @param center The center point of the raster search area.
	 @param headingAlongLength The heading (after a complete turn) to flight along the length of the raster search.
	 @param length The length of the raster search pattern.
	 @param width The width of the raster search pattern.
	 @param turningRadius The turn radius at the end of each line.
	 @param profile The height profile for the raster search.
	 */
	public RasterSearchProcedure(agi.foundation.geometry.shapes.Ellipsoid ellipsoid, @Nonnull Cartographic center, double headingAlongLength, double length, double width, double turningRadius, RouteProfile profile)
	{
		super(profile);
		m_surfaceShape = ellipsoid;
		m_center = center;
		m_headingAlongLength = headingAlongLength;
		m_turningRadius = turningRadius;
		m_length = length;
		m_width = width;
	}

	/**
	 Initializes a new instance of RasterSearchProcedure as a copy of another
	 RasterSearchProcedure instance.
	 */
	protected RasterSearchProcedure(@Nonnull RasterSearchProcedure procedure, @Nonnull CopyContext context)
	{
		super(procedure, context);
		m_center = procedure.m_center;
		m_length = procedure.m_length;
		m_headingAlongLength = procedure.m_headingAlongLength;
		// The shape is mapped through the copy context, while the other fields are plain values
		// that are copied directly.
		m_surfaceShape = (agi.foundation.geometry.shapes.Ellipsoid)context.updateReference(procedure.m_surfaceShape);
		m_turningRadius = procedure.m_turningRadius;
		m_width = procedure.m_width;
	}

	/** Returns a copy of this instance. */
	public Object clone(CopyContext context)
	{
		return new RasterSearchProcedure(this, context);
	}

	//endregion

	//region Methods

	@Override
	protected final boolean checkForSameDefinition(agi.foundation.routedesign.advanced.SimpleRouteProcedure other)
	{
		RasterSearchProcedure casted = (other instanceof RasterSearchProcedure) ? (RasterSearchProcedure)other : null;
		return (casted != null &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_surfaceShape, casted.m_surfaceShape) &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_center, casted.m_center) &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_length, casted.m_length) &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_headingAlongLength, casted.m_headingAlongLength) &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_turningRadius, casted.m_turningRadius) &&
				agi.foundation.infrastructure.DefinitionalObject.areSameDefinition(m_width, casted.m_width) &&
				checkForSameDefinition(casted));
	}

	/**
	 Checks for same definition, when the two procedures have the same run-time types.
	 @param other The other <see cref="RasterSearchProcedure"/> to check against.
	 @return true if the other procedure has the same definition; false, otherwise
	 */
	protected boolean checkForSameDefinition(RasterSearchProcedure other)
	{
		// Only true for an exact RasterSearchProcedure, so subclasses must override this to
		// compare equal.
		return other != null && other.getClass() == RasterSearchProcedure.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The constant is mixed in with the field hashes so this type hashes differently from
		// other procedures with like fields.
		return HashCode.combine(new int[] {
			875165430,
			super.computeCurrentDefinitionHashCode(),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_center),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_length),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_headingAlongLength),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_turningRadius),
			agi.foundation.infrastructure.DefinitionalObject.getDefinitionHashCode(m_width)});
	}
	/**
	 Center point of the scan.
	 @return This member contains the value of the center Waypoint property.
	 */
	@Nonnull
	public final Cartographic getCenter()
	{
		return m_center;
	}

	/**
	 Center point of the scan.
	 @param value This member contains the value of the center Waypoint property.
	 */
	public final void setCenter(@Nonnull Cartographic value)
	{
		throwIfFrozen();
		m_center = value;
	}

	private agi.foundation.geometry.shapes.Ellipsoid m_surfaceShape;
	/**
	 The <see cref="agi.foundation.geometry.shapes.Ellipsoid"/> shape over which the search takes place.
	 @return The surface shape over which the search takes place.
	 */
	public final agi.foundation.geometry.shapes.Ellipsoid getSurfaceShape()
	{
		return m_surfaceShape;
	}

	/**
	 The <see cref="agi.foundation.geometry.shapes.Ellipsoid"/> shape over which the search takes place.
	 @param value The surface shape over which the search takes place.
	 */
	public final void setSurfaceShape(agi.foundation.geometry.shapes.Ellipsoid value)
	{
		throwIfFrozen();
		m_surfaceShape = value;
	}

	private double m_headingAlongLength;
	/**
	 Heading to fly along the length of the scan.
	 @return Heading to fly along the length of the scan.
	 */
	public final double getHeadingAlongLength()
	{
		return m_headingAlongLength;
	}

	/**
	 Heading to fly along the length of the scan.
	 @param value Heading to fly along the length of the scan.
	 */
	public final void setHeadingAlongLength(double value)
	{
		throwIfFrozen();
		m_headingAlongLength = value;
	}

	private double m_length;
	/**
	 Length of the scan sequence.
	 @return The length of the scan sequence.
	 */
	public final double getLength()
	{
		return m_length;
	}

	/**
	 Length of the scan sequence.
	 @param value The length of the scan sequence.
	 */
	public final void setLength(double value)
	{
		throwIfFrozen();
		m_length = value;
	}

	private double m_width;
	/**
	 Width of search sequence (distance perpendicular to the length).
	 @return The width of the search sequence, perpendicular to the length.
	 */
	public final double getWidth()
	{
		return m_width;
	}

	/**
	 Width of search sequence (distance perpendicular to the length).
	 @param value The width of the search sequence, perpendicular to the length.
	 */
	public final void setWidth(double value)
	{
		throwIfFrozen();
		m_width = value;
	}

	private double m_turningRadius;
	/**
	 Turning radius around each end of the pattern.
	 @return The turn radius around each end of the pattern.
	 */
	public final double getTurningRadius()
	{
		return m_turningRadius;
	}

	/**
	 Turning radius around each end of the pattern.
	 @param value The turn radius around each end of the pattern.
	 */
	public final void setTurningRadius(double value)
	{
		throwIfFrozen();
		m_turningRadius = value;
	}

	/**
	 Area over which this search is conducted.
	 @return The search area region.
	 */
	public final EllipsoidSurfaceRegion getSearchRegion()
	{
		EllipsoidRhumbLine[] lines = new EllipsoidRhumbLine[4];
		// The first two lines run half the length each way from the center; the next four step
		// half the width to each side from their ends, giving the four corners.
		lines[0] = new EllipsoidRhumbLine(m_surfaceShape, m_center, m_headingAlongLength + Math.PI, m_length / 2.0);
		lines[1] = new EllipsoidRhumbLine(m_surfaceShape, m_center, m_headingAlongLength, m_length / 2.0);
		lines[2] = new EllipsoidRhumbLine(m_surfaceShape, lines[0].getFinalPoint(), m_headingAlongLength + Math.PI / 2.0, m_width / 2.0);
		lines[3] = new EllipsoidRhumbLine(m_surfaceShape, lines[0].getFinalPoint(), m_headingAlongLength - Math.PI / 2.0, m_width / 2.0);
		lines[0] = new EllipsoidRhumbLine(m_surfaceShape, lines[1].getFinalPoint(), m_headingAlongLength + Math.PI / 2.0, m_width / 2.0);
		lines[1] = new EllipsoidRhumbLine(m_surfaceShape, lines[1].getFinalPoint(), m_headingAlongLength - Math.PI / 2.0, m_width / 2.0);

		// Corners are listed in order around the rectangle so the builder gets a simple region
		// with rhumb line edges.
		List<Cartographic> points = ArrayHelper.arrayAsList(new Cartographic[] {lines[2].getFinalPoint(), lines[3].getFinalPoint(), lines[1].getFinalPoint(), lines[0].getFinalPoint()});
		SpecifiedNodesEllipsoidSurfaceRegionBuilder builder = new SpecifiedNodesEllipsoidSurfaceRegionBuilder(m_surfaceShape, points, EllipsoidSurfaceRegionCurveConnectionType.RHUMB_LINE);
		return builder.getEllipsoidSurfaceRegion() ;
	}

	/** Create a surface path object that can be optimized as part of a surface path configuration process. */
	@Override
	public agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure getSurfacePath()
	{
		return new ConfigurableRasterSearch(m_surfaceShape, m_center, m_headingAlongLength, m_turningRadius, m_length, m_width, WaypointTurnDirection.UNSPECIFIED);
	}
	//endregion

	//region Fields

	@Nonnull
	private Cartographic m_center = new Cartographic();

	//endregion

	private static class ConfigurableRasterSearch extends agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure implements IEntryArcSurfaceProcedure, IExitArcSurfaceProcedure
	{
		private agi.foundation.geometry.shapes.Ellipsoid m_shape;

		/**
		 Initializes a new instance of the ConfigurableRasterSearch class.
		 @param shape The <see cref="Ellipsoid"/> shape on which the procedure is performed.
		 @param centerPoint The center point of the raster search.
		 @param headingAlongLength The heading (after a complete turn) to flight along the length of the raster search.
		 @param turningRadius The turn radius at the end of each line.
		 @param length The length of the raster search pattern.
		 @param width The width of the raster search pattern.
		 @param turnDirection The entry/exit direction turn profile.
		 */
		public ConfigurableRasterSearch(agi.foundation.geometry.shapes.Ellipsoid shape, @Nonnull Cartographic centerPoint, double headingAlongLength, double turningRadius, double length, double width, @Nonnull WaypointTurnDirection turnDirection)
		{
			super(SurfaceProcedureConnectionDependency.PREVIOUS_CONNECTION_FIRST);

			m_shape = shape;
			m_centerPoint = centerPoint;
			m_turningRadius = turningRadius;
			m_length = length;
			m_width = width;
			m_turnDirection = turnDirection;

			//Make the path for the first pair of legs 
			if (m_width < 2 * m_turningRadius)
			{
				m_numberOfLegs = 1;

				//Two only points, on either side of the line
				Cartographic backEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, m_centerPoint, headingAlongLength + Math.PI, m_length / 2.0).getFinalPoint();
				Cartographic frontEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, m_centerPoint, headingAlongLength, m_length / 2.0).getFinalPoint();
				m_entryGroupOne = TurnProcedureUtilities.setupTurns(m_shape, backEndPoint, m_turningRadius, headingAlongLength);
				m_entryGroupTwo = TurnProcedureUtilities.setupTurns(m_shape, frontEndPoint, m_turningRadius, headingAlongLength + Math.PI);
			}
			else
			{
				// Number of parallel scan lines is the width divided by the turn diameter, rounded
				// up; for example width 10 and radius 2 give ceil(10 / 4) = 3 lines.
				int scanLines = (int)Math.ceil(m_width / (2 * m_turningRadius)); //Number of scans in first leg
				// Offset from the center to each outermost line; with 3 lines and radius 2 this is
				// 4, so the outer lines sit one turn diameter on each side of the center line.
				double parallelLineSpacing = (scanLines - 1) * m_turningRadius;

				m_numberOfLegs = scanLines;
				// The outermost line on the left of the heading; the second pair of arcs below
				// uses the matching line on the right, so the four candidate entries cover both
				// sides of the pattern.
				Cartographic outerLineCenter = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, m_centerPoint, headingAlongLength - (Math.PI / 2), parallelLineSpacing).getFinalPoint();
				m_entryGroupOne = new SurfaceArc[4];
				m_entryGroupTwo = new SurfaceArc[4];

				//Setup the first pair of procedure arcs
				Cartographic frontEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, outerLineCenter, headingAlongLength, m_length / 2.0).getFinalPoint();
				Cartographic backEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, outerLineCenter, headingAlongLength + Math.PI, m_length / 2.0).getFinalPoint();

				// Group one arcs start at the back end of a line and lead into flight along the
				// heading; group two arcs start at the front end and lead against it.
				SurfaceArc[] startArcs = TurnProcedureUtilities.setupTurns(m_shape, backEndPoint, m_turningRadius, headingAlongLength);
				m_entryGroupOne[0] = startArcs[0];
				m_entryGroupOne[1] = startArcs[1];

				SurfaceArc[] endArcs = TurnProcedureUtilities.setupTurns(m_shape, frontEndPoint, m_turningRadius, headingAlongLength + Math.PI);
				m_entryGroupTwo[0] = endArcs[0];
				m_entryGroupTwo[1] = endArcs[1];

				//Setup the second pair of procedure arcs
				outerLineCenter = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, m_centerPoint, headingAlongLength + (Math.PI / 2), parallelLineSpacing).getFinalPoint();
				frontEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, outerLineCenter, headingAlongLength, m_length / 2.0).getFinalPoint();
				backEndPoint = new agi.foundation.geometry.shapes.EllipsoidRhumbLine(m_shape, outerLineCenter, headingAlongLength + Math.PI, m_length / 2.0).getFinalPoint();

				startArcs = TurnProcedureUtilities.setupTurns(m_shape, backEndPoint, m_turningRadius, headingAlongLength);
				m_entryGroupOne[2] = startArcs[0];
				m_entryGroupOne[3] = startArcs[1];

				endArcs = TurnProcedureUtilities.setupTurns(m_shape, frontEndPoint, m_turningRadius, headingAlongLength + Math.PI);
				m_entryGroupTwo[2] = endArcs[0];
				m_entryGroupTwo[3] = endArcs[1];
			}
		}

		/** Arcs from which the surface procedure might start. */
		@Nonnull
		public final SurfaceArc[] getPossibleEntryArcs()
		{
			SurfaceArc[] r;
			switch (m_entrySpecification)
			{
				case ENTRY_ON_ONE:
					r = m_entryGroupOne;
					break;

				case ENTRY_ON_TWO:
					r = m_entryGroupTwo;
					break;

				default:
					r = new SurfaceArc[m_entryGroupOne.length + m_entryGroupTwo.length];
					agi.foundation.compatibility.ArrayHelper.copy(m_entryGroupOne, 0, r, 0, m_entryGroupOne.length);
					agi.foundation.compatibility.ArrayHelper.copy(m_entryGroupTwo, 0, r, m_entryGroupOne.length, m_entryGroupTwo.length);
					break;
			}

			return r;
		}

		/**
		 The <see cref="SurfaceArc"/> designating the entry arc.
		 @return The entry surface arc.
		 */
		public final SurfaceArc getEntryArc()
		{
			return m_entry;
		}

		/** The entry arc, when this code can attempt entry arc selection. */
		public final void setEntryArc(SurfaceArc value)
		{
			m_entry = value;
			// Both groups are searched by identity or equality of the arc, so the value must be
			// one of the arcs from getPossibleEntryArcs; any other arc, including null, ends in
			// the exception below.
			int arcIndex = agi.foundation.compatibility.ArrayHelper.indexOf(m_entryGroupOne, m_entry);
			if (arcIndex >= 0)
			{
				m_entrySpecification = EntrySpecifier.ENTRY_ON_ONE;

				//Update turn direction.
				if ((m_entryGroupOne.length == 2 && arcIndex == 0) || (m_entryGroupOne.length == 4 && arcIndex < 2))
				{
					m_turnDirection = WaypointTurnDirection.RIGHT;
				}
				else
				{
					m_turnDirection = WaypointTurnDirection.LEFT;
				}
			}
			else
			{
				arcIndex = agi.foundation.compatibility.ArrayHelper.indexOf(m_entryGroupTwo, m_entry);
				if (arcIndex >= 0)
				{
					m_entrySpecification = EntrySpecifier.ENTRY_ON_TWO;

					//Update turn direction.
					if ((m_entryGroupTwo.length == 2 && arcIndex == 0) || (m_entryGroupTwo.length == 4 && arcIndex < 2))
					{
						m_turnDirection = WaypointTurnDirection.LEFT;
					}
					else
					{
						m_turnDirection = WaypointTurnDirection.RIGHT;
					}
				}
				else
				{
					// The arc must be part of one of the two groups.
					throw new IllegalStateException(Localization.getSurfaceArcInvalid());
				}
			}
		}

		/**
		 The <see cref="SurfaceArc"/> designating the exit arc.
		 @return The exit surface arc.
		 */
		public final SurfaceArc getExitArc()
		{
			return m_exit;
		}

		/** The exit arc. */
		public final void setExitArc(SurfaceArc value)
		{
			m_exit = value;
		}

		/**
		 Get the “anchor” point. An anchor point is a Cartographic as around which a procedure can have an entrance and exit point. An entrance point is defined as a point that halfway between where the procedure entrance reaches the turn speed and where the procedure no longer requires turning. In some circumstances, this anchor point can be the entrance point.
		 @return The anchor point cartographic.
		 */
		@Nonnull
		public Cartographic getAnchorPoint()
		{
			return m_centerPoint;
		}

		/**
		 Configure a previous connection to an entry point. You can optionally specify the direction of entry, but you don’t have to.
		 @param others The set of connection in which the previous procedure will be found.
		 @param previousIndex The index of previous index in the list of all configurable connections.
		 @return The way in which the previous connection was configured.
		 */
		public SurfaceConfigurationResult configureEntry(java.util.List<agi.foundation.routedesign.advanced.ConfigurableConnection> others, int previousIndex)
		{
			SurfaceConfigurationResult result = SurfaceConfigurationResult.Configured;
			agi.foundation.routedesign.advanced.ConfigurableConnection connection = (previousIndex >= 0) ? others.get(previousIndex) : null;
			if (connection != null)
			{
				if (m_entry == null)
				{
					result = connection.targetConnectionToArc((IEntryArcSurfaceProcedure)this);
				}
				else if (RouteUtilities.surfacePointsAreCollocated(connection.getFinalPoint(), m_entry.getSurfacePointFromParameter(m_entry.getStartParameter())))
				{
					double targetHeading = m_entry.getHeadingFromParameter(m_entry.getStartParameter());
					// Heading tolerance in radians; a connection that already ends at the arc
					// start on this heading is left as is, rather than targeted again.
					if (!(Math.abs(connection.getFinalHeading() - targetHeading) > 1.0539284253265964e-08))
					{
						result = SurfaceConfigurationResult.Configured;
					}
					else
					{
						result = connection.targetConnection(m_entry, agi.foundation.routedesign.advanced.KindOfTangent.INCOMING_TANGENT);
					}
				}
				else
				{
					result = connection.targetConnection(m_entry, agi.foundation.routedesign.advanced.KindOfTangent.INCOMING_TANGENT);
				}

				//We tried to target an entry point, but it didn't work.
				if (!connection.getIsValid())
				{
					m_entry = null;
					if (m_entrySpecification != EntrySpecifier.UNSPECIFIED) {m_entrySpecification = EntrySpecifier.ENTRY_ON_ONE;}
					result = connection.targetConnectionToArc((IEntryArcSurfaceProcedure)this);
				}
			}
			else
			{
				// With no previous connection there is nothing to join to, so any chosen entry is
				// cleared and the caller is told the previous connection is unconfigured.
				result = SurfaceConfigurationResult.PreviousUnconfigured;
				m_entry = null;
			}

			return result;
		}

		/**
		 Configure next connection to the exit point. You can optionally specify the direction in which the procedure will exit.
		 @param others The set of connection in which the next procedure will be found.
		 @param nextIndex The index of next procedure index in the list of all configurable connections.
		 @return The way in which the following connection was configured.
		 */
		public SurfaceConfigurationResult configureExit(java.util.List<agi.foundation.routedesign.advanced.ConfigurableConnection> others, int nextIndex)
		{
			SurfaceConfigurationResult result = SurfaceConfigurationResult.Configured;
			// A next index past the end of the list means there is no following connection.
			agi.foundation.routedesign.advanced.ConfigurableConnection connection = (nextIndex < others.size()) ? others.get(nextIndex) : null;
			if (connection != null)
			{
				if (m_exit == null)
				{
					result = connection.targetConnectionToArc((IExitArcSurfaceProcedure)this);
				}
				else if (RouteUtilities.surfacePointsAreCollocated(connection.getInitialPoint(), m_exit.getSurfacePointFromParameter(m_exit.getStopParameter())))
				{
					double targetHeading = m_exit.getHeadingFromParameter(m_exit.getStopParameter());
					if (!(Math.abs(connection.getInitialHeading() - targetHeading) > 1.0539284253265964e-08))
					{
						result = SurfaceConfigurationResult.Configured;
					}
					else
					{
						result = connection.targetConnection(m_exit, agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
					}
				}
				else
				{
					result = connection.targetConnection(m_exit, agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
				}

				//We tried to target an exit point, but it didn't work.
				if (!connection.getIsValid())
				{
					m_entry = null;
					m_exit = null;
					if (m_entrySpecification != EntrySpecifier.UNSPECIFIED) {m_entrySpecification = EntrySpecifier.ENTRY_ON_ONE;}
					if (nextIndex-1 >= 0)
					{
						agi.foundation.routedesign.advanced.ConfigurableConnection.configureConnection(others, nextIndex - 1, null);
					}

					result = connection.targetConnectionToArc((IExitArcSurfaceProcedure)this);
				}
			}
			else
			{
				result = SurfaceConfigurationResult.NextUnconfigured;
				m_exit = null;
			}

			return result;
		}

		/**
		 Create the actual path, once configured.
		 @return The surfacePath that will actually be used to calculate the route.
		 */
		public SurfaceSegment getSurfaceSegment()
		{
			if (m_entry == null)
			{
				// With no entry chosen, the first arc of group one is used, which also sets the
				// turn direction through setEntryArc.
				setEntryArc(m_entryGroupOne[0]);
				assert (m_entry != null) : "m_entry != null";
			}

			ArrayList<WaypointTurn> waypoints = getWaypoints();
			// Two segments per waypoint pair less three, plus one for the entry arc and one more
			// for an exit arc; for 4 waypoints with an exit this gives 5 + 1 + 1 = 7.
			int segmentMax = (2 * waypoints.size()) - 3; //2 for each segment, plus the final arc.
			segmentMax++; //For the first arc.
			if (m_exit != null)
			{
				segmentMax++; //For the last arc.
			}

			SurfaceSegment[] segments = new SurfaceSegment[segmentMax];
			EllipsoidSurfaceCurve previousConnection;
			SurfaceCurveSegment tempConnection = null;
			RhumbLineConnectionStrategy connectionStrategy = new RhumbLineConnectionStrategy(m_shape);
			ClosedTurnDirection currentTurnDirection;

			//Count of segments added.
			int segmentIndex = 0;

			// With fewer than three waypoints only a single line is flown, so the entry arc joins
			// straight to the end waypoint or to the exit arc.
			if (waypoints.size() < 3)
			{
				if (m_exit == null)
				{
					previousConnection = m_entry.targetPoint(connectionStrategy, waypoints.get(1).getPosition(), agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
				}
				else
				{
					previousConnection = RouteConnectionUtilities.setupArcToArcSegments(connectionStrategy, m_entry, m_exit);
				}
				segments[0] = m_entry.getSegment(0.0);
				segments[1] = new agi.foundation.routedesign.advanced.SurfaceCurveSegment(previousConnection);
				segmentIndex = 2;
				if (m_exit != null)
				{
					segments[segmentIndex++] = m_exit.getSegment(0.0);
				}
			}
			else
			{
				previousConnection = m_entry.targetPoint(connectionStrategy, waypoints.get(1).getPosition(), agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
				segments[segmentIndex++] = m_entry.getSegment(0.0);

				//Set our turn direction.
				currentTurnDirection = m_turnDirection == WaypointTurnDirection.LEFT ? ClosedTurnDirection.LEFT : ClosedTurnDirection.RIGHT;

				// The loop starts at the count of segments already added, which is 1 here, so the
				// first turn is placed at waypoint 1; each pass adds a line and a turn and
				// reverses the turn direction so that the lines alternate.
				for (int i = segmentIndex; i < waypoints.size()-2; ++i)
				{
					tempConnection = new agi.foundation.routedesign.advanced.SurfaceCurveSegment(previousConnection);
					segments[segmentIndex++] = tempConnection;
					SurfaceArc arc = TurnProcedureUtilities.setupTurn(m_shape, waypoints.get(i).getPosition(), m_turningRadius, tempConnection.getHeading(0.0), currentTurnDirection);
					previousConnection = arc.targetPoint(connectionStrategy, waypoints.get((i + 1)).getPosition(), agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
					segments[segmentIndex++] = arc.getSegment(0.0);
					if (currentTurnDirection == ClosedTurnDirection.RIGHT)
					{
						currentTurnDirection = ClosedTurnDirection.LEFT;
					}
					else if (currentTurnDirection == ClosedTurnDirection.LEFT)
					{
						currentTurnDirection = ClosedTurnDirection.RIGHT;
					}
				}
				tempConnection = new agi.foundation.routedesign.advanced.SurfaceCurveSegment(previousConnection);
				segments[segmentIndex++] = tempConnection;
				// The turn at the next-to-last waypoint either joins the exit arc or leads to the
				// last waypoint.
				SurfaceArc arc = TurnProcedureUtilities.setupTurn(m_shape, waypoints.get(waypoints.size() - 2).getPosition(), m_turningRadius, tempConnection.getHeading(0.0), currentTurnDirection);
				if (m_exit != null)
				{
					EllipsoidSurfaceCurve closeConnection = RouteConnectionUtilities.setupArcToArcSegments(connectionStrategy, arc, m_exit);
					segments[segmentIndex++] = arc.getSegment(0.0);
					segments[segmentIndex++] = new agi.foundation.routedesign.advanced.SurfaceCurveSegment(closeConnection);
					segments[segmentIndex++] = m_exit.getSegment(0.0);
				}
				else
				{
					previousConnection = arc.targetPoint(connectionStrategy, waypoints.get(waypoints.size() - 1).getPosition(), agi.foundation.routedesign.advanced.KindOfTangent.OUTGOING_TANGENT);
					segments[segmentIndex++] = arc.getSegment(0.0);
					segments[segmentIndex++] = new agi.foundation.routedesign.advanced.SurfaceCurveSegment(previousConnection);
				}
			}

			return new CompositeSurfaceSegment(segments);
		}

		/** If the entry arc is specified, the following arcs describe one possible way in which the path might be finished. */
		public final SurfaceArc[] getPossibleExitArcs()
		{
			if (m_entry == null)
			{
				return new SurfaceArc[0];
			}

			ArrayList<WaypointTurn> waypoints = getWaypoints();
			// Exit arcs are built at the last waypoint, on the heading of the last line: the first
			// line's heading for an odd number of lines (one more waypoint than lines), else reversed.
			double lastLineHeading = m_entry.getHeadingFromParameter(m_entry.getStopParameter()) + ((waypoints.size() % 2 == 0) ? 0.0 : Math.PI);
			return TurnProcedureUtilities.setupTurns(m_shape, waypoints.get(waypoints.size() - 1).getPosition(), m_turningRadius, lastLineHeading);
		}

		/**
		 The Waypoints including turns.
		 @return The internal waypoints.
		 */
		@Nonnull
		private final ArrayList<WaypointTurn> getWaypoints()
		{
			ArrayList<WaypointTurn> waypoints = new ArrayList<WaypointTurn>();

			//Add the first waypoint
			Cartographic newWaypoint = m_entry.getSurfacePointFromParameter(m_entry.getStopParameter());
			waypoints.add(new WaypointTurn(newWaypoint, WaypointTurnKind.TURN_BEFORE, m_turningRadius));

			double nextHeading = m_entry.getHeadingFromParameter(m_entry.getStopParameter());
			// The first line runs the full length from the end of the entry arc.
			newWaypoint = new EllipsoidRhumbLine(m_shape, newWaypoint, nextHeading, m_length).getFinalPoint();
			waypoints.add(new WaypointTurn(newWaypoint, WaypointTurnKind.TURN_AFTER, m_turningRadius));

			//If the width is lessthan the diameter of the turning radius, we are done
			if ((2 * m_turningRadius) > m_width) {return waypoints;}

			//Add the next waypoint going the opposite direction
			if (m_turnDirection == WaypointTurnDirection.RIGHT)
			{
				// The side step is to the right of the heading for a right turn direction and to
				// the left otherwise.
				nextHeading += Math.PI / 2.0;
			}
			else
			{
				nextHeading -= Math.PI / 2.0;
			}

			// The third waypoint is one turn diameter across from the first, starting the next
			// line back the other way.
			Cartographic nextWaypoint = new EllipsoidRhumbLine(m_shape, waypoints.get(0).getPosition(), nextHeading, 2 * m_turningRadius).getFinalPoint();
			waypoints.add(new WaypointTurn(nextWaypoint, WaypointTurnKind.TURN_AFTER, m_turningRadius));

			// The two columns of waypoints each advance by two diameters, so lines stay one
			// diameter apart; the loop counts legs by two, so m_numberOfLegs bounds the total
			// number of lines flown.
			for (int i = 2; i < m_numberOfLegs; ++i)
			{
				newWaypoint = new EllipsoidRhumbLine(m_shape, newWaypoint, nextHeading, 4 * m_turningRadius).getFinalPoint();
				waypoints.add(new WaypointTurn(newWaypoint, WaypointTurnKind.TURN_AFTER, m_turningRadius));
				i++;
				if (i >= m_numberOfLegs) {break;}
				nextWaypoint = new EllipsoidRhumbLine(m_shape, nextWaypoint, nextHeading, 4 * m_turningRadius).getFinalPoint();
				waypoints.add(new WaypointTurn(nextWaypoint, WaypointTurnKind.TURN_AFTER, m_turningRadius));
			}

			return waypoints;
		}

		//region Fields

		@Nonnull
		private Cartographic m_centerPoint = new Cartographic();
		private double m_turningRadius;
		private double m_length;
		private double m_width;
		private int m_numberOfLegs;
		@Nonnull
		private SurfaceArc[] m_entryGroupOne;
		@Nonnull
		private SurfaceArc[] m_entryGroupTwo;
		@Nonnull
		private WaypointTurnDirection m_turnDirection = WaypointTurnDirection.getDefault();
		private SurfaceArc m_entry;
		private SurfaceArc m_exit;
		@Nonnull
		private EntrySpecifier m_entrySpecification = EntrySpecifier.UNSPECIFIED;

		//endregion

		//region Nested Type(s)

		/** Enumeration to keep track of what the user specified for entry. */
		private enum EntrySpecifier implements agi.foundation.compatibility.Enumeration
		{
			/** Nothing has been specified for entry. */
			UNSPECIFIED(0),

			/** First entry point has been specified.*/
			ENTRY_ON_ONE(1),

			/**Second entry point has been specified.*/
			ENTRY_ON_TWO(2);

			EntrySpecifier(int value) {this.value = value;}
			public int getValue() {return value;} private final int value;

			@Nonnull
			public static EntrySpecifier getFromValue(int value)
			{
				switch (value)
				{
					case 0: return UNSPECIFIED;
					case 1: return ENTRY_ON_ONE;
					case 2: return ENTRY_ON_TWO;
					default: throw new IllegalArgumentException("Undefined enum value.");
				}
			}

			@Nonnull
			public static EntrySpecifier getDefault()
			{
				return UNSPECIFIED;
			}
		}

		//endregion
	}
}
