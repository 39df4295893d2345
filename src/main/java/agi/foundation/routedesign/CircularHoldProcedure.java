package agi.foundation.routedesign;

import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.HoldingPatternProfile;
import agi.foundation.routedesign.advanced.KindOfTangent;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;
import agi.foundation.time.Duration;

import java.util.List;

import javax.annotation.Nonnull;

/// A route procedure that holds in a circle about a center point.
public class CircularHoldProcedure extends RouteProcedure
{
	/// Initializes a new instance with the parameters left uninitialized.
	public CircularHoldProcedure()
	{
		// Only the minimum revolution count gets a value here; profile and surface shape stay
		// null, and getSurfacePath rejects a null profile.
		this.m_minimumRevolutions = 1;
	}

	/// Initializes a new instance. 
	/// <param name="center">The coordinates of the center of the circular hold procedure. Since this route procedure is non-specific to any route,
	/// The height should be provided in the <paramref name="height"/> and <paramref name="reference"/> parameters.</param>
	/// <param name="turningRadius">The turning radius of the fixed wing aircraft flying the hold.</param>
	/// <param name="minimumRevolutions">The minimum number of revolutions about the hold position.</param>
	/// <param name="turnDirection">The direction around the circular hold.</param>
	/// <param name="speed">The speed of the hold procedure.</param>
	/// <param name="height">The height of the hold procedure.</param>
	/// <param name="reference">The reference that the height was computed from.</param>
	public CircularHoldProcedure(@Nonnull Cartographic center, double turningRadius, double minimumRevolutions, @Nonnull ClosedTurnDirection turnDirection, double speed, double height, @Nonnull RouteHeightReference reference)
	{
		// A default-constructed Duration is passed as the minimum time, so only minimumRevolutions
		// limits the hold.
		this(center, turningRadius, new Duration(), minimumRevolutions, turnDirection, speed, height, reference);
	}

	/// Initializes a new instance.
	/// <param name="surfaceShape">The Surface of the central body represented as an agi.foundation.geometry.shapes.Ellipsoid.</param>
	/// <param name="center">The coordinates of the center of the circular hold procedure. Since this route procedure is non-specific to any route,
	/// The height comes from the provided <paramref name="profile"/>.</param>
	/// <param name="turningRadius">The turning radius of the fixed wing aircraft flying the hold.</param>
	/// <param name="minimumRevolutions">The minimum number of revolutions about the hold position.</param>
	/// <param name="turnDirection">The direction around the circular hold.</param>
	/// <param name="profile">The altitude profile of the hold procedure.</param>
	public CircularHoldProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic center, double turningRadius, double minimumRevolutions, @Nonnull ClosedTurnDirection turnDirection, HoldingPatternProfile profile)
	{
		this.m_minimumRevolutions = minimumRevolutions;
		this.m_minimumTime = new Duration();
		this.m_shape = surfaceShape;
		this.m_turningRadius = turningRadius;
		this.m_turnDirection = turnDirection;
		this.m_center = center;
		this.m_profile = profile;
	}

	/// Initializes a new instance.
	/// <param name="surfaceShape">The Surface of the central body represented as an agi.foundation.geometry.shapes.Ellipsoid.</param>
	/// <param name="center">The coordinates of the center of the circular hold procedure. Since this route procedure is non-specific to any route,
	/// The height comes from the provided <paramref name="profile"/>.</param>
	/// <param name="turningRadius">The turning radius of the fixed wing aircraft flying the hold.</param>
	/// <param name="minimumTime">The minimum amount of time flying the hold.</param>
	/// <param name="turnDirection">The direction around the circular hold.</param>
	/// <param name="profile">The altitude profile of the hold procedure.</param>
	public CircularHoldProcedure(Ellipsoid surfaceShape, @Nonnull Cartographic center, double turningRadius, @Nonnull Duration minimumTime, @Nonnull ClosedTurnDirection turnDirection, HoldingPatternProfile profile)
	{
		this.m_minimumTime = minimumTime;
		// With a time-based minimum, one revolution is still the floor; getSurfaceSegment takes
		// the larger of this and the revolutions the profile derives from the time.
		this.m_minimumRevolutions = 1.0;
		this.m_center = center;
		this.m_shape = surfaceShape;
		this.m_turningRadius = turningRadius;
		this.m_turnDirection = turnDirection;
		this.m_profile = profile;
	}

	private CircularHoldProcedure(@Nonnull Cartographic center, double turningRadius, @Nonnull Duration time, double minimumRevolutions, @Nonnull ClosedTurnDirection turnDirection, double speed, double height, @Nonnull RouteHeightReference reference)
	{
		this.m_minimumTime = time;
		this.m_minimumRevolutions = minimumRevolutions;
		this.m_center = center;
		// The Earth shape is read from the current CentralBodiesFacet context once, at
		// construction. Later context changes do not reach this instance.
		this.m_shape = CentralBodiesFacet.getFromContext().getEarth().getShape();
		this.m_turningRadius = turningRadius;
		this.m_turnDirection = turnDirection;
		// Speed, height and reference become a constant-height profile, with its two middle
		// arguments passed as zero.
		this.m_profile = new ConstantHeightProfile(speed, 0.0, 0.0, height, reference);
	}

	/// Initializes a new instance as a deep-copy of an existing <see cref="agi.foundation.routedesign.CircularHoldProcedure"/> instance.
	/// <param name="procedure">The instance to copy.</param>
	/// <param name="context">The context that contains information on objects that have already been cloned and ensures that
	/// the integrity of object references between multiple cloned objects is maintained.</param>
	protected CircularHoldProcedure(@Nonnull CircularHoldProcedure procedure, @Nonnull CopyContext context)
	{
		super(procedure, context);

		this.m_center = procedure.m_center;
		this.m_minimumRevolutions = procedure.m_minimumRevolutions;
		this.m_minimumTime = procedure.m_minimumTime;
		// Profile and shape go through the copy context so that objects shared by several cloned
		// procedures stay shared in the copies. The other fields are assigned directly.
		this.m_profile = context.updateReference(procedure.m_profile);
		this.m_turningRadius = procedure.m_turningRadius;
		this.m_shape = context.updateReference(procedure.m_shape);
		this.m_turnDirection = procedure.m_turnDirection;
	}

	/// Creates a new object that is a copy of the current instance.
	/// <param name="context">The context that contains information on objects that have already been cloned and ensures that
	/// the integrity of object references between multiple cloned objects is maintained.</param>
	/// <returns>
	/// A new object that is a copy of this instance.
	/// </returns>
	public Object clone(CopyContext context)
	{
		return new CircularHoldProcedure(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(RouteProcedure procedure)
	{
		CircularHoldProcedure circleProcedure = procedure instanceof CircularHoldProcedure ? (CircularHoldProcedure)procedure: null;
		// Every field listed here must also feed computeCurrentDefinitionHashCode, or equal
		// definitions could hash differently.
		return (circleProcedure != null) && (areSameDefinition(this.m_profile, circleProcedure.m_profile)) && 
			(areSameDefinition(this.m_shape, circleProcedure.m_shape)) && 
			(areSameDefinition(this.m_center, circleProcedure.m_center)) && 
			(areSameDefinition(this.m_minimumRevolutions, circleProcedure.m_minimumRevolutions)) && 
			(areSameDefinition(this.m_minimumTime, circleProcedure.m_minimumTime)) && 
			(areSameDefinition(this.m_turningRadius, circleProcedure.m_turningRadius)) && 
			(areSameDefinition(this.m_turnDirection, circleProcedure.m_turnDirection)) && 
			(checkForSameDefinition(circleProcedure));
	}

	/// Checks for same definition.
	/// <param name="procedure">The procedure.</param>
	protected boolean checkForSameDefinition(CircularHoldProcedure procedure)
	{
		// The exact class is compared, so a subclass instance never matches unless the subclass
		// overrides this overload.
		return (procedure != null) && ((procedure).getClass() == CircularHoldProcedure.class);
	}

	/// <copydocfrom cref="agi.foundation.infrastructure.DefinitionalObject.ComputeCurrentDefinitionHashCode"/>
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Combines the same fields compared in checkForSameDefinition; add any new definitional
		// field to both.
		return HashCode.combine(new int[] {974227602, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(this.m_profile), DefinitionalObject.getDefinitionHashCode(this.m_shape), DefinitionalObject.getDefinitionHashCode(this.m_center), getDefinitionHashCode(this.m_minimumRevolutions), DefinitionalObject.getDefinitionHashCode(this.m_minimumTime), getDefinitionHashCode(this.m_turningRadius), DefinitionalObject.getDefinitionHashCode(this.m_turnDirection)});
	}

	/// The Surface of the central body represented as an <see cref="Ellipsoid"/>. 
	public final Ellipsoid getSurfaceShape()
	{
		return this.m_shape;
	}
	/**
	 * Accepts null; nothing here checks the shape before it is handed to SurfaceArc in
	 * getSurfacePath.
	 */
	public final void setSurfaceShape(Ellipsoid value)
	{
		throwIfFrozen();
		this.m_shape = value;
	}
	private Ellipsoid m_shape;

	/// The turning radius of the fixed wing aircraft flying the hold procedure.
	public final double getTurningRadius()
	{
		return this.m_turningRadius;
	}
	public final void setTurningRadius(double value)
	{
		throwIfFrozen();
		this.m_turningRadius = value;
	}
	private double m_turningRadius;

	/// The direction to turn on the circular hold procedure.
	@Nonnull 
	public final ClosedTurnDirection getTurnDirection()
	{
		return this.m_turnDirection;
	}
	public final void setTurnDirection(@Nonnull ClosedTurnDirection value)
	{
		throwIfFrozen();
		this.m_turnDirection = value;
	}
	@Nonnull 
	private ClosedTurnDirection m_turnDirection = ClosedTurnDirection.getDefault();

	/// The minimum number of revolutions about the hold procedure. MinimumRevolutions must not be negative.
	/// The default value is 1.
	public final double getMinimumRevolutions()
	{
		return this.m_minimumRevolutions;
	}
	/**
	 * Negative values are accepted here and rejected only when getSurfacePath runs.
	 */
	public final void setMinimumRevolutions(double value)
	{
		throwIfFrozen();
		this.m_minimumRevolutions = value;
	}
	private double m_minimumRevolutions;

	/// The minimum time spent in the circular hold procedure.  MinimumTime must not be negative.
	@Nonnull 
	public final Duration getMinimumTime()
	{
		return this.m_minimumTime;
	}
	/**
	 * A negative duration is accepted here and rejected only by getSurfacePath.
	 */
	public final void setMinimumTime(@Nonnull Duration value)
	{
		throwIfFrozen();
		this.m_minimumTime = value;
	}
	@Nonnull 
	private Duration m_minimumTime = new Duration();

	/// The coordinates of the center of the circular hold procedure. Since this route procedure is non-specific to any route,
	/// The height should be provided in the <see cref="Profile"/>.
	/// This property does not support any validation and will contain an arbitrary position without notice.
	@Nonnull 
	public final Cartographic getCenter()
	{
		return this.m_center;
	}
	public final void setCenter(@Nonnull Cartographic value)
	{
		throwIfFrozen();
		this.m_center = value;
	}
	@Nonnull 
	private Cartographic m_center = new Cartographic();

	/// The altitude profile for the circular hold procedure.
	public final HoldingPatternProfile getProfile()
	{
		return this.m_profile;
	}
	public final void setProfile(HoldingPatternProfile value)
	{
		throwIfFrozen();
		this.m_profile = value;
	}
	private HoldingPatternProfile m_profile;

	@Override
	public ConfigurableSurfaceProcedure getSurfacePath()
	{
		// Validation happens when the path is built, not in the setters, so an invalid value
		// surfaces only at this call. A turning radius of zero passes.
		PropertyInvalidException.validateNonNegative(getMinimumRevolutions(), "MinimumRevolutions");
		PropertyInvalidException.validateNonNegative(getMinimumTime().getTotalSeconds(), "MinimumTime");
		PropertyInvalidException.validateNonNegative(getTurningRadius(), "TurningRadius");
		PropertyInvalidException.validateNonNull(getProfile(), "Profile");

		// Field values are captured now; later setter calls do not change a configurable that
		// already exists.
		return new ConfigurableCircularHold(this.m_profile, this.m_shape, this.m_center, this.m_turningRadius, this.m_minimumRevolutions, this.m_minimumTime, this.m_turnDirection);
	}

	@Override
	public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment)
	{
		// Requires a non-null profile; unlike getSurfacePath, there is no validation first.
		return this.m_profile.createConfigurableProfile(segment);
	}

	/**
	 * Detail codes carried in SurfaceConfigurationResult alongside the connection status.
	 * getFromValue must stay in step with these indices.
	 */
	public enum ConfigurationData implements Enumeration
	{
		SUCCESSFUL(0),
		UNKNOWN(1),
		PREVIOUS_POINT_INSIDE_HOLD(2),
		NEXT_POINT_INSIDE_HOLD(3);

		ConfigurationData(int index)
		{
			value = index;
		}

		private final int value;
		
		public int getValue()
		{
		  return value;
		}
		/**
		 * Get the <see cref="ConfigurationData"/> from its underlying value.
		 * @param value The value of the enumeration.
		 * @return Returns the enumeration for the specified underlying value.
		 */
		@Nonnull
		public static ConfigurationData getFromValue(int value)
		{
			switch (value)
			{
				case 0:
					return ConfigurationData.SUCCESSFUL;
				case 1:
					return ConfigurationData.UNKNOWN;
				case 2:
					return ConfigurationData.PREVIOUS_POINT_INSIDE_HOLD;
				case 3:
					return ConfigurationData.NEXT_POINT_INSIDE_HOLD;
				default:
					throw new java.lang.IllegalArgumentException("Undefined enum value.");
			}
		}
		
		@Nonnull 
		/**
		 * Returns the default value for the enumerator.
		 */
		public static ConfigurationData getDefault()
		{
			return ConfigurationData.SUCCESSFUL;
		}
	}

	/**
	 * One circle serves as both entry and exit arc, so incoming and outgoing connections are both
	 * tangent to the same arc.
	 */
	private static final class ConfigurableCircularHold extends ConfigurableSurfaceProcedure implements IEntryArcSurfaceProcedure, IExitArcSurfaceProcedure
	{
		/// Initializes a new instance of the <see cref="CircularHoldProcedure.ConfigurableCircularHold"/> class.
		/// <param name="profile">The profile.</param>
		/// <param name="shape">The shape.</param>
		/// <param name="center">The center.</param>
		/// <param name="turningRadius">The turning radius.</param>
		/// <param name="minRevs">The min revs.</param>
		/// <param name="minTime">The min time.</param>
		/// <param name="turnDirection">The turn direction.</param>
		public ConfigurableCircularHold(HoldingPatternProfile profile, Ellipsoid shape, @Nonnull Cartographic center, double turningRadius, double minRevs, @Nonnull Duration minTime, @Nonnull ClosedTurnDirection turnDirection)
		{
			// The hold is defined by its own center and radius, so its geometry does not depend on
			// neighbouring connections.
			super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);
			this.m_profile = profile;
			this.m_minRevs = minRevs;
			this.m_minTime = minTime;
			this.m_baseArc = new SurfaceArc(shape, center, turningRadius, turnDirection);
		}

		/// Gets the possible entry arcs.
		public final SurfaceArc[] getPossibleEntryArcs()
		{
			// A new array is built on every call, but it always holds the same base arc.
			return new SurfaceArc[] {this.m_baseArc};
		}

		/// Gets the possible exit arcs.
		public final SurfaceArc[] getPossibleExitArcs()
		{
			return new SurfaceArc[] {this.m_baseArc};
		}

		/// Gets the entry arc.
		public final SurfaceArc getEntryArc()
		{
			return this.m_baseArc;
		}
		/**
		 * The value is ignored; the entry arc is always the base arc.
		 */
		public final void setEntryArc(SurfaceArc value)
		{
		}

		/// Gets the exit arc.
		public final SurfaceArc getExitArc()
		{
			return this.m_baseArc;
		}
		/**
		 * The value is ignored; the exit arc is always the base arc.
		 */
		public final void setExitArc(SurfaceArc value)
		{
		}

		/// Gets the anchor point.
		/// <value>The anchor point.</value>
		@Nonnull 
		public Cartographic getAnchorPoint()
		{
			return this.m_baseArc.getCenter();
		}

		/// Gets the surface segment.
		public SurfaceSegment getSurfaceSegment()
		{
			// This copy has its stop parameter equal to the base arc's start parameter. Its
			// segments, together with the base arc's, give the profile what it needs to turn the
			// minimum time into revolutions.
			SurfaceArc arcRef = new SurfaceArc(this.m_baseArc);
			arcRef.setStartParameter(this.m_baseArc.getStartParameter());
			arcRef.setStopParameter(this.m_baseArc.getStartParameter());

			// The larger of the time-derived and configured revolutions, found afresh on each call
			// as the entry and exit points move. Example: configured 1, time-derived 3, result 3.
			double minimumRevs = Math.max(this.m_profile.getMinimumRevolutionsFromTime(this.m_minTime, this.m_baseArc.getSegment(0.0), arcRef.getSegment(0.0), arcRef.getSegment(1.0)), this.m_minRevs);

			// The base arc segment is built with the revolution count settled above.
			return this.m_baseArc.getSegment(minimumRevs);
		}

		/// Configures the entry.
		/// <param name="configurables">The configurables.</param>
		/// <param name="index">The index.</param>
		public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> configurables, int index)
		{
			// A negative index means there is no previous connection. An index at or past the list
			// size makes List.get throw.
			ConfigurableConnection connection = index >= 0 ? configurables.get(index) : null;

			if (connection != null)
			{
				// The previous connection is re-aimed to meet the circle as an incoming tangent.
				// When that fails, the result reports PREVIOUS_POINT_INSIDE_HOLD.
				connection.targetConnection(this.m_baseArc, KindOfTangent.INCOMING_TANGENT);
				if (!connection.getIsValid())
				{
					return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.PREVIOUS_POINT_INSIDE_HOLD);
				}

				return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY, ConfigurationData.SUCCESSFUL);
			}

			// Having no previous connection is not a failure; the status reports it as
			// unconfigured.
			return new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED, ConfigurationData.SUCCESSFUL);
		}

		/// Configures the exit.
		/// <param name="configurables">The configurables.</param>
		/// <param name="index">The index.</param>
		public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> configurables, int index)
		{
			// An index at or past the list size means there is no next connection. A negative
			// index makes List.get throw.
			ConfigurableConnection connection = index < configurables.size() ? configurables.get(index) : null;
			if (connection != null)
			{
				// The next connection leaves the circle as an outgoing tangent; failure is
				// reported as NEXT_POINT_INSIDE_HOLD.
				connection.targetConnection(this.m_baseArc, KindOfTangent.OUTGOING_TANGENT);
				if (!connection.getIsValid())
				{
					return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.NEXT_POINT_INSIDE_HOLD);
				}

				// Uses the shared Configured result, where configureEntry builds its own.
				return SurfaceConfigurationResult.Configured;
			}

			return new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED, ConfigurationData.SUCCESSFUL);
		}

		private SurfaceArc m_baseArc;

		private HoldingPatternProfile m_profile;

		private double m_minRevs;

		@Nonnull 
		private Duration m_minTime = new Duration();
	}
}
