/*
 * Plans a height profile over one surface segment that stays above the terrain raised by a minimum
 * clearance, while matching height, height rate and speed with the profiles before and after it.
 * The public class only stores settings; createConfigurableProfile checks two of them and builds a
 * ConfigurableHeight that reads them once. Configuration samples the terrain and reconciles the
 * boundary values with the neighbouring profiles. It then recursively inserts HeightAngleSpeed
 * control points where the direct transition would cut into the raised terrain, and prunes and
 * reshapes points until they satisfy the dynamics. The whole pass repeats up to ten times while
 * the built profile still dips below the terrain, and getProfileSegment turns the points into a
 * composite of constant-height and transition segments, with heights stored against an ellipsoid
 * built from the terrain's shape and converted in each height and height-rate accessor.
 */
package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.routedesign.advanced.CompositeProfileSegment;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.IConfigurableProfileConnection;
import agi.foundation.routedesign.advanced.PartialSurfaceSegment;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.StandardTransitionProfileSegment;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SpeedHeuristics;
import agi.foundation.routedesign.internal.SpeedTransitionDynamics;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link RouteProfile} that maintains a minimum height above a {@link TerrainProvider}.
 */
public class TerrainAvoidanceProfile extends RouteProfile {

    /**
     * Read by ConfigurableHeight as the source of the ascent and descent speeds and the pitch-up
     * and push-over accelerations used in every incline check and transition it builds.
     */
    private ProfileDynamics dynamics;
    /**
     * Becomes both the initial and final speed of the configurable profile; the same ProfileSpeed
     * object serves both ends there until a setter replaces one of them.
     */
    private ProfileSpeed speed;
    /**
     * Both constructors set the two flags to true. ConfigurableHeight copies them once when it is
     * built, and configureProfileAsConnection later replaces its copies with the neighbours' own
     * permissions.
     */
    private boolean allowModificationOfInitialHeight;
    private boolean allowModificationOfFinalHeight;
    /**
     * Nothing is checked when this is set; createConfigurableProfile rejects a value that is not
     * greater than zero, because terrain sampling steps by it and interpolation divides by it.
     */
    private double samplingDistance;
    /**
     * Added to every terrain sample, so all clearance tests compare the profile against terrain
     * raised by this amount rather than against the bare terrain.
     */
    private double minimumHeightAboveTerrain;
    /**
     * Added to the terrain height under the segment's first point to give the starting height
     * relative to the terrain's shape; the final height is formed the same way at the last point.
     */
    private double initialHeightAboveTerrain;
    private double finalHeightAboveTerrain;
    /**
     * Must be non-null when createConfigurableProfile runs; besides supplying sample heights, its
     * shape and shape-fixed frame define the ellipsoid used as the internal height reference.
     */
    private TerrainProvider terrain;
    
    /**
     * Constructs a new instance of {@link TerrainAvoidanceProfile}.
     */
    public TerrainAvoidanceProfile()
    {
        // Every other setting keeps its Java default, zero or null, so a sampling distance and a
        // terrain must be set before createConfigurableProfile or it throws
        // PropertyInvalidException.
        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);
    }

    /**
     * Constructs a new instance of {@link TerrainAvoidanceProfile} with user-provided values for key properties.
     * This is a convenience constructor for the users who prefer to provide initial configuration in the constructor.
     * @param terrain the terrain provider
     * @param minimumHeightAboveTerrain the value for {@link #getMinimumHeightAboveTerrain()} property
     * @param samplingDistance the value for {@link #getSamplingDistance()} property
     * @param initialHeightAboveTerrain the value for {@link #getInitialHeightAboveTerrain()} property
     * @param finalHeightAboveTerrain the value for {@link #getFinalHeightAboveTerrain()} property
     * @param dynamics the value for {@link #getDynamics()} property
     * @param speedMetersPerSecond the value of {@link #getSpeed()}'s magnitude in {@link SpeedReference#TOTAL } total speed reference frame.
     * To construct an instance of {@link ProfileSpeed} with custom {@link ProfileSpeed#getSpeedReference()} use non-default constructor, and
     * setup all properties of this class using the corresponding properties' setters.
     */
    public TerrainAvoidanceProfile(
        TerrainProvider terrain,
        double minimumHeightAboveTerrain,
        double samplingDistance,
        double initialHeightAboveTerrain,
        double finalHeightAboveTerrain,
        ProfileDynamics dynamics,
        double speedMetersPerSecond)
    {
        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);
        // The setters run without any cross-checks, so invalid values only come to light when
        // createConfigurableProfile checks the sampling distance and the terrain.
        this.setTerrain(terrain);
        this.setMinimumHeightAboveTerrain(minimumHeightAboveTerrain);
        this.setSamplingDistance(samplingDistance);
        this.setInitialHeightAboveTerrain(initialHeightAboveTerrain);
        this.setFinalHeightAboveTerrain(finalHeightAboveTerrain);
        this.setDynamics(dynamics);
        // Wraps the plain number as a total-speed ProfileSpeed; any other speed reference requires
        // calling setSpeed with a ProfileSpeed built for it.
        this.setSpeed(new ProfileSpeed(speedMetersPerSecond, SpeedReference.TOTAL));
    }

    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment)
    {
        // Checking here rather than in the setters lets a profile be assembled in any order and
        // tested only when a configurable instance is actually needed.
        PropertyInvalidException.validateGreaterThanZero(this.getSamplingDistance(), "SamplingDistance", Localization.getTerrainAvoidanceSamplingZero());
        PropertyInvalidException.validateNonNull(this.getTerrain(), "Terrain");
        // The new instance copies the current scalar values and flags; the dynamics, speed and
        // terrain objects are held by reference, so later setter calls here do not reach
        // configurable profiles already built.
        return new ConfigurableHeight(this, segment);
    }

    /// <summary>
    /// Gets the dynamic constraints for the profile.
    /// </summary>
    public final ProfileDynamics getDynamics() {
        return dynamics;
    }

    /// <summary>
    /// Sets the dynamic constraints for the profile.
    /// </summary>
    public final void setDynamics(ProfileDynamics value) {
        dynamics = value;
    }

    /// <summary>
    /// Gets the speed for the profile as a constant speed throughout the profile.
    /// </summary>
    public final ProfileSpeed getSpeed() {
        return speed;
    }

    /// <summary>
    /// Sets the speed for the profile as a constant speed throughout the profile.
    /// </summary>
    public final void setSpeed(ProfileSpeed value) {
        speed = value;
    }

    /// <summary>
    /// Gets a value indicating whether the initial height can be modified to accomodate terrain avoidance and transition rate constraint
    /// </summary>
    public final boolean getAllowModificationOfInitialHeight() {
        return allowModificationOfInitialHeight;
    }

    /// <summary>
    /// Sets a value indicating whether the initial height can be modified to accomodate terrain avoidance and transition rate constraint
    /// </summary>
    public final void setAllowModificationOfInitialHeight(boolean value) {
        allowModificationOfInitialHeight = value;
    }

    /// <summary>
    /// Gets a value indicating whether the final height can be modified to accomodate terrain avoidance and transition rate constraint
    /// </summary>
    public final boolean getAllowModificationOfFinalHeight() {
        return allowModificationOfFinalHeight;
    }

    /// <summary>
    /// Sets a value indicating whether the final height can be modified to accomodate terrain avoidance and transition rate constraint
    /// </summary>
    public final void setAllowModificationOfFinalHeight(boolean value) {
        allowModificationOfFinalHeight = value;
    }

    /// <summary>
    /// Gets the distance at which terrain is sampled for the profile.
    /// </summary>
    public final double getSamplingDistance() {
        return samplingDistance;
    }

    /// <summary>
    /// Sets the distance at which terrain is sampled for the profile.
    /// </summary>
    public final void setSamplingDistance(double value) {
        samplingDistance = value;
    }

    /// <summary>
    /// Gets the minimum height above the terrain that the flight profile maintains.
    /// </summary>
    public final double getMinimumHeightAboveTerrain() {
        return minimumHeightAboveTerrain;
    }

    /// <summary>
    /// Sets the minimum height above the terrain that the flight profile maintains.
    /// </summary>
    public final void setMinimumHeightAboveTerrain(double value) {
        minimumHeightAboveTerrain = value;
    }

    /// <summary>
    /// Gets the height above the terrain for the beginning of the profile.
    /// </summary>
    public final double getInitialHeightAboveTerrain() {
        return initialHeightAboveTerrain;
    }

    /// <summary>
    /// Sets the height above the terrain for the beginning of the profile.
    /// </summary>
    public final void setInitialHeightAboveTerrain(double value) {
        initialHeightAboveTerrain = value;
    }

    /// <summary>
    /// Gets the height above the terrain for the end of the profile.
    /// </summary>
    public final double getFinalHeightAboveTerrain() {
        return finalHeightAboveTerrain;
    }

    /// <summary>
    /// Sets the height above the terrain for the end of the profile.
    /// </summary>
    public final void setFinalHeightAboveTerrain(double value) {
        finalHeightAboveTerrain = value;
    }

    /**
     * Gets the terrain provider for the flight profile.
     * @nonnull
     */
    public final TerrainProvider getTerrain() {
        return terrain;
    }

    /**
     * Sets the terrain provider for the flight profile.
     * @nonnull
     */
    public final void setTerrain(TerrainProvider value) {
        terrain = value;
    }

    /**
     * Defines the enumeration that is used to represent the supplemental status of route
     * configuration operations for {@link TerrainAvoidanceProfile}.
     * @see ProfileConfigurationResult
     * @see HeightConfigurationResult
    */
    public static enum ConfigurationData implements Enumeration {
        /**
         * The configuration operation was successful.
        */
        SUCCESSFUL(0),
        /**
         * The configuration operation encountered an internal error.
        */
        UNKNOWN(1),
        /**
         * There is insufficient length to satisfy terrain clearance and rate constraints over the profile distance.
        */
        INSUFFICIENT_SPACE_TO_SATISFY_PROFILE_CONDITIONS(2),
        /**
         * The height of the initial or final boundary is below the minimum height above terrain. The rate cannot be modified at that end.
        */
        HEIGHT_BELOW_MINIMUM_ON_BOUNDARY(3),
        /**
         * The profile height cannot be constrained to be above minimum along its entire path.
        */
        HEIGHT_BELOW_MINIMUM(4);

        /**
         * Numeric code used by getValue and getFromValue; the codes follow declaration order from
         * 0 to 4.
         */
        private final int value;
        ConfigurationData(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
        /** @nonnull */
        public static ConfigurationData getFromValue(int value) {
            // Reverse of getValue; a code outside 0 through 4 throws IllegalArgumentException
            // rather than returning null.
            switch (value) {
                case 0: return SUCCESSFUL;
                case 1: return UNKNOWN;
                case 2: return INSUFFICIENT_SPACE_TO_SATISFY_PROFILE_CONDITIONS;
                case 3: return HEIGHT_BELOW_MINIMUM_ON_BOUNDARY;
                case 4: return HEIGHT_BELOW_MINIMUM;
                default: throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        /** @nonnull */
        public static ConfigurationData getDefault() { return SUCCESSFUL; }
    }

    /**
     * Represents a {@link ConfigurableProfile} that maintains a height above a {@link TerrainProvider}.
    */
    private static class ConfigurableHeight extends ConfigurableProfile implements IConfigurableProfileConnection {
        /**
         * Set when the first built segment is level; from then on the initial height setter does
         * nothing and the initial height and rate report themselves as not modifiable, so code
         * that checks those permissions treats this end as fixed. Nothing in this class clears it.
         */
        private boolean m_tellPreviousNotToModify;

        /**
         * Set by the freeze methods and not cleared anywhere in this class; while set, that end's
         * height, speed and height-rate setters do nothing and its modification getters report
         * false.
         */
        private boolean m_isInitialFrozen;
        private boolean m_isFinalFrozen;

        /**
         * Start true and are set to true again for unfrozen ends by configureProfileAsConnection;
         * continueOnError reads them to decide whether a boundary below terrain is worth another
         * pass.
         */
        private boolean m_allowModInitialRate;
        private boolean m_allowModFinalRate;

        /**
         * Height permissions: seeded from the outer profile, overwritten with the neighbours'
         * permissions during connection, and cleared for the final end when it adopts a next
         * profile's fixed initial height.
         */
        private boolean m_allowModInitial;
        private boolean m_allowModFinal;

        /**
         * Source of the terrain samples; m_heightReference is an ellipsoid on the same shape and
         * frame, and every stored boundary height and height rate is expressed against it.
         */
        private TerrainProvider m_terrain;
        private TerrainProvider m_heightReference;

        private double m_minimumHeight;
        private double m_samplingDistance;

        /**
         * Boundary heights relative to m_heightReference; the public getters convert them, and
         * postConfigureHeightProfiles copies them back from the first and last control points.
         */
        private double m_startHeight;
        private double m_stopHeight;

        /**
         * Captured at construction and not written again, so the target getters report the
         * original boundary values even after configuration moves the live ones.
         */
        private double m_targetInitialHeight;
        private double m_targetFinalHeight;

        /**
         * Control points ordered by distance along the segment. Null marks the configuration as
         * out of date, which the boundary height setters cause when a height really changes, and
         * getProfileSegment then rebuilds it.
         */
        private ArrayList<HeightAngleSpeed> m_heights;

        /**
         * Three parallel lists indexed by sample: the surface distance, terrain plus clearance
         * that profileIsBelowTerrain raises to push later passes upward, and terrain plus
         * clearance left unchanged as the reference for every clearance check.
         */
        private ArrayList<Double> m_sampledDistances;
        private ArrayList<Double> m_effectiveTerrainHeights;
        private ArrayList<Double> m_terrainHeights;

        private SurfaceSegment m_segment;
        /**
         * Dynamics limits passed into every incline check and every transition segment built from
         * the control points.
         */
        private ProfileDynamics m_heightDynamics;

        /**
         * Boundary height rates relative to m_heightReference; both start at zero, so the first
         * boundary angles are level unless a neighbour supplies another rate.
         */
        private double m_initialHeightRate;
        private double m_finalHeightRate;

        private double m_targetInitialHeightRate;
        private double m_targetFinalHeightRate;

        /**
         * Both ends start with the same ProfileSpeed from the outer profile; the setters replace
         * the references and do not modify the object.
         */
        private ProfileSpeed m_initialSpeed;
        private ProfileSpeed m_finalSpeed;

        /**
         * Construction-time speeds returned by the target getters; nothing in this class changes
         * them afterwards.
         */
        private ProfileSpeed m_targetInitialSpeed;
        private ProfileSpeed m_targetFinalSpeed;

        /**
         * Initializes a new instance of the {@link ConfigurableHeight} class.
         *
         * @param heightProfile          The {@link TerrainAvoidanceProfile} with the creation parameters.
         * @param segment                The {@link SurfaceSegment} to which this {@link ConfigurableHeight} belongs.
         */
        public ConfigurableHeight(TerrainAvoidanceProfile heightProfile, SurfaceSegment segment) {
            this.m_allowModInitial = heightProfile.getAllowModificationOfInitialHeight();
            this.m_allowModFinal = heightProfile.getAllowModificationOfFinalHeight();

            this.m_allowModInitialRate = true;
            this.m_allowModFinalRate = true;

            this.m_minimumHeight = heightProfile.getMinimumHeightAboveTerrain();
            this.m_samplingDistance = heightProfile.getSamplingDistance();

            this.m_segment = segment;
            this.m_terrain = heightProfile.getTerrain();

            this.m_initialHeightRate = 0.0;
            this.m_finalHeightRate = 0.0;

            this.m_heightDynamics = heightProfile.getDynamics();

            // The endpoints come from traversing the surface at zero and at the full surface
            // distance, so a zero-length segment uses the same point twice.
            final Cartographic initialPoint = segment.traverseSurface(0.0);
            final Cartographic finalPoint = segment.traverseSurface(segment.getSurfaceDistance());

            // The configured clearances become absolute heights relative to the terrain's shape by
            // adding the terrain height found under each endpoint.
            this.m_startHeight = heightProfile.getInitialHeightAboveTerrain() + this.m_terrain.getHeightRelativeToShape(initialPoint.getLongitude(), initialPoint.getLatitude());
            this.m_stopHeight = heightProfile.getFinalHeightAboveTerrain() + this.m_terrain.getHeightRelativeToShape(finalPoint.getLongitude(), finalPoint.getLatitude());

            this.m_initialSpeed = heightProfile.getSpeed();
            this.m_finalSpeed = this.m_initialSpeed;

            // An ellipsoid provider on the terrain's own shape and frame, used as the reference
            // for every stored height and height rate.
            this.m_heightReference = new EllipsoidTerrainProvider(this.m_terrain.getShape(), this.m_terrain.getShapeFixedFrame());

            // Starts as an empty list rather than null; the boundary height setters set it to null
            // when a boundary actually moves.
            this.m_heights = new ArrayList<HeightAngleSpeed>();

            this.m_targetInitialHeight = this.m_startHeight;
            this.m_targetFinalHeight = this.m_stopHeight;

            this.m_targetInitialHeightRate = this.m_initialHeightRate;
            this.m_targetFinalHeightRate = this.m_finalHeightRate;

            this.m_targetInitialSpeed = this.m_initialSpeed;
            this.m_targetFinalSpeed = this.m_finalSpeed;
        }

        /**
         * Configures the profile with the previous and next {@link ConfigurableProfile} objects to which it connects
         * at the beginning and end.
         *
         * @param previousProfile            The previous {@link ConfigurableProfile} to configure this profile against.
         * @param nextProfile                The next {@link ConfigurableProfile} to configure this profile against.
         * @param calculationProgress        Mediator used to report progress.
         * @return A {@link ProfileConfigurationResult} that describes if the profiles were successfully configured.
         */
        @Override
        public final ProfileConfigurationResult configureProfileAsConnection(ConfigurableProfile previousProfile, ConfigurableProfile nextProfile, ITrackCalculationProgress calculationProgress)
        {
            // Unfrozen ends regain their height and rate permissions first, so the boundary
            // setters below are not blocked by restrictions left over from an earlier
            // configuration.
            if (!this.m_isInitialFrozen) {
                this.m_allowModInitial = true;
                this.m_allowModInitialRate = true;
            }

            if (!this.m_isFinalFrozen) {
                this.m_allowModFinal = true;
                this.m_allowModFinalRate = true;
            }

            // Heights are copied before speeds and speeds before rates: each speed conversion uses
            // this profile's current height rate, which the two rate setters overwrite afterwards.
            // setInitialHeight still ignores the value while the first segment is level.
            this.setInitialHeight(previousProfile.getFinalHeight());
            this.setFinalHeight(nextProfile.getInitialHeight());
            // Converts the previous profile's final speed, given with its own final height rate,
            // into this profile's initial speed reference at this profile's initial height rate.
            this.setInitialSpeed(RouteUtilities.convertSpeedToReference(previousProfile.getFinalSpeed(), previousProfile.getFinalHeightRate(), this.getInitialHeightRate(), this.getInitialSpeed().getSpeedReference()));
            this.setFinalSpeed(RouteUtilities.convertSpeedToReference(nextProfile.getInitialSpeed(), nextProfile.getInitialHeightRate(), this.getFinalHeightRate(), this.getFinalSpeed().getSpeedReference()));
            this.setInitialHeightRate(previousProfile.getFinalHeightRate());
            this.setFinalHeightRate(nextProfile.getInitialHeightRate());
            // After the copy, the permissions mirror the neighbours: the initial height may change
            // only if the previous profile's final height may, and the final height only if the
            // next profile's initial height may.
            this.m_allowModInitial = previousProfile.getAllowModificationOfFinalHeight();
            this.m_allowModFinal = nextProfile.getAllowModificationOfInitialHeight();

            // Progress is reported once, as complete, after configuration finishes; a null
            // mediator skips reporting.
            ProfileConfigurationResult result = this.configureProfiles(previousProfile, nextProfile);
            if (calculationProgress != null) {
                calculationProgress.reportProgress(100, null);
            }

            return result;
        }

        /**
         * Converts this {@link ConfigurableProfile} into a {@link ProfileSegment}.
         *
         * @return
         *            A {@link ProfileSegment} derived from this {@link ConfigurableProfile}.
         */
        @Override
        public ProfileSegment getProfileSegment() {
            // Without a surface segment there is nothing to build, so null is returned.
            if (this.m_segment != null) {
                // A zero-length segment becomes a degenerate segment fixed at the start height and
                // initial height rate, and the control points are not used at all.
                if (this.m_segment.getSurfaceDistance() == 0.0) {
                    double surfaceSpeed = this.getInitialSurfaceSpeed();
                    return StandardTransitionProfileSegment.getDegenerateSegment(this.m_startHeight, this.m_initialHeightRate, surfaceSpeed, this.m_heightReference);
                } else {
                    // Out-of-date points are rebuilt by configuring with no neighbours, so only
                    // this profile's own boundary values, the terrain and the dynamics shape the
                    // result.
                    if (this.m_heights == null) {
                        this.configureProfiles(null, null);
                        assert (this.m_heights != null) : "m_heights != null";
                    }

                    // buildSegments can also set m_tellPreviousNotToModify here when the first
                    // pair of points is level.
                    ArrayList<ProfileSegment> segments = this.buildSegments(this.m_heights);

                    ArrayList<Duration> times = new ArrayList<Duration>(this.m_heights.size() - 1);
                    ArrayList<ProfileSegment> profileSegments = new ArrayList<ProfileSegment>(this.m_heights.size() - 1);

                    // The times list holds cumulative end times: segments lasting 10 s, 20 s and 5
                    // s give 10 s, 30 s and 35 s, so each entry marks where its segment ends
                    // within the composite.
                    if (segments.size() > 0) {
                        Duration totalTime = Duration.getZero();
                        for (int index = 0; index < segments.size() - 1; index++) {
                            ProfileSegment segment = segments.get(index);
                            totalTime = Duration.add(totalTime, segment.getTotalTime());
                            times.add(totalTime);
                            profileSegments.add(segment);
                        }

                        // The loop stops one short, so the last segment and its end time are
                        // appended afterwards; an empty segment list leaves both lists empty.
                        times.add(Duration.add(totalTime, segments.get(segments.size() - 1).getTotalTime()));
                        profileSegments.add(segments.get(segments.size() - 1));
                    }

                    return new CompositeProfileSegment(times, profileSegments);
                }
            } else {
                return null;
            }
        }

        /**
         * Gets the height of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public double getInitialHeight() {
            // Converts the stored start height from the ellipsoid reference to the reference
            // RouteUtilities uses when given null, evaluated at the segment's initial surface
            // point.
            return RouteUtilities.convertHeightToReference(this.m_heightReference, null, this.m_segment.getInitialSurfacePoint(), this.m_startHeight);
        }

        /**
         * Sets the height of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public void setInitialHeight(double value) {
            // The request is silently ignored when the initial height is not permitted to change,
            // is frozen, or is blocked by a level first segment.
            if (this.m_allowModInitial && !this.m_isInitialFrozen && !this.m_tellPreviousNotToModify) {
                final double newHeight = RouteUtilities.convertHeightToReference(null, this.m_heightReference, this.m_segment.getInitialSurfacePoint(), value);
                // Only a real change invalidates the control points, so setting the same height
                // again keeps the cached configuration.
                if (newHeight != this.m_startHeight) {
                    this.m_startHeight = newHeight;
                    this.m_heights = null;
                }
            }
        }

        /**
         * Gets the height of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public double getFinalHeight() {
            return RouteUtilities.convertHeightToReference(this.m_heightReference, null, this.m_segment.getFinalSurfacePoint(), this.m_stopHeight);
        }

        /**
         * Sets the height of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public void setFinalHeight(double value) {
            // Unlike the initial setter, the level-first-segment flag does not block this end.
            if (this.m_allowModFinal && !this.m_isFinalFrozen) {
                final double newHeight = RouteUtilities.convertHeightToReference(null, this.m_heightReference, this.m_segment.getFinalSurfacePoint(), value);
                if (newHeight != this.m_stopHeight) {
                    this.m_stopHeight = newHeight;
                    this.m_heights = null;
                }
            }
        }

        /**
         * Gets the reference surface used for computing profile heights.
         * @nonnull
         */
        @Override
        public TerrainProvider getHeightReferenceSurface() {
            return this.m_heightReference;
        }

        /**
         * Configures the profile with the previous and next {@link ConfigurableProfile} objects to which it connects
         * at the beginning and end.
         *
         * @param previousProfile            The previous {@link ConfigurableProfile} to configure this profile against.
         * @param nextProfile                The next {@link ConfigurableProfile} to configure this profile against.
         * @param calculationProgress        Mediator used to report progress.
         * @return A {@link ProfileConfigurationResult} that describes if the profiles were successfully configured.
         */
        @Override
        public ProfileConfigurationResult configureProfiles(ConfigurableProfile previousProfile, ConfigurableProfile nextProfile, ITrackCalculationProgress calculationProgress) {
            // Runs the same private configuration as configureProfileAsConnection but keeps the
            // current permissions and boundary values instead of pulling them from the neighbours
            // first.
            ProfileConfigurationResult result = this.configureProfiles(previousProfile, nextProfile);
            if (calculationProgress != null) {
                calculationProgress.reportProgress(100, null);
            }

            return result;
        }

        /**
         * Returns early when nothing changed; otherwise samples terrain once and runs up to ten
         * passes, each reconciling boundaries with neighbours, rebuilding or levelling the profile
         * and checking the built segment against the padded terrain, raising the worst interior
         * sample for the next pass.
         */
        private ProfileConfigurationResult configureProfiles(@Nullable ConfigurableProfile previousProfile, @Nullable ConfigurableProfile nextProfile) {
            Cartographic startPoint = this.m_segment.traverseSurface(0.0);
            Cartographic stopPoint = this.m_segment.traverseSurface(this.m_segment.getSurfaceDistance());

            double startHeading = this.m_segment.getHeading(0.0);
            double stopHeading = this.m_segment.getHeading(this.m_segment.getSurfaceDistance());

            // Skips all work when a configuration with more than two points already exists and
            // both neighbours still connect within 1e-6 at the start and end points and headings;
            // with a missing neighbour this shortcut is not taken.
            if (this.m_heights != null &&
                this.m_heights.size() > 2 &&
                previousProfile != null &&
                nextProfile != null &&
                RouteConnectionUtilities.areProfilesConnected(previousProfile, this, startPoint, startHeading, 1.0e-6) &&
                RouteConnectionUtilities.areProfilesConnected(this, nextProfile, stopPoint, stopHeading, 1.0e-6)) {
                return ProfileConfigurationResult.Success;
            }

            HeightConfigurationStatus transitionStatus = HeightConfigurationStatus.HEIGHTS_MATCH;
            ErrorCondition errorCondition = ErrorCondition.getDefault();

            // Caps the outer retry loop at ten passes; after that, remaining terrain errors are
            // turned into ConfigurationData codes.
            int outerIterations = 0;
            ProfileConfigurationResult result;
            do {
                SurfaceSegment segment = this.m_segment;
                // A null surface segment ends configuration with OTHER_CONFIGURATION_ERROR and an
                // UNKNOWN speed status.
                if (segment == null) {
                    return new ProfileConfigurationResult(HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR, SpeedConfigurationStatus.UNKNOWN);
                }

                final double totalDistance = segment.getSurfaceDistance();
                // sampleTerrain only samples while its lists are null, so later passes reuse the
                // first samples, including effective heights raised by the previous pass.
                this.sampleTerrain(segment, 0.0, totalDistance);
                this.m_segment = segment;

                // Speeds are reconciled with the neighbours both before and after the boundary
                // heights move, passing false the first time and true the second.
                SpeedConfigurationResult speedTransitionStatus = RouteConnectionUtilities.configureDynamics(previousProfile, nextProfile, this, segment, false);

                // The status is passed through both calls in turn so that previous-side and
                // next-side changes can be combined into BOTH_HEIGHTS_CHANGED.
                transitionStatus = this.tryUpdatePreviousForTerrain(previousProfile, transitionStatus);
                transitionStatus = this.tryUpdateNextForTerrain(nextProfile, transitionStatus);

                speedTransitionStatus = RouteConnectionUtilities.configureDynamics(previousProfile, nextProfile, this, segment, true);

                if (totalDistance > 0.0) {
                    // The control points are rebuilt from scratch on every pass, starting with
                    // just the two boundary points.
                    this.m_heights = new ArrayList<HeightAngleSpeed>();

                    final double initialTotalSpeed = this.getInitialTotalSpeed();
                    final double finalTotalSpeed = this.getFinalTotalSpeed();

                    // The flight-path angle is asin(height rate / total speed): a rate of 10 at a
                    // total speed of 20 gives asin(0.5), about 0.5236 rad. Speeds under 1e-12
                    // would divide by almost zero, so the point gets angle and speed zero instead.
                    if (Math.abs(initialTotalSpeed) < 1.0e-12) {
                        this.m_heights.add(0, new HeightAngleSpeed(0.0, this.m_startHeight, 0.0, 0.0));
                    } else {
                        this.m_heights.add(0, new HeightAngleSpeed(0.0, this.m_startHeight, Math.asin(this.getInitialHeightRate() / initialTotalSpeed), initialTotalSpeed));
                    }

                    if (Math.abs(finalTotalSpeed) < 1.0e-12) {
                        this.m_heights.add(new HeightAngleSpeed(totalDistance, this.m_stopHeight, 0.0, 0.0));
                    } else {
                        this.m_heights.add(new HeightAngleSpeed(totalDistance, this.m_stopHeight, Math.asin(this.getFinalHeightRate() / finalTotalSpeed), finalTotalSpeed));
                    }

                    // A missing neighbour counts as allowing its rate to change.
                    boolean previousAllowModFinalRate = previousProfile == null || previousProfile.getAllowModificationOfFinalHeightRate();
                    boolean nextAllowModInitialRate = nextProfile == null || nextProfile.getAllowModificationOfInitialHeightRate();
                    // Height permissions combine the stored flags with the freeze state, while
                    // rate permissions come from the neighbours; findHeights then inserts
                    // terrain-driven points between the two boundary points.
                    this.findHeights(this.m_heights, 0, this.m_heights.size() - 1, this.m_allowModInitial && !this.m_isInitialFrozen, this.m_allowModFinal && !this.m_isFinalFrozen, previousAllowModFinalRate, nextAllowModInitialRate);
                    // Passing true lets the reshaping step move the boundary points when they are
                    // otherwise allowed to change.
                    result = this.postConfigureHeightProfiles(previousProfile, nextProfile, transitionStatus, speedTransitionStatus.getConnectionStatus(), true);
                } else if (Math.abs(this.getInitialHeight() - this.getFinalHeight()) < 1.0e-12 &&
                    Math.abs(this.getInitialHeightRate() - this.getFinalHeightRate()) < 1.0e-12 &&
                    SpeedHeuristics.speedsAreEqual(this.getInitialSpeed(), this.getFinalSpeed(), this.getInitialHeightRate()) &&
                    RouteConnectionUtilities.areProfilesConnected(previousProfile, this, startPoint, startHeading, 1.0e-6) &&
                    RouteConnectionUtilities.areProfilesConnected(this, nextProfile, stopPoint, stopHeading, 1.0e-6)) {
                    // A zero-length segment whose heights, rates and speeds already agree and
                    // which connects to both neighbours needs no change, so the statuses from the
                    // neighbour updates stand.
                    result = new ProfileConfigurationResult(transitionStatus, speedTransitionStatus.getConnectionStatus());
                } else if (this.getInitialHeight() > this.getFinalHeight()) {
                    // A zero-length segment with a higher start lifts its end to the start height,
                    // gives it the start speed, and pushes the change to the next profile.
                    this.setFinalHeight(this.getInitialHeight());
                    this.setFinalSpeed(this.getInitialSpeed());
                    transitionStatus = this.tryUpdateNextForTerrain(nextProfile, transitionStatus);
                    result = new ProfileConfigurationResult(transitionStatus, speedTransitionStatus.getConnectionStatus());
                } else {
                    // A zero-length segment with a lower start lifts the start to the end height
                    // and pushes the change to the previous profile.
                    this.setInitialHeight(this.getFinalHeight());
                    this.setFinalSpeed(this.getInitialSpeed());
                    transitionStatus = this.tryUpdatePreviousForTerrain(previousProfile, transitionStatus);
                    result = new ProfileConfigurationResult(transitionStatus, speedTransitionStatus.getConnectionStatus());
                }

                // A last speed reconciliation runs with the settled heights before the terrain
                // check.
                RouteConnectionUtilities.configureDynamics(previousProfile, nextProfile, this, this.m_segment, false);

                // getProfileSegment reconfigures with no neighbours if the points were invalidated
                // meanwhile; profileIsBelowTerrain then flags samples below the padded terrain and
                // raises the worst interior one for the next pass.
                errorCondition = this.profileIsBelowTerrain(this.getProfileSegment());

                outerIterations++;
            }
            while (outerIterations < 10 && this.continueOnError(errorCondition));

            // After ten passes the remaining error is written into the result, a middle error
            // taking precedence over boundary ones; if no error remains, neither check matches and
            // the last result stands.
            if (outerIterations >= 10) {
                if (errorCondition.contains(ErrorCondition.MIDDLE_BELOW_TERRAIN)) {
                    result = new ProfileConfigurationResult(new HeightConfigurationResult(HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR, ConfigurationData.HEIGHT_BELOW_MINIMUM), result.getSpeedConfigurationResult());
                } else if (errorCondition.contains(ErrorCondition.INITIAL_BOUNDARY_BELOW_TERRAIN) || errorCondition.contains(ErrorCondition.FINAL_BOUNDARY_BELOW_TERRAIN)) {
                    result = new ProfileConfigurationResult(new HeightConfigurationResult(HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR, ConfigurationData.HEIGHT_BELOW_MINIMUM_ON_BOUNDARY), result.getSpeedConfigurationResult());
                }
            }

            return result;
        }

        /**
         * Stops on an empty condition, always retries a middle error because the raised effective
         * terrain changes the next pass, and retries a boundary error only if that end's height or
         * rate may still change.
         */
        private boolean continueOnError(@Nonnull ErrorCondition errorCondition) {
            // Compared with equals because contains is a subset test, and every condition contains
            // the empty NO_ERROR.
            if (errorCondition.equals(ErrorCondition.NO_ERROR)) {
                return false;
            }
            if (errorCondition.contains(ErrorCondition.MIDDLE_BELOW_TERRAIN)) {
                return true;
            }
            if (errorCondition.contains(ErrorCondition.INITIAL_BOUNDARY_BELOW_TERRAIN) && (this.m_allowModInitial || this.m_allowModInitialRate)) {
                return true;
            }
            if (errorCondition.contains(ErrorCondition.FINAL_BOUNDARY_BELOW_TERRAIN) && (this.m_allowModFinal || this.m_allowModFinalRate)) {
                return true;
            }

            return false;
        }

        /**
         * Returns the {@link ErrorCondition}
        */
        @Nonnull
        private ErrorCondition profileIsBelowTerrain(ProfileSegment segment) {
            // Checks the built segment against terrain plus clearance at each sample: the two ends
            // with a -1e-10 tolerance, and interior samples whenever their difference is below
            // zero.
            ErrorCondition errorCondition = ErrorCondition.NO_ERROR;
            if (this.getDiffInTerrainHeight(segment, 0) < -1.0e-10) {
                errorCondition = errorCondition.add(ErrorCondition.INITIAL_BOUNDARY_BELOW_TERRAIN);
            }

            // Starting the minimum at zero means only samples below the padded terrain can become
            // the minimum; minIndex stays 0 when none are.
            double minDiff = 0.0;
            int minIndex = 0;
            for (int index = 1; index < this.m_sampledDistances.size() - 1; index++) {
                final double diff = this.getDiffInTerrainHeight(segment, index);
                if (diff < minDiff) {
                    minDiff = diff;
                    minIndex = index;
                    errorCondition = errorCondition.add(ErrorCondition.MIDDLE_BELOW_TERRAIN);
                }
            }

            // Only the deepest interior sample is raised in the effective terrain: by 1 when it
            // lies less than 1 below, otherwise by twice its depth, so 4 below raises it by 8 and
            // 0.3 below raises it by 1. The unmodified list keeps later checks against the real
            // clearance.
            if (minIndex > 0) {
                if (minDiff > -1.0) {
                    this.m_effectiveTerrainHeights.set(minIndex, this.m_effectiveTerrainHeights.get(minIndex) + 1.0);
                } else {
                    this.m_effectiveTerrainHeights.set(minIndex, this.m_effectiveTerrainHeights.get(minIndex) - minDiff * 2.0);
                }
            }

            // The last sample sits at the segment's end distance, which sampleTerrain appends
            // last.
            if (this.getDiffInTerrainHeight(segment, this.m_sampledDistances.size() - 1) < -1.0e-10) {
                errorCondition = errorCondition.add(ErrorCondition.FINAL_BOUNDARY_BELOW_TERRAIN);
            }

            return errorCondition;
        }

        /**
         * Converts the sampled surface distance to elapsed time on the segment, reads the height
         * at that time and subtracts terrain plus clearance; a negative result means the profile
         * is inside the clearance band.
         */
        private double getDiffInTerrainHeight(ProfileSegment segment, int index){
            return segment.getHeight(segment.getTotalTime(this.m_sampledDistances.get(index))) - this.m_terrainHeights.get(index);
        }

        /**
         * Gets a value indicating whether the height of the initial point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfInitialHeight() {
            // The initial end is also blocked by a level first segment; the final end in the next
            // getter has no such condition.
            return this.m_allowModInitial && !this.m_isInitialFrozen && !this.m_tellPreviousNotToModify;
        }

        /**
         * Gets a value indicating whether the height of the final point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfFinalHeight() {
            return this.m_allowModFinal && !this.m_isFinalFrozen;
        }

        /**
         * Gets the speed of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public ProfileSpeed getInitialSpeed() {
            return this.m_initialSpeed;
        }

        /**
         * Sets the speed of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public void setInitialSpeed(ProfileSpeed value) {
            // Ignored while frozen; the value is stored as given, with no reference conversion,
            // unlike heights and height rates.
            if (!this.m_isInitialFrozen) {
                this.m_initialSpeed = value;
            }
        }

        /**
         * Gets the speed of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public ProfileSpeed getFinalSpeed() {
            return this.m_finalSpeed;
        }

        /**
         * Sets the speed of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public void setFinalSpeed(ProfileSpeed value) {
            if (!this.m_isFinalFrozen) {
                this.m_finalSpeed = value;
            }
        }

        /**
         * Gets a value indicating whether the speed of the initial point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfInitialSpeed() {
            // Speed permission depends only on the freeze state, not on the height or rate flags.
            return !this.m_isInitialFrozen;
        }

        /**
         * Gets a value indicating whether the speed of the final point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfFinalSpeed() {
            return !this.m_isFinalFrozen;
        }

        /**
         * Gets the height rate of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public double getInitialHeightRate() {
            // Converts the stored rate to the external reference; the conversion needs the surface
            // speed, which is derived from the initial speed and the stored rate.
            return RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, this.m_segment.getInitialSurfacePoint(),
            this.m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(this.m_initialSpeed, this.m_initialHeightRate),
            this.m_initialHeightRate);
            }

        /**
         * Sets the height rate of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public void setInitialHeightRate(double value) {
            // The surface speed for the conversion uses the incoming rate with the current initial
            // speed, so setting the speed before the rate changes the stored result.
            if (!this.m_isInitialFrozen) {
                this.m_initialHeightRate = RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, this.m_segment.getInitialSurfacePoint(), this.m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(this.m_initialSpeed, value), value);
                }
            }

        /**
         * Gets the height rate of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public double getFinalHeightRate() {
            return RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, this.m_segment.getFinalSurfacePoint(),
            this.m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(this.m_finalSpeed, this.m_finalHeightRate),
            this.m_finalHeightRate);
        }

        /**
         * Sets the height rate of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public void setFinalHeightRate(double value) {
            if (!this.m_isFinalFrozen) {
                this.m_finalHeightRate = RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, this.m_segment.getFinalSurfacePoint(), this.m_segment.getFinalHeading(),
                SpeedHeuristics.getSurfaceSpeed(this.m_finalSpeed, value), value);
            }
        }

        /**
         * Gets a value indicating whether the height rate of the initial point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfInitialHeightRate() {
            // Same three conditions as the initial height permission, with the rate flag in place
            // of the height flag.
            return this.m_allowModInitialRate && !this.m_isInitialFrozen && !this.m_tellPreviousNotToModify;
        }

        /**
         * Gets a value indicating whether the height rate of the final point along the {@link SurfaceSegment} is modifiable.
         */
        @Override
        public boolean getAllowModificationOfFinalHeightRate() {
            return this.m_allowModFinalRate && !this.m_isFinalFrozen;
        }

        /**
         * Gets the target height of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public double getTargetInitialHeight() {
            // Converted on each call from the construction-time value at the segment's initial
            // surface point.
            return RouteUtilities.convertHeightToReference(this.m_heightReference, null, this.m_segment.getInitialSurfacePoint(), this.m_targetInitialHeight);
        }

        /**
         * Gets the target height of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public double getTargetFinalHeight() {
            return RouteUtilities.convertHeightToReference(this.m_heightReference, null, this.m_segment.getFinalSurfacePoint(), this.m_targetFinalHeight);
        }

        /**
         * Gets the target speed of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public ProfileSpeed getTargetInitialSpeed() {
            return this.m_targetInitialSpeed;
        }

        /**
         * Gets the target speed of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public ProfileSpeed getTargetFinalSpeed() {
            return this.m_targetFinalSpeed;
        }

        /**
         * Gets the target height rate of the profile at the initial point along the {@link SurfaceSegment}.
         */
        @Override
        public double getTargetInitialHeightRate() {
            // Uses the target speed rather than the live speed to derive the surface speed for the
            // conversion.
            return RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, this.m_segment.getInitialSurfacePoint(), this.m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(this.getTargetInitialSpeed(), this.m_targetInitialHeightRate), this.m_targetInitialHeightRate);
        }

        /**
         * Gets the target height rate of the profile at the final point along the {@link SurfaceSegment}.
         */
        @Override
        public double getTargetFinalHeightRate() {
            return RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, this.m_segment.getFinalSurfacePoint(), this.m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(this.getTargetFinalSpeed(), this.m_targetFinalHeightRate), this.m_targetFinalHeightRate);
        }

        /**
         * Sets the initial state to be frozen so no preprocessing can modify it.
         */
        @Override
        public void freezeInitialConditions() {
            // One-way: nothing in this class unfreezes an end, and configureProfileAsConnection
            // does not restore permissions for frozen ends.
            this.m_isInitialFrozen = true;
        }

        /**
         * Sets the final state to be frozen so no preprocessing can modify it.
         */
        @Override
        public void freezeFinalConditions() {
            this.m_isFinalFrozen = true;
        }

        /**
         * Builds one segment per adjacent pair of control points, covering the surface between
         * their distances, and returns them in order for getProfileSegment.
         */
        private ArrayList<ProfileSegment> buildSegments(ArrayList<HeightAngleSpeed> heights) {
            ArrayList<ProfileSegment> segments = new ArrayList<ProfileSegment>(heights.size() - 1);

            for (int index = 0; index < heights.size() - 1; index++) {
                double a = heights.get(index + 1).getDistance() - heights.get(index).getDistance();
                double h0 = heights.get(index).getHeight();
                double h1 = heights.get(index + 1).getHeight();
                double hv0 = heights.get(index).getHeightRate();
                double hv1 = heights.get(index + 1).getHeightRate();
                double sv0 = heights.get(index).getSurfaceSpeed();
                double sv1 = heights.get(index + 1).getSurfaceSpeed();
                PartialSurfaceSegment partialSurface = new PartialSurfaceSegment(this.m_segment, heights.get(index).getDistance(), heights.get(index + 1).getDistance());

                // A pair within 1e-6 in height becomes a constant-height segment whose speed goes
                // from the first point's surface speed to the second's over the pair's distance.
                if (Math.abs(h1 - h0) < 1.0e-6)
                {
                    SpeedTransitionDynamics speedDynamics = SpeedTransitionDynamics.fromInitialAndFinalSpeeds(sv0, sv1, a);
                    segments.add(new ConstantHeightSegment(partialSurface, speedDynamics, h0, this.m_heightReference));
                    // A level first pair marks the start as not modifiable for all later
                    // connection steps.
                    if (index == 0) {
                        this.m_tellPreviousNotToModify = true;
                    }
                } else if (!StandardTransitionProfileSegment.isValidIncline(h0, hv0, h1, hv1, sv0, sv1, a, this.m_heightDynamics)) {
                    StandardTransitionProfileSegment segment = StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(h0, hv0, h1, hv1, sv0, sv1, a, this.m_heightReference, this.m_heightDynamics);
                    if (segment == null) {
                        segment = StandardTransitionProfileSegment.getStraightSegment(h0, h1, sv0, sv1, a, this.m_heightReference);
                    }

                    segments.add(segment);
                } else {
                    // A pair that passes the incline check uses the dynamics-shaped transition
                    // directly.
                    segments.add(StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(h0, hv0, h1, hv1, sv0, sv1, a, this.m_heightReference, this.m_heightDynamics));
                }
            }

            return segments;
        }

        /**
         * Reshapes the control points until the pairs are feasible, writes the first and last
         * points back as boundary values, and pushes those values into neighbours that no longer
         * connect.
         */
        private ProfileConfigurationResult postConfigureHeightProfiles(ConfigurableProfile previousProfile, ConfigurableProfile nextProfile, @Nonnull HeightConfigurationStatus initialTransitionStatus, @Nonnull SpeedConfigurationStatus speedTransitionStatus, boolean usePreviousTerrainHeights) {
            // Hard connection failures are returned as they are, with no reshaping.
            if (initialTransitionStatus == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE ||
                initialTransitionStatus == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH ||
                initialTransitionStatus == HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH ||
                initialTransitionStatus == HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR) {
                return new ProfileConfigurationResult(new HeightConfigurationResult(initialTransitionStatus), new SpeedConfigurationResult(speedTransitionStatus));
            }

            // Interior points get chord angles before reshaping; points already given an angle
            // through setAngle keep it.
            this.updateAngles(this.m_heights);

            // The loop runs at least twice and continues while the points are infeasible, up to
            // five passes: the counter is 0, 1, 2, 3 and 4 at the tests, and the fifth pass exits
            // with it at 5, which the check below reports as insufficient space. A hard connection
            // status breaks out early.
            int iterations = 0;
            HeightConfigurationResult innerStatus;
            do {
                removeUnneededHeights(this.m_heights);
                // Boundary points may move here only when allowed, not frozen, and
                // usePreviousTerrainHeights is set.
                innerStatus = this.modifyHeightsForPitchRadius(initialTransitionStatus, this.m_allowModInitial && usePreviousTerrainHeights && !this.m_isInitialFrozen, this.m_allowModFinal && usePreviousTerrainHeights && !this.m_isFinalFrozen);
                if (innerStatus.getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE || innerStatus.getConnectionStatus() == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH || innerStatus.getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH) {
                    break;
                }
            }
            while (iterations++ < 1 || iterations < 5 && !this.isFeasible(this.m_heights));

            if (iterations >= 5) {
                innerStatus = new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE, ConfigurationData.INSUFFICIENT_SPACE_TO_SATISFY_PROFILE_CONDITIONS);
            }

            // The reshaped first and last points become the boundary heights and rates, so the
            // getters report the configured values.
            if (this.m_heights.size() > 0) {
                this.m_startHeight = this.m_heights.get(0).getHeight();
                this.m_stopHeight = this.m_heights.get(this.m_heights.size() - 1).getHeight();
                this.m_initialHeightRate = this.m_heights.get(0).getHeightRate();
                this.m_finalHeightRate = this.m_heights.get(this.m_heights.size() - 1).getHeightRate();

                Cartographic initialPoint = this.m_segment.getInitialSurfacePoint();
                Cartographic finalPoint = this.m_segment.getFinalSurfacePoint();

                // If the previous profile no longer connects and may move its final height, this
                // profile's height and rate are pushed into it with this end held, and the
                // resulting boundary values are copied into the first point; otherwise only the
                // rate is tried, and a remaining mismatch means no connection.
                if (previousProfile != null && !RouteConnectionUtilities.areProfilesConnected(previousProfile, this, initialPoint, this.m_segment.getInitialHeading(), 1.0e-6)) {
                    if (previousProfile.getAllowModificationOfFinalHeight()) {
                        HeightConfigurationStatus testingStatus = this.tryUpdatePreviousHeight(previousProfile, initialPoint, this.m_segment.getInitialHeading(), initialTransitionStatus, true);
                        initialTransitionStatus = this.tryUpdatePreviousHeightRate(previousProfile, this.m_segment, testingStatus, true);
                        this.m_heights.get(0).setHeight(this.m_startHeight);
                        this.m_heights.get(0).setHeightRate(this.m_initialHeightRate);
                    } else {
                        if (previousProfile.getAllowModificationOfFinalHeightRate()) {
                            initialTransitionStatus = this.tryUpdatePreviousHeightRate(previousProfile, this.m_segment, initialTransitionStatus, true);
                            this.m_heights.get(0).setHeightRate(this.m_initialHeightRate);
                        }

                        if (!RouteConnectionUtilities.areProfilesConnected(previousProfile, this, initialPoint, this.m_segment.getInitialHeading(), 1.0e-6)) {
                            initialTransitionStatus = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
                        }
                    }
                }

                // Same procedure at the final end against the next profile, copying results into
                // the last point.
                if (nextProfile != null && !RouteConnectionUtilities.areProfilesConnected(this, nextProfile, finalPoint, this.m_segment.getFinalHeading(), 1.0e-6)) {
                    if (nextProfile.getAllowModificationOfInitialHeight()) {
                        HeightConfigurationStatus testingStatus = this.tryUpdateNextHeight(nextProfile, finalPoint, this.m_segment.getFinalHeading(), initialTransitionStatus, true);
                        initialTransitionStatus = this.tryUpdateNextHeightRate(nextProfile, this.m_segment, testingStatus, true);
                        this.m_heights.get(this.m_heights.size() - 1).setHeight(this.m_stopHeight);
                        this.m_heights.get(this.m_heights.size() - 1).setHeightRate(this.m_finalHeightRate);
                    } else {
                        if (nextProfile.getAllowModificationOfInitialHeightRate()) {
                            initialTransitionStatus = this.tryUpdateNextHeightRate(nextProfile, this.m_segment, initialTransitionStatus, true);
                            this.m_heights.get(this.m_heights.size() - 1).setHeightRate(this.m_finalHeightRate);
                        }

                        if (!RouteConnectionUtilities.areProfilesConnected(this, nextProfile, finalPoint, this.m_segment.getFinalHeading(), 1.0e-6)) {
                            initialTransitionStatus = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
                        }
                    }
                }
            }

            // Merges the reshaping status with the boundary connection status through
            // RouteConnectionUtilities.updateStatus.
            HeightConfigurationStatus status = RouteConnectionUtilities.updateStatus(innerStatus.getConnectionStatus(), initialTransitionStatus);
            return new ProfileConfigurationResult(new HeightConfigurationResult(status), new SpeedConfigurationResult(speedTransitionStatus));
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdatePreviousForTerrain(ConfigurableProfile previousProfile, @Nonnull HeightConfigurationStatus errorCondition) {
            // Raises the start height to the first padded terrain sample when it is lower and may
            // change, then reconciles height and then rate with the previous profile, if there is
            // one.
            final double terrainHeight = this.m_effectiveTerrainHeights.get(0);
            if (this.m_startHeight < terrainHeight && this.getAllowModificationOfInitialHeight()) {
                this.m_startHeight = terrainHeight;
            }

            if (previousProfile != null) {
                HeightConfigurationStatus status = this.tryUpdatePreviousHeight(previousProfile, this.m_segment.getInitialSurfacePoint(), this.m_segment.getInitialHeading(), errorCondition, false);
                errorCondition = this.tryUpdatePreviousHeightRate(previousProfile, this.m_segment, status, false);
            }

            return errorCondition;
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdateNextForTerrain(ConfigurableProfile nextProfile, @Nonnull HeightConfigurationStatus errorCondition) {
            // Mirror of the start-side method, here gated only by the stored final height flag
            // rather than by the full final permission.
            final double terrainHeight = this.m_effectiveTerrainHeights.get(this.m_effectiveTerrainHeights.size() - 1);
            if (this.m_stopHeight < terrainHeight && this.m_allowModFinal) {
                this.m_stopHeight = terrainHeight;
            }

            if (nextProfile != null) {
                HeightConfigurationStatus status = this.tryUpdateNextHeight(nextProfile, this.m_segment.getFinalSurfacePoint(), this.m_segment.getFinalHeading(), errorCondition, false);
                errorCondition = this.tryUpdateNextHeightRate(nextProfile, this.m_segment, status, false);
            }

            return errorCondition;
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdatePreviousHeight(
            ConfigurableProfile previousProfile, @Nonnull Cartographic initialPoint, double initialAngle, @Nonnull HeightConfigurationStatus errorCondition, boolean freezeInitialHeight) {

            HeightConfigurationStatus status = errorCondition;
            // When the previous end may move, the higher height wins: a start of 500 against a
            // previous end of 450 keeps 500, sets the previous end to 500 and reports
            // PREVIOUS_HEIGHT_CHANGED. With freezeInitialHeight set, this start is pushed
            // unchanged.
            if (previousProfile.getAllowModificationOfFinalHeight()) {
                final double previousFinalHeight = previousProfile.getFinalHeight();
                final double previousFinalHeightInThisReference = RouteUtilities.convertHeightToReference(null, this.m_heightReference, initialPoint, previousProfile.getFinalHeight());

                if (this.getAllowModificationOfInitialHeight() && !freezeInitialHeight) {
                    this.m_startHeight = Math.max(this.m_startHeight, previousFinalHeightInThisReference);
                }

                previousProfile.setFinalHeight(RouteUtilities.convertHeightToReference(this.m_heightReference, null, initialPoint, this.m_startHeight));
                // If the previous end height did not change, this start adopts it so the two still
                // match.
                if (Math.abs(previousProfile.getFinalHeight() - previousFinalHeight) > 1.0e-12) {
                    status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                } else {
                    this.m_startHeight = previousFinalHeightInThisReference;
                }
            } else {
                // A fixed previous end is adopted when this start may change; otherwise a gap
                // beyond 1e-8 means no connection is possible.
                if (this.getAllowModificationOfInitialHeight()) {
                    this.m_startHeight = RouteUtilities.convertHeightToReference(null, this.m_heightReference, initialPoint, previousProfile.getFinalHeight());
                } else if (!RouteConnectionUtilities.areHeightsConnected(previousProfile, this, initialPoint, initialAngle, 1.0e-8)) {
                    status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
                }
            }

            return status;
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdateNextHeight(
            ConfigurableProfile nextProfile, @Nonnull Cartographic finalPoint, double finalAngle, @Nonnull HeightConfigurationStatus errorCondition, boolean freezeFinalHeight) {

            // Unlike the previous-side method, the status starts at HEIGHTS_MATCH; the incoming
            // status only decides between BOTH_HEIGHTS_CHANGED and NEXT_HEIGHT_CHANGED.
            HeightConfigurationStatus status = HeightConfigurationStatus.HEIGHTS_MATCH;
            if (nextProfile.getAllowModificationOfInitialHeight()) {
                final double nextHeight = nextProfile.getInitialHeight();
                final double nextHeightInThisReference = RouteUtilities.convertHeightToReference(null, this.m_heightReference, finalPoint, nextProfile.getInitialHeight());

                // As on the previous side, the higher height wins unless freezeFinalHeight holds
                // this end.
                if (this.m_allowModFinal && !freezeFinalHeight) {
                    this.m_stopHeight = Math.max(this.m_stopHeight, nextHeightInThisReference);
                }

                nextProfile.setInitialHeight(RouteUtilities.convertHeightToReference(this.m_heightReference, null, finalPoint, this.m_stopHeight));
                if (Math.abs(nextProfile.getInitialHeight() - nextHeight) > 1.0e-12) {
                    if (errorCondition == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
                        status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                    } else {
                        status = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
                    }
                } else {
                    this.m_stopHeight = nextHeightInThisReference;
                }
            } else {
                // Adopting the next profile's fixed height also clears the final height
                // permission, so later steps keep this end at that height.
                if (this.m_allowModFinal)  {
                    this.m_stopHeight = RouteUtilities.convertHeightToReference(null, this.m_heightReference, finalPoint, nextProfile.getInitialHeight());
                    this.m_allowModFinal = false;
                } else if (!RouteConnectionUtilities.areHeightsConnected(this, nextProfile, finalPoint, finalAngle, 1.0e-8)) {
                    status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
                }
            }

            return status;
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdatePreviousHeightRate(
            ConfigurableProfile previousProfile, SurfaceSegment segment, @Nonnull HeightConfigurationStatus errorCondition, boolean freezeInitialHeight) {

            HeightConfigurationStatus status = errorCondition;

            //Overwriting initial height rate if previous profile's final height rate is modifiable
            if (previousProfile.getAllowModificationOfFinalHeightRate()) {
                // When both sides may change their rate and they differ, this start takes the
                // previous rate; otherwise this start's rate is pushed into the previous profile.
                final double previousFinalHeightRate = previousProfile.getFinalHeightRate();
                final double previousFinalHeightRateInThisReference =
                RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, segment.getInitialSurfacePoint(), segment.getInitialHeading(),
                SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(), this.m_initialHeightRate), previousProfile.getFinalHeightRate());

                if (!freezeInitialHeight && this.getAllowModificationOfInitialHeightRate() && this.m_initialHeightRate != previousFinalHeightRateInThisReference) {
                    this.m_initialHeightRate = previousFinalHeightRateInThisReference;
                } else {
                    previousProfile.setFinalHeightRate(
                    RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, segment.getInitialSurfacePoint(), segment.getInitialHeading(),
                    this.getInitialSurfaceSpeed(), this.m_initialHeightRate));
                }

                // A change on the previous side is merged with any next-side change already
                // reported; if the previous rate stayed the same, this start adopts it so both
                // match.
                if (Math.abs(previousProfile.getFinalHeightRate() - previousFinalHeightRate) > 1.0e-12) {
                    if (status == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED || status == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED) {
                        status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                    } else {
                        status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                    }
                } else {
                    this.m_initialHeightRate = previousFinalHeightRateInThisReference;
                }
            } else {
                // With a fixed previous rate, this start adopts it when its own rate may change.
                if (this.getAllowModificationOfInitialHeightRate()) {
                    this.m_initialHeightRate = RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, segment.getInitialSurfacePoint(), segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(), this.m_initialHeightRate), previousProfile.getFinalHeightRate());
                }
            }

            // The final connection test overrides any earlier status when the two ends do not
            // connect within 1e-8.
            if (!RouteConnectionUtilities.areHeightsConnected(previousProfile, this, segment.getInitialSurfacePoint(), segment.getInitialHeading(), 1.0e-8)) {
                status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            }

            return status;
        }

        @Nonnull
        private HeightConfigurationStatus tryUpdateNextHeightRate(
            ConfigurableProfile nextProfile, SurfaceSegment segment, @Nonnull HeightConfigurationStatus errorCondition, boolean freezeFinalHeights) {

            // On a zero-length segment the end rate first copies the start rate, so both ends
            // carry one value into the exchange below.
            if (segment.getSurfaceDistance() == 0.0) {
                this.setFinalHeightRate(this.getInitialHeightRate());
            }

            HeightConfigurationStatus status = errorCondition;
            // This end's rate is pushed into the next profile first and whatever the next profile
            // then holds is read back; this end adopts it when the final height flag allows and it
            // differs.
            if (nextProfile.getAllowModificationOfInitialHeightRate()) {
                final double nextInitialHeightRate = nextProfile.getInitialHeightRate();
                nextProfile.setInitialHeightRate(
                RouteUtilities.convertHeightRateToReference(this.m_heightReference, null, segment.getFinalSurfacePoint(), segment.getFinalHeading(),
                this.getFinalSurfaceSpeed(), this.m_finalHeightRate));

                final double nextInitialHeightRateInThisReference =
                RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, segment.getFinalSurfacePoint(), segment.getFinalHeading(),
                SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(), this.m_finalHeightRate), nextProfile.getInitialHeightRate());

                if (!freezeFinalHeights && this.m_allowModFinal && this.m_finalHeightRate != nextInitialHeightRateInThisReference) {
                    this.m_finalHeightRate = nextInitialHeightRateInThisReference;
                }

                // Exact comparison, so any change at all in the next profile's rate is reported.
                if (nextProfile.getInitialHeightRate() != nextInitialHeightRate) {
                    if (errorCondition == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED || errorCondition == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED) {
                        status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                    } else {
                        status = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
                    }
                }
            } else {
                if (this.m_allowModFinal) {
                    this.m_finalHeightRate = RouteUtilities.convertHeightRateToReference(null, this.m_heightReference, segment.getFinalSurfacePoint(), segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(), this.m_finalHeightRate), nextProfile.getInitialHeightRate());
                }
            }

            // Degenerate segments keep the initial height rate equal to the final height rate.
            if (segment.getSurfaceDistance() == 0.0) {
                this.m_initialHeightRate = this.m_finalHeightRate;
                // The status becomes PREVIOUS_HEIGHT_CHANGED unless both sides already changed,
                // since copying the rate onto the start affects the previous connection.
                if (errorCondition != HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED) {
                    status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                }
            }

            // One-element arrays act as output parameters for the connection test below.
            boolean[] heightsConnected = new boolean[] { false };
            boolean[] heightRatesConnected = new boolean[] { false };

            // Check connection of this and next profile.
            RouteConnectionUtilities.areHeightsConnected(this, nextProfile, segment.getFinalSurfacePoint(), segment.getFinalHeading(), 1.0e-8, heightsConnected, heightRatesConnected);

            boolean ratesConnected = heightRatesConnected[0];

            // A height mismatch outranks a rate mismatch when choosing the returned status.
            if (!heightsConnected[0]) {
                status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            } else if (!ratesConnected) {
                status = HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH;
            }

            return status;
        }

        /**
         * Walks adjacent pairs of control points and levels any pair that breaks the dynamics,
         * stepping back after each change so earlier pairs are checked again.
         */
        private HeightConfigurationResult modifyHeightsForPitchRadius(@Nonnull HeightConfigurationStatus initialTransitionStatus, boolean allowModificationOfInitialHeight, boolean allowModificationOfFinalHeight) {

            HeightConfigurationStatus status = initialTransitionStatus;

            // Special case for two level points that cannot be joined: zeroing the boundary rates
            // allows level flight, and each change is recorded as a previous or next change.
            if (this.m_heights.size() < 3 && !this.isFeasible(this.m_heights) && Math.abs(this.m_heights.get(0).getHeight() - this.m_heights.get(1).getHeight()) < 1.0e-8) {
                if (allowModificationOfInitialHeight && Math.abs(this.m_heights.get(0).getHeightRate()) > 1.0e-8) {
                    this.m_heights.get(0).setHeightRate(0.0);
                    status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                }

                if (allowModificationOfFinalHeight && Math.abs(this.m_heights.get(1).getHeightRate()) > 1.0e-8) {
                    this.m_heights.get(1).setHeightRate(0.0);
                    if (status == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
                        status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                    } else {
                        status = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
                    }
                }
            }

            int index = 1;
            while (index < this.m_heights.size())
            {
                double h0 = this.m_heights.get(index - 1).getHeight();
                double h1 = this.m_heights.get(index).getHeight();
                double hv0 = this.m_heights.get(index - 1).getHeightRate();
                double hv1 = this.m_heights.get(index).getHeightRate();
                double sv0 = this.m_heights.get(index - 1).getSurfaceSpeed();
                double sv1 = this.m_heights.get(index).getSurfaceSpeed();
                PartialSurfaceSegment partialSurface = new PartialSurfaceSegment(this.m_segment, this.m_heights.get(index - 1).getDistance(), this.m_heights.get(index).getDistance());

                if (!StandardTransitionProfileSegment.isValidIncline(h0, hv0, h1, hv1, sv0, sv1, partialSurface.getSurfaceDistance(), this.m_heightDynamics))
                {
                    // A non-level pair that fails the check is levelled by raising its lower point
                    // to the higher one: heights 300 and 350 raise the first point to 350.
                    if (Math.abs(h0 - h1) > 1.0e-8) {
                        // A fixed boundary can only be matched when the pair spans the whole list
                        // and the other end may move; that end then takes the fixed height, even
                        // if this lowers it. Any other pair touching a fixed boundary stops
                        // configuration with HEIGHT_BELOW_MINIMUM_ON_BOUNDARY.
                        if ((index <= 1 && !allowModificationOfInitialHeight) || (index >= this.m_heights.size() - 1 && !allowModificationOfFinalHeight)) {
                            if (index == 1 && allowModificationOfInitialHeight) {
                                this.m_heights.get(index - 1).setHeight(h1);
                            } else if (index == this.m_heights.size() - 1 && allowModificationOfFinalHeight) {
                                this.m_heights.get(index).setHeight(h0);
                            } else {
                                return new HeightConfigurationResult(HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR, ConfigurationData.HEIGHT_BELOW_MINIMUM_ON_BOUNDARY);
                            }
                        } else {
                            if (h1 < h0) {
                                this.m_heights.get(index).setHeight(h0);
                            } else {
                                this.m_heights.get(index - 1).setHeight(h1);
                            }
                        }

                        // The pair's outer neighbours give the chords for the new angles; past the
                        // ends, the profile's final height at the segment length or its initial
                        // height at distance zero is used.
                        double h2;
                        double d2;
                        if (index < this.m_heights.size() - 1) {
                            h2 = this.m_heights.get(index + 1).getHeight();
                            d2 = this.m_heights.get(index + 1).getDistance();
                        } else {
                            h2 = this.getFinalHeight();
                            d2 = this.m_segment.getSurfaceDistance();
                        }

                        double h3;
                        double d3;
                        if (index > 1) {
                            h3 = this.m_heights.get(index - 2).getHeight();
                            d3 = this.m_heights.get(index - 2).getDistance();
                        } else {
                            h3 = this.getInitialHeight();
                            d3 = 0.0;
                        }

                        // Reread because one of the two heights has just changed.
                        h0 = this.m_heights.get(index - 1).getHeight();
                        h1 = this.m_heights.get(index).getHeight();
                        hv0 = this.m_heights.get(index - 1).getHeightRate();
                        hv1 = this.m_heights.get(index).getHeightRate();
                        sv0 = this.m_heights.get(index - 1).getSurfaceSpeed();
                        sv1 = this.m_heights.get(index).getSurfaceSpeed();

                        // getAngle returns zero when a point matches either neighbour, so after
                        // levelling both points get angle zero, and setAngle turns that into zero
                        // height rate.
                        this.m_heights.get(index - 1).setAngle(getAngle(d3, h3, this.m_heights.get(index).getDistance(), h1, this.m_heights.get(index - 1).getDistance(), h0));
                        this.m_heights.get(index).setAngle(getAngle(this.m_heights.get(index - 1).getDistance(), h0, d2, h2, this.m_heights.get(index).getDistance(), h1));

                        if (h0 != h1 && !StandardTransitionProfileSegment.isValidIncline(h0, hv0, h1, hv1, sv0, sv1, partialSurface.getSurfaceDistance(), this.m_heightDynamics)) {
                            double minHeight = h0;
                            double maxHeight = h1;
                            double minDistance = this.m_heights.get(index - 1).getDistance();
                            double maxDistance = this.m_heights.get(index).getDistance();

                            double min_slope = (hv0 / sv0);
                            double max_slope = (hv1 / sv1);

                            double alpha = (maxHeight - minHeight - max_slope * (maxDistance - minDistance)) / (min_slope - max_slope);

                            double optimalHeight = minHeight + min_slope * alpha;
                            double distance = minDistance + alpha;

                            this.m_heights.remove(index - 1);
                            this.m_heights.remove(index - 1);
                            this.m_heights.add(index - 1, new HeightAngleSpeed(distance, optimalHeight, Math.atan(min_slope), this.getSpeed(distance)));
                        }

                        // Steps back two points, one net after the increment, so pairs touched by
                        // the new heights are checked again: from index 5 the next pair checked
                        // ends at index 4.
                        if (index > 2) {
                            index -= 2;
                        }
                    }
                }

                index++;
            }

            return new HeightConfigurationResult(status);
        }

        /**
         * Gives each interior point that has never had setAngle called the chord angle between its
         * neighbours; setAngle marks the point, so later calls leave it alone, and the end points
         * are never touched.
         */
        private static void updateAngles(ArrayList<HeightAngleSpeed> heights) {
            for (int index = 1; index < heights.size() - 1; index++) {
                if (!heights.get(index).getAngleSetByHeuristics()) {
                    double h0 = heights.get(index - 1).getHeight();
                    double h1 = heights.get(index).getHeight();
                    double h2 = heights.get(index + 1).getHeight();

                    double d0 = heights.get(index - 1).getDistance();
                    double d1 = heights.get(index).getDistance();
                    double d2 = heights.get(index + 1).getDistance();

                    double angle = getAngle(d0, h0, d2, h2, d1, h1);

                    heights.get(index).setAngle(angle);
                }
            }
        }

        /**
         * Recursively fits the span between startIndex and stopIndex: an infeasible span has one
         * end moved, and a feasible span that cuts into the effective terrain gets a new control
         * point at its worst sample, after which both halves are fitted again.
         */
        private void findHeights(
            ArrayList<HeightAngleSpeed> heights,
            int startIndex,
            int stopIndex,
            boolean allowModificationOfInitialHeight,
            boolean allowModificationOfFinalHeight,
            boolean allowModificationOfInitialHeightRate,
            boolean allowModificationOfFinalHeightRate) {

            ConfigurableHeight.updateAngles(heights);

            SegmentData data = new SegmentData(heights, startIndex, stopIndex, allowModificationOfInitialHeight, allowModificationOfFinalHeight, allowModificationOfInitialHeightRate, allowModificationOfFinalHeightRate);

            // A descending span first tries moving the stop point within the descent speed, and a
            // climbing span first tries moving the start point within the ascent speed, each
            // falling back to the other end.
            if (!this.isValidIncline(data)) {
                if (data.getStartHeight() > data.getStopHeight()) {
                    final double minimumRate = -Math.abs(this.m_heightDynamics.getDescentSpeed());
                    if (!this.attemptUpdateNextHeightIndex(data, minimumRate)) {
                        this.attemptUpdatePreviousHeightIndex(data, minimumRate);
                    }
                } else {
                    final double maximumRate = this.m_heightDynamics.getAscentSpeed();
                    if (!this.attemptUpdatePreviousHeightIndex(data, maximumRate)) {
                        this.attemptUpdateNextHeightIndex(data, maximumRate);
                    }
                }
            } else {
                // Surface speeds and height rates come from total speed times the cosine and sine
                // of each point's angle.
                double startSurfaceSpeed = data.getStartTotalSpeed() * Math.cos(data.getStartAngle());
                double stopSurfaceSpeed = data.getStopTotalSpeed() * Math.cos(data.getStopAngle());

                StandardTransitionProfileSegment incline = StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(
                    data.getStartHeight(), data.getStartTotalSpeed() * Math.sin(data.getStartAngle()),
                    data.getStopHeight(), data.getStopTotalSpeed() * Math.sin(data.getStopAngle()),
                    startSurfaceSpeed, stopSurfaceSpeed, data.getDistance(), this.m_heightReference, this.m_heightDynamics);

                assert (incline != null) : "incline != null";
                double minDifference = Double.MAX_VALUE;
                double minHeightAlongProfile = 0.0;
                // Scans the candidate transition at sampling-distance steps from the span start,
                // stopping 1e-6 short of the end, so the stop point itself is not tested.
                for (double distance = 0.0; distance < data.getDistance() - 1.0e-6; distance += this.m_samplingDistance) {
                    double terrainHeight = this.interpolateHeight(data.getStartDistance() + distance);
                    double tentHeight = incline.getHeight(incline.getTotalTime(distance));
                    double diff = tentHeight - terrainHeight;
                    if (diff < minDifference) {
                        minDifference = tentHeight - terrainHeight;
                        minHeightAlongProfile = data.getStartDistance() + distance;
                    }
                }

                // Holds the effective terrain height at the worst distance, which becomes the new
                // control point's height.
                double minHeightAboveTerrain = this.interpolateHeight(minHeightAlongProfile);

                // A point is inserted only when the worst spot lies more than 1e-6 inside both
                // ends and below the effective terrain.
                if (data.getStartDistance() + 1.0e-6 < minHeightAlongProfile && minHeightAlongProfile < data.getStopDistance() - 1.0e-6 && minDifference < 0.0) {
                    double speedChangeRate = data.getStopTotalSpeed() - data.getStartTotalSpeed();
                    // Speed is interpolated linearly across the span: 100 at the start and 120 at
                    // the stop over a span of 1000, with the worst spot 250 in, gives 105.
                    double speedAtMinDistance = data.getStartTotalSpeed() + speedChangeRate / data.getDistance() * (minHeightAlongProfile - data.getStartDistance());

                    // Inserting at stopIndex puts the new point just before the old stop, which
                    // moves to stopIndex + 1.
                    heights.add(stopIndex, new HeightAngleSpeed(minHeightAlongProfile, minHeightAboveTerrain, getAngle(data.getStartDistance(), data.getStartHeight(), data.getStopDistance(), data.getStopHeight(), minHeightAlongProfile, minHeightAboveTerrain), speedAtMinDistance));
                    // The right half is fitted first, so any points it inserts land after
                    // stopIndex and the indices of the left half stay valid for the second call.
                    this.findHeights(
                        heights,
                        stopIndex,
                        stopIndex + 1,
                        allowModificationOfInitialHeight,
                        allowModificationOfFinalHeight,
                        allowModificationOfInitialHeightRate,
                        allowModificationOfFinalHeightRate);
                    this.findHeights(
                        heights,
                        startIndex,
                        stopIndex,
                        allowModificationOfInitialHeight,
                        allowModificationOfFinalHeight,
                        allowModificationOfInitialHeightRate,
                        allowModificationOfFinalHeightRate);
                }
            }
        }

        /**
         * Uses height rates rebuilt from angle and total speed rather than the stored rates, so
         * angles set by updateAngles drive the test.
         */
        private boolean isValidIncline(SegmentData data) {
            return StandardTransitionProfileSegment.isValidIncline(data.getStartHeight(),
                data.getStartTotalSpeed() * Math.sin(data.getStartAngle()), data.getStopHeight(),
                data.getStopTotalSpeed() * Math.sin(data.getStopAngle()), data.getStartSurfaceSpeed(),
                data.getStopSurfaceSpeed(), data.getDistance(), this.m_heightDynamics);
        }

        /**
         * Tries to make the span feasible by changing its start point and reports whether it found
         * an acceptable change; false leaves the caller to try the stop point.
         */
        private boolean attemptUpdatePreviousHeightIndex(SegmentData data, double maximumRate) {
            // A rate larger than the start speed has no flight-path angle, so the attempt fails at
            // once.
            if (Math.abs(maximumRate) > data.getStartTotalSpeed()) {
                return false;
            }

            // A rate of 20 at a start speed of 100 gives asin(0.2), about 0.2014 rad, as the
            // steepest allowed angle.
            double maxAngleChange = Math.asin(maximumRate / data.getStartTotalSpeed());
            // With the start height or rate fixed, only the first span with a free start rate can
            // be adjusted, by shaping it against the local terrain slope.
            if (!data.getAllowModInitial()) {
                if (!data.getIsFirst() || !data.getAllowModInitialRate() || this.m_effectiveTerrainHeights.size() <= 0) {
                    return false;
                }

                // The first span starts at distance zero, the first sample distance, so indexOf
                // finds the first sample and the slope uses it and the next one.
                int sampleIndex = this.m_sampledDistances.indexOf(data.getStartDistance());
                double terrainHeight = this.m_effectiveTerrainHeights.get(sampleIndex);
                double terrainDistance = this.m_sampledDistances.get(sampleIndex);

                double terrainSlope = Math.atan2(this.m_effectiveTerrainHeights.get(sampleIndex + 1) - terrainHeight, this.m_sampledDistances.get(sampleIndex + 1) - terrainDistance);
                // Rising terrain climbs with the pitch-up acceleration and eases off with
                // push-over; falling terrain swaps the two.
                double climbRate = terrainSlope >= 0.0 ? this.m_heightDynamics.getPitchUpAcceleration() : this.m_heightDynamics.getPushOverAcceleration();
                double descentRate = terrainSlope >= 0.0 ? this.m_heightDynamics.getPushOverAcceleration() : this.m_heightDynamics.getPitchUpAcceleration();

                // Accepted only if its intermediate incline stays within the steepest allowed
                // angle; just the start rate changes.
                StandardTransitionProfileSegment segmentWithinTolerance = StandardTransitionProfileSegment.getConstrainedInclinedSegment(data.getStartHeight(), data.getStopHeight(), climbRate, descentRate, data.getStartTotalSpeed(), data.getStopTotalSpeed(), terrainSlope, data.getStopAngle(), data.getDistance(), this.m_heightReference);
                if (segmentWithinTolerance != null && Math.abs(segmentWithinTolerance.getIntermediateInclineAngle()) < Math.abs(maxAngleChange)) {
                    data.setStartHeightRate(segmentWithinTolerance.getInitialHeightRate());
                    return true;
                }

                if (!data.getAllowModFinalRate()) {
                    return false;
                }

                // When the chord between the span heights is steeper than the terrain, a straight
                // segment is tried and both end rates come from it.
                if (Math.atan2(data.getStopHeight() - data.getStartHeight(), data.getDistance()) > terrainSlope) {
                    segmentWithinTolerance = StandardTransitionProfileSegment.getStraightSegment(data.getStartHeight(), data.getStopHeight(), data.getStartSurfaceSpeed(), data.getStopSurfaceSpeed(), data.getDistance(), this.m_heightReference);
                    if (segmentWithinTolerance != null && Math.abs(segmentWithinTolerance.getIntermediateInclineAngle()) < Math.abs(maxAngleChange)) {
                        data.setStartHeightRate(segmentWithinTolerance.getInitialHeightRate());
                        data.setStopHeightRate(segmentWithinTolerance.getFinalHeightRate());
                        return true;
                    }

                    return false;
                }

                // Otherwise the start is aligned with the terrain slope and the span is tested
                // again.
                data.setStartAngle(terrainSlope);
                return this.isValidIncline(data);
            }

            // With a free start, a segment is built back from the stop height and angle, entering
            // at the steepest angle with the start height left open; it is taken only if it raises
            // the start and stays within the angle.
            StandardTransitionProfileSegment segment = StandardTransitionProfileSegment.getSegmentAtAngleWithoutInitialHeight(data.getStopHeight(), maxAngleChange, data.getStopAngle(), maxAngleChange, data.getStartTotalSpeed() * Math.cos(maxAngleChange), data.getStopTotalSpeed() * Math.cos(data.getStopAngle()), data.getDistance(), this.m_heightReference, this.m_heightDynamics);
            if (segment != null && segment.getInitialHeight() > data.getStartHeight() && Math.abs(segment.getIntermediateInclineAngle()) < Math.abs(maxAngleChange)) {
                data.setStartHeight(segment.getInitialHeight());
                data.setStartHeightRate(segment.getInitialHeightRate());
                return true;
            }

            // Last resort: lift the start to the stop height with zero rate, also zeroing the stop
            // rate unless it is a last point whose end may not move, and test again.
            if (data.getStopHeight() > data.getStartHeight()) {
                data.setStartHeight(data.getStopHeight());
                data.setStartHeightRate(0);

                if (data.getAllowModFinal() || !data.getIsLast()) {
                    data.setStopHeightRate(0);
                }

                return this.isValidIncline(data);
            } else {
                return false;
            }
        }

        /**
         * Counterpart that changes the stop point; the steepest angle is still taken from the
         * start speed.
         */
        private boolean attemptUpdateNextHeightIndex(SegmentData data, double rate) {
            if (Math.abs(rate) > data.getStartTotalSpeed()) {
                return false;
            }

            double maxAngleChange = Math.asin(rate / data.getStartTotalSpeed());
            // With the stop height or rate fixed, only the last span with a free stop rate can be
            // adjusted against the terrain slope, changing just the stop rate.
            if (!data.getAllowModFinal()) {
                if (!data.getIsLast() || !data.getAllowModFinalRate() || this.m_effectiveTerrainHeights.size() <= 0) {
                    return false;
                }

                // The slope comes from the sample found at the span's start distance and the
                // sample after it.
                int position = this.m_sampledDistances.indexOf(data.getStartDistance());
                double terrainHeight = this.m_effectiveTerrainHeights.get(position);
                double terrainDistance = this.m_sampledDistances.get(position);

                double terrainSlope = Math.atan2(this.m_effectiveTerrainHeights.get(position + 1) - terrainHeight, this.m_sampledDistances.get(position + 1) - terrainDistance);
                double climbRate = terrainSlope >= 0.0 ? this.m_heightDynamics.getPitchUpAcceleration() : this.m_heightDynamics.getPushOverAcceleration();
                double descentRate = terrainSlope >= 0.0 ? this.m_heightDynamics.getPushOverAcceleration() : this.m_heightDynamics.getPitchUpAcceleration();

                StandardTransitionProfileSegment segmentWithinTolerance = StandardTransitionProfileSegment.getConstrainedInclinedSegment(data.getStartHeight(), data.getStopHeight(), climbRate, descentRate, data.getStartTotalSpeed(), data.getStopTotalSpeed(), data.getStartAngle(), terrainSlope, data.getDistance(), this.m_heightReference);
                if (segmentWithinTolerance != null && Math.abs(segmentWithinTolerance.getIntermediateInclineAngle()) < Math.abs(maxAngleChange)) {
                    data.setStopHeightRate(segmentWithinTolerance.getFinalHeightRate());
                    return this.isValidIncline(data);
                }

                return false;
            }

            // Builds a segment from the start with an open final height, ending at the steepest
            // angle; if none exists or it ends below the stop height, a descent at the descent
            // speed with no final conditions over the whole segment length is tried instead.
            StandardTransitionProfileSegment segment = StandardTransitionProfileSegment.getSegmentAtAngleWithoutFinalHeight(data.getStartHeight(), data.getStartAngle(), maxAngleChange, maxAngleChange, data.getStartTotalSpeed() * Math.cos(data.getStartAngle()), data.getStopTotalSpeed() * Math.cos(maxAngleChange), data.getDistance(), this.m_heightReference, this.m_heightDynamics);
            if (segment == null || segment.getFinalHeight() < data.getStopHeight()) {
                segment = StandardTransitionProfileSegment.getSegmentWithoutFinalConditions(data.getStartHeight(), data.getStartAngle(), -Math.abs(this.m_heightDynamics.getDescentSpeed()), data.getStartTotalSpeed() * Math.cos(data.getStartAngle()), data.getStopSurfaceSpeed(), this.m_segment.getSurfaceDistance(), this.m_heightReference, this.m_heightDynamics);
            }

            // Accepted only when it ends at or above the stop height within the steepest angle;
            // the stop then takes its height and rate.
            if (segment != null && segment.getFinalHeight() >= data.getStopHeight() && Math.abs(segment.getIntermediateInclineAngle()) < Math.abs(maxAngleChange)) {
                data.setStopHeight(segment.getFinalHeight());
                data.setStopHeightRate(segment.getFinalHeightRate());
                return true;
            }

            // Last resort: lift the stop to the start height with zero rate, also zeroing the
            // start rate unless it is a first point whose start may not move, and test again.
            if (data.getStartHeight() > data.getStopHeight()) {
                data.setStopHeight(data.getStartHeight());
                data.setStopHeightRate(0);

                if (data.getAllowModInitial() || !data.getIsFirst()) {
                    data.setStartHeightRate(0);
                }

                return this.isValidIncline(data);
            } else {
                return false;
            }
        }

        /**
         * Samples lie at multiples of the sampling distance from zero, so floor(distance / s)
         * picks the sample at or below the distance: with s = 100 and distance 250 the index is 2,
         * and the result lies halfway between the samples at 200 and 300.
         */
        private double interpolateHeight(double distance) {
            int smallerSampledIndex = (int)Math.floor(distance / this.m_samplingDistance);
            // Distances in the first interval return the first sample without interpolating.
            if (smallerSampledIndex == 0) {
                return this.m_effectiveTerrainHeights.get(0);
            }

            // The height is interpolated linearly between the sample at smallerSampledIndex and
            // the sample that follows it.
            double diffDistance = distance - this.m_sampledDistances.get(smallerSampledIndex);
            double lowerHeight = this.m_effectiveTerrainHeights.get(smallerSampledIndex);
            // The actual spacing is used because the last interval ends at the segment length and
            // can be shorter than s.
            double samplingDistance = this.m_sampledDistances.get(smallerSampledIndex + 1) -this.m_sampledDistances.get(smallerSampledIndex);

            return (this.m_effectiveTerrainHeights.get(smallerSampledIndex + 1) - lowerHeight) / samplingDistance * diffDistance + lowerHeight;
        }

        // Removes intermediate points that lie on or below the line between their neighbours.
        private static void removeUnneededHeights(ArrayList<HeightAngleSpeed> heights) {
            // Keeps the first and last points and slides a window of previous kept point,
            // candidate and current point along the list, so at least two points are required.
            double previousDistance = heights.get(0).getDistance();
            double previousHeight = heights.get(0).getHeight();

            double d0 = heights.get(1).getDistance();
            double h0 = heights.get(1).getHeight();

            int index = 2;

            while (index < heights.size()) {
                int previousIndex = index - 1;
                double currentDistance = heights.get(index).getDistance();
                double currentHeight = heights.get(index).getHeight();

                // Chord height at the candidate's distance: points (0, 100), (500, 90) and (1000,
                // 200) give 150 at 500, above 90, so the middle point is removed.
                double slope = (currentHeight - previousHeight) / (currentDistance - previousDistance);
                double testH0 = previousHeight + slope * (d0 - previousDistance);

                if (testH0 >= h0) {
                    // After a removal further along, the window steps back so the previous point
                    // becomes the candidate and is tested against its new neighbours.
                    if (index > 2) {
                        heights.remove(previousIndex);
                        index -= 1;
                        previousIndex -= 1;

                        d0 = previousDistance;
                        h0 = previousHeight;
                        previousDistance = heights.get(previousIndex - 1).getDistance();
                        previousHeight = heights.get(previousIndex - 1).getHeight();
                        continue;
                    } else if (index > 1) {
                        heights.remove(index - 1);

                        d0 = currentDistance;
                        h0 = currentHeight;
                        continue;
                    }
                }

                previousDistance = d0;
                previousHeight = h0;

                d0 = currentDistance;
                h0 = currentHeight;

                index++;
            }

            // Recomputes angles only for points not yet marked by setAngle.
            ConfigurableHeight.updateAngles(heights);
        }

        private void sampleTerrain(SurfaceSegment segment, double startDistance, double stopDistance) {
            // Samples only while the lists are null, so every later configuration pass reuses
            // these samples and any raised effective heights.
            if (this.m_effectiveTerrainHeights == null) {
                this.m_effectiveTerrainHeights = new ArrayList<Double>();
                this.m_sampledDistances = new ArrayList<Double>();
                this.m_terrainHeights = new ArrayList<Double>();

                double startHeight;
                double currentDistance = startDistance;
                Cartographic startPoint = segment.traverseSurface(currentDistance);
                startHeight = this.m_terrain.getHeightRelativeToShape(startPoint.getLongitude(), startPoint.getLatitude()) + this.m_minimumHeight;
                if (Double.isNaN(startHeight)) {
                    // A NaN from the terrain throws IllegalStateException naming the point, here
                    // and for every later sample.
                    throw new IllegalStateException(Localization.terrainProducesNaN(startPoint));
                }

                this.m_sampledDistances.add(currentDistance);
                this.m_effectiveTerrainHeights.add(startHeight);
                // Both height lists start identical; only the effective list is raised later.
                this.m_terrainHeights.add(startHeight);

                currentDistance += this.m_samplingDistance;

                double stopHeight;
                // The end height is read before the loop but appended after it, keeping the lists
                // in distance order: with s = 100 and a length of 250 the distances are 0, 100,
                // 200 and 250, and a zero-length segment gives 0 twice.
                Cartographic stopPoint = segment.traverseSurface(stopDistance);
                stopHeight = this.m_terrain.getHeightRelativeToShape(stopPoint.getLongitude(), stopPoint.getLatitude()) + this.m_minimumHeight;
                if (Double.isNaN(stopHeight)) {
                    throw new IllegalStateException(Localization.terrainProducesNaN(stopPoint));
                }

                for (; currentDistance < stopDistance; currentDistance += this.m_samplingDistance) {
                    Cartographic samplePoint = segment.traverseSurface(currentDistance);
                    double effectiveHeight = this.m_terrain.getHeightRelativeToShape(samplePoint.getLongitude(), samplePoint.getLatitude()) + this.m_minimumHeight;
                    if (Double.isNaN(effectiveHeight)) {
                        throw new IllegalStateException(Localization.terrainProducesNaN(samplePoint));
                    }

                    this.m_sampledDistances.add(currentDistance);
                    this.m_effectiveTerrainHeights.add(effectiveHeight);
                    this.m_terrainHeights.add(effectiveHeight);
                }

                // The end point is appended once the loop reaches or passes the stop distance, so
                // a stop that lands exactly on a multiple of s still gets its end sample.
                if (currentDistance >= stopDistance) {
                    this.m_sampledDistances.add(stopDistance);
                    this.m_effectiveTerrainHeights.add(stopHeight);
                    this.m_terrainHeights.add(stopHeight);
                }
            }
        }

        private double getInitialSurfaceSpeed() {
            return SpeedHeuristics.getSurfaceSpeed(this.m_initialSpeed, this.m_initialHeightRate);
        }

        private double getInitialTotalSpeed() {
            return SpeedHeuristics.getTotalSpeed(this.m_initialSpeed, this.m_initialHeightRate);
        }

        private double getFinalSurfaceSpeed() {
            return SpeedHeuristics.getSurfaceSpeed(this.m_finalSpeed, this.m_finalHeightRate);
        }

        private double getFinalTotalSpeed() {
            return SpeedHeuristics.getTotalSpeed(this.m_finalSpeed, this.m_finalHeightRate);
        }

        /**
         * Interpolates total speed linearly over the whole segment length: 100 at the start and
         * 140 at the end of 2000 give 110 at 500.
         */
        private double getSpeed(double distance) {
            double initialTotalSpeed = this.getInitialTotalSpeed();
            return initialTotalSpeed + (this.getFinalTotalSpeed() - initialTotalSpeed) / this.m_segment.getSurfaceDistance() * distance;
        }

        private static double getAngle(double startDistance, double startHeight, double stopDistance, double stopHeight, double distance, double height)
        {
            // Chord angle from start to stop: from (0, 100) to (1000, 200) with a middle height of
            // 150 it is atan2(100, 1000), about 0.0997 rad, while a middle height of 100 or 200
            // gives 0.
            if ((startHeight != height) && (height != stopHeight)) {
                return Math.atan2(stopHeight - startHeight, stopDistance - startDistance);
            } else {
                return 0.0;
            }
        }

        /**
         * True when every adjacent pair passes the incline check with its stored rates and surface
         * speeds; fewer than two points pass trivially.
         */
        private boolean isFeasible(ArrayList<HeightAngleSpeed> heights) {
            for (int index = 0; index < heights.size() - 1; index++) {
                PartialSurfaceSegment partialSurface = new PartialSurfaceSegment(this.m_segment, heights.get(index).getDistance(), heights.get(index + 1).getDistance());
                if (!StandardTransitionProfileSegment.isValidIncline(heights.get(index).getHeight(), heights.get(index).getHeightRate(), heights.get(index + 1).getHeight(), heights.get(index + 1).getHeightRate(), heights.get(index).getSurfaceSpeed(), heights.get(index + 1).getSurfaceSpeed(), partialSurface.getSurfaceDistance(), this.m_heightDynamics)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Live view of one span of the shared point list: getters read the endpoints on each call,
         * setters write through, and changes to a locked first or last point throw
         * IllegalStateException.
         */
        private static class SegmentData {
            private ArrayList<HeightAngleSpeed> m_heights;
            private int m_startIndex;
            private int m_stopIndex;
            private boolean m_allowModInitialHeight;
            private boolean m_allowModFinalHeight;
            private boolean m_allowModInitialRate;
            private boolean m_allowModFinalRate;
            private double m_distance;

            /**
            * Initializes a new instance of the {@link SegmentData} class.
             */
            public SegmentData(
                ArrayList<HeightAngleSpeed> heights,
                int startIndex,
                int stopIndex,
                boolean allowModInitialHeight,
                boolean allowModFinalHeight,
                boolean allowModInitialRate,
                boolean allowModFinalRate) {

                this.m_heights = heights;
                this.m_startIndex = startIndex;
                this.m_stopIndex = stopIndex;

                this.m_allowModFinalHeight = allowModFinalHeight;
                this.m_allowModInitialHeight = allowModInitialHeight;

                this.m_allowModFinalRate = allowModFinalRate;
                this.m_allowModInitialRate = allowModInitialRate;

                // Fixed at construction; it stays correct because nothing here changes the points'
                // distances.
                this.m_distance = this.m_heights.get(this.m_stopIndex).getDistance() - this.m_heights.get(this.m_startIndex).getDistance();
            }

            public final boolean getIsFirst() {
                return this.m_startIndex == 0;
            }

            public final boolean getIsLast() {
                return this.m_stopIndex == this.m_heights.size() - 1;
            }

            /**
             * Changing the start as a whole requires both height and rate freedom.
             */
            public final boolean getAllowModInitial() {
                return this.m_allowModInitialHeight && this.m_allowModInitialRate;
            }

            public final boolean getAllowModFinal() {
                return this.m_allowModFinalHeight && this.m_allowModFinalRate;
            }

            public final boolean getAllowModInitialRate() {
                return this.m_allowModInitialRate;
            }

            public final boolean getAllowModFinalRate() {
                return this.m_allowModFinalRate;
            }

            public final double getStartDistance() {
                return this.m_heights.get(this.m_startIndex).getDistance();
            }

            public final double getStopDistance() {
                return this.m_heights.get(this.m_stopIndex).getDistance();
            }

            public final double getDistance() {
                return this.m_distance;
            }

            public final double getStartHeight() {
                return this.m_heights.get(this.m_startIndex).getHeight();
            }

            public final void setStartHeight(double value) {
                // The guard applies only at the list's first point; an interior start may always
                // change.
                if (!this.m_allowModInitialHeight && this.getIsFirst()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_startIndex).setHeight(value);
            }

            public final double getStopHeight() {
                return this.m_heights.get(this.m_stopIndex).getHeight();
            }

            public final void setStopHeight(double value) {
                if (!this.m_allowModFinalHeight && this.getIsLast()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_stopIndex).setHeight(value);
            }

            public final double getStartHeightRate() {
                return this.m_heights.get(this.m_startIndex).getHeightRate();
            }

            public final void setStartHeightRate(double value) {
                if (!this.m_allowModInitialRate && this.getIsFirst()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_startIndex).setHeightRate(value);
            }

            public final double getStopHeightRate() {
                return this.m_heights.get(this.m_stopIndex).getHeightRate();
            }

            public final void setStopHeightRate(double value) {
                if (!this.m_allowModFinalRate && this.getIsLast()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_stopIndex).setHeightRate(value);
            }

            public final double getStartAngle() {
                return this.m_heights.get(this.m_startIndex).getAngle();
            }

            public final void setStartAngle(double value) {
                // Shares the rate permission because changing an angle also changes the height
                // rate.
                if (!this.m_allowModInitialRate && this.getIsFirst()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_startIndex).setAngle(value);
            }

            public final double getStopAngle() {
                return this.m_heights.get(this.m_stopIndex).getAngle();
            }

            public final void setStopAngle(double value) {
                if (!this.m_allowModFinalRate && this.getIsLast()) {
                    throw new IllegalStateException();
                }

                this.m_heights.get(this.m_stopIndex).setAngle(value);
            }

            public final double getStartTotalSpeed() {
                return this.m_heights.get(this.m_startIndex).getTotalSpeed();
            }

            public final double getStopTotalSpeed() {
                return this.m_heights.get(this.m_stopIndex).getTotalSpeed();
            }

            public final double getStartSurfaceSpeed() {
                return this.m_heights.get(this.m_startIndex).getSurfaceSpeed();
            }

            public final double getStopSurfaceSpeed() {
                return this.m_heights.get(this.m_stopIndex).getSurfaceSpeed();
            }
        }

        /**
         * Control point at a distance along the segment holding height, total speed, angle and
         * height rate, with the rate kept equal to total speed times the sine of the angle.
         */
        private static class HeightAngleSpeed {
            private double m_heightRate;
            private double m_angle;
            /**
             * Marks points whose angle came from setAngle, which updateAngles then skips; the
             * constructor leaves it false.
             */
            private boolean m_angleSet;
            private double distance;
            private double height;
            private double totalSpeed;

            public HeightAngleSpeed(double distance, double height, double angle, double totalSpeed) {
                this.setDistance(distance);
                this.setHeight(height);
                this.m_angle = angle;
                this.setTotalSpeed(totalSpeed);

                // A total speed of 100 and an angle of 0.1 rad give a height rate of about 9.98.
                this.m_heightRate = totalSpeed * Math.sin(angle);
            }

            public final double getDistance() {
                return this.distance;
            }

            private void setDistance(double value) {
                this.distance = value;
            }

            public final double getHeight() {
                return this.height;
            }

            public final void setHeight(double value) {
                this.height = value;
            }

            public final double getTotalSpeed() {
                return this.totalSpeed;
            }

            private void setTotalSpeed(double value) {
                this.totalSpeed = value;
            }

            public final boolean getAngleSetByHeuristics() {
                return this.m_angleSet;
            }

            public final double getAngle() {
                return this.m_angle;
            }

            public final void setAngle(double value) {
                this.m_angle = value;
                // Recomputes the rate from the new angle and marks the point as set.
                this.m_heightRate = this.getTotalSpeed() * Math.sin(this.m_angle);

                this.m_angleSet = true;
            }

            public final double getHeightRate() {
                return this.m_heightRate;
            }

            public final void setHeightRate(double value) {
                this.m_heightRate = value;
                // A rate below the total speed gives angle asin(rate / speed); otherwise the angle
                // becomes plus or minus pi/2 and the total speed takes the rate, so speed 50 with
                // rate 60 becomes vertical at 60 with surface speed 0.
                if (this.getTotalSpeed() > this.m_heightRate) {
                    this.m_angle = Math.asin(this.m_heightRate / this.getTotalSpeed());
                } else {
                    this.m_angle = MathHelper.sign(this.m_heightRate) * (Math.PI / 2);
                    this.setTotalSpeed(this.m_heightRate);
                }
            }

            public final double getSurfaceSpeed() {
                // Pythagoras on total speed and height rate: 100 and 60 give a surface speed of
                // 80.
                return Math.sqrt(this.getTotalSpeed() * this.getTotalSpeed() - this.getHeightRate() * this.getHeightRate());
            }

            @Override
            public String toString() {
                return this.getDistance() + ", " + this.getHeight() + ", " + this.getHeightRate() + ", " + this.getAngle() + ", " + this.getTotalSpeed();
            }
        }

        /**
         * Defines the conditions that occur during the best effort configuration of a {@link TerrainAvoidanceProfile}.
         */
        private static class ErrorCondition implements Enumeration {
            /** @nonnull */
            public static final ErrorCondition NO_ERROR = new ErrorCondition();

            /** @nonnull */
            public static final ErrorCondition INITIAL_BOUNDARY_BELOW_TERRAIN = new ErrorCondition(Values.INITIAL_BOUNDARY_BELOW_TERRAIN);

            /** @nonnull */
            public static final ErrorCondition FINAL_BOUNDARY_BELOW_TERRAIN = new ErrorCondition(Values.FINAL_BOUNDARY_BELOW_TERRAIN);

            /** @nonnull */
            public static final ErrorCondition MIDDLE_BELOW_TERRAIN = new ErrorCondition(Values.MIDDLE_BELOW_TERRAIN);

            /**
             * Flag set; NO_ERROR is the empty set and each other constant holds one flag.
             */
            @Nonnull
            private final EnumSet<TerrainAvoidanceProfile.ConfigurableHeight.ErrorCondition.Values> value = EnumSet.noneOf(TerrainAvoidanceProfile.ConfigurableHeight.ErrorCondition.Values.class);

            /**
             * Values to be used in composing instances of {@link ErrorCondition}
             */
            private static enum Values implements Enumeration {
                /**
                 * The profile has no flags
                 */
                NO_ERROR(0),

                /**
                 * The initial boundary condition is below the terrain. if rate cannot be modified, profile cannot be configured
                 */
                INITIAL_BOUNDARY_BELOW_TERRAIN(1 << 0),

                /**
                 * The final boundary condition is below the terrain. if rate cannot be modified, profile cannot be configured
                 */
                FINAL_BOUNDARY_BELOW_TERRAIN(1 << 1),

                /**
                 * The mid-section of the profile is below the terrain.  If rate cannot be modified, profile cannot be configured
                 */
                MIDDLE_BELOW_TERRAIN(1 << 2);

                private final int value;
                Values(int value) {
                    this.value = value;
                }
                public int getValue() { return value; }
                /** @nonnull */
                public static Values getFromValue(int value) {
                    // Accepts only the exact single-flag codes 0, 1, 2 and 4.
                    switch (value) {
                        case 0: return NO_ERROR;
                        case 1: return INITIAL_BOUNDARY_BELOW_TERRAIN;
                        case 2: return FINAL_BOUNDARY_BELOW_TERRAIN;
                        case 4: return MIDDLE_BELOW_TERRAIN;
                        default: throw new IllegalArgumentException("Undefined enum value.");
                    }
                }
            };

            private ErrorCondition() {
            }

            /**
             * Unions the flags of all the given conditions into the new instance.
             */
            private ErrorCondition( @Nonnull ErrorCondition... values) {
                this();
                for (ErrorCondition value: values) {
                    this.value.addAll(value.value);
                }
            }

            private ErrorCondition(@Nonnull TerrainAvoidanceProfile.ConfigurableHeight.ErrorCondition.Values... values) {
                this();
                Collections.addAll(this.value, values);
            }

            /** @nonnull */
            public static ErrorCondition of(@Nonnull ErrorCondition... values) {
                return new ErrorCondition(values);
            }

            /** @nonnull */
            public  ErrorCondition add(@Nonnull ErrorCondition errorCondition) {
                // Returns a new union and leaves this instance untouched, so the shared constants
                // keep their flags.
                return new ErrorCondition(this, errorCondition);
            }

            @Nonnull
            public ErrorCondition remove(@Nonnull ErrorCondition value) {
                // Set difference in a new instance, again leaving this one unchanged.
                ErrorCondition result = new ErrorCondition();
                result.value.addAll(this.value);
                result.value.removeAll(value.value);
                return result;
            }

            public boolean contains(@Nonnull ErrorCondition value) {
                // Subset test, so every condition contains NO_ERROR and a combination contains
                // each of its parts.
                return this.value.containsAll(value.value);
            }

            public int getValue() {
                // ORs the flag codes together: initial and middle give 1 | 4 = 5, and the empty
                // set gives 0.
                int result = 0;
                for (Values value: this.value) {
                    result |= value.getValue();
                }

                return result;
            }

            /** @nonnull */
            public static ErrorCondition getFromValue(int errorConditionValue) {
                ErrorCondition result = new ErrorCondition();
                // Reads only bits 0 to 2, so 5 yields initial and middle and higher bits are
                // ignored.
                for (int index = 0; index <= 2; ++index) {
                    int f = 1 << index;
                    if ((errorConditionValue & f) != 0) {
                        result.value.add(Values.getFromValue(f));
                    }
                }
                return result;
            }


            /** @nonnull */
            public static ErrorCondition[] values() {
                // Builds a fresh array on each call, so a caller changing it does not affect later
                // calls.
                ErrorCondition[] values = new ErrorCondition[]{
                    NO_ERROR,
                    INITIAL_BOUNDARY_BELOW_TERRAIN,
                    FINAL_BOUNDARY_BELOW_TERRAIN,
                    MIDDLE_BELOW_TERRAIN
                };

                return values;
            }

            /** @nonnull */
            public static ErrorCondition getDefault() {
                return NO_ERROR;
            }

            @Override
            public String toString() {
                return this.value.toString();
            }

            @Override
            public boolean equals(Object o) {
                // Equality and the hash both come from the flag set, so a condition built with add
                // equals the matching constant.
                if (!(o instanceof ErrorCondition)) {
                    return false;
                }

                ErrorCondition other = (ErrorCondition)o;
                return this.value.equals(other.value);
            }

            @Override
            public int hashCode() {
                return this.value.hashCode();
            }
        }
    }
}
