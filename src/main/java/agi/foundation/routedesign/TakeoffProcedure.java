package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.compatibility.Enumeration;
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
import agi.foundation.routedesign.internal.CompositeCurveSegment;
import agi.foundation.routedesign.internal.ConstantSpeedDynamics;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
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
import javax.annotation.Nullable;

/**
 * Represents a takeoff procedure, allowing for takeoff of an aircraft from an airport and climbing
 * to a desired altitude before maneuvering towards other procedures.
 */
public class TakeoffProcedure extends RouteProcedure
{
    /**
     * Describes the configuration result of the takeoff procedure.
     */
    public static enum ConfigurationData implements Enumeration
    {
        /**
         * Configuration was successful.
         */
        SUCCESSFUL(0),

        /**
         * Configuration information unknown.
         */
        UNKNOWN(1),

        /**
         * Warning that this is the last procedure of the route.
         */
        WARNING_LAST_PROCEDURE(2),

        /**
         * Point is inside turning radius.
         */
        POINT_INSIDE_TURNING_RADIUS(3);

        private ConfigurationData(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Gets the enumeration literal that corresponds to the specified value.
         */
        @Nonnull
        public static ConfigurationData getFromValue(int value)
        {
                // Values here must match those passed to each literal's constructor; any other
                // value throws IllegalArgumentException.
                switch (value)
                {
                    case 0:
                        return SUCCESSFUL;
                    case 1:
                        return UNKNOWN;
                    case 2:
                        return WARNING_LAST_PROCEDURE;
                    case 3:
                        return POINT_INSIDE_TURNING_RADIUS;
                    default:
                        throw new java.lang.IllegalArgumentException("Undefined enum value.");
                }
        }

        /**
         * Gets the default enumeration literal.
         */
        @Nonnull
        public static ConfigurationData getDefault()
        {
            return SUCCESSFUL;
        }

        private final int value;
    }

    /**
     * Initializes a new instance of the TakeoffProcedure class.
     */
    public TakeoffProcedure()
    {
        // The default procedure always sits on the Earth ellipsoid with no terrain, at a runway
        // start of the default Cartographic.
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        m_terrain = new EllipsoidTerrainProvider(earth.getShape(),
            earth.getFixedFrame());
        // Standard gravity, used for both pitch-up and push-over acceleration.
        double gAcc = 9.80665;
        // In setup's order: heading 0, roll 1000 m, climb 15 degrees (about 0.2618 rad), pitch-up
        // and push-over of 1 g, initial height 0, final height 15 m, initial speed 0, takeoff
        // speed 25 m/s, turning radius 100 m.
        setup(m_terrain, new Cartographic(), 0.0, 1000.0, (15.0 * Math.PI) / 180.0,
            gAcc, gAcc, 0.0, 15.0, 0.0, 25.0, 100.0);
    }

    /**
     * Initializes a new instance of the TakeoffProcedure class.
     *
     * @param terrain The reference terrain for the procedure.
     * @param runwayStartLongitudeInRadians The longitude (in radians) of the point on the ground denoting the beginning of the runway.
     * @param runwayStartLatitudeInRadians The latitude (in radians) of the point on the ground denoting the beginning of the runway.
     * @param initialHeightAboveRunwayStartInMeters The initial height above the runway start of the aircraft prior to roll.
     * @param finalHeightAboveRunwayInMeters The height above the runway of the aircraft upon completion of the procedure.
     * @param headingInRadians The heading along the runway of the aircraft.
     * @param rollDistanceInMeters The distance along the runway for which the aircraft's center of gravity will be within the runway.
     * @param climbAngleInRadians The angle along the surface path (in radians) at which the aircraft will climb during procedure.
     * @param pitchUpAccelerationInMetersPerSecondSquared The acceleration (in meters per second squared) upon pitch-up.
     * @param pushOverAccelerationInMetersPerSecondSquared The acceleration (in meters per second squared) upon pitch over.
     * @param initialSpeedInMetersPerSecond The starting speed (in meters per second).
     * @param takeoffSpeedInMetersPerSecond The speed (in meters per second) after takeoff from the runway.
     * @param turningRadiusInMeters The turning radius of the aircraft for the takeoff portion of the procedure.
     */
    public TakeoffProcedure(
        TerrainProvider terrain,
        double runwayStartLongitudeInRadians,
        double runwayStartLatitudeInRadians,
        double initialHeightAboveRunwayStartInMeters,
        double finalHeightAboveRunwayInMeters,
        double headingInRadians,
        double rollDistanceInMeters,
        double climbAngleInRadians,
        double pitchUpAccelerationInMetersPerSecondSquared,
        double pushOverAccelerationInMetersPerSecondSquared,
        double initialSpeedInMetersPerSecond,
        double takeoffSpeedInMetersPerSecond,
        double turningRadiusInMeters)
    {
        // The runway start is always placed at zero height; a starting height is carried only by
        // the initial height parameter.
        Cartographic runwayStart = new Cartographic(
            runwayStartLongitudeInRadians, runwayStartLatitudeInRadians, 0.0);
        setup(terrain, runwayStart, headingInRadians, rollDistanceInMeters, climbAngleInRadians,
            pitchUpAccelerationInMetersPerSecondSquared, pushOverAccelerationInMetersPerSecondSquared,
            initialHeightAboveRunwayStartInMeters, finalHeightAboveRunwayInMeters,
            initialSpeedInMetersPerSecond, takeoffSpeedInMetersPerSecond, turningRadiusInMeters);
    }

    /**
     * Initializes a new instance of the TakeoffProcedure class.
     *
     * @param initialHeightAboveRunwayStartInMeters The initial height above the runway start of the aircraft prior to roll.
     * @param finalHeightAboveRunwayInMeters The height above the runway of the aircraft upon completion of the procedure.
     * @param runwayStart The point on the ground denoting the beginning of the runway.
     * @param headingInRadians The heading along the runway of the aircraft.
     * @param rollDistanceInMeters The distance along the runway for which the aircraft's center of gravity will be within the runway.
     * @param profileDynamics Takeoff dynamics of the aircraft (specifically, climb rate, rate of pitch up and push over).
     * @param initialSpeedInMetersPerSecond Initial speed (in meters per second).
     * @param takeoffSpeedInMetersPerSecond Takeoff speed (in meters per second).
     * @param turningRadiusInMeters The turning radius of the aircraft for the takeoff portion of the procedure.
     */
    public TakeoffProcedure(
        @Nonnull Cartographic runwayStart,
        double headingInRadians,
        double rollDistanceInMeters,
        ProfileDynamics profileDynamics,
        double initialHeightAboveRunwayStartInMeters,
        double finalHeightAboveRunwayInMeters,
        double initialSpeedInMetersPerSecond,
        double takeoffSpeedInMetersPerSecond,
        double turningRadiusInMeters)
    {
        // Uses the Earth's mean sea level as the runway reference surface when the context
        // provides one, otherwise the bare ellipsoid.
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        TerrainProvider terrain = earth.getMeanSeaLevel();
        m_terrain = terrain != null ? terrain : new EllipsoidTerrainProvider(
            earth.getShape(), earth.getFixedFrame());

        // Guards the arcsine below: ascent speed divided by takeoff speed must not exceed 1. If
        // both are zero the ratio is NaN and the check does not catch it.
        if (takeoffSpeedInMetersPerSecond < profileDynamics.getAscentSpeed())
        {
            throw new java.lang.IllegalStateException(
                Localization.getTakeoffInconsistentSpeed());
        }

        // Climb angle from ascent and takeoff speed, for example an ascent of 10 m/s at a takeoff
        // speed of 20 m/s gives asin(0.5), about 30 degrees (0.5236 rad).
        double climbAngle = Math.asin(profileDynamics.getAscentSpeed() / takeoffSpeedInMetersPerSecond);
        double pitchUpAccelerationInMetersPerSecondSquared = profileDynamics.getPitchUpAcceleration();
        double pushOverAccelerationInMetersPerSecondSquared = profileDynamics.getPushOverAcceleration();
        setup(m_terrain, runwayStart, headingInRadians, rollDistanceInMeters, climbAngle,
            pitchUpAccelerationInMetersPerSecondSquared, pushOverAccelerationInMetersPerSecondSquared,
            initialHeightAboveRunwayStartInMeters, finalHeightAboveRunwayInMeters, initialSpeedInMetersPerSecond,
            takeoffSpeedInMetersPerSecond, turningRadiusInMeters);
    }

    /**
     * Initializes a new instance of the TakeoffProcedure class.
     *
     * @param runwayStart The point on the ground denoting the beginning of the runway.
     * @param headingInRadians The heading along the runway of the aircraft.
     * @param rollDistanceInMeters The distance along the runway for which the aircraft's center of gravity will be within the runway.
     * @param climbAngleInRadians The angle along the surface path (in radians) at which the aircraft will climb during procedure.
     * @param pitchUpAccelerationInMetersPerSecondSquared The acceleration (in meters per second squared) upon pitch-up.
     * @param pushOverAccelerationInMetersPerSecondSquared The acceleration (in meters per second squared) upon pitch over.
     * @param initialHeightAboveRunwayStartInMeters The initial height above the runway start of the aircraft prior to roll.
     * @param finalHeightAboveRunwayInMeters The height above the runway of the aircraft upon completion of the procedure.
     * @param initialSpeedInMetersPerSecond Initial speed (in meters per second).
     * @param takeoffSpeedInMetersPerSecond The takeoff speed (in meters per second).
     * @param turningRadiusInMeters The turning radius of the aircraft for the takeoff portion of the procedure.
     */
    public TakeoffProcedure(
        @Nonnull Cartographic runwayStart,
        double headingInRadians,
        double rollDistanceInMeters,
        double climbAngleInRadians,
        double pitchUpAccelerationInMetersPerSecondSquared,
        double pushOverAccelerationInMetersPerSecondSquared,
        double initialHeightAboveRunwayStartInMeters,
        double finalHeightAboveRunwayInMeters,
        double initialSpeedInMetersPerSecond,
        double takeoffSpeedInMetersPerSecond,
        double turningRadiusInMeters)
    {
        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        TerrainProvider terrain = earth.getMeanSeaLevel();
        m_terrain = terrain != null ? terrain : new EllipsoidTerrainProvider(
            earth.getShape(), earth.getFixedFrame());
        setup(m_terrain, runwayStart, headingInRadians, rollDistanceInMeters, climbAngleInRadians,
            pitchUpAccelerationInMetersPerSecondSquared, pushOverAccelerationInMetersPerSecondSquared,
            initialHeightAboveRunwayStartInMeters, finalHeightAboveRunwayInMeters, initialSpeedInMetersPerSecond,
            takeoffSpeedInMetersPerSecond, turningRadiusInMeters);
    }

    /**
     * Shared by every constructor; the fields are stored in the same order as the parameters, and
     * the terrain is assigned last through the setter, so it goes through throwIfFrozen like any
     * later change.
     */
    private final void setup(
        TerrainProvider terrain,
        @Nonnull Cartographic runwayStart,
        double headingInRadians,
        double rollDistanceInMeters,
        double climbAngleInRadians,
        double pitchUpAccelerationInMetersPerSecondSquared,
        double pushOverAccelerationInMetersPerSecondSquared,
        double initialHeightAboveRunwayStartInMeters,
        double finalHeightAboveRunwayInMeters,
        double initialSpeedInMetersPerSecond,
        double takeoffSpeedInMetersPerSecond,
        double turningRadiusInMeters)
    {
        m_runwayStart = runwayStart;
        m_heading = headingInRadians;
        m_rollDistance = rollDistanceInMeters;
        m_climbAngle = climbAngleInRadians;
        // Vertical speed is the takeoff speed scaled by the tangent of the climb angle;
        // getSurfacePath later replaces it with the sine form before the surface path is built.
        double ascentSpeed = takeoffSpeedInMetersPerSecond * Math.tan(climbAngleInRadians);
        double acceleration = 0.5 * (takeoffSpeedInMetersPerSecond * takeoffSpeedInMetersPerSecond -
            initialSpeedInMetersPerSecond * initialSpeedInMetersPerSecond) / rollDistanceInMeters;
        // The same ascent speed serves as both climb and descent rate, and the same roll
        // acceleration is used for both speed changes, so the dynamics are symmetric.
        setDynamics(new ProfileDynamics(ascentSpeed, pitchUpAccelerationInMetersPerSecondSquared, ascentSpeed,
            pushOverAccelerationInMetersPerSecondSquared, acceleration, acceleration));
        m_startSpeed = initialSpeedInMetersPerSecond;
        m_takeoffSpeed = takeoffSpeedInMetersPerSecond;
        m_turningRadius = turningRadiusInMeters;
        // The turning radius before takeoff is not a constructor parameter; it always starts at 1
        // meter and can only be changed through setTurningRadiusBeforeTakeoff.
        m_initialTurningRadius = 1.0;
        m_finalHeightAboveRunway = finalHeightAboveRunwayInMeters;
        m_initialHeightAboveRunway = initialHeightAboveRunwayStartInMeters;
        setRunwayReferenceSurface(terrain);
    }

    /**
     * Terrain and dynamics are remapped through the copy context so a deep copy refers to copied
     * instances; the runway start object is assigned directly.
     */
    protected TakeoffProcedure(@Nonnull TakeoffProcedure procedure, @Nonnull CopyContext context)
    {
        super(procedure, context);
        this.m_climbAngle = procedure.m_climbAngle;
        this.m_finalHeightAboveRunway = procedure.m_finalHeightAboveRunway;
        this.m_heading = procedure.m_heading;
        this.m_initialHeightAboveRunway = procedure.m_initialHeightAboveRunway;
        this.m_initialTurningRadius = procedure.m_initialTurningRadius;
        this.m_rollDistance = procedure.m_rollDistance;
        this.m_runwayStart = procedure.m_runwayStart;
        this.m_startSpeed = procedure.m_startSpeed;
        this.m_takeoffSpeed = procedure.m_takeoffSpeed;
        this.m_terrain = context.updateReference(procedure.m_terrain);
        this.m_turningRadius = procedure.m_turningRadius;
        this.m_dynamics = context.updateReference(procedure.m_dynamics);
    }

    public Object clone(CopyContext context)
    {
        return new TakeoffProcedure(this, context);
    }

    /**
     * Every field compared here must also appear in computeCurrentDefinitionHashCode, or equal
     * definitions could hash differently.
     */
    @Override
    protected final boolean checkForSameDefinition(RouteProcedure obj)
    {
        TakeoffProcedure paramDirect = obj instanceof TakeoffProcedure ? (TakeoffProcedure)obj : null;
        return (paramDirect != null) &&
            areSameDefinition(this.m_terrain, paramDirect.m_terrain) &&
            areSameDefinition(this.m_dynamics, paramDirect.m_dynamics) &&
            areSameDefinition(this.m_climbAngle, paramDirect.m_climbAngle) &&
            areSameDefinition(this.m_finalHeightAboveRunway, paramDirect.m_finalHeightAboveRunway) &&
            areSameDefinition(this.m_heading, paramDirect.m_heading) &&
            areSameDefinition(this.m_initialHeightAboveRunway, paramDirect.m_initialHeightAboveRunway) &&
            areSameDefinition(this.m_initialTurningRadius, paramDirect.m_initialTurningRadius) &&
            areSameDefinition(this.m_rollDistance, paramDirect.m_rollDistance) &&
            areSameDefinition(this.m_runwayStart, paramDirect.m_runwayStart) &&
            areSameDefinition(this.m_startSpeed, paramDirect.m_startSpeed) &&
            areSameDefinition(this.m_takeoffSpeed, paramDirect.m_takeoffSpeed) &&
            areSameDefinition(this.m_turningRadius, paramDirect.m_turningRadius) && checkForSameDefinition(paramDirect);
    }

    /**
     * Determines whether this instance of TakeoffProcedure is exactly the same definition of passed in object.
     */
    protected boolean checkForSameDefinition(TakeoffProcedure other)
    {
        // Requires the exact class, so a subclass that adds state must override this check to be
        // considered equal to anything.
        return (other != null) && (other.getClass() == TakeoffProcedure.class);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The leading constant seeds the hash for this type; the field list mirrors
        // checkForSameDefinition.
        return HashCode.combine(new int[] {
            1236417232,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(this.m_terrain),
            DefinitionalObject.getDefinitionHashCode(this.m_dynamics),
            getDefinitionHashCode(this.m_climbAngle),
            getDefinitionHashCode(this.m_finalHeightAboveRunway),
            getDefinitionHashCode(this.m_heading),
            getDefinitionHashCode(this.m_initialHeightAboveRunway),
            getDefinitionHashCode(this.m_initialTurningRadius),
            getDefinitionHashCode(this.m_rollDistance),
            DefinitionalObject.getDefinitionHashCode(this.m_runwayStart),
            getDefinitionHashCode(this.m_startSpeed),
            getDefinitionHashCode(this.m_takeoffSpeed),
            getDefinitionHashCode(this.m_turningRadius)});
    }

    /**
     * Gets the reference surface.
     */
    public final TerrainProvider getRunwayReferenceSurface()
    {
        return m_terrain;
    }

    /**
     * Sets the reference surface.
     *
     * @param value The value to set the property to.
     */
    public final void setRunwayReferenceSurface(TerrainProvider value)
    {
        throwIfFrozen();
        m_terrain = value;
    }

    /**
     * Gets the position of start of runway.
     */
    @Nonnull
    public final Cartographic getRunwayStartPosition()
    {
        return m_runwayStart;
    }

    /**
     * Sets the position of start of runway.
     *
     * @param value The value to set the property to.
     */
    public final void setRunwayStartPosition(@Nonnull Cartographic value)
    {
        throwIfFrozen();
        m_runwayStart = value;
    }

    /**
     * Gets the heading of the runway.
     */
    public final double getRunwayHeading()
    {
        return m_heading;
    }

    /**
     * Sets the heading of the runway.
     *
     * @param value The value to set the property to.
     */
    public final void setRunwayHeading(double value)
    {
        throwIfFrozen();
        m_heading = value;
    }

    /**
     * Gets the climb angle of takeoff.
     */
    public final double getClimbAngle()
    {
        return m_climbAngle;
    }

    /**
     * Sets the climb angle of takeoff.
     *
     * @param value The value to set the property to.
     */
    public final void setClimbAngle(double value)
    {
        throwIfFrozen();
        m_climbAngle = value;
    }

    /**
     * Gets the distance along the runway for which the aircraft's center of gravity will be within the runway.
     */
    public final double getRollDistance()
    {
        return m_rollDistance;
    }

    /**
     * Sets the distance along the runway for which the aircraft's center of gravity will be within the runway.
     *
     * @param value The value to set the property to.
     */
    public final void setRollDistance(double value)
    {
        throwIfFrozen();
        m_rollDistance = value;
    }

    /**
     * Gets the initial height above runway start.
     */
    public final double getInitialHeightAboveRunway()
    {
        return m_initialHeightAboveRunway;
    }

    /**
     * Sets the initial height above runway start.
     *
     * @param value The value to set the property to.
     */
    public final void setInitialHeightAboveRunway(double value)
    {
        throwIfFrozen();
        m_initialHeightAboveRunway = value;
    }

    /**
     * Gets the height above runway start where takeoff terminates and transition to next segment.
     */
    public final double getFinalHeightAboveRunway()
    {
        return m_finalHeightAboveRunway;
    }

    /**
     * Sets the height above runway start where takeoff terminates and transition to next segment.
     *
     * @param value The value to set the property to.
     */
    public final void setFinalHeightAboveRunway(double value)
    {
        throwIfFrozen();
        m_finalHeightAboveRunway = value;
    }

    /**
     * Gets the initial speed upon takeoff.
     */
    public final double getInitialSpeed()
    {
        return m_startSpeed;
    }

    /**
     * Sets the initial speed upon takeoff.
     *
     * @param value The value to set the property to.
     */
    public final void setInitialSpeed(double value)
    {
        throwIfFrozen();
        m_startSpeed = value;
    }

    /**
     * Gets the speed upon completion of takeoff.
     */
    public final double getTakeoffSpeed()
    {
        return m_takeoffSpeed;
    }

    /**
     * Sets the speed upon completion of takeoff.
     *
     * @param value The value to set the property to.
     */
    public final void setTakeoffSpeed(double value)
    {
        throwIfFrozen();
        m_takeoffSpeed = value;
    }

    /**
     * Gets the turning radius after takeoff.
     */
    public final double getTurningRadiusAfterTakeoff()
    {
        return m_turningRadius;
    }

    /**
     * Sets the turning radius after takeoff.
     *
     * @param value The value to set the property to.
     */
    public final void setTurningRadiusAfterTakeoff(double value)
    {
        throwIfFrozen();
        m_turningRadius = value;
    }

    /**
     * Gets the turning radius before takeoff.
     */
    public final double getTurningRadiusBeforeTakeoff()
    {
        return m_initialTurningRadius;
    }

    /**
     * Sets the turning radius before takeoff.
     *
     * @param value The value to set the property to.
     */
    public final void setTurningRadiusBeforeTakeoff(double value)
    {
        throwIfFrozen();
        m_initialTurningRadius = value;
    }

    @Override
    public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // Dynamics must be set before a surface path is produced, because the ascent and descent
        // speeds are written into it below.
        PropertyInvalidException.validateNonNull(getDynamics(), "Dynamics");

        // Falls back to the Earth ellipsoid when no reference surface was set, and stores it so
        // later profile creation sees the same surface.
        if (m_terrain == null)
        {
            EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
            m_terrain = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
        }

        PropertyInvalidException.validateNonNegative(getInitialSpeed(), "InitialSpeed");
        // Overwrites the ascent speed on the shared dynamics object, for example 25 m/s at 15
        // degrees gives 25 * sin(0.2618), about 6.47 m/s. Descent is forced to the same value.
        getDynamics().setAscentSpeed(m_takeoffSpeed * Math.sin(m_climbAngle));
        getDynamics().setDescentSpeed(getDynamics().getAscentSpeed());
        // The start height passed on is the runway start height plus the initial height above it.
        return new ConfigurableTakeoffProcedure(m_terrain, m_runwayStart, m_runwayStart.getHeight() + m_initialHeightAboveRunway,
            m_heading, m_rollDistance, m_climbAngle, m_finalHeightAboveRunway,
            m_takeoffSpeed, m_turningRadius, m_initialTurningRadius, getDynamics());
    }

    @Override
    public ConfigurableProfile createConfigurableProfile(
        SurfaceSegment segment)
    {
        // Only a composite curve built by this procedure's surface path is accepted; any other
        // segment type is rejected with an IllegalStateException.
        CompositeCurveSegment compCurveSegment = segment instanceof CompositeCurveSegment ?
            (CompositeCurveSegment)segment : null;
        if (compCurveSegment == null)
        {
            throw new java.lang.IllegalStateException(
                Localization.getSurfaceSegmentInvalid());
        }

        return new ConfigurableTakeoffProfile(compCurveSegment, m_terrain, m_runwayStart, m_heading, m_rollDistance,
            m_climbAngle, m_runwayStart.getHeight() + m_initialHeightAboveRunway, m_finalHeightAboveRunway,
            m_startSpeed, m_takeoffSpeed, m_turningRadius, getDynamics());
    }

    /**
     * Gets the dynamics that the aircraft performs during each aspect of the takeoff procedure.
     */
    public final ProfileDynamics getDynamics()
    {
        return m_dynamics;
    }

    /**
     * Sets the dynamics that the aircraft performs during each aspect of the takeoff procedure.
     *
     * @param value The value to set the property to.
     */
    public final void setDynamics(ProfileDynamics value)
    {
        throwIfFrozen();
        m_dynamics = value;
    }

    /**
     * Surface geometry of the takeoff: a single rhumb line from the runway start along the
     * heading, covering the roll plus the horizontal climb distance, with optional turns at either
     * end.
     */
    private static class ConfigurableTakeoffProcedure extends ConfigurableSurfaceProcedure
        implements
        IExitArcSurfaceProcedure,
        IEntryArcSurfaceProcedure
    {
        public ConfigurableTakeoffProcedure(
            TerrainProvider terrain,
            @Nonnull Cartographic runwayStart,
            double startHeight,
            double heading,
            double rollDistance,
            double climbAngle,
            double finalHeightAboveRunway,
            double takeoffSpeed,
            double turningRadius,
            double initialTurningRadius,
            ProfileDynamics dynamics)
        {
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);
            m_runwayStart = runwayStart;
            m_heading = heading;
            m_rollDistance = rollDistance;
            // The point of liftoff lies the roll distance along the runway heading from the runway
            // start.
            m_takeoffPoint = new EllipsoidRhumbLine(terrain.getShape(), m_runwayStart, m_heading, m_rollDistance).getFinalPoint();
            // Both the start and final heights of the climb are offset by the surface height at
            // the liftoff point, so the climb distance is measured against that point.
            double takeoffHeightAboveShape = terrain.getHeightRelativeToShape(m_takeoffPoint.getLongitude(), m_takeoffPoint.getLatitude());
            StandardTransitionProfileSegment transition = StandardTransitionProfileSegment.getSegmentAtAngle(
                startHeight + takeoffHeightAboveShape, finalHeightAboveRunway + takeoffHeightAboveShape, 0.0, 0.0,
                climbAngle, takeoffSpeed, takeoffSpeed, terrain, dynamics);
            // A null transition means the climb cannot be flown with the given angle, speed and
            // dynamics.
            if (transition == null)
            {
                throw new java.lang.IllegalStateException(
                    Localization.getTakeoffInvalid());
            }

            double takeoffDistance = transition.getTotalDistance();
            // Total ground track is roll distance plus the climb's horizontal distance; for
            // example a 1000 m roll and a 500 m climb give a 1500 m line.
            m_takeoff = new EllipsoidRhumbLine(terrain.getShape(), m_runwayStart, heading, rollDistance + takeoffDistance);
            m_turningRadius = turningRadius;
            m_initialTurningRadius = initialTurningRadius;
        }

        public final SurfaceArc[] getPossibleEntryArcs()
        {
            // Entry turns are built at the runway start with the radius before takeoff, so their
            // radius is independent of the airborne turning radius.
            return TurnProcedureUtilities.setupTurns(m_takeoff.getEllipsoid(), m_runwayStart, m_initialTurningRadius, m_takeoff.getHeading());
        }

        public final SurfaceArc getEntryArc()
        {
            return m_entryTurn;
        }

        public final void setEntryArc(SurfaceArc value)
        {
            m_entryTurn = value;
        }

        public final SurfaceArc[] getPossibleExitArcs()
        {
            Cartographic end = m_takeoff.getFinalPoint();
            // Exit turns are built at the end of the climb with the radius after takeoff.
            return TurnProcedureUtilities.setupTurns(m_takeoff.getEllipsoid(), end, m_turningRadius, m_takeoff.getHeading());
        }

        public final SurfaceArc getExitArc()
        {
            return m_exitTurn;
        }

        public final void setExitArc(SurfaceArc value)
        {
            m_exitTurn = value;
        }

        @Nonnull
        public Cartographic getAnchorPoint()
        {
            // The anchor is the end of the climb, not the runway start.
            return m_takeoff.getFinalPoint();
        }

        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> configurableConnections, int previousConnectionIndex)
        {
            // A negative index means there is no previous connection; the entry turn is cleared
            // and the result still reports success.
            if (previousConnectionIndex >= 0)
            {
                ConfigurableConnection connection = configurableConnections.get(previousConnectionIndex);
                // The previous connection is made to stop at the runway start before it targets
                // this procedure's entry arc.
                connection.setStop(m_runwayStart);
                return connection.targetConnectionToArc((IEntryArcSurfaceProcedure)this);
            }
            else
            {
                m_entryTurn = null;
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED, ConfigurationData.SUCCESSFUL);
            }
        }

        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> configurableConnections, int nextConnectionIndex)
        {
            // An index past the end of the list means this is the last procedure, which is
            // reported as a warning rather than a failure.
            ConfigurableConnection connection = nextConnectionIndex < configurableConnections.size() ?
                configurableConnections.get(nextConnectionIndex) : null;
            if (connection != null)
            {
                connection.targetConnectionToArc((IExitArcSurfaceProcedure)this);
                if (connection.getIsValid())
                {
                    return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY, ConfigurationData.SUCCESSFUL);
                }
                else
                {
                    // An invalid connection after targeting the exit arc is reported as the next
                    // point lying inside the turning radius.
                    return new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, ConfigurationData.POINT_INSIDE_TURNING_RADIUS);
                }
            }
            else
            {
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED, ConfigurationData.WARNING_LAST_PROCEDURE);
            }
        }

        /**
         * Gets the surface path segment corresponding to this configured procedure.
         */
        public SurfaceSegment getSurfaceSegment()
        {
            // The straight takeoff line is always present; entry and exit turns are added only
            // when set, always in the order entry, line, exit.
            SurfaceCurveSegment segment = new SurfaceCurveSegment(m_takeoff);
            if (m_entryTurn != null)
            {
                if (m_exitTurn != null)
                {
                    return new CompositeCurveSegment(m_entryTurn, segment, m_exitTurn);
                }
                else
                {
                    return new CompositeCurveSegment(m_entryTurn, segment);
                }
            }
            else
            {
                if (m_exitTurn != null)
                {
                    return new CompositeCurveSegment(segment, m_exitTurn);
                }
                else
                {
                    return new CompositeCurveSegment(segment);
                }
            }
        }

        @Nonnull
        private Cartographic m_runwayStart = new Cartographic();
        private EllipsoidRhumbLine m_takeoff;
        private double m_heading;
        private double m_rollDistance;
        private double m_turningRadius;
        private double m_initialTurningRadius;
        private SurfaceArc m_entryTurn;
        private SurfaceArc m_exitTurn;
        @Nonnull
        private Cartographic m_takeoffPoint = new Cartographic();
    }

    /**
     * Vertical and speed profile for the takeoff: an optional level entry turn, the ground roll,
     * the climb transition and an optional level exit turn.
     */
    private static class ConfigurableTakeoffProfile extends ConfigurableProfile
    {
        public ConfigurableTakeoffProfile(
            CompositeCurveSegment segment,
            TerrainProvider terrain,
            @Nonnull Cartographic runwayStart,
            double heading,
            double rollDistance,
            double climbAngle,
            double initialHeightAboveRunway,
            double finalHeightAboveRunway,
            double startSpeed,
            double takeoffSpeed,
            double turningRadius,
            ProfileDynamics dynamics)
        {
            // The profile cannot be built without a surface to measure heights and distances
            // against.
            if (terrain == null)
            {
                throw new java.lang.IllegalStateException(
                    Localization.getTerrainNotAvailable());
            }

            m_segment = segment;
            m_runwayStart = runwayStart;
            m_heading = heading;
            m_rollDistance = rollDistance;
            m_initialHeightAboveGround = initialHeightAboveRunway;
            EllipsoidRhumbLine line = new EllipsoidRhumbLine(terrain.getShape(), m_runwayStart, m_heading, rollDistance);
            Cartographic takeoffPoint = line.getFinalPoint();
            terrain.getHeightRelativeToShape(takeoffPoint.getLongitude(), takeoffPoint.getLatitude());
            // Heights in this profile are kept relative to the bare ellipsoid of the terrain's
            // shape, so the climb is computed independently of the terrain.
            EllipsoidTerrainProvider heightReference =
                new EllipsoidTerrainProvider(terrain.getShape(), terrain.getShapeFixedFrame());
            // The initial height is converted at the runway start, the final height at the liftoff
            // point, because the surface height may differ between the two.
            double initialHeightAboveEllipsoid = RouteUtilities.convertHeightToReference(terrain, heightReference, runwayStart, initialHeightAboveRunway);
            double finalHeightAboveEllipsoid = RouteUtilities.convertHeightToReference(terrain, heightReference, takeoffPoint, finalHeightAboveRunway);
            StandardTransitionProfileSegment transition = StandardTransitionProfileSegment.getSegmentAtAngle(
                initialHeightAboveEllipsoid, finalHeightAboveEllipsoid, 0.0, 0.0, climbAngle,
                takeoffSpeed, takeoffSpeed, heightReference, dynamics);
            if (transition == null)
            {
                throw new java.lang.IllegalStateException(
                    Localization.getTakeoffInvalid());
            }

            transition.getIntermediateVerticalRate();
            double takeoffDistance = transition.getTotalDistance();
            m_height = transition;
            m_startSpeed = startSpeed;
            m_takeoffSpeedBefore = takeoffSpeed;
            m_levelSurfaceSpeed = takeoffSpeed;
            // Rebuilt with the climb distance computed against the ellipsoid reference, so it can
            // differ from the line held by the surface procedure.
            m_takeoff = new EllipsoidRhumbLine(terrain.getShape(), m_runwayStart, heading, rollDistance + takeoffDistance);
            m_takeoffPoint = m_takeoff.interpolateUsingSurfaceDistance(m_rollDistance);
            m_initialHeight = initialHeightAboveEllipsoid;
            m_finalHeight = finalHeightAboveEllipsoid;
            m_terrain = terrain;
            m_ellipsoidHeightReference = heightReference;
            // Target heights keep the heights at construction; setInitialHeight and setFinalHeight
            // change only the current heights.
            m_targetInitialHeight = m_initialHeight;
            m_targetFinalHeight = m_finalHeight;
        }

        /**
         * Each entry in durations is the cumulative end time of the matching segment, so the lists
         * stay the same length and in order.
         */
        public ProfileSegment getProfileSegment()
        {
            List<Duration> durations = new ArrayList<Duration>();
            List<ProfileSegment> segments = new ArrayList<ProfileSegment>();

            Duration totalTime = Duration.fromSeconds(0.0);

            double rollStartOffset = 0;

            SurfaceSegment entryTurn = m_segment.getEntryTurnSegment();
            if (entryTurn != null)
            {
                // The entry turn is flown level at the climb's starting height and at the start
                // speed; that height is above the ellipsoid, like the climb's.
                ProfileSegment newSegment = new ConstantHeightSegment(entryTurn, m_startSpeed, m_height.getHeight(Duration.getZero()), m_ellipsoidHeightReference);
                totalTime = Duration.add(totalTime, newSegment.getTotalTime());
                // The roll starts where the entry turn ends, so the partial segment is offset by
                // the entry turn's length; with no entry turn the offset is 0.
                rollStartOffset = entryTurn.getSurfaceDistance();

                durations.add(totalTime);
                segments.add(newSegment);
            }

            // For example a 300 m entry turn and a 1000 m roll give a roll covering 300 m to 1300
            // m along the composite curve.
            PartialSurfaceSegment rollCurve = new PartialSurfaceSegment(m_segment, rollStartOffset, rollStartOffset + m_rollDistance);
            // The roll accelerates from the start speed to the takeoff speed at the initial height
            // above ground.
            ProfileSegment takeoffRollSegment = new ConstantHeightSegment(rollCurve, m_startSpeed, m_takeoffSpeedBefore, m_initialHeightAboveGround, m_terrain);
            durations.add(Duration.add(totalTime, takeoffRollSegment.getTotalTime()));
            segments.add(takeoffRollSegment);

            ProfileSegment takeoffSegment = m_height;
            durations.add(Duration.add(Duration.add(totalTime, takeoffRollSegment.getTotalTime()), takeoffSegment.getTotalTime()));
            segments.add(takeoffSegment);

            SurfaceSegment exitTurn = m_segment.getExitTurnSegment();
            if (exitTurn != null)
            {
                // The exit turn is flown level at the final height at the takeoff speed; it uses
                // the bare ellipsoid because the final height is an ellipsoid height.
                ProfileSegment newSegment2 = new ConstantHeightSegment(exitTurn,
                    new ConstantSpeedDynamics(m_levelSurfaceSpeed, exitTurn.getSurfaceDistance()), m_finalHeight,
                    new EllipsoidTerrainProvider(m_terrain.getShape(), m_terrain.getShapeFixedFrame()));
                durations.add(Duration.add(Duration.add(Duration.add(totalTime, takeoffRollSegment.getTotalTime()), takeoffSegment.getTotalTime()), newSegment2.getTotalTime()));
                segments.add(newSegment2);
            }

            return new CompositeProfileSegment(durations, segments);
        }

        @Override
        public double getInitialHeight()
        {
            return m_initialHeight;
        }

        /**
         * Sets the initial height of the profile.
         *
         * @param value The value to set the property to.
         */
        public void setInitialHeight(double value)
        {
            // Heights can only be raised, never lowered, and only while modification is allowed.
            if (m_allowModification)
            {
                double height = value;
                if (height > m_initialHeight)
                {
                    m_initialHeight = height;
                }
            }
        }

        public double getFinalHeight()
        {
            return m_finalHeight;
        }

        /**
         * Sets the final height of the profile.
         *
         * @param value The value to set the property to.
         */
        public void setFinalHeight(double value)
        {
            if (m_allowModification)
            {
                double height = value;
                if (height > m_finalHeight)
                {
                    m_finalHeight = height;
                }
            }
        }

        public TerrainProvider getHeightReferenceSurface()
        {
            return m_ellipsoidHeightReference;
        }

        public ProfileConfigurationResult configureProfiles(
            ConfigurableProfile previousProfile,
            ConfigurableProfile nextProfile,
            ITrackCalculationProgress progress)
        {
            return configureProfiles(previousProfile, nextProfile);
        }

        @Nonnull
        private final ProfileConfigurationResult configureProfiles(
            @Nullable ConfigurableProfile previousProfile,
            @Nullable ConfigurableProfile nextProfile)
        {
            // Heights are reconciled with the neighbouring profiles; speeds are always reported as
            // matching the dynamics.
            HeightConfigurationResult heightResult = RouteConnectionUtilities
                .configureProfileHeights(previousProfile, this, nextProfile, m_segment);
            SpeedConfigurationResult speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.DYNAMICS_MATCH);
            return new ProfileConfigurationResult(heightResult, speedResult);
        }

        public boolean getAllowModificationOfInitialHeight()
        {
            return m_allowModification;
        }

        public boolean getAllowModificationOfFinalHeight()
        {
            return m_allowModification;
        }

        public ProfileSpeed getInitialSpeed()
        {
            return new ProfileSpeed(m_startSpeed, SpeedReference.SURFACE);
        }

        /**
         * Speeds are fixed by the takeoff, so speed setters ignore their value and the matching
         * allow flags return false.
         */
        public void setInitialSpeed(ProfileSpeed value)
        {
        }

        public ProfileSpeed getFinalSpeed()
        {
            return new ProfileSpeed(m_levelSurfaceSpeed, SpeedReference.SURFACE);
        }

        public void setFinalSpeed(ProfileSpeed value)
        {
        }

        public boolean getAllowModificationOfInitialSpeed()
        {
            return false;
        }

        public boolean getAllowModificationOfFinalSpeed()
        {
            return false;
        }

        public double getInitialHeightRate()
        {
            // The height rate is derived from a zero vertical rate at the curve's start, since the
            // roll begins level.
            return RouteUtilities.convertHeightRateToReference(m_terrain, null,
                m_segment.getInitialSurfacePoint(),
                m_segment.getInitialHeading(),
                SpeedHeuristics.getSurfaceSpeed(getInitialSpeed(), 0),
                0.0);
        }

        /**
         * Sets the initial height rate of the profile.
         *
         * @param value The value to set the property to.
         */
        public void setInitialHeightRate(double value)
        {
        }

        public double getFinalHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null,
                m_segment.getFinalSurfacePoint(),
                m_segment.getFinalHeading(),
                SpeedHeuristics.getSurfaceSpeed(getFinalSpeed(), 0),
                0.0);
        }

        /**
         * Sets the final height rate of the profile.
         *
         * @param value The value to set the property to.
         */
        public void setFinalHeightRate(double value)
        {
        }

        public boolean getAllowModificationOfInitialHeightRate()
        {
            return false;
        }

        public boolean getAllowModificationOfFinalHeightRate()
        {
            return false;
        }

        public double getTargetInitialHeight()
        {
            // Target heights are converted from the ellipsoid reference back to the terrain at the
            // curve's start or end point.
            return RouteUtilities.convertHeightToReference(m_terrain, null,
                m_segment.getInitialSurfacePoint(), m_targetInitialHeight);
        }

        public double getTargetFinalHeight()
        {
            return RouteUtilities.convertHeightToReference(m_terrain, null,
                m_segment.getFinalSurfacePoint(), m_targetFinalHeight);
        }

        public ProfileSpeed getTargetInitialSpeed()
        {
            return new ProfileSpeed(m_startSpeed, SpeedReference.SURFACE);
        }

        public ProfileSpeed getTargetFinalSpeed()
        {
            return new ProfileSpeed(m_levelSurfaceSpeed, SpeedReference.SURFACE);
        }

        public double getTargetInitialHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null,
                m_segment.getInitialSurfacePoint(),
                m_segment.getInitialHeading(),
                SpeedHeuristics.getSurfaceSpeed(getTargetInitialSpeed(), 0),
                0.0);
        }

        public double getTargetFinalHeightRate()
        {
            return RouteUtilities.convertHeightRateToReference(m_terrain, null,
                m_segment.getFinalSurfacePoint(),
                m_segment.getFinalHeading(),
                SpeedHeuristics.getSurfaceSpeed(getTargetFinalSpeed(), 0),
                0.0);
        }

        /**
         * Initial and final conditions share one flag, so freezing either end freezes both.
         */
        public void freezeInitialConditions()
        {
            m_allowModification = false;
        }

        public void freezeFinalConditions()
        {
            m_allowModification = false;
        }

        private TerrainProvider m_ellipsoidHeightReference;
        private TerrainProvider m_terrain;
        private CompositeCurveSegment m_segment;
        @Nonnull
        private Cartographic m_runwayStart = new Cartographic();
        private EllipsoidRhumbLine m_takeoff;
        private StandardTransitionProfileSegment m_height;
        private double m_heading;
        private double m_rollDistance;
        private double m_initialHeightAboveGround;
        private double m_initialHeight;
        private double m_finalHeight;
        private double m_targetInitialHeight;
        private double m_targetFinalHeight;
        private double m_startSpeed;
        private double m_takeoffSpeedBefore;
        private double m_levelSurfaceSpeed;
        @Nonnull
        private Cartographic m_takeoffPoint = new Cartographic();
        private boolean m_allowModification;
    }

    @Nonnull
    private Cartographic m_runwayStart = new Cartographic();
    private ProfileDynamics m_dynamics;
    private double m_climbAngle;
    private double m_heading;
    private double m_initialHeightAboveRunway;
    private double m_initialTurningRadius;
    private double m_rollDistance;
    private double m_turningRadius;
    private double m_finalHeightAboveRunway;
    private double m_startSpeed;
    private double m_takeoffSpeed;

    private TerrainProvider m_terrain;
}
