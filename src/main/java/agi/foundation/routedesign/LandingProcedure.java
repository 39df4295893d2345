package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeProfileSegment;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.DegenerateSurfaceSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.PartialSurfaceSegment;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.StandardTransitionProfileSegment;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceCurveSegment;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SpeedHeuristics;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/// Describes a landing procedure. 
/// The path of a landing procedure consists of runway orientation,
/// initial height above runway, final height above runway, speed on approach,
/// turning radius on approach, final turning radius, roll distance,
/// and glideslope angle.
public class LandingProcedure extends RouteProcedure
{
    //#region Fields

    private TerrainProvider m_terrain;

    //#endregion

    //#region Constructors and Cloning

    public LandingProcedure()
    {
    }

    public LandingProcedure(
        @Nonnull Cartographic runwayStart,
        double heading,
        double rollDistance,
        double initialHeight,
        double finalHeight,
        double descentAngle,
        ProfileDynamics dynamics,
        double initialSpeed,
        double finalSpeed,
        double initialTurnRadius)
    {
        m_runwayStart = runwayStart;
        m_heading = heading;
        m_rollDistance = rollDistance;
        // The caller's dynamics are copied so that setting the descent speed below does not alter
        // the object passed in.
        ProfileDynamics dynamics2 = new ProfileDynamics(dynamics);
        // Vertical speed is the along-path speed times the sine of the glideslope; for example 70
        // at 0.05 rad gives a descent speed of about 3.5.
        dynamics2.setDescentSpeed(initialSpeed * Math.sin(descentAngle));
        m_dynamics = dynamics2;
        m_turningRadius = initialTurnRadius;
        m_glideslopeAngle = descentAngle;
        m_speedOnApproach = initialSpeed;
        m_finalSpeed = finalSpeed;
        m_initialHeight = initialHeight;
        m_finalHeight = finalHeight;

        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        TerrainProvider meanSeaLevel = earth.getMeanSeaLevel();
        // Falls back to the Earth ellipsoid in the Earth fixed frame when no mean sea level
        // surface is available, so heights are then measured from the ellipsoid.
        m_terrain = meanSeaLevel != null ? meanSeaLevel : new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
    }

     public LandingProcedure(
        TerrainProvider referenceSurface,
        @Nonnull Cartographic runwayStart,
         double heading,
         double rollDistance,
        double initialHeight,
        double finalHeight,
        double descentAngle,
        ProfileDynamics dynamics,
        double initialSpeed,
        double finalSpeed,
        double initialTurnRadius)
    {
        m_runwayStart = runwayStart;
        m_heading = heading;
        m_rollDistance = rollDistance;
        ProfileDynamics dynamics2 = new ProfileDynamics(dynamics);
        dynamics2.setDescentSpeed(initialSpeed * Math.sin(descentAngle));
        m_dynamics = dynamics2;
        m_turningRadius = initialTurnRadius;
        m_glideslopeAngle = descentAngle;
        m_speedOnApproach = initialSpeed;
        m_finalSpeed = finalSpeed;
        m_initialHeight = initialHeight;
        m_finalHeight = finalHeight;
        m_terrain = referenceSurface;
    }

    /// <summary>
    /// Initializes a new instance of the LandingProcedure class with the specified start position,
    /// heading, roll distance, dynamics, initialHeight, finalHeight, initialSpeed,
    /// finalSpeed, and initialTurnRadius.
    /// </summary>
   public LandingProcedure(
        @Nonnull Cartographic runwayStart,
        double heading,
        double rollDistance,
        ProfileDynamics dynamics,
        double initialHeight,
        double finalHeight,
        double initialSpeed,
        double finalSpeed,
        double initialTurnRadius)
    {
        // The reference surface is chosen before the speed check, so it is already set if the
        // check throws.
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        TerrainProvider meanSeaLevel = earth.getMeanSeaLevel();
        m_terrain = meanSeaLevel != null ? meanSeaLevel : new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
        // The glideslope comes from asin(descent speed / approach speed), which needs a ratio
        // below 1; an approach speed equal to or below the descent speed is rejected rather than
        // yielding NaN or a vertical path.
        if (initialSpeed <= Math.abs(dynamics.getDescentSpeed()))
            throw new IllegalStateException(agi.foundation.Localization.getLandingInconsistentSpeed());
        // The angle is negative, pointing downward; for example a descent speed of 5 at 100 gives
        // asin(-0.05), about -0.05 rad. The dynamics object is stored as given, not copied.
        double glideSlope = Math.asin(-Math.abs(dynamics.getDescentSpeed()) / initialSpeed);

        m_runwayStart = runwayStart;
        m_heading = heading;
        m_rollDistance = rollDistance;
        m_dynamics = dynamics;
        m_turningRadius = initialTurnRadius;
        m_glideslopeAngle = glideSlope;
        m_speedOnApproach = initialSpeed;
        m_finalSpeed = finalSpeed;
        m_initialHeight = initialHeight;
        m_finalHeight = finalHeight;
    }

    /// <summary>
    /// Clones an instance of the <see cref="LandingProcedure"/> class.
    /// </summary>
    protected LandingProcedure(
        @Nonnull
        LandingProcedure source,
        @Nonnull
        CopyContext context)
    {
        super(source, context);

        m_finalHeight = source.m_finalHeight;
        m_finalSpeed = source.m_finalSpeed;
        m_finalTurningRadius = source.m_finalTurningRadius;
        m_glideslopeAngle = source.m_glideslopeAngle;
        m_heading = source.m_heading;
        m_initialHeight = source.m_initialHeight;
        m_rollDistance = source.m_rollDistance;
        m_runwayStart = source.m_runwayStart;
        m_speedOnApproach = source.m_speedOnApproach;
        // The terrain and dynamics go through the copy context so that shared references are
        // remapped consistently in a deep copy; the other fields are values or Cartographic and
        // are assigned directly.
        m_terrain = context.updateReference(source.m_terrain);
        m_turningRadius = source.m_turningRadius;
        m_dynamics = context.updateReference(source.m_dynamics);
    }

    /** 
     Clones a LandingProcedure.
     
     <summary>
     Clones an instance of the <see cref="LandingProcedure"/> class.
     </summary>
     <param name="context">The copy context.</param>
     <returns>A deep copy of this instance</returns>
     */
    public Object clone(CopyContext context)
    {
        return new LandingProcedure(this, context);
    }

    //#endregion

    //#region Definition

    /// Determines whether this and the other definitional object produce the same graphical output and have the same values for definitional properties, ignoring any property that defines a user input ID or user tag.
    /// 
    /// <returns>
    /// true if the definitional objects produce the same graphical output and have the same values for definitional properties.
    /// </returns>
    /// <param name="other">The other object with which to compare this one. </param>
    @Override
    final protected boolean checkForSameDefinition(RouteProcedure other)
    {
        // Any other procedure type compares as not equal.
        LandingProcedure that = other instanceof LandingProcedure ? (LandingProcedure)other : null;
        return  that != null &&
                areSameDefinition(m_terrain, that.m_terrain) &&
                areSameDefinition(m_dynamics, that.m_dynamics) &&
                areSameDefinition(m_finalHeight, that.m_finalHeight) &&
                areSameDefinition(m_finalSpeed, that.m_finalSpeed) &&
                areSameDefinition(m_finalTurningRadius, that.m_finalTurningRadius) &&
                areSameDefinition(m_glideslopeAngle, that.m_glideslopeAngle) &&
                areSameDefinition(m_heading, that.m_heading) &&
                areSameDefinition(m_initialHeight, that.m_initialHeight) &&
                areSameDefinition(m_rollDistance, that.m_rollDistance) &&
                areSameDefinition(m_runwayStart, that.m_runwayStart) &&
                areSameDefinition(m_speedOnApproach, that.m_speedOnApproach) &&
                areSameDefinition(m_turningRadius, that.m_turningRadius) &&
                checkForSameDefinition(that);
    }

    /** Tests this instance with another for mathematical and graphical equivalence.
     * 
     * @param other The instance of this class to compare for equality with this one.
     * 
     * @return Indicates whether this instance is defined identically to another. 
     * 
     */
    protected boolean checkForSameDefinition(LandingProcedure other)
    {
        // Compares the exact runtime class, so a subclass instance does not match a plain
        // LandingProcedure.
        return other != null && ((Object) other).getClass() == LandingProcedure.class;
    }

    /** Returns a hash code that can be used to determine if this object is definitionally unique. 
     * 
     * @return The hash code.
     * 
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The fixed first entry sets this type apart from other types whose fields would hash the
        // same. The list must cover the same fields as checkForSameDefinition.
        return HashCode.combine(new int[] {
            51904846,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_terrain),
            DefinitionalObject.getDefinitionHashCode(m_dynamics),
            getDefinitionHashCode(m_finalHeight),
            getDefinitionHashCode(m_finalSpeed),
            getDefinitionHashCode(m_finalTurningRadius),
            getDefinitionHashCode(m_glideslopeAngle),
            getDefinitionHashCode(m_heading),
            getDefinitionHashCode(m_initialHeight),
            getDefinitionHashCode(m_rollDistance),
            DefinitionalObject.getDefinitionHashCode(m_runwayStart),
            getDefinitionHashCode(m_speedOnApproach),
            getDefinitionHashCode(m_turningRadius)});
    }

    //#endregion

   /// <summary>
    /// Configuration data for an LandingProcedure.
    /// </summary>
    public enum ConfigurationData implements agi.foundation.compatibility.Enumeration
    {
        /**
         * The numeric values are returned by getValue and accepted by getFromValue; keep all three
         * in step.
         */
        SUCCESSFUL(0),

        UNKNOWN(1),

        /// <summary>
        /// A landing is not very useful if it is first in an sequence of procedures, but it is supported.
        /// </summary>
        WARNING_FIRST_PROCEDURE(2),

        /// <summary>
        /// The point is inside the turning radius.
        /// </summary>
        POINT_INSIDE_TURNING_RADIUS(3);

        private final int value;
        ConfigurationData(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Nonnull
        public static ConfigurationData getFromValue(int value) {
            switch (value) {
                case 0:
                    return SUCCESSFUL;
                case 1:
                    return UNKNOWN;
                case 2:
                    return WARNING_FIRST_PROCEDURE;
                case 3:
                    return POINT_INSIDE_TURNING_RADIUS;
                default:
                    // Any value outside 0 to 3 has no constant and is rejected.
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        @Nonnull
        public static ConfigurationData getDefault() {
            return SUCCESSFUL;
        }
    }

    //#region Setters and Getters

    /**
    * Gets the dynamics for this profile segment
    */
    public final ProfileDynamics getDynamics()
    {
        return m_dynamics;
    }
    /**
    * Sets the dynamics for this profile segment
    */
    public final void setDynamics(ProfileDynamics value)
    {
        throwIfFrozen();

        m_dynamics = value;
    }

    private ProfileDynamics m_dynamics;

    /**
    * Gets glideslope angle.
    */
    public final double getDescentAngle()
    {
        return m_glideslopeAngle;
    }
    /**
    * Sets glideslope angle.
    */
    public final void setDescentAngle(double value)
    {
        throwIfFrozen();

        m_glideslopeAngle = value;
    }

    private double m_glideslopeAngle;

    /**
    * Gets the  speed on approach.
    */
    public final double getSpeedOnApproach()
    {
        return m_speedOnApproach;
    }
    /**
    * Sets the speed on approach.
   * @param value The speed
    */
    public final void setSpeedOnApproach(double value)
    {
        throwIfFrozen();

        m_speedOnApproach = value;
    }

    private double m_speedOnApproach;

    /**
    *  Gets the final speed.
    */
    public final double getFinalSpeed()
    {
        return m_finalSpeed;
    }
    /**
     *  Sets the final speed.
     * @param value The speed
    */
    public final void setFinalSpeed(double value)
    {
        throwIfFrozen();

        m_finalSpeed = value;
    }

    private double m_finalSpeed;

    /**
    * Gets the surface reference when measuring the initial height.
    */
    public final TerrainProvider getRunwayReferenceSurface()
    {
        return m_terrain;
    }

    /**
    * Sets the surface reference when measuring the initial height.
    */
    public final void setRunwayReferenceSurface(TerrainProvider value)
    {
        throwIfFrozen();

        m_terrain = value;
    }

   /**
    * Gets the runway start position.
    */
    @Nonnull
    public final Cartographic getRunwayStartPosition()
    {
        return m_runwayStart;
    }

    /**
    * Sets the runway start position.
    * @param value the position
    */
    public final void setRunwayStartPosition(@Nonnull Cartographic value)
    {
        throwIfFrozen();

        m_runwayStart = value;
    }

    private @Nonnull Cartographic m_runwayStart = new Cartographic();

    /**
    * Gets the runway heading.
    */
    public final double getRunwayHeading()
    {
        return m_heading;
    }
    /**
    * Sets the runway heading.
   * @param value The heading
    */
    public final void setRunwayHeading(double value)
    {
        throwIfFrozen();

        m_heading = value;
    }

    private double m_heading;

    /**
    * Gets the initial height above runway.
    */
    public final double getInitialHeightAboveRunway()
    {
        return m_initialHeight;
    }
    /**
    * Sets the initial height above runway.
   * @param value The height
    */
    public final void setInitialHeightAboveRunway(double value)
    {
        throwIfFrozen();

        m_initialHeight = value;
    }

    private double m_initialHeight;

   /**
    * Gets the final height above runway (typically 0).
    */
    public final double getFinalHeightAboveRunway()
    {
        return m_finalHeight;
    }
    /**
    * Sets the final height above runway (typically 0).
   * @param value The height
    */
    public final void setFinalHeightAboveRunway(double value)
    {
        throwIfFrozen();

        m_finalHeight = value;
    }

    private double m_finalHeight;

    /**
    * Gets the turning radius on approach.
    */
    public final double getTurningRadiusOnApproach()
    {
        return m_turningRadius;
    }
    /**
    * Sets the turning radius on approach.
   * @param value The turning radius
    */
    public final void setTurningRadiusOnApproach(double value)
    {
        throwIfFrozen();

        m_turningRadius = value;
    }

    private double m_turningRadius;

    /**
    * Gets the turning radius after landing (typically as short as possible).
    */
    public final double getTurningRadiusAfterLanding()
    {
        return m_finalTurningRadius;
    }

    /**
    * Sets the turning radius after landing (typically as short as possible).
   * @param value The turning radius
    */
    public final void setTurningRadiusAfterLanding(double value)
    {
        throwIfFrozen();

        m_finalTurningRadius = value;
    }

    /**
     * Default of 1.0 is used by every constructor except cloning, since none of them sets the
     * radius after landing.
     */
    private double m_finalTurningRadius = 1.0;

    /**
    * Gets the roll distance.
    */
    public final double getRollDistance()
    {
        return m_rollDistance;
    }
    /**
    * Sets the roll distance.
        * @param value The distance
    */
    public final void setRollDistance(double value)
    {
        throwIfFrozen();

        m_rollDistance = value;
    }

    private double m_rollDistance;

    //#endregion

    //#region RouteProcedure Members

    /// Gets the surface path for this landing procedure.
    /// 
    /// The value is a path that does not vary depending on the orientation of the previous and next
    /// procedures.
    /// 
    /// <p>The surface path must match the entry and exit configuration of the previous and next steps.</p>
   @Override
   public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // The dynamics must be set before a path can be built; the glideslope profile depends on
        // them.
        agi.foundation.PropertyInvalidException.validateNonNull(getDynamics(), "Dynamics");

        // Covers the default constructor and a null set through setRunwayReferenceSurface; the
        // chosen ellipsoid is kept in the field for later calls.
        if (m_terrain == null)
        {
            EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
            m_terrain = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
        }

        // A landing must not climb; equal heights are allowed.
        if (m_finalHeight > m_initialHeight)
            throw new PropertyInvalidException("FinalHeightAboveRunway", agi.foundation.Localization.getLandingStopGreaterThanStart());

        // The initial height passed on already includes the runway start's own height, while the
        // final height stays relative; the nested class then adds the terrain height at the runway
        // start to both.
        return new LandingProcedure.ConfigurableLandingProcedure(m_terrain, m_runwayStart, m_heading, m_rollDistance, m_runwayStart.getHeight() + m_initialHeight, m_finalHeight, m_glideslopeAngle, getDynamics(), m_speedOnApproach, m_turningRadius, m_finalTurningRadius);
    }

    /// <summary>
    /// Creates a new <see cref="ConfigurableProfile" /> for this <see cref="RouteProcedure"/> so
    /// that it can be modified and relative heights, profile, etc can be set.
    /// </summary>
    /// <param name="segment">The segment to configure</param>
    /// <returns>A new <see cref="ConfigurableProfile" /> for this <see cref="RouteProcedure"/></returns>
    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment)
    {
        // Only the descent angle is checked for NaN here; the dynamics and terrain are used as
        // they stand, so a null terrain before any getSurfacePath call will fail inside the
        // profile.
        agi.foundation.PropertyInvalidException.validateNotNaN(getDescentAngle(), "DescentAngle");

        return new LandingProcedure.ConfigurableLandingProfile(segment, m_terrain, m_runwayStart, m_heading, m_rollDistance, m_runwayStart.getHeight() + m_initialHeight, m_finalHeight, getDescentAngle(), getDynamics(), m_speedOnApproach, m_finalSpeed);
    }

    //#endregion

    //#region ConfigurableSurfaceProcedure

   /// <summary>
   /// Implementation of a ConfigurableSurfaceProcedure for a LandingProcedure.
    /// </summary>
    private static class ConfigurableLandingProcedure extends agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure implements
        agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure,
        agi.foundation.routedesign.internal.IExitArcSurfaceProcedure
    {
            public ConfigurableLandingProcedure(
            @Nonnull TerrainProvider terrain,
            @Nonnull Cartographic runwayStart,
            double runwayHeading,
            double rollDistance,
            double initialHeight,
            double finalHeight,
            double glideslopeAngle,
            ProfileDynamics dynamics,
            double speedOnApproach,
            double turningRadiusInitial,
            double turningRadiusFinal)
        {
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);

            // Heights are moved from relative to the runway into heights above the shape by adding
            // the terrain height at the runway start.
            final double referenceHeight = terrain.getHeightRelativeToShape(runwayStart.getLongitude(), runwayStart.getLatitude());
            initialHeight = initialHeight + referenceHeight;
            finalHeight = finalHeight + referenceHeight;

            // Descent along the glideslope at constant speed from the initial to the final height
            StandardTransitionProfileSegment profileSegment = StandardTransitionProfileSegment.getSegmentAtAngle(initialHeight, finalHeight, 0.0, 0.0, -Math.abs(glideslopeAngle), speedOnApproach, speedOnApproach, terrain, dynamics);
            if (profileSegment == null)
                    throw new IllegalStateException(agi.foundation.Localization.getLandingInvalid());

            StandardTransitionProfileSegment landingHeightProfile = profileSegment;
            // Horizontal distance covered while descending; the approach begins this far before
            // the runway start.
            double landingNonRollDistance = landingHeightProfile.getSurfaceMotion(landingHeightProfile.getTotalTime());

            // Approach start lies behind the runway start, opposite to the runway heading
            Cartographic start = new EllipsoidRhumbLine(terrain.getShape(), runwayStart,runwayHeading + Math.PI, landingNonRollDistance).getFinalPoint();

            // One straight line covers both the descent and the ground roll; its length is roll
            // distance plus descent distance, and it ends where the roll ends.
            m_landing = new EllipsoidRhumbLine(terrain.getShape(), start,runwayHeading, rollDistance + landingNonRollDistance);

            m_turningRadius = turningRadiusInitial;
            m_finalTurningRadius = turningRadiusFinal;
        }

        private EllipsoidRhumbLine m_landing;
        private double m_turningRadius;
        private double m_finalTurningRadius;

        /// <summary>
        /// Gets an array of possible SurfacePaths that the procedure can enter with.
        /// </summary>
        /// <returns>
        /// An array of possible SurfacePaths that the procedure can enter with or null
        /// if the entrance is completely undefined
        /// </returns>
        final public agi.foundation.routedesign.advanced.SurfaceArc[] getPossibleEntryArcs()
        {
            Cartographic start = m_landing.getInitialPoint();
            // Entry turns are placed at the start of the descent, using the approach turning
            // radius and lined up with the runway heading.
            return TurnProcedureUtilities.setupTurns(m_landing.getEllipsoid(), start, m_turningRadius, m_landing.getHeading());
        }

        private SurfaceArc m_turn;

        /// <summary>
        /// Gets or sets the specific entry SurfacePath that indicates how the procedure was entered
        /// </summary>
        final public agi.foundation.routedesign.advanced.SurfaceArc getEntryArc()
        {
            return m_turn;
        }
        final public void setEntryArc(agi.foundation.routedesign.advanced.SurfaceArc value)
        {
            m_turn = value;
        }

        /// <summary>
        /// Gets an array of possible SurfacePaths that the procedure can exit with.
        /// </summary>
        /// <returns>
        /// An array of possible SurfacePaths that the procedure can exit with or null
        /// if the exit is completely undefined
        /// </returns>
        final public agi.foundation.routedesign.advanced.SurfaceArc[] getPossibleExitArcs()
        {
            // Exit turns start at the end of the roll and use the smaller radius after landing.
            return  TurnProcedureUtilities.setupTurns(m_landing.getEllipsoid(), m_landing.getFinalPoint(), m_finalTurningRadius, m_landing.getHeading());
        }

        private SurfaceArc m_finalTurn;

        /// <summary>
        /// Gets or sets the specific exit SurfaceArc that indicates how the procedure was exited
        /// </summary>
        final public agi.foundation.routedesign.advanced.SurfaceArc getExitArc()
        {
            return m_finalTurn;
        }
        final public void setExitArc(agi.foundation.routedesign.advanced.SurfaceArc value)
        {
            m_finalTurn = value;
        }

        /**
        * Returns the point the procedure will line up with during exit (if any)
         * @return the point on the surface
        */
        @Nonnull
        public Cartographic getAnchorPoint()
        {
            return m_landing.getFinalPoint();
        }

        /**
        * Configures the procedure to connect to the previous procedure. A negative index indicates that the other procedure is unconfigured, not necessarily that there is no previous procedure.
       * @param previousProcedures The connections to the previous procedures
       * @param index The index of the connection to use
        * @return The result of the configuration
        */
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> previousProcedures, int index)
        {
            // A negative index means no configured previous procedure, so the list is not read.
            ConfigurableConnection previousConnection = index < 0 ? null : previousProcedures.get(index);

            if (previousConnection != null)
            {
                // Asks the previous connection to aim at one of this procedure's entry arcs; it
                // can fail when the previous point lies within the approach turning radius.
                previousConnection.targetConnectionToArc((agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure)this);

                if (previousConnection.getIsValid())
                {
                    return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY, ConfigurationData.SUCCESSFUL);
                }
                else
                {
                    return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.POINT_INSIDE_TURNING_RADIUS);
                }
            }
            else
            {
                // Having no configured previous procedure is reported as a warning, not a failure.
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED, ConfigurationData.WARNING_FIRST_PROCEDURE);
            }
        }

        /**
        * Configures the procedure to connect to the next procedure. An index past the end of the list indicates that the other procedure is unconfigured, not necessarily that there is no next procedure.
       * @param nextProcedures The connections to the next procedures
       * @param index The index of the connection to use
       * @return The result of the configuration
        */
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> nextProcedures, int index)
        {
            // An index at or past the list size means no configured next procedure.
            if (index < nextProcedures.size())
            {
                return nextProcedures.get(index).targetConnectionToArc((IExitArcSurfaceProcedure)this);
            }
            else
            {
                // With no next procedure any earlier exit turn is dropped, so the path ends at the
                // end of the roll.
                m_finalTurn = null;
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED, ConfigurationData.SUCCESSFUL);
            }
        }

         public SurfaceSegment getSurfaceSegment()
        {
            // The path is the optional entry turn, then the approach and roll line, then the
            // optional exit turn, in that order.
            SurfaceCurveSegment segment = new SurfaceCurveSegment(m_landing);

            if (m_turn != null)
            {
                if (m_finalTurn != null)
                    return new agi.foundation.routedesign.internal.CompositeCurveSegment(m_turn, segment, m_finalTurn);
                else
                    return new agi.foundation.routedesign.internal.CompositeCurveSegment(m_turn, segment);
            }
            else
            {
                if (m_finalTurn != null)
                    return new agi.foundation.routedesign.internal.CompositeCurveSegment(segment, m_finalTurn);
                else
                    return new agi.foundation.routedesign.internal.CompositeCurveSegment(segment);
            }
        }
    }

    //#endregion

    //#region ConfigurableProfile

    private static class ConfigurableLandingProfile extends agi.foundation.routedesign.advanced.ConfigurableProfile
    {
        public ConfigurableLandingProfile(SurfaceSegment surfaceSegment, TerrainProvider terrain, @Nonnull Cartographic runwayStart, double runwayHeading, double rollDistance, double initialHeight, double finalHeight, double descentAngle, ProfileDynamics dynamics, double surfaceSpeedBeforeLanding, double finalSpeed)
        {
            // Only composite segments are accepted because the profile reads their entry and exit
            // turn parts.
            m_segment = (agi.foundation.routedesign.internal.CompositeCurveSegment)((surfaceSegment instanceof agi.foundation.routedesign.internal.CompositeCurveSegment) ? surfaceSegment : null);

            if (m_segment == null)
                        throw new IllegalStateException(agi.foundation.Localization.getSurfaceSegmentInvalid());
        
            if (finalHeight > initialHeight)
                        throw new IllegalStateException(agi.foundation.Localization.getLandingStopGreaterThanStart());
        
            m_terrain = terrain;

            m_rollDistance = rollDistance;
            // The unshifted final height is kept for the roll and exit, which are held relative to
            // the terrain rather than the ellipsoid.
            m_finalHeightAboveGround = finalHeight;
            final double referenceHeight = terrain.getHeightRelativeToShape(runwayStart.getLongitude(), runwayStart.getLatitude());

            initialHeight = initialHeight + referenceHeight;
            finalHeight = finalHeight + referenceHeight;

            // The glideslope and entry turn use heights over the bare ellipsoid, so these match
            // the shifted values computed above.
            m_ellipsoidHeightReference = new EllipsoidTerrainProvider(terrain.getShape(), terrain.getShapeFixedFrame());


            // Descent along the glideslope at constant speed from the initial to the final height
            m_landingHeight = StandardTransitionProfileSegment.getSegmentAtAngle(initialHeight, finalHeight, 0.0, 0.0, -Math.abs(descentAngle), surfaceSpeedBeforeLanding, surfaceSpeedBeforeLanding, m_ellipsoidHeightReference, dynamics);

            if (m_landingHeight == null)
                        throw new IllegalStateException(agi.foundation.Localization.getLandingInvalid());

            double landingNonRollDistance = m_landingHeight.getSurfaceMotion(m_landingHeight.getTotalTime());

            // Rebuilds the same approach line as the surface procedure; both must use the same
            // inputs so the distances used for splitting the profile agree with the surface path.
            Cartographic start = new EllipsoidRhumbLine(terrain.getShape(), runwayStart,runwayHeading + Math.PI, landingNonRollDistance).getFinalPoint();

            m_landing = new EllipsoidRhumbLine(terrain.getShape(), start,runwayHeading, rollDistance + landingNonRollDistance);

            m_surfaceSpeedBeforeLanding = surfaceSpeedBeforeLanding;
            // The roll starts at the approach speed and slows to the final speed.
            m_speedAfterLanding = surfaceSpeedBeforeLanding;
            m_finalSpeed = finalSpeed;


            m_initialTotalSpeed = surfaceSpeedBeforeLanding;
            m_finalTotalSpeed = finalSpeed;

            m_initialHeight = initialHeight;
            m_finalHeight = finalHeight;

            m_targetInitialHeight = initialHeight;
            m_targetFinalHeight = finalHeight;
        }

        private TerrainProvider m_terrain;
        private EllipsoidTerrainProvider m_ellipsoidHeightReference;
        private agi.foundation.routedesign.internal.CompositeCurveSegment m_segment;
        private EllipsoidRhumbLine m_landing;
        private double m_rollDistance;
        private StandardTransitionProfileSegment m_landingHeight;
        private double m_surfaceSpeedBeforeLanding;
        private double m_speedAfterLanding;
        private double m_finalSpeed;
        private double m_initialHeight;
        private double m_finalHeightAboveGround;
        private double m_finalHeight;
        private double m_initialTotalSpeed;
        private double m_finalTotalSpeed;
        private double m_targetInitialHeight;
        private double m_targetFinalHeight;

        /**
        * Gets a profile segments to describe the profile of this procedure
        */
        final public ProfileSegment getProfileSegment()
        {
            ArrayList<Duration> durations = new ArrayList<Duration>();
            ArrayList<ProfileSegment> segments = new ArrayList<ProfileSegment>();
            Duration endingTime = new Duration();
            double startingDistance = 0.0;

            {
                SurfaceSegment entry = m_segment.getEntryTurnSegment();
                if (entry != null)
                {
                    ProfileSegment segment = new ConstantHeightSegment(entry, m_surfaceSpeedBeforeLanding, this.getInitialHeight(), m_ellipsoidHeightReference);
                    endingTime = segment.getTotalTime();
                    startingDistance = entry.getSurfaceDistance();
                    durations.add(endingTime);
                    segments.add(segment);
                }
            }

            {
                // The line length minus the roll gives the distance flown while descending.
                final double approachDistance = m_landing.getSurfaceDistance() - m_rollDistance;
                final double rollDistance = m_rollDistance;
                final double exitDistance = startingDistance + approachDistance + rollDistance;
                // Without an exit turn a zero length segment at the final point stands in, so the
                // profile always ends with a final level piece.
                final SurfaceSegment exitSegment = m_segment.getExitTurnSegment() != null ? new PartialSurfaceSegment(m_segment, exitDistance, m_segment.getSurfaceDistance()) : new DegenerateSurfaceSegment(m_segment.getSurfaceShape(), m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading());


                Duration approachTime = m_landingHeight.getTotalTime();
                // Each duration is the running end time of its segment, so every entry adds the
                // new segment's time to the ones before.
                durations.add(Duration.add(endingTime, approachTime));
                segments.add(m_landingHeight);

                // The roll covers the part of the composite path from the end of the descent to
                // the end of the roll, slowing from the approach speed to the final speed.
                ProfileSegment segment = new ConstantHeightSegment(new PartialSurfaceSegment(m_segment, startingDistance + approachDistance, startingDistance + approachDistance + rollDistance), m_speedAfterLanding, m_finalSpeed, m_finalHeightAboveGround, m_terrain);
                Duration rollTime = segment.getTotalTime();
                durations.add(Duration.add(Duration.add(endingTime, approachTime), rollTime));
                segments.add(segment);

                segment = new ConstantHeightSegment(exitSegment, m_finalSpeed, m_finalHeightAboveGround, m_terrain);
                durations.add(Duration.add(Duration.add(Duration.add(endingTime, approachTime), rollTime), segment.getTotalTime()));
                segments.add(segment);
            }

            return new CompositeProfileSegment(durations, segments);
        }

        /**
        * Gets or sets the desired initial height of the procedure. If SupportsHeightConfiguration is false, 
        * get should return 0 and set should have no effect.
        */
        @Override
        final public double getInitialHeight()
        {
            return m_initialHeight;
        }

        /**
         * Heights are fixed by the runway and glideslope, so setters are ignored.
         */
        @Override
        final public void setInitialHeight(double value)
        {
        }

        /**
        * Gets or sets the desired final height of the procedure. If SupportsHeightConfiguration is false, 
        * get should return 0 and set should have no effect.
        */
        @Override
        final public double getFinalHeight()
        {
            return m_finalHeight;
        }

        @Override
        final public void setFinalHeight(double value)
        {
        }

        /**
        * Gets or sets the surface that all heights are based off of. If SupportsHeightConfiguration is 
        * false, both get and set should have no effect.
        */
        @Override
        final public TerrainProvider getHeightReferenceSurface()
        {
            return m_ellipsoidHeightReference;
        }

        /**
        * Computes the altitude, height and speed values of two <see cref="ConfigurableProfile"/>s with a single
        * <see cref="ConfigurableSurfaceProcedure"/> between the two <see cref="ConfigurableProfile"/>s.
        * 
        * @param previousProfile The <see cref="ConfigurableProfile"/> that comes before the procedure
        * @param nextProfile The <see cref="ConfigurableProfile"/> that comes after to the procedure
        * @param progress The progress if available or null
        * 
        * @return An aggregate result of the height and speed configuration
        */
        @Override
        final public ProfileConfigurationResult configureProfiles(ConfigurableProfile previousProfile, ConfigurableProfile nextProfile, ITrackCalculationProgress progress)
        {

            HeightConfigurationResult heightResult = RouteConnectionUtilities.configureProfileHeights(
                previousProfile, this, nextProfile, m_segment);

            // Speeds are fixed by the procedure, so they are always reported as matching.
            SpeedConfigurationResult speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.DYNAMICS_MATCH);

            return new ProfileConfigurationResult(heightResult, speedResult);
        }

        /**
        * Gets whether it is possible to change initial height
        */
        @Override
        final public boolean getAllowModificationOfInitialHeight()
        {
            return m_allowModification;
        }

        /**
        * Gets whether it is possible to change final height
        */
        @Override
        final public boolean getAllowModificationOfFinalHeight()
        {
            return m_allowModification;
        }

        /**
        * Gets or sets the initial speed of the procedure. If AllowSpeedConfiguration is false, get should
        * return the fixed initial speed before configuration, and set should have no effect.
        */
        @Override
        final public ProfileSpeed getInitialSpeed()
        {
            return new ProfileSpeed(m_initialTotalSpeed, SpeedReference.TOTAL);
        }
        /**
        * Gets or sets the initial speed of the procedure. If AllowSpeedConfiguration is false, get should
        * return the fixed initial speed before configuration, and set should have no effect.
        */
        @Override
        final public void setInitialSpeed(ProfileSpeed value)
        {
        }

       /**
        * Gets or sets the final speed of the procedure. If AllowSpeedConfiguration is false, get should
        * return the fixed final speed before configuration, and set should have no effect.
        */
        @Override
        final public ProfileSpeed getFinalSpeed()
        {
            return new ProfileSpeed(m_finalTotalSpeed, SpeedReference.TOTAL);
        }
        /**
        * Gets or sets the final speed of the procedure. If AllowSpeedConfiguration is false, get should
        * return the fixed final speed before configuration, and set should have no effect.
        */
        @Override
        final public void setFinalSpeed(ProfileSpeed value)
        {
        }

       /**
        * Gets whether it is possible to change initial speed
        */
        @Override
        final public boolean getAllowModificationOfInitialSpeed()
        {
            return false;
        }

        /**
        *Gets whether it is possible to change final speed
        */
        @Override
        final public boolean getAllowModificationOfFinalSpeed()
        {
            return false;
        }

        /**
        * Gets or sets the initial height rate of the procedure. If AllowHeightRateConfiguration is false, 
        * get should return the fixed initial height rate before configuration, and set should have no
        * effect.
        */
        @Override
        final public double getInitialHeightRate()
        {
            // The height rate is found with a vertical rate of zero, treating the entry as level.
            return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(this.getInitialSpeed(), 0.0), 0.0);
        }

        /**
        * Gets or sets the initial height rate of the procedure. If AllowHeightRateConfiguration is false, 
        * get should return the fixed initial height rate before configuration, and set should have no
        * effect.
        */
        @Override
        final public void setInitialHeightRate(double value)
        {
        }

       /**
        * Gets or sets the final height rate of the procedure. If AllowHeightRateConfiguration is false, 
        * get should return the fixed final height rate before configuration, and set should have no effect.
        */
        @Override
        final public double getFinalHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(this.getFinalSpeed(), 0.0), 0.0);
        }

        /**
        * Gets or sets the final height rate of the procedure. If AllowHeightRateConfiguration is false, 
        * get should return the fixed final height rate before configuration, and set should have no effect.
        */
        @Override
        final public void setFinalHeightRate(double value)
        {
        }

       /**
        * Gets whether it is possible to change initial height rate
        */
        @Override
        final public boolean getAllowModificationOfInitialHeightRate()
        {
            return false;
        }

        /**
        * Gets whether it is possible to change final height rate
        */
        @Override
        final public boolean getAllowModificationOfFinalHeightRate()
        {
            return false;
        }

        /**
        * Gets the target initial height.
        */
        @Override
        final public double getTargetInitialHeight()
        {
            // Targets are stored over the ellipsoid and turned into heights relative to the runway
            // terrain at each end of the segment.
            return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_targetInitialHeight);
        }

        /**
        * Gets the target final height.
        */
        @Override
        final public double getTargetFinalHeight()
        {
            return RouteUtilities.convertHeightToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_targetFinalHeight);
        }

        /**
        * Gets the target initial speed.
        */
        @Override
        final public ProfileSpeed getTargetInitialSpeed()
        {
            return this.getInitialSpeed();
        }

        /**
        * Gets the target final speed.
        */
        @Override
        final public ProfileSpeed getTargetFinalSpeed()
        {
            return this.getFinalSpeed();
        }

        /**
        * Gets the target initial height rate.
        */
        @Override
        final public double getTargetInitialHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(getTargetInitialSpeed(), 0.0), 0.0);
        }

        /**
        * Gets the target final height rate.
        */
        @Override
        final public double getTargetFinalHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(getTargetFinalSpeed(), 0.0), 0.0);
        }

        /**
        * Freezes the initial conditions of this profile so that any configuration of neighboring
        * ConfigurableProfiles must alter the neighboring ConfigurableProfiles to match the frozen conditions.
        */
        @Override
        final public void freezeInitialConditions()
        {
        }

        /**
        * Freezes the final conditions of this profile so that any configuration of neighboring
        * ConfigurableProfiles must alter the neighboring ConfigurableProfiles to match the frozen conditions.
        */
        @Override
        final public void freezeFinalConditions()
        {
        }

        /**
         * Never changed, so height changes are always refused.
         */
        private boolean m_allowModification = false;
    }

    //#endregion
}
