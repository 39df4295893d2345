package agi.foundation.routedesign;

import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.Enumeration;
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
import agi.foundation.routedesign.advanced.HoldingPatternProfile;
import agi.foundation.routedesign.advanced.KindOfTangent;
import agi.foundation.routedesign.advanced.PartialSurfaceSegment;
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
import agi.foundation.routedesign.internal.TurnProcedureUtilities;
import agi.foundation.time.Duration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** 
 The RacetrackHoldProcedure class defines a procedure that performs a racetrack hold pattern with specified revolutions and altitude change.
 */
public class RacetrackHoldProcedure extends RouteProcedure
{
    /** 
     Initializes a new instance.
     */
    public RacetrackHoldProcedure()
    {
        // Default of one revolution. Time defaults to a zero Duration, so revolutions alone decide
        // the length.
        m_minimumRevolutions = 1.0;
    }

    /** 
     Initializes a new instance.
     
     @param shape The shape of the Earth on which the procedure is performed.
     @param centerOfTurn The center point of the racetrack, midway between the centers of the two turns.
     @param magneticCourse The course of the racetrack.
     @param length The length of the racetrack.
     @param radius The radius of the turns.
     @param minimumRevolutions The minimum number of revolutions in the hold.
     @param direction The direction of the turns.
     @param speed The speed for the hold.
     @param altitude The altitude for the hold.
     @param heightReference The height reference.
     */
    public RacetrackHoldProcedure(
        Ellipsoid shape,
        @Nonnull Cartographic centerOfTurn,
        double magneticCourse,
        double length,
        double radius,
        double minimumRevolutions,
        @Nonnull ClosedTurnDirection direction,
        double speed,
        double altitude,
        @Nonnull RouteHeightReference heightReference)
    {
        this(
            shape,
            new EllipsoidRhumbLine(shape, centerOfTurn, magneticCourse + Math.PI, length / 2.0).getFinalPoint(),
            new EllipsoidRhumbLine(shape, centerOfTurn, magneticCourse, length / 2.0).getFinalPoint(),
            radius,
            minimumRevolutions,
            direction,
            speed,
            altitude,
            heightReference);
    }

    /** 
     Initializes a new instance.
     
     @param shape The shape of the Earth on which the procedure is performed.
     @param centerOfTurnOne The center point of the turns.
     @param centerOfTurnTwo The other center point of the turns.
     @param radius The radius of the turns.
     @param minimumRevolutions The minimum number of revolutions in the hold.
     @param direction The direction of the turns.
     @param speed The speed for the hold.
     @param altitude The altitude for the hold.
     @param heightReference The height reference.
     */
    public RacetrackHoldProcedure(
        Ellipsoid shape,
        @Nonnull Cartographic centerOfTurnOne,
        @Nonnull Cartographic centerOfTurnTwo,
        double radius,
        double minimumRevolutions,
        @Nonnull ClosedTurnDirection direction,
        double speed,
        double altitude,
        @Nonnull RouteHeightReference heightReference)
    {
        this.m_minimumRevolutions = minimumRevolutions;
        this.m_turningRadiusForEntryAndExit = radius;
        this.m_centerOfTurnOne = centerOfTurnOne;
        this.m_centerOfTurnTwo = centerOfTurnTwo;
        this.m_surfaceShape = shape;
        // A single radius is used for both the hold turns and the entry/exit turns. The setters
        // can later set them separately.
        this.m_turningRadiusForHold = radius;
        this.m_turnDirection = direction;
        // The constant-height profile carries the given speed and altitude. The two zero
        // arguments are passed as they stand.
        this.m_profile = new ConstantHeightProfile(speed, 0, 0, altitude, heightReference);
    }

    /** 
     Initializes a new instance.
     
     @param shape The shape of the Earth on which the procedure is performed.
     @param centerOfTurn The center point of the racetrack, midway between the centers of the two turns.
     @param magneticCourse The course of the racetrack.
     @param length The length of the racetrack.
     @param radius The radius of the turns.
     @param time The minimum time for the hold.
     @param direction The direction of the turns.
     @param profile The profile for the hold.
     */
    public RacetrackHoldProcedure(
        Ellipsoid shape,
        @Nonnull Cartographic centerOfTurn,
        double magneticCourse,
        double length,
        double radius,
        @Nonnull Duration time,
        @Nonnull ClosedTurnDirection direction,
        HoldingPatternProfile profile)
    {
        this(
            shape,
            new EllipsoidRhumbLine(shape, centerOfTurn, magneticCourse + Math.PI, length / 2.0).getFinalPoint(),
            new EllipsoidRhumbLine(shape, centerOfTurn, magneticCourse, length / 2.0).getFinalPoint(),
            radius,
            time,
            direction,
            profile);
    }

    /** 
     Initializes a new instance.
     
     @param shape The shape of the Earth on which the procedure is performed.
     @param centerOfTurnOne The center point of the turns.
     @param centerOfTurnTwo The other center point of the turns.
     @param radius The radius of the turns.
     @param time The minimum time for the hold.
     @param direction The direction of the turns.
     @param profile The profile for the hold.
     */
    public RacetrackHoldProcedure(
        Ellipsoid shape,
        @Nonnull Cartographic centerOfTurnOne,
        @Nonnull Cartographic centerOfTurnTwo,
        double radius,
        @Nonnull Duration time,
        @Nonnull ClosedTurnDirection direction,
        HoldingPatternProfile profile)
    {
        // A time-based hold still has a floor of one revolution, so the larger of the two limits
        // wins.
        m_minimumRevolutions = 1.0;

        this.m_minimumTime = time;
        this.m_turningRadiusForEntryAndExit = radius;
        this.m_centerOfTurnOne = centerOfTurnOne;
        this.m_centerOfTurnTwo = centerOfTurnTwo;
        this.m_surfaceShape = shape;
        this.m_turningRadiusForHold = radius;
        this.m_turnDirection = direction;
        this.m_profile = profile;
    }

    /** 
     Initializes a new instance.
     
     @param original The instance to clone.
     @param context The copy context.
     */
    protected RacetrackHoldProcedure(@Nonnull RacetrackHoldProcedure original, @Nonnull CopyContext context)
    {
        super(original, context);
        this.m_centerOfTurnOne = original.m_centerOfTurnOne;
        this.m_centerOfTurnTwo = original.m_centerOfTurnTwo;
        this.m_constrainEntryAndExitToTrackArcs = original.m_constrainEntryAndExitToTrackArcs;
        this.m_minimumRevolutions = original.m_minimumRevolutions;
        this.m_minimumTime = original.m_minimumTime;
        // The profile and shape go through the copy context so shared references stay consistent
        // across a deep copy. Cartographic values and the direction are assigned directly.
        this.m_profile = context.updateReference(original.m_profile);
        this.m_surfaceShape = context.updateReference(original.m_surfaceShape);
        this.m_turnDirection = original.m_turnDirection;
        this.m_turningRadiusForEntryAndExit = original.m_turningRadiusForEntryAndExit;
        this.m_turningRadiusForHold = original.m_turningRadiusForHold;
    }    

    /** 
     Creates a new object that is a copy of the current instance.
     
     @param context The copy context.
     
     @return A new object that is a copy of this instance.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new RacetrackHoldProcedure(this, context);
    }    

    /** 
     Determines if this instance defines the same property values as the specified object.
     
     @param procedure The procedure to compare with.
     
     @return True if the definitions are the same, false otherwise.
     */
    @Override
    protected final boolean checkForSameDefinition(RouteProcedure procedure)
    {
        RacetrackHoldProcedure other = procedure instanceof RacetrackHoldProcedure ? (RacetrackHoldProcedure)procedure : null;
        return
            other != null &&
            areSameDefinition(m_profile, other.m_profile) &&
            areSameDefinition(m_surfaceShape, other.m_surfaceShape) &&
            areSameDefinition(m_centerOfTurnOne, other.m_centerOfTurnOne) &&
            areSameDefinition(m_centerOfTurnTwo, other.m_centerOfTurnTwo) &&
            areSameDefinition(m_constrainEntryAndExitToTrackArcs, other.m_constrainEntryAndExitToTrackArcs) &&
            areSameDefinition(m_minimumRevolutions, other.m_minimumRevolutions) &&
            areSameDefinition(m_minimumTime, other.m_minimumTime) &&
            areSameDefinition(m_turnDirection, other.m_turnDirection) &&
            areSameDefinition(m_turningRadiusForEntryAndExit, other.m_turningRadiusForEntryAndExit) &&
            areSameDefinition(m_turningRadiusForHold, other.m_turningRadiusForHold) &&
            checkForSameDefinition(other);
    }

    /** 
     Determines if this instance defines the same property values as the specified object.
     
     @param procedure The procedure to compare with.
     
     @return True if the definitions are the same, false otherwise.
     */
    protected boolean checkForSameDefinition(RacetrackHoldProcedure procedure)
    {
        // The exact class check keeps equality symmetric between this class and subclasses that do
        // not override it.
        return procedure != null && procedure.getClass() == RacetrackHoldProcedure.class;    
    }

    /** 
     Computes the hash code based on this instance's current property values.  The hash code is unique to given configuration of property values.
     
     @return The computed hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(new int[] {
            569543636,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_profile),
            DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
            DefinitionalObject.getDefinitionHashCode(m_centerOfTurnOne),
            DefinitionalObject.getDefinitionHashCode(m_centerOfTurnTwo),
            getDefinitionHashCode(m_constrainEntryAndExitToTrackArcs),
            getDefinitionHashCode(m_minimumRevolutions),
            DefinitionalObject.getDefinitionHashCode(m_minimumTime),
            DefinitionalObject.getDefinitionHashCode(m_turnDirection),
            getDefinitionHashCode(m_turningRadiusForEntryAndExit),
            getDefinitionHashCode(m_turningRadiusForHold)
        });
    }    

    /** 
     Identifies the minimum number of complete revolutions in the hold procedure, regardless of the minimum time of the hold. 
     If the minimum time of the hold requires more revolutions, that larger number is used.
     */
    public final double getMinimumRevolutions()
    {
        return m_minimumRevolutions;
    }

    /**
     * Must be non-negative when the path is built. Fractions only matter through comparison with
     * the time-derived count, since laps are built whole.
     */
    public final void setMinimumRevolutions(double value)
    {
        throwIfFrozen();
        m_minimumRevolutions = value;
    }

    private double m_minimumRevolutions;

    /** 
     Identifies the minimum time for the hold procedure. 
     If the minimum number of revolutions requires more time, that number of revolutions is used.
     */
    @Nonnull
    public final Duration getMinimumTime()
    {
        return m_minimumTime;
    }

    public final void setMinimumTime(@Nonnull Duration value)
    {
        throwIfFrozen();
        m_minimumTime = value;
    }

    @Nonnull
    private Duration m_minimumTime = new Duration();

    /** 
     Identifies the shape of the Earth on which this procedure is performed.
     */
    public final Ellipsoid getSurfaceShape()
    {
        return m_surfaceShape;
    }

    public final void setSurfaceShape(Ellipsoid value)
    {
        throwIfFrozen();
        m_surfaceShape = value;
    }

    private Ellipsoid m_surfaceShape;

    /** 
     Identifies the center point of the first turn of the racetrack.
     */
    @Nonnull
    public final Cartographic getCenterOfTurnOne()
    {
        return m_centerOfTurnOne;
    }

    public final void setCenterOfTurnOne(@Nonnull Cartographic value)
    {
        throwIfFrozen();
        m_centerOfTurnOne = value;
    }

    @Nonnull
    private Cartographic m_centerOfTurnOne = new Cartographic();

    /** 
     Identifies the center point of the second turn of the racetrack.
     */
    @Nonnull
    public final Cartographic getCenterOfTurnTwo()
    {
        return m_centerOfTurnTwo;
    }

    public final void setCenterOfTurnTwo(@Nonnull Cartographic value)
    {
        throwIfFrozen();
        m_centerOfTurnTwo = value;
    }

    @Nonnull
    private Cartographic m_centerOfTurnTwo = new Cartographic();

    /** 
     Identifies the direction of the turns in the hold procedure.
     */
    @Nonnull
    public final ClosedTurnDirection getTurnDirection()
    {
        return m_turnDirection;
    }

    public final void setTurnDirection(@Nonnull ClosedTurnDirection value)
    {
        throwIfFrozen();
        m_turnDirection = value;
    }

    @Nonnull
    private ClosedTurnDirection m_turnDirection = ClosedTurnDirection.getDefault();

    /** 
     Identifies the turning radius of the turns of the racetrack in the hold.
     */
    public final double getTurningRadiusForHold()
    {
        return m_turningRadiusForHold;
    }

    public final void setTurningRadiusForHold(double value)
    {
        throwIfFrozen();
        m_turningRadiusForHold = value;
    }

    private double m_turningRadiusForHold;

    /** 
     Identifies the turning radius of the initial entry or final exit turn into or out of the hold.
     */
    public final double getTurningRadiusForEntryAndExit()
    {
        return m_turningRadiusForEntryAndExit;
    }

    public final void setTurningRadiusForEntryAndExit(double value)
    {
        throwIfFrozen();
        m_turningRadiusForEntryAndExit = value;
    }

    private double m_turningRadiusForEntryAndExit;

    /** 
     When true, this constrains the entry/exit turns to the tracks of the racetrack. When false, additional entry/exit turns at the ends of the straight legs may also be used.
     */
    public final boolean getConstrainEntryAndExitToTrackArcs()
    {
        return m_constrainEntryAndExitToTrackArcs;
    }

    public final void setConstrainEntryAndExitToTrackArcs(boolean value)
    {
        throwIfFrozen();
        m_constrainEntryAndExitToTrackArcs = value;
    }

    private boolean m_constrainEntryAndExitToTrackArcs;

    /** 
     Identifies the profile to follow during the hold procedure.
     */
    public final HoldingPatternProfile getProfile()
    {
        return m_profile;
    }

    public final void setProfile(HoldingPatternProfile value)
    {
        throwIfFrozen();
        m_profile = value;
    }

    private HoldingPatternProfile m_profile;

    /** 
     Gets the surface path followed by the procedure.
     
     @return The surface path.
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // These checks run on every call. Negative revolutions, time or radii, and a missing shape
        // or profile, are rejected before any geometry is built.
        PropertyInvalidException.validateNonNull(getSurfaceShape(), "SurfaceShape");
        PropertyInvalidException.validateNonNegative(getMinimumRevolutions(), "MinimumRevolutions");
        PropertyInvalidException.validateNonNegative(getMinimumTime().getTotalSeconds(), "MinimumTime");
        // The entry/exit radius is used only for the extra turn-ins, which exist only when entry
        // and exit are not constrained to the track arcs.
        PropertyInvalidException.validateNonNegative(getTurningRadiusForEntryAndExit(), "TurningRadiusForEntryAndExit");
        PropertyInvalidException.validateNonNegative(getTurningRadiusForHold(), "TurningRadiusForHold");
        PropertyInvalidException.validateNonNull(getProfile(), "Profile");

        // Coincident centers, within a micrometre of surface distance, give no straight legs, so
        // the track is rejected.
        if (m_surfaceShape.surfaceDistance(this.m_centerOfTurnOne, this.m_centerOfTurnTwo) < 1e-6)
        {
            throw new IllegalStateException(Localization.getRacetrackLengthOfZero());
        }

        return new ConfigurableRacetrackHold(
            this.m_profile,
            this.m_surfaceShape,
            this.m_centerOfTurnOne,
            this.m_centerOfTurnTwo,
            this.m_turnDirection,
            this.m_minimumRevolutions,
            this.m_minimumTime,
            this.m_turningRadiusForHold,
            this.m_turningRadiusForEntryAndExit,
            this.m_constrainEntryAndExitToTrackArcs);
    }    

    /** 
     Creates a configurable profile that can be configured with the following and previous segment data.
     
     @param surface The surface segment.
     
     @return The new configurable profile.
     */
    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment surface)
    {
        PropertyInvalidException.validateNonNull(getProfile(), "Profile");
        return getProfile().createConfigurableProfile(surface);
    }    

    /**
    The enumeration of racetrack configuration data values.
 */
public enum ConfigurationData implements Enumeration
    {
        /** Successfully matched.  */
        SUCCESSFUL(0),

        /** The procedure has not been configured.  */
        UNKNOWN(1),

        /** Unable to be successfully matched because the previous point is in a position that is unreachable.  */
        PREVIOUS_POINT_UNREACHABLE(2),

        /** Unable to be successfully matched because the next point is in a position that is unreachable.  */
        NEXT_POINT_UNREACHABLE(3);

        /**
        Gets the default.
    
        @return The default.
     */
    @Nonnull
    public static ConfigurationData getDefault()
        {
            return SUCCESSFUL;
        }

        private final int value;

        ConfigurationData(int value)
        {
            this.value = value;
        }        

        public int getValue()
        {
            return value;
        }

        /**
        Gets a enum constant from its int value.
    
        @param value The enum value.
    
        @return The enum constant corresponding to the value.
     */
        @Nonnull
        public static ConfigurationData getFromValue(
            int value)
        {
            switch (value)
            {
                case 0:
                    return ConfigurationData.SUCCESSFUL;

                case 1:
                    return ConfigurationData.UNKNOWN;

                case 2:
                    return ConfigurationData.PREVIOUS_POINT_UNREACHABLE;

                case 3:
                    return ConfigurationData.NEXT_POINT_UNREACHABLE;

                default:
                    // Only the four declared values 0–3 map back. Any other value throws.
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
    }

    /**
     * The configured racetrack path. It holds two hold turns joined by rhumb-line tangents, and
     * accepts entry and exit arcs chosen by neighbouring connections.
     */
    private static class ConfigurableRacetrackHold extends ConfigurableSurfaceProcedure implements IEntryArcSurfaceProcedure, IExitArcSurfaceProcedure
    {
        public ConfigurableRacetrackHold(
            HoldingPatternProfile profile,
            Ellipsoid shape,
            @Nonnull Cartographic centerOfTurnOne,
            @Nonnull Cartographic centerOfTurnTwo,
            @Nonnull ClosedTurnDirection turnDirection,
            double minimumRevolutions,
            @Nonnull Duration minimumTime,
            double turningRadiusHold,
            double turningRadiusEntryAndExit,
            boolean constrainEntryAndExitToTrackArcs)
        {
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);
            this.m_profile = profile;
            this.m_minRevs = minimumRevolutions;
            this.m_minTime = minimumTime;

            SurfaceArc baseArcOne = new SurfaceArc(shape, centerOfTurnOne, turningRadiusHold, turnDirection);
            SurfaceArc baseArcTwo = new SurfaceArc(shape, centerOfTurnTwo, turningRadiusHold, turnDirection);

            RhumbLineConnectionStrategy strategy = new RhumbLineConnectionStrategy(shape);
            // m_tangentOne runs from turn one to turn two and m_tangentTwo runs back. The cast
            // assumes the rhumb-line strategy yields rhumb lines.
            this.m_tangentOne = (EllipsoidRhumbLine)RouteConnectionUtilities.setupArcToArcSegments(strategy, baseArcOne, baseArcTwo);
            this.m_tangentTwo = (EllipsoidRhumbLine)RouteConnectionUtilities.setupArcToArcSegments(strategy, baseArcTwo, baseArcOne);
            this.m_turnInRadius = turningRadiusEntryAndExit;

            // The entry and exit lists share one array, which has length 2. configureEntry and
            // configureExit rely on that length to recognise the constrained case.
            if (constrainEntryAndExitToTrackArcs)
            {
                m_possibleEntryArcs = new SurfaceArc[]
    {
                    baseArcOne,
                    baseArcTwo 
    };
                m_possibleExitArcs = m_possibleEntryArcs;
            }
            else
            {
                // Six candidates when not constrained: slots 0–1 are the two base arcs. Slots 2–5
                // are turns of the entry/exit radius at each end of the two straight legs, one in
                // each direction.
                SurfaceArc[] entryArcs = new SurfaceArc[6];
                SurfaceArc[] exitArcs = new SurfaceArc[6];

                entryArcs[0] = baseArcOne;
                entryArcs[1] = baseArcTwo;
                exitArcs[0] = baseArcOne;
                exitArcs[1] = baseArcTwo;

                // The direction opposite to the hold turns, for turn-ins that bend away from the
                // track.
                ClosedTurnDirection other = baseArcOne.getTurnDirection() == ClosedTurnDirection.RIGHT ? ClosedTurnDirection.LEFT : ClosedTurnDirection.RIGHT;

                entryArcs[2] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentOne.getInitialPoint(), this.m_turnInRadius, this.m_tangentOne.getHeading(), other);
                entryArcs[3] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentOne.getInitialPoint(), this.m_turnInRadius, this.m_tangentOne.getHeading(), baseArcTwo.getTurnDirection());
                entryArcs[4] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentTwo.getInitialPoint(), this.m_turnInRadius, this.m_tangentTwo.getHeading(), other);
                entryArcs[5] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentTwo.getInitialPoint(), this.m_turnInRadius, this.m_tangentTwo.getHeading(), baseArcTwo.getTurnDirection());

                exitArcs[2] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentOne.getFinalPoint(), this.m_turnInRadius, this.m_tangentOne.getHeading(), other);
                exitArcs[3] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentOne.getFinalPoint(), this.m_turnInRadius, this.m_tangentOne.getHeading(), baseArcTwo.getTurnDirection());
                exitArcs[4] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentTwo.getFinalPoint(), this.m_turnInRadius, this.m_tangentTwo.getHeading(), other);
                exitArcs[5] = TurnProcedureUtilities.setupTurn(shape, this.m_tangentTwo.getFinalPoint(), this.m_turnInRadius, this.m_tangentTwo.getHeading(), baseArcTwo.getTurnDirection());

                m_possibleEntryArcs = entryArcs;
                m_possibleExitArcs = exitArcs;
            }

            this.m_baseArcOne = baseArcOne;
            this.m_baseArcTwo = baseArcTwo;
        }

        @Override
        public SurfaceSegment getSurfaceSegment()
        {
            // The segment is built lazily and cached until an entry or exit arc changes.
            if (m_segment == null)
            {
                configureSegment();
            }

            return m_segment;
        }    

        private SurfaceSegment getRacetrackSegment(double revolutions)
        {
            List<SurfaceSegment> segments = new ArrayList<SurfaceSegment>();

            // With no entry arc, the track starts on turn one.
            SurfaceArc startArc = m_first != null ? m_first : this.m_baseArcOne;
            SurfaceArc firstRacetrackArc = this.m_baseArcOne.getCenter().isEquivalent(startArc.getCenter()) ? this.m_baseArcOne : this.m_baseArcTwo;
            SurfaceArc secondRacetrackArc = firstRacetrackArc == this.m_baseArcOne ? this.m_baseArcTwo : this.m_baseArcOne;

            // When the start is nearest the second center, the order may still need swapping. If
            // the entry arc ends where m_tangentOne begins, the track must leave from turn one, so
            // the arcs are exchanged.
            if (firstRacetrackArc != this.m_baseArcOne)
            {
                Cartographic end = startArc.getSurfacePointFromParameter(startArc.getStopParameter());

                double tolerance = 1.0539284253265964e-08;
                if (end.isEquivalent(this.m_tangentOne.getInitialPoint(), tolerance))
                {
                    // the start arc ends where the first tangent begins, so the first arc is first
                    SurfaceArc temp2 = firstRacetrackArc;
                    firstRacetrackArc = secondRacetrackArc;
                    secondRacetrackArc = temp2;
                }
            }

            RhumbLineConnectionStrategy strategy = new RhumbLineConnectionStrategy(this.m_baseArcOne.getSurfaceShape());

            // An entry arc that matches neither base arc is a separate turn-in. It is followed by
            // a tangent to the second racetrack arc, and the pair is swapped so laps start from
            // the arc just reached.
            if (m_first != null && !m_first.isSameDefinition(this.m_baseArcOne) && !m_first.isSameDefinition(this.m_baseArcTwo))
            {
                EllipsoidSurfaceCurve tangent = RouteConnectionUtilities.setupArcToArcSegments(strategy, m_first, secondRacetrackArc);
                SurfaceSegment startSegment = m_first.getSegment(0);

                segments.add(startSegment);

                SurfaceCurveSegment tangentSegment = new SurfaceCurveSegment(tangent);
                segments.add(tangentSegment);

                SurfaceArc temp2 = firstRacetrackArc;
                firstRacetrackArc = secondRacetrackArc;
                secondRacetrackArc = temp2;
            }

            // Only whole revolutions are built. The loop runs while x <= revolutions, so 2.7 gives
            // two laps and any value below 1 gives none. With no entry or exit arc set, the list
            // would then be empty.
            for (int x = 1; x <= revolutions; x++)
            {
                EllipsoidSurfaceCurve tangent = RouteConnectionUtilities.setupArcToArcSegments(strategy, firstRacetrackArc, secondRacetrackArc);

                SurfaceSegment arcSegment = firstRacetrackArc.getSegment(0);
                segments.add(arcSegment);

                SurfaceCurveSegment tangentSegment = new SurfaceCurveSegment(tangent);
                segments.add(tangentSegment);

                // make full circle turns 
                SurfaceArc temp = new SurfaceArc(firstRacetrackArc.getSurfaceShape(), firstRacetrackArc.getCenter(), firstRacetrackArc.getRadius(), firstRacetrackArc.getTurnDirection());
                EllipsoidSurfaceCurve tangent2 = RouteConnectionUtilities.setupArcToArcSegments(strategy, secondRacetrackArc, temp);

                SurfaceSegment arcSegment2 = secondRacetrackArc.getSegment(0);
                segments.add(arcSegment2);

                SurfaceCurveSegment tangentSegment2 = new SurfaceCurveSegment(tangent2);
                segments.add(tangentSegment2);

                // start the next revolution with fresh copies of the arcs
                firstRacetrackArc = temp;
                // The second arc is also renewed so the next lap's tangent does not reuse the
                // parameters set on this lap's arcs.
                secondRacetrackArc = new SurfaceArc(secondRacetrackArc.getSurfaceShape(), secondRacetrackArc.getCenter(), secondRacetrackArc.getRadius(), secondRacetrackArc.getTurnDirection());
            }

            if (m_last != null)
            {
                // The loop always leaves firstRacetrackArc on the turn where the next lap would
                // begin. If the exit arc shares that center, the open turn is extended to the exit
                // arc's stop parameter instead of adding a tangent.
                if (firstRacetrackArc.getCenter().isEquivalent(m_last.getCenter(), 1.0539284253265964e-08))
                {
                    // if we are on the same center point lets complete the circle
                    firstRacetrackArc.setStopParameter(m_last.getStopParameter());

                    SurfaceSegment arcSegment = firstRacetrackArc.getSegment(0);
                    segments.add(arcSegment);
                }
                else if (firstRacetrackArc.getSurfacePointFromParameter(firstRacetrackArc.getStartParameter()).isEquivalent(
                    m_last.getSurfacePointFromParameter(m_last.getStartParameter()), 1.0539284253265964e-08))
                {
                    // short cut, exit and the end of a turn will be continuous
                    segments.add(m_last.getSegment(0));
                }
                else
                {
                    // we are off in a new direction so lets make a tangent line and add the last element 
                    EllipsoidSurfaceCurve tangent = RouteConnectionUtilities.setupArcToArcSegments(strategy, firstRacetrackArc, m_last);

                    SurfaceSegment arcSegment = firstRacetrackArc.getSegment(0);
                    segments.add(arcSegment);

                    SurfaceCurveSegment tangentSegment = new SurfaceCurveSegment(tangent);
                    segments.add(tangentSegment);

                    SurfaceSegment last = m_last.getSegment(0);
                    segments.add(last);
                }
            }

            // An empty list can only come from zero laps with no entry arc and no exit arc, which
            // is the only case that throws.
            if (segments.size() == 0)
            {
                throw new IllegalStateException(Localization.getRacetrackZeroSize());
            }

            return new CompositeSurfaceSegment(segments);
        }    


        @Override
        @Nonnull
        public final SurfaceArc[] getPossibleEntryArcs()
        {
            return m_possibleEntryArcs;
        }

        @Override
        @Nonnull
        public final SurfaceArc[] getPossibleExitArcs()
        {
            return m_possibleExitArcs;
        }

        @Override
        public final SurfaceArc getEntryArc()
        {
            return m_first;
        }

        @Override
        public final void setEntryArc(SurfaceArc value)
        {
            if (value != null)
            {
                // Entry and exit arcs are copied, so later changes to the caller's arc do not
                // alter this path. The cached segment is cleared so it is rebuilt on next use.
                m_first = new SurfaceArc(value);
            }
            else
            {
                m_first = null;
            }

            m_segment = null;
        }

        @Override
        public final SurfaceArc getExitArc()
        {
            return m_last;
        }

        @Override
        public final void setExitArc(SurfaceArc value)
        {
            if (value != null)
            {
                m_last = new SurfaceArc(value);
            }
            else
            {
                m_last = null;
            }

            m_segment = null;
        }

        @Override
        @Nonnull
        public Cartographic getAnchorPoint()
        {
            // The anchor is the rhumb-line midpoint between the two turn centers.
            return new EllipsoidRhumbLine(m_baseArcOne.getSurfaceShape(), m_baseArcOne.getCenter(), m_baseArcTwo.getCenter()).interpolateUsingFraction(0.5);
        }

        @Override
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> connections, int index)
        {
            // A negative index means there is no previous connection.
            ConfigurableConnection next = (index >= 0) ? connections.get(index) : null;

            if (next != null)
            {
                SurfaceConfigurationResult result = null;

                if (m_first != null)
                {
                    // specified incoming arc, must make connections to it to setup the turn in
                    result = next.targetConnection(m_first, KindOfTangent.INCOMING_TANGENT);
                }

                // A general arc target is used when no entry arc was chosen, or when the chosen
                // one could not be connected validly. This overwrites the earlier result.
                if (m_first == null || !next.getIsValid())
                {
                    // in general diff arc, or it is not connected properly
                    result = next.targetConnectionToArc((IEntryArcSurfaceProcedure)this);
                }

                assert result != null : "result != null";

                // This refinement applies only in the constrained case. If the previous point lies
                // inside both base turns, neither turn can be reached, and the impossible result
                // is tagged PREVIOUS_POINT_UNREACHABLE.
                if (result.getConnectionStatus() == SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE && m_possibleEntryArcs.length == 2)
                {
                    if (m_baseArcOne.checkIsInside(next.getFinalPoint()) && m_baseArcTwo.checkIsInside(next.getFinalPoint()))
                    {
                        result = new SurfaceConfigurationResult(result.getConnectionStatus(), ConfigurationData.PREVIOUS_POINT_UNREACHABLE);
                    }
                }

                return result;
            }

            // this segment is now stale
            configureSegment();

            return SurfaceConfigurationResult.PreviousUnconfigured;
        }    

        @Override
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> connections, int index)
        {
            // An index at or past the list end means there is no following connection.
            ConfigurableConnection previous = ((index < connections.size())) ? connections.get(index) : null;

            if (previous != null)
            {
                SurfaceConfigurationResult result = null;

                if (m_last != null)
                {
                    // specified outgoing arc, must make connections to it to setup the turn out
                    result = previous.targetConnection(m_last, KindOfTangent.OUTGOING_TANGENT);
                }

                if (m_last == null || !previous.getIsValid())
                {
                    // in general diff arc, or it is not connected properly
                    result = previous.targetConnectionToArc((IExitArcSurfaceProcedure)this);
                }

                assert result != null : "result != null";

                // This mirrors configureEntry for the exit side, tagging the result
                // NEXT_POINT_UNREACHABLE.
                if (result.getConnectionStatus() == SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE && m_possibleExitArcs.length == 2)
                {
                    if (m_baseArcOne.checkIsInside(previous.getInitialPoint()) && m_baseArcTwo.checkIsInside(previous.getInitialPoint()))
                    {
                        result = new SurfaceConfigurationResult(result.getConnectionStatus(), ConfigurationData.NEXT_POINT_UNREACHABLE);
                    }
                }

                return result;
            }

            // this segment is now stale
            configureSegment();

            return SurfaceConfigurationResult.NextUnconfigured;
        }

        private void configureSegment()
        {
            double minimumRevs = this.m_minRevs;

            // The one-revolution track, built with the current m_first and m_last so entry and exit
            // legs are included, and the lap that each further revolution adds to it.
            SurfaceSegment oneRevolution = getRacetrackSegment(1);
            SurfaceSegment lap = new PartialSurfaceSegment(getRacetrackSegment(2), oneRevolution.getSurfaceDistance());

            // The revolution count is the larger of the stored minimum and what the profile needs
            // to fill m_minTime: the one-revolution track plus as many laps as it takes. For
            // example, a stored 1.0 and two laps more give 3.0.
            int timeRevs = this.m_profile.getMinimumRevolutionsFromTime(this.m_minTime, oneRevolution, null, lap);
            minimumRevs = Math.max(this.m_minTime.getTotalSeconds() > 0.0 ? timeRevs + 1 : 0, minimumRevs);

            this.m_segment = getRacetrackSegment(minimumRevs);
        }    


        @Nonnull
        private Duration m_minTime = new Duration();

        private HoldingPatternProfile m_profile;

        private SurfaceArc m_baseArcOne;
        private SurfaceArc m_baseArcTwo;
        private EllipsoidRhumbLine m_tangentOne;
        private EllipsoidRhumbLine m_tangentTwo;
        private double m_turnInRadius;
        @Nonnull
        private SurfaceArc[] m_possibleEntryArcs;
        @Nonnull
        private SurfaceArc[] m_possibleExitArcs;
        private SurfaceSegment m_segment;
        private double m_minRevs;
        private SurfaceArc m_first;
        private SurfaceArc m_last;
    }
}
