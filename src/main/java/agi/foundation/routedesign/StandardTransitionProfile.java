package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.numericalmethods.advanced.BrentFindRoot;
import agi.foundation.numericalmethods.advanced.BrentSolutionType;
import agi.foundation.numericalmethods.advanced.ConvergenceCriteria;
import agi.foundation.routedesign.advanced.CompositeProfileSegment;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.IConfigurableProfileConnection;
import agi.foundation.routedesign.advanced.PartialSurfaceSegment;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.StandardTransitionProfileSegment;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.ProfileTransitionDynamics;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SpeedHeuristics;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 Represents a vertical profile along a surface with some initial and final height.
 
 <p>
 This profile allows for either starting or ending heights to
 be fixed or to allow the height to be adjusted to match a transition dynamics.
 In addition, the user may provide an initial and final height rate above
 the provided terrain surface.
 </p>
 <p>
 The transition profile then attempts to create the smoothest transition
 to the provided heights with the provided dynamics. Where possible, some other
 shape may be used in order to meet both the position and dynamics constraints.
 </p>
 */
public class StandardTransitionProfile extends RouteProfile {
    private double initialHeight;
    /** 
     Gets the initial height along the surface where the transition to the final height should start.
     
     <p>The units of measure for this property is Units.METERS.</p>
     */
    public final double getInitialHeight() {
        return initialHeight;
    }

    public final void setInitialHeight(double value) {
        initialHeight = value;
    }

    private double finalHeight;
    /** 
     Gets the final height along the surface where the transition starting from the initial height should end.
     
     <p>The units of measure for this property is Units.METERS.</p>
     */
    public final double getFinalHeight() {
        return finalHeight;
    }

    public final void setFinalHeight(double value) {
        finalHeight = value;
    }

    private double initialHeightRate;
    /** 
     Gets the rate of change of height above the reference surface along the path at which the profile should start.
     
     <p>The units of measure for this property is m/s.</p>
     */
    public final double getInitialHeightRate() {
        return initialHeightRate;
    }

    public final void setInitialHeightRate(double value) {
        initialHeightRate = value;
    }

    private double finalHeightRate;
    /** 
     Gets the rate of change of height above the reference surface along the path at which the profile should end.
     
     <p>The units of measure for this property is m/s.</p>
     */
    public final double getFinalHeightRate() {
        return finalHeightRate;
    }

    public final void setFinalHeightRate(double value) {
        finalHeightRate = value;
    }

    private boolean allowModificationOfInitialHeight;
    /** 
     Gets a value indicating whether the initial height from the profile is allowed to
     change from the profile value.
     
     <p>
     This affects whether the height is modified when attempting to make the vertical transition smooth
     while conforming to the input dynamics. The prior connection may also change if this is not allowed to change.
     </p>
     */
    public final boolean getAllowModificationOfInitialHeight() {
        return allowModificationOfInitialHeight;
    }

    public final void setAllowModificationOfInitialHeight(boolean value) {
        allowModificationOfInitialHeight = value;
    }

    private boolean allowModificationOfFinalHeight;
    /** 
     Gets a value indicating whether the final height from the profile is allowed to
     change from the profile value.
     
     <p>
     This affects whether the height is modified when attempting to make the vertical transition smooth
     while conforming to the input dynamics. The next connection may also change if this is not allowed to change.
     </p>
     */
    public final boolean getAllowModificationOfFinalHeight() {
        return allowModificationOfFinalHeight;
    }

    public final void setAllowModificationOfFinalHeight(boolean value) {
        allowModificationOfFinalHeight = value;
    }

    private boolean useDirectTransition;
    /** 
     Gets a value indicating whether to use a direct transition or to try a composite
     transition of inclines and level segments first.
     */
    public final boolean getUseDirectTransition() {
        return useDirectTransition;
    }

    public final void setUseDirectTransition(boolean value) {
        useDirectTransition = value;
    }

    private TerrainProvider heightReferenceSurface;
    /** 
     Gets the surface used as a reference when computing height above terrain.
     
     <p>
     This must be set before a configurable profile is created.
     </p>
     */
    public final TerrainProvider getHeightReferenceSurface() {
        return heightReferenceSurface;
    }

    public final void setHeightReferenceSurface(TerrainProvider value) {
        heightReferenceSurface = value;
    }

    /** 
     Initializes an instance with default values.
     
     <p>
     Both heights may be modified, a direct transition is used and the height reference is an ellipsoid.
     The dynamics and speeds should be set before use.
     </p>
     */
    public StandardTransitionProfile() {

        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);

        setUseDirectTransition(true);

        setHeightReferenceSurface(new EllipsoidTerrainProvider());
    }

    /** 
     Initializes an instance with the given dynamics, speed and height reference, allowing both heights to be modified.
     
     @param dynamics The kinematic dynamics.
     @param speed The cruising speed allowed along the segment.
     @param heightReference The reference surface from which height must be measured.
     */
    public StandardTransitionProfile(ProfileDynamics dynamics, ProfileSpeed speed,
                                     TerrainProvider heightReference) {

        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);

        setUseDirectTransition(true);

        setDynamics(dynamics);
        setCruiseSpeed(speed);
        setInitialSpeed(speed);
        setFinalSpeed(speed);

        setHeightReferenceSurface(heightReference);
    }

    /** 
     Initializes an instance with fixed initial and final heights and height rates.
     
     @param dynamics The kinematic dynamics.
     @param speed The cruising speed allowed along the segment.
     @param initialHeight The height at the start of the surface segment.
     @param initialHeightRate The rate of change of height along the path at the start of
     the segment.
     @param finalHeight The height at the end of the surface segment.
     @param finalHeightRate The rate of change of height along the path at the end of the
     segment.
     @param heightReference The reference surface from which height must be measured.
     */
    public StandardTransitionProfile(ProfileDynamics dynamics, ProfileSpeed speed,
                                     double initialHeight, double initialHeightRate, double finalHeight, double finalHeightRate,
                                     TerrainProvider heightReference) {

        setAllowModificationOfInitialHeight(false);
        setAllowModificationOfFinalHeight(false);

        setUseDirectTransition(true);

        setDynamics(dynamics);
        setCruiseSpeed(speed);
        setInitialSpeed(speed);
        setFinalSpeed(speed);

        setInitialHeight(initialHeight);
        setInitialHeightRate(initialHeightRate);
        setFinalHeight(finalHeight);
        setFinalHeightRate(finalHeightRate);

        setHeightReferenceSurface(heightReference);
    }

    private ProfileDynamics dynamics;
    /** 
     Gets the dynamics of the profile.
     */
    public final ProfileDynamics getDynamics() {
        return dynamics;
    }

    public final void setDynamics(ProfileDynamics value) {
        dynamics = value;
    }

    private ProfileSpeed initialSpeed;
    /** 
     Gets the suggested initial speed in the direction of this route segment at the
     beginning of the profile.
     
     <p>
     If this is null, the cruise speed is used.
     </p>
     */
    public final ProfileSpeed getInitialSpeed() {
        return initialSpeed;
    }

    public final void setInitialSpeed(ProfileSpeed value) {
        initialSpeed = value;
    }

    private ProfileSpeed finalSpeed;
    /** 
     Gets the suggested final speed in the direction of this route segment at the end of
     the profile.
     
     <p>
     If this is null, the cruise speed is used.
     </p>
     */
    public final ProfileSpeed getFinalSpeed() {
        return finalSpeed;
    }

    public final void setFinalSpeed(ProfileSpeed value) {
        finalSpeed = value;
    }

    private ProfileSpeed cruiseSpeed;
    /** 
     Gets the cruising speed in the direction of the segment along the profile.
     
     <p>
     This speed is used as the target speed along this profile.
     </p>
     */
    public final ProfileSpeed getCruiseSpeed() {
        return cruiseSpeed;
    }

    public final void setCruiseSpeed(ProfileSpeed value) {
        cruiseSpeed = value;
    }

    /** 
     Creates a configurable profile for the provided lateral segment.
     
     @param segment The lateral segment to be used when defining the profile.
     @return A ConfigurableProfile that can be appropriately modified to match other
     profiles, or null if the segment is null.
     */
    @Override
    public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment) {
        PropertyInvalidException.validateNonNull(getHeightReferenceSurface(), "HeightReferenceSurface");

        return (segment != null)
                ? new ConfigurableHeight(this, segment, getHeightReferenceSurface())
                : null;
    }

    ///#region ConfigurableHeight

    private static class ConfigurableHeight extends ConfigurableProfile implements IConfigurableProfileConnection {
        /**
         * Once frozen, the setters for that end silently ignore new values, and that end's height
         * and speed report as not modifiable.
         */
        private boolean m_isInitialFrozen;
        private boolean m_isFinalFrozen;

        /** 
         Gets or sets the height along the ellipsoid's surface where the transition to the final height starts.
         
         <p>The units of measure for this property is Units.METERS.</p>
         */
        private double m_startHeight;

        /** 
         Gets or sets the height along the ellipsoid's surface where the transition from the initial height ends.
         
         <p>The units of measure for this property is Units.METERS.</p>
         */
        private double m_stopHeight;

        /** 
         Gets or sets a value indicating whether the starting height can change.
         */
        private boolean m_allowModOfInitialHeight;

        /** 
         Gets or sets a value indicating whether the final height can change.
         */
        private boolean m_allowModOfFinalHeight;

        /** 
         Gets or sets a value indicating whether to use a direct transition rather than
         a composite transition.
         */
        private boolean m_useDirectTransition;

        /** 
         The surface for the transition segment.
         */
        private SurfaceSegment m_segment;

        /** 
         The speed in the direction of the segment for the transition. This is the target
         speed for the transition.
         */
        private ProfileSpeed m_speed;

        /** 
         Platform dynamics to be followed in the transition.
         */
        private ProfileDynamics m_platformDynamics;

        /** 
         Gets or sets the initial speed, either provided or used following transition selections.
         */
        private ProfileSpeed m_initialSpeed;

        /** 
         Gets or sets the final speed, either provided or used following transition selections.
         */
        private ProfileSpeed m_finalSpeed;

        /** 
         Gets or sets the height rate at the initial point.
         */
        private double m_initialHeightRate;

        /** 
         Gets or sets the height rate at the final point.
         */
        private double m_finalHeightRate;

        /** 
         Gets or sets the reference surface for the height.
         */
        @Nonnull
        private TerrainProvider m_heightReference;

        /** 
         Gets or sets the target initial height.
         */
        private double m_targetInitialHeight;

        /** 
         Gets or sets the target initial height rate.
         */
        private double m_targetInitialHeightRate;

        /** 
         Gets or sets the target initial speed.
         */
        private ProfileSpeed m_targetInitialSpeed;

        /** 
         Gets or sets the target final height.
         */
        private double m_targetFinalHeight;

        /** 
         Gets or sets the target final height rate.
         */
        private double m_targetFinalHeightRate;

        /** 
         Gets or sets the target final speed.
         */
        private ProfileSpeed m_targetFinalSpeed;

        /** 
         Gets the internal profile segment allowing for connections of various types.
         */
        private ProfileSegment m_profileSegment;

        /** 
         Initializes an instance of the class.
         
         @param profile The profile from which to create the configurable profile.
         @param segment The segment defining the bounding surface.
         @param heightReference The reference used for computing height/height rate.
         */
        public ConfigurableHeight(StandardTransitionProfile profile, SurfaceSegment segment, @Nonnull TerrainProvider heightReference) {
            if (heightReference == null) {
                throw new ArgumentNullException("heightReference");
            }

            m_startHeight = profile.getInitialHeight();

            m_stopHeight = profile.getFinalHeight();

            m_allowModOfFinalHeight = profile.getAllowModificationOfFinalHeight();

            m_allowModOfInitialHeight = profile.getAllowModificationOfInitialHeight();

            m_useDirectTransition = profile.getUseDirectTransition();
            m_segment = segment;

            m_speed = profile.getCruiseSpeed();

            m_platformDynamics = profile.getDynamics();

            m_heightReference = heightReference;

            // The profile's rates above the reference surface are converted into the profile's
            // common frame at the cruise target speed. This dereferences the cruise speed, so it
            // must be set before a configurable profile is created.
            m_initialHeightRate = RouteUtilities.convertHeightRateToReference(heightReference, null, segment.getInitialSurfacePoint(), segment.getInitialHeading(), profile.getCruiseSpeed().getTargetSpeed(), profile.getInitialHeightRate());

            m_finalHeightRate = RouteUtilities.convertHeightRateToReference(heightReference, null, segment.getFinalSurfacePoint(), segment.getFinalHeading(), profile.getCruiseSpeed().getTargetSpeed(), profile.getFinalHeightRate());

            ProfileSpeed initialSpeed = profile.getInitialSpeed();
            if (initialSpeed == null) {
                initialSpeed = profile.getCruiseSpeed();
            }

            ProfileSpeed finalSpeed = profile.getFinalSpeed();
            if (finalSpeed == null) {
                finalSpeed = profile.getCruiseSpeed();
            }

            m_initialSpeed = initialSpeed;

            m_finalSpeed = finalSpeed;

            m_targetInitialSpeed = m_initialSpeed;
            m_targetInitialHeight = m_startHeight;
            m_targetInitialHeightRate = m_initialHeightRate;

            m_targetFinalSpeed = m_finalSpeed;
            m_targetFinalHeight = m_stopHeight;
            m_targetFinalHeightRate = m_finalHeightRate;
        }

        /** 
         Gets the profile segment.
         */
        @Override
        public ProfileSegment getProfileSegment() {
            if (m_profileSegment == null) {
                // Built lazily with no neighbours and neutral statuses if nothing has configured
                // the profile yet; the result status is discarded.
                buildProfileSegment(null, null, HeightConfigurationStatus.HEIGHTS_MATCH, SpeedConfigurationStatus.DYNAMICS_MATCH, false);
            }

            return m_profileSegment;
        }

        private ProfileConfigurationResult buildProfileSegment(ConfigurableProfile profile, ConfigurableProfile nextProfile, @Nonnull HeightConfigurationStatus heightStatus, @Nonnull SpeedConfigurationStatus speedStatus, boolean isConnection) {
            double initialSurfaceSpeed = getInitialSurfaceSpeed();
            double finalSurfaceSpeed = getFinalSurfaceSpeed();

            double initialTotalSpeed = getInitialTotalSpeed();
            final double targetInitialTotalSpeed = getTargetInitialTotalSpeed();
            double finalTotalSpeed = getFinalTotalSpeed();

            // Get the end points of the segment
            Cartographic initialPoint = m_segment.traverseSurface(0);
            Cartographic finalPoint = m_segment.traverseSurface(m_segment.getSurfaceDistance());

            double geoidHeightInitial = m_heightReference.getHeightRelativeToShape(initialPoint.getLongitude(), initialPoint.getLatitude());
            double geoidHeightFinal = m_heightReference.getHeightRelativeToShape(finalPoint.getLongitude(), finalPoint.getLatitude());

            double initialMslHeight = geoidHeightInitial;
            double finalMslHeight = geoidHeightFinal;

            // If both heights match, we either need a pure level transition (if no height rate)
            // or a composite incline/level/incline
            if (Math.abs(m_targetInitialHeight - m_startHeight) < 0.00000001          //same initial heights
                    ) {
                // Level flight requires that both heights match as well
                if (Math.abs(m_stopHeight - m_startHeight) < 0.000001) {

                    // Try to create a level transition that includes any initial/final height rates
                    double originalInitialHeightRate = getInitialHeightRate();
                    // Forcing zero rate above terrain tries to make the first end level; it is
                    // undone below if the previous profile cannot take the matching rate.
                    setInitialHeightRateAboveTerrain(0.0);

                    if (profile != null) {
                        // Update prior point before recalculating the NEXT profile
                        double previousFinalRate = profile.getFinalHeightRate();
                        // The previous profile is only touched when its final rate differs from
                        // the new initial rate; a previous profile that refuses the rate leaves
                        // this end with its original rate, and the level segment is then skipped
                        // by the zero-rate test further down.
                        if (Math.abs(previousFinalRate - getInitialHeightRate()) > 0.00000001) {

                            double newHeightRate = RouteUtilities.convertHeightRateToReference(
                                    m_heightReference,
                                    null,
                                    initialPoint,
                                    m_segment.getInitialHeading(),
                                    initialSurfaceSpeed,
                                    0);

                            if (profile.getAllowModificationOfFinalHeightRate()) {
                                profile.setFinalHeightRate(newHeightRate);

                                // Has the height rate changed?
                                if (Math.abs(previousFinalRate - profile.getFinalHeightRate()) > 1e-12) {
                                    heightStatus = updateStatus(HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED, heightStatus);
                                }
                            }
                            // If the previous profile still does not hold the level rate, the
                            // original initial rate comes back so the ends stay continuous rather
                            // than level.
                            if (Math.abs(profile.getFinalHeightRate() - newHeightRate) > 1e-12) {
                                // Reset the value to maintain a level flight segment
                                setInitialHeightRate(originalInitialHeightRate);
                            }
                        }
                    } else if (!m_allowModOfInitialHeight) {
                        // With no previous profile, a start the profile does not allow to change
                        // keeps its given rate.
                        setInitialHeightRate(originalInitialHeightRate);
                    }

                    // Try to create a level transition that includes any initial/final height rates
                    double originalFinalHeightRate = getFinalHeightRate();
                    // The same level attempt is made for the final end, matched against the next
                    // profile's initial rate.
                    setFinalHeightRateAboveTerrain(0.0);

                    // Try to update the NEXT connection to match before check for height rate
                    // violations
                    if (nextProfile != null) {
                        double nextInitialRate = nextProfile.getInitialHeightRate();
                        if (Math.abs(nextInitialRate - getFinalHeightRate()) > 0.00000001) {

                            double newHeightRate = RouteUtilities.convertHeightRateToReference(
                                    m_heightReference,
                                    null,
                                    finalPoint,
                                    m_segment.getFinalHeading(),
                                    finalSurfaceSpeed,
                                    0);

                            if (nextProfile.getAllowModificationOfInitialHeightRate()) {
                                nextProfile.setInitialHeightRate(newHeightRate);

                                // Has the next height rate changed?
                                if (Math.abs(nextInitialRate - nextProfile.getInitialHeightRate()) > 1e-12) {
                                    heightStatus = updateStatus(HeightConfigurationStatus.NEXT_HEIGHT_CHANGED, heightStatus);
                                }
                            }
                            if (Math.abs(nextProfile.getInitialHeightRate() - newHeightRate) > 1e-12) {
                                // Reset the value to maintain a level flight segment
                                setFinalHeightRate(originalFinalHeightRate);
                            }
                        }
                    } else if (!m_allowModOfFinalHeight) {
                        // With no next profile, an end the profile does not allow to change keeps
                        // its given rate.
                        setFinalHeightRate(originalFinalHeightRate);
                    }

                    // If both initial and final height rates above terrain are zero, create the
                    // level segment, otherwise we need some level of incline
                    if (getInitialHeightRateAboveTerrain() == 0 && getFinalHeightRateAboveTerrain() == 0) {
                        // A direct transition keeps the plain speed interpolation; otherwise the
                        // level segment plans its speed change with the platform dynamics over the
                        // whole surface distance.
                        if (m_useDirectTransition) {
                            m_profileSegment = new ConstantHeightSegment(m_segment, initialSurfaceSpeed, finalSurfaceSpeed, m_startHeight, m_heightReference);
                        } else {
                            ProfileTransitionDynamics dynamics = new ProfileTransitionDynamics(initialSurfaceSpeed, finalSurfaceSpeed, m_speed.getTargetSpeed(), m_platformDynamics, m_segment.getSurfaceDistance());
                            m_profileSegment = new ConstantHeightSegment(m_segment, dynamics, m_startHeight, m_heightReference);
                        }

                        return new ProfileConfigurationResult(heightStatus, speedStatus);
                    }

                }// we can try building a level/incline, since the final heights do not
                // match
                else if (!m_useDirectTransition) {

                    CompositeIncline incline = buildLevelIncline(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialSurfaceSpeed, finalSurfaceSpeed, m_speed.getTargetSpeed(), initialTotalSpeed, finalTotalSpeed, targetInitialTotalSpeed, isConnection);
                    if (incline != null) {
                        m_profileSegment = incline.getComposite();
                        return incline.getConfigurationResult();
                    }
                }
            }// if initial heights do not match, we can try an incline/level transition
            else if (!m_useDirectTransition && Math.abs(m_targetInitialHeight - m_stopHeight) < 0.00000001) {
                CompositeIncline incline = buildInclineLevel(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialSurfaceSpeed, finalSurfaceSpeed, m_speed.getTargetSpeed(), initialTotalSpeed, finalTotalSpeed, targetInitialTotalSpeed, isConnection);

                if (incline != null) {
                    m_profileSegment = incline.getComposite();
                    return incline.getConfigurationResult();
                }
            }// if the final heights do not match and we can't build an incline/level we
            // build incline/level/incline
            else if (!m_useDirectTransition) {
                CompositeIncline incline = buildInclineLevelIncline(m_startHeight, m_stopHeight, m_targetInitialHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialSurfaceSpeed, finalSurfaceSpeed, m_speed.getTargetSpeed(), initialTotalSpeed, finalTotalSpeed, targetInitialTotalSpeed, isConnection);

                if (incline != null) {
                    m_profileSegment = incline.getComposite();
                    return incline.getConfigurationResult();
                }
            }

            // If all local attempts fail, we have to build a single segment. However, this
            // segment may not be able to meet
            // other dynamics constraints
            {
                // A single incline over the full distance is accepted here only if it violates
                // neither the rate nor the acceleration limits; otherwise neighbour adjustment is
                // tried first.
                CompositeIncline incline = buildIncline(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialSurfaceSpeed, finalSurfaceSpeed, initialTotalSpeed, finalTotalSpeed);

                if (incline != null && incline.getHeightStatus() != HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS && incline.getSpeedStatus() != SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS) {
                    m_profileSegment = incline.getComposite();

                    ProfileConfigurationResult result = incline.getConfigurationResult();

                    return new ProfileConfigurationResult(
                            new HeightConfigurationResult(updateStatus(result.getHeightConfigurationResult().getConnectionStatus(), heightStatus)),
                            result.getSpeedConfigurationResult());
                }
            }

            // We need an appropriate inclination. Depending on how the inclination is
            // defined, the other fields may need to be changed

            double maximumAbsHeightRate = m_platformDynamics.getAscentSpeed();

            if (m_startHeight > m_stopHeight) {
                maximumAbsHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
            }

            // Try to update to next alt rate before check for height rate violations
            HeightConfigurationStatus[] tempIn = new HeightConfigurationStatus[]{heightStatus};
            SpeedConfigurationStatus[] tempIn2 = new SpeedConfigurationStatus[]{speedStatus};

            ProfileConfigurationResult tempOut = tryUpdateToNext(
                    maximumAbsHeightRate,
                    nextProfile,
                    finalMslHeight,
                    tempIn,
                    tempIn2);

            heightStatus = tempIn[0];
            speedStatus = tempIn2[0];

            if (tempOut != null) {
                return tempOut;
            }

            // The limit is recomputed because tryUpdateToNext may have changed the stop height
            // through adjustNext.
            maximumAbsHeightRate = m_platformDynamics.getAscentSpeed();

            if (m_startHeight > m_stopHeight) {
                maximumAbsHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
            }

            // Try to update from the previous to see whether a height rate violation occurs
            tempIn = new HeightConfigurationStatus[]{heightStatus};
            tempIn2 = new SpeedConfigurationStatus[]{speedStatus};

            tempOut = tryUpdateToPrevious(
                    maximumAbsHeightRate,
                    profile,
                    initialMslHeight,
                    initialTotalSpeed,
                    finalTotalSpeed,
                    tempIn,
                    tempIn2);

            heightStatus = tempIn[0];
            speedStatus = tempIn2[0];


            if (tempOut != null) {
                return tempOut;
            }

            // If prior profile is not null and we reach this, we need to change either the
            // speed parameters or the height parameters or both

            // Work with the previous height rate first
            if (profile != null) {
                if (m_allowModOfInitialHeight) {
                    setInitialHeight(profile.getFinalHeight());
                    setInitialHeightRate(profile.getFinalHeightRate());
                }

                // Speed is always taken from the previous profile, even if the height is fixed; it
                // is converted from the previous final rate to this end's rate above terrain in
                // this profile's speed reference.
                setInitialSpeed(RouteUtilities.convertSpeedToReference(profile.getFinalSpeed(), profile.getFinalHeightRate(), getInitialHeightRateAboveTerrain(), m_initialSpeed.getSpeedReference()));

                initialTotalSpeed = getInitialTotalSpeed();
                initialSurfaceSpeed = getInitialSurfaceSpeed();
            }


            if (nextProfile != null) {
                if (m_allowModOfFinalHeight) {
                    setFinalHeight(nextProfile.getInitialHeight());
                    setFinalHeightRate(nextProfile.getInitialHeightRate());
                }

                // The final speed is converted using m_finalHeightRate, not the rate above terrain
                // as on the initial side.
                setFinalSpeed(RouteUtilities.convertSpeedToReference(nextProfile.getInitialSpeed(), nextProfile.getInitialHeightRate(), m_finalHeightRate, m_finalSpeed.getSpeedReference()));

                finalTotalSpeed = getFinalTotalSpeed();
                finalSurfaceSpeed = getFinalSurfaceSpeed();
            }

            // Try the incline one more time
            CompositeIncline incline = buildIncline(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialSurfaceSpeed, finalSurfaceSpeed, initialTotalSpeed, finalTotalSpeed);

            if (incline != null) {

                m_profileSegment = incline.getComposite();

                HeightConfigurationStatus hResult = updateStatus(incline.getHeightStatus(), heightStatus);

                // Differences between the incline's boundary values and this profile's ends are
                // reported as height changes pushed onto the neighbours.
                if (Math.abs(incline.getInitialIncline().getInitialHeight() - m_startHeight) > 1e-12 || Math.abs(incline.getInitialIncline().getInitialHeightRate() - getInitialHeightRateAboveTerrain()) > 1e-12) {
                    hResult = updateStatus(HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED, hResult);
                }

                if (Math.abs(incline.getInitialIncline().getFinalHeight() - m_stopHeight) > 1e-12 || Math.abs(incline.getInitialIncline().getFinalHeightRate() - getFinalHeightRateAboveTerrain()) > 1e-12) {
                    hResult = updateStatus(HeightConfigurationStatus.NEXT_HEIGHT_CHANGED, hResult);
                }

                SpeedConfigurationStatus sResult = incline.getSpeedStatus();

                // Speed mismatch is judged on surface speed so that differing speed references on
                // each side can still compare equal.
                if (profile != null && Math.abs(incline.getInitialIncline().getInitialSurfaceSpeed() - SpeedHeuristics.getSurfaceSpeed(profile.getFinalSpeed(), profile.getFinalHeightRate())) > 1e-12) {
                    sResult = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
                }

                if (nextProfile != null && Math.abs(incline.getInitialIncline().getFinalSurfaceSpeed() - SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(), nextProfile.getInitialHeightRate())) > 1e-12) {
                    if (sResult == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED) {
                        sResult = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                    } else {
                        sResult = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
                    }
                }

                return new ProfileConfigurationResult(hResult, sResult);
            }

            // Try to create a transition that includes any height rates before giving up
            if (getInitialHeightRate() < m_platformDynamics.getAscentSpeed() && getInitialHeightRate() > -Math.abs(m_platformDynamics.getDescentSpeed())) {
                // We have a valid initial rate, do we have a valid final rate?

                double maxHt = getInitialHeightRate();

                tempIn = new HeightConfigurationStatus[]{heightStatus};
                tempIn2 = new SpeedConfigurationStatus[]{speedStatus};
                tempOut = tryUpdateToNext(maxHt, nextProfile, finalMslHeight, tempIn, tempIn2);
                heightStatus = tempIn[0];
                speedStatus = tempIn2[0];


                if (tempOut != null) {
                    return tempOut;
                }
            }

            // Try to create a transition that doesn't have the initial height rate
            if (getFinalHeightRate() < m_platformDynamics.getAscentSpeed() && getFinalHeightRate() > -Math.abs(m_platformDynamics.getDescentSpeed())) {
                // We have a valid final rate. Is it valid if we allow the initial rate to be
                // changed?

                double maxHt = getFinalHeightRate();

                tempIn = new HeightConfigurationStatus[]{heightStatus};
                tempIn2 = new SpeedConfigurationStatus[]{speedStatus};
                tempOut = tryUpdateToPrevious(maxHt, profile, initialMslHeight, initialTotalSpeed, finalTotalSpeed, tempIn, tempIn2);
                speedStatus = tempIn2[0];
                heightStatus = tempIn[0];


                if (tempOut != null) {
                    return tempOut;
                }
            }

            // There is no way to make a transition work. So we are just going to make a
            // straight transition
            // ignoring other surface effects.
            double slope = Math.atan2(m_stopHeight - m_startHeight, m_segment.getSurfaceDistance());

            double startingHorizontalSpeed;

            if (m_initialSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                startingHorizontalSpeed = initialTotalSpeed * Math.cos(slope);
            } else {
                startingHorizontalSpeed = initialSurfaceSpeed;
            }

            double endingHorizontalSpeed;
            if (m_finalSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                endingHorizontalSpeed = finalTotalSpeed * Math.cos(slope);
            } else {
                endingHorizontalSpeed = finalSurfaceSpeed;
            }

            m_profileSegment = StandardTransitionProfileSegment.getStraightSegment(m_startHeight, m_stopHeight, startingHorizontalSpeed, endingHorizontalSpeed, m_segment.getSurfaceDistance(), m_heightReference);

            // This result always reports failure, though a segment is still stored so
            // getProfileSegment returns something usable.
            HeightConfigurationStatus hResult = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            SpeedConfigurationStatus sResult = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;

            return new ProfileConfigurationResult(hResult, sResult);
        }

        private ProfileConfigurationResult tryUpdateToNext(double maxHt, ConfigurableProfile nextProfile, double finalSurfaceHeight, @Nonnull HeightConfigurationStatus[] heightStatus, @Nonnull SpeedConfigurationStatus[] speedStatus) {
            // Try to update to next alt rate before check for height rate violations
            // If both sides can be modified and our current final speed is OK, we at least
            // have a valid alt rate
            if (nextProfile != null) {

                // The final height can only move when both this profile and the next one allow it
                // and the final end is not frozen.
                if (nextProfile.getAllowModificationOfInitialHeight() && m_allowModOfFinalHeight && !m_isFinalFrozen) {
                    //determine if you should use the initial or final altRate
                    boolean useFinalSurfaceAngle = !nextProfile.getAllowModificationOfInitialHeightRate();

                    StandardTransitionProfileSegment tsegment = buildInclineWithoutFinalHeight(m_startHeight, getInitialHeightRateAboveTerrain(), maxHt, getFinalHeightRateAboveTerrain(), m_initialSpeed, m_finalSpeed, useFinalSurfaceAngle, nextProfile.getAllowModificationOfInitialSpeed());

                    // The segment is acceptable only if it is level or ends no higher than the
                    // stop height when climbing and no lower when descending.
                    if (tsegment != null && (Math.abs(tsegment.getIntermediateInclineAngle()) < 1e-12 || (tsegment.getIntermediateInclineAngle() > 0 && tsegment.getFinalHeight() <= m_stopHeight) || (tsegment.getIntermediateInclineAngle() < 0 && tsegment.getFinalHeight() >= m_stopHeight))) {
                        // adjustNext may push values onto the next profile even when it returns
                        // false; the status is raised only on success.
                        if (adjustNext(tsegment, nextProfile, finalSurfaceHeight)) {
                            m_profileSegment = tsegment;

                            heightStatus[0] = updateStatus(HeightConfigurationStatus.NEXT_HEIGHT_CHANGED, heightStatus[0]);

                            // The segment is kept even if its acceleration is out of limits, but
                            // null is then returned so later fallbacks can overwrite it.
                            if (tsegment.getIntermediateAccelerationAlongSlope() <= m_platformDynamics.getThrustAcceleration() && tsegment.getIntermediateAccelerationAlongSlope() >= -Math.abs(m_platformDynamics.getThrustDeceleration())) {
                                return new ProfileConfigurationResult(heightStatus[0], speedStatus[0]);
                            }
                        }
                    }
                }
            }
            return null;
        }

        private ProfileConfigurationResult tryUpdateToPrevious(double maxHt, ConfigurableProfile previousProfile, double initialSurfaceHeight, double initialTotalSpeed, double finalTotalSpeed, @Nonnull HeightConfigurationStatus[] heightStatus, @Nonnull SpeedConfigurationStatus[] speedStatus) {
            // A one-element array lets the anonymous root functions below read the rate after it
            // may be lowered.
            double[] maxHeightRate = new double[]{maxHt};

            // If both sides can be modified and our current initial speed is OK, we at least
            // have a valid alt rate
            if (previousProfile != null) {
                if (previousProfile.getAllowModificationOfFinalHeight() && m_allowModOfInitialHeight && !m_isInitialFrozen) {
                    //determine if you should use the initial or final altRate
                    boolean useInitialSurfaceAngle = !previousProfile.getAllowModificationOfFinalHeightRate();

                    StandardTransitionProfileSegment tsegment = buildInclineWithoutInitialHeight(m_stopHeight, getInitialHeightRateAboveTerrain(), maxHeightRate[0], getFinalHeightRateAboveTerrain(), m_initialSpeed, m_finalSpeed, useInitialSurfaceAngle);


                    if (tsegment != null && (Math.abs(tsegment.getIntermediateInclineAngle()) < 1e-12 || (tsegment.getIntermediateInclineAngle() > 0 && tsegment.getInitialHeight() >= m_startHeight) || (tsegment.getIntermediateInclineAngle() < 0 && tsegment.getInitialHeight() <= m_startHeight))) {

                        // Initial speed is only searched when the previous profile accepts a new
                        // final speed.
                        if (previousProfile.getAllowModificationOfFinalSpeed()) {
                            if (tsegment.getIntermediateAccelerationAlongSlope() > m_platformDynamics.getThrustAcceleration()) {
                                // increase speed or increase the height rate to make the transition work
                                if (finalTotalSpeed < Math.abs(maxHeightRate[0])) {
                                    // Work with the height rate first
                                    maxHeightRate[0] = finalTotalSpeed * Math.sin(tsegment.getIntermediateInclineAngle());
                                }

                                BrentFindRoot brent = new BrentFindRoot
                                        (
                                                new RealValuedScalarFunction() {
                                                    @Override
                                                    public double invoke(final double initialSpeed) {
                                                        ProfileSpeed tempInitialSpeed = new ProfileSpeed(initialSpeed, SpeedReference.TOTAL);

                                                        StandardTransitionProfileSegment tsegment = buildInclineWithoutInitialHeight(m_stopHeight, getInitialHeightRateAboveTerrain(), maxHeightRate[0], getFinalHeightRateAboveTerrain(), tempInitialSpeed, m_finalSpeed, useInitialSurfaceAngle);

                                                        double f = 0.0;

                                                        if (tsegment != null) {
                                                            f = tsegment.getIntermediateAccelerationAlongSlope();
                                                        }

                                                        return f - m_platformDynamics.getThrustAcceleration();

                                                    }
                                                },
                                                1e-12,
                                                1e-12,
                                                BrentSolutionType.ON_OR_ABOVE_ZERO,
                                                ConvergenceCriteria.EITHER
                                        );


                                // The search runs only if the two total speeds bracket a root; at
                                // most 10 iterations are allowed and a failed search keeps the
                                // earlier segment.
                                if (brent.checkInitialBracketingPoints(initialTotalSpeed, finalTotalSpeed)) {
                                    // Increase initial speed to give some chance for the speed to match
                                    brent.setInitialBracketingPoints(initialTotalSpeed, finalTotalSpeed);

                                    if (brent.findRoot(10)) {
                                        // Update the solution we are currently looking for
                                        tsegment = buildInclineWithoutInitialHeight(m_stopHeight, getInitialHeightRateAboveTerrain(), maxHeightRate[0], getFinalHeightRateAboveTerrain(), new ProfileSpeed(brent.getRoot(), SpeedReference.TOTAL), m_finalSpeed, useInitialSurfaceAngle);
                                    }
                                }
                            } else if (tsegment.getIntermediateAccelerationAlongSlope() < -Math.abs(m_platformDynamics.getThrustDeceleration())) {
                                // decrease the initial speed to make the transition work
                                BrentFindRoot brent = new BrentFindRoot
                                        (
                                                new RealValuedScalarFunction() {
                                                    @Override
                                                    public double invoke(final double initialSpeed) {
                                                        ProfileSpeed tempInitialSpeed = new ProfileSpeed(initialSpeed, SpeedReference.TOTAL);

                                                        StandardTransitionProfileSegment tsegment = buildInclineWithoutInitialHeight(m_stopHeight, getInitialHeightRateAboveTerrain(), maxHeightRate[0], getFinalHeightRateAboveTerrain(), tempInitialSpeed, m_finalSpeed, useInitialSurfaceAngle);

                                                        double f = 0.0;

                                                        if (tsegment != null) {
                                                            f = tsegment.getIntermediateAccelerationAlongSlope();
                                                        }

                                                        // Adding the magnitude gives zero exactly at the
                                                        // deceleration limit, matching the sign convention
                                                        // of the acceleration case.
                                                        return f + Math.abs(m_platformDynamics.getThrustDeceleration());
                                                    }
                                                },
                                                1e-12,
                                                1e-12,
                                                BrentSolutionType.ON_OR_ABOVE_ZERO,
                                                ConvergenceCriteria.EITHER
                                        );

                                // The bracket is reversed relative to the acceleration case so the
                                // search moves the initial speed downward.
                                if (brent.checkInitialBracketingPoints(finalTotalSpeed, initialTotalSpeed)) {
                                    // Decrease initial speed to give some chance for the speed to match
                                    brent.setInitialBracketingPoints(finalTotalSpeed, initialTotalSpeed);

                                    if (brent.findRoot(10)) {
                                        // Update the solution we are currently looking for
                                        tsegment = buildInclineWithoutInitialHeight(m_stopHeight, getInitialHeightRateAboveTerrain(), maxHeightRate[0], getFinalHeightRateAboveTerrain(), new ProfileSpeed(brent.getRoot(), SpeedReference.TOTAL), m_finalSpeed, useInitialSurfaceAngle);
                                    }
                                }
                            }
                        }

                        // Unlike tryUpdateToNext, a level segment is not accepted here; it needs a
                        // nonzero angle with the initial height on the correct side of the start
                        // height.
                        if (tsegment != null && ((tsegment.getIntermediateInclineAngle() > 0 && tsegment.getInitialHeight() >= m_startHeight) || (tsegment.getIntermediateInclineAngle() < 0 && tsegment.getInitialHeight() <= m_startHeight)) && adjustPrevious(tsegment, previousProfile, initialSurfaceHeight)) {
                            m_profileSegment = tsegment;

                            heightStatus[0] = updateStatus(HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED, heightStatus[0]);

                            // Limits are checked with a 1e-12 tolerance here, while
                            // tryUpdateToNext uses exact comparisons.
                            if (tsegment.getIntermediateAccelerationAlongSlope() - m_platformDynamics.getThrustAcceleration() <= 1e-12 && tsegment.getIntermediateAccelerationAlongSlope() + Math.abs(m_platformDynamics.getThrustDeceleration()) >= -1e-12) {
                                return new ProfileConfigurationResult(heightStatus[0], speedStatus[0]);
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Pushes this segment's end state onto the next profile; the next profile's setters may
         * ignore values if it is frozen or fixed.
         */
        private boolean adjustNext(StandardTransitionProfileSegment tsegment, ConfigurableProfile nextProfile, double finalSurfaceHeight) {
            // The segment works in heights relative to the reference surface, so the surface
            // height is added to get the value the neighbour expects.
            double newHeight = tsegment.getFinalHeight() + finalSurfaceHeight;

            // Try to update the next segment
            nextProfile.setInitialHeight(newHeight);

            // Modify the next rates to match. The next profile may not match, but we have a
            // common reference
            double finalSurfaceSpeed = tsegment.getFinalSurfaceSpeed();

            double finalHeightRate = RouteUtilities.convertHeightRateToReference(
                    m_heightReference,
                    null,
                    m_segment.getFinalSurfacePoint(),
                    m_segment.getFinalHeading(),
                    finalSurfaceSpeed,
                    tsegment.getFinalHeightRate());

            nextProfile.setInitialHeightRate(finalHeightRate);

            ProfileSpeed finalSpeed = m_finalSpeed;

            if (m_finalSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                // A total-speed reference combines the surface speed with the vertical rate. For
                // example, 30 and 4 give 30.27.
                finalSpeed = new ProfileSpeed(Math.sqrt(finalSurfaceSpeed * finalSurfaceSpeed + finalHeightRate * finalHeightRate), finalSpeed.getSpeedReference());
            } else {
                finalSpeed = new ProfileSpeed(tsegment.getFinalSurfaceSpeed(), finalSpeed.getSpeedReference());
            }

            nextProfile.setInitialSpeed(finalSpeed);


            // If nothing changed, the we can finish the transition
            if (Math.abs(nextProfile.getInitialHeight() - newHeight) < 1e-12 && Math.abs(nextProfile.getInitialHeightRate() - finalHeightRate) < 1e-12 && SpeedHeuristics.speedsAreEqual(nextProfile.getInitialSpeed(), finalSpeed, nextProfile.getInitialHeightRate())) {
                // Update this segment with the new final values
                m_stopHeight = tsegment.getFinalHeight();
                setFinalHeightRateAboveTerrain(tsegment.getFinalHeightRate());

                m_finalSpeed = finalSpeed;

                return true;
            }
            // The next profile did not accept the values, so modify this one instead
            if (m_allowModOfFinalHeight) {
                m_stopHeight = nextProfile.getInitialHeight() - finalSurfaceHeight;
                setFinalHeightRate(nextProfile.getInitialHeightRate());

                //attempt to match the next altRate with your ground speed
                m_finalSpeed = RouteUtilities.convertSpeedToReference(
                        nextProfile.getInitialSpeed(),
                        nextProfile.getInitialHeightRate(),
                        nextProfile.getInitialHeightRate(),
                        m_finalSpeed.getSpeedReference());
            }


            return false;
        }

        /**
         * Mirror of adjustNext for the previous profile; here the surface speed is recomputed from
         * the initial speed and the segment's rate.
         */
        private boolean adjustPrevious(StandardTransitionProfileSegment tsegment, ConfigurableProfile prevProfile, double initialSurfaceHeight) {
            double newHeight = tsegment.getInitialHeight() + initialSurfaceHeight;

            // Try to update the previous segment
            prevProfile.setFinalHeight(newHeight);

            // Modify the previous rates to match. The previous profile may not match, but we have a
            // common reference
            double initialSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, tsegment.getInitialHeightRate());

            double initialHeightRate = RouteUtilities.convertHeightRateToReference(
                    m_heightReference,
                    null,
                    m_segment.getInitialSurfacePoint(),
                    m_segment.getInitialHeading(),
                    initialSurfaceSpeed,
                    tsegment.getInitialHeightRate());

            prevProfile.setFinalHeightRate(initialHeightRate);

            ProfileSpeed initialSpeed = m_initialSpeed;

            if (m_initialSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                initialSpeed = new ProfileSpeed(Math.sqrt(tsegment.getInitialSurfaceSpeed() * tsegment.getInitialSurfaceSpeed() + initialHeightRate * initialHeightRate), initialSpeed.getSpeedReference());
            } else {
                initialSpeed = new ProfileSpeed(tsegment.getInitialSurfaceSpeed(), initialSpeed.getSpeedReference());
            }

            prevProfile.setFinalSpeed(initialSpeed);

            // If a match is found, we can reset
            if (Math.abs(prevProfile.getFinalHeight() - newHeight) < 1e-12 && Math.abs(prevProfile.getFinalHeightRate() - initialHeightRate) < 1e-12 && SpeedHeuristics.speedsAreEqual(prevProfile.getFinalSpeed(), initialSpeed, initialHeightRate)) {
                // Update this segment with the new initial values
                m_startHeight = tsegment.getInitialHeight();
                setInitialHeightRateAboveTerrain(tsegment.getInitialHeightRate());
                m_initialSpeed = initialSpeed;

                return true;
            }
            // The previous profile did not accept the values, so modify this one instead
            if (m_allowModOfInitialHeight) {
                m_startHeight = prevProfile.getFinalHeight() - initialSurfaceHeight;
                setInitialHeightRate(prevProfile.getFinalHeightRate());

                // Attempt to match the previous altRate with your ground speed
                m_initialSpeed = RouteUtilities.convertSpeedToReference(
                        prevProfile.getFinalSpeed(),
                        prevProfile.getFinalHeightRate(),
                        prevProfile.getFinalHeightRate(),
                        m_initialSpeed.getSpeedReference());
            }

            return false;
        }

        private CompositeIncline buildInclineLevel
                (
                        double initialSurfaceHeight,
                        double finalSurfaceHeight,
                        double initialHeightRate,
                        double finalHeightRate,
                        double initialSurfaceSpeed,
                        double finalSurfaceSpeed,
                        double targetSurfaceSpeed,
                        double initialTotalSpeed,
                        double finalTotalSpeed,
                        double targetFinalTotalSpeed,
                        boolean isConnection
                ) {
            // Ending in level flight needs a zero final rate; otherwise there is no incline/level
            // form.
            if (Math.abs(finalHeightRate) < 1e-12) {
                // the final height rate must be zero to end in level flight

                double maxHeightRate = m_platformDynamics.getAscentSpeed();

                if (initialSurfaceHeight > finalSurfaceHeight) {
                    maxHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
                }

                double inclinationAngle = getAngleFromSurfaceSpeed(initialSurfaceSpeed, initialHeightRate);
                double finalAngle = 0;
                double totalSpeedAngle = getAngleFromTotalSpeed(initialTotalSpeed, maxHeightRate);

                StandardTransitionProfileSegment firstIncline = StandardTransitionProfileSegment.getSegmentAtAngle(initialSurfaceHeight, finalSurfaceHeight, inclinationAngle, finalAngle, totalSpeedAngle, initialSurfaceSpeed, initialSurfaceSpeed, m_heightReference, m_platformDynamics);

                if (firstIncline != null) {
                    // The incline must leave room for a level portion, so an incline as long as
                    // the segment is rejected.
                    if (firstIncline.getTotalDistance() < m_segment.getSurfaceDistance()) {
                        CompositeIncline result = new CompositeIncline();

                        result.setInitialIncline(firstIncline);

                        ConstantHeightSegment level;
                        PartialSurfaceSegment levelSegment = new PartialSurfaceSegment(m_segment, firstIncline.getTotalDistance(), m_segment.getSurfaceDistance());

                        ProfileTransitionDynamics transitionDynamics = new ProfileTransitionDynamics(initialSurfaceSpeed, finalSurfaceSpeed, targetSurfaceSpeed, m_platformDynamics, levelSegment.getSurfaceDistance());

                        level = new ConstantHeightSegment(levelSegment, transitionDynamics, finalSurfaceHeight, m_heightReference);

                        result.setLevelHeight(level);
                        result.setSpeedStatus(transitionDynamics.getStatus());

                        return result;
                    }
                }
            }

            return null;
        }

        private CompositeIncline buildInclineLevelIncline
                (
                        double initialSurfaceHeight,
                        double finalSurfaceHeight,
                        double midSurfaceHeight,
                        double initialHeightRate,
                        double finalHeightRate,
                        double initialSurfaceSpeed,
                        double finalSurfaceSpeed,
                        double targetSurfaceSpeed,
                        double initialTotalSpeed,
                        double finalTotalSpeed,
                        double targetFinalTotalSpeed,
                        boolean isConnection
                ) {
            double maxHeightRate = m_platformDynamics.getAscentSpeed();

            if (initialSurfaceHeight > midSurfaceHeight) {
                maxHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
            }

            double inclinationAngle = getAngleFromSurfaceSpeed(initialSurfaceSpeed, initialHeightRate);
            double finalAngle = 0;
            double totalSpeedAngle = getAngleFromTotalSpeed(initialTotalSpeed, maxHeightRate);

            StandardTransitionProfileSegment firstIncline = StandardTransitionProfileSegment.getSegmentAtAngle(initialSurfaceHeight, midSurfaceHeight, inclinationAngle, finalAngle, totalSpeedAngle, initialSurfaceSpeed, initialSurfaceSpeed, m_heightReference, m_platformDynamics);

            if (firstIncline == null) {
                return null;
            }

            if (firstIncline.getTotalDistance() < m_segment.getSurfaceDistance()) {
                CompositeIncline result = new CompositeIncline();

                result.setInitialIncline(firstIncline);

                // The second incline starts level
                inclinationAngle = 0;
                finalAngle = getAngleFromSurfaceSpeed(finalSurfaceSpeed, finalHeightRate);
                totalSpeedAngle = getAngleFromTotalSpeed(finalTotalSpeed, maxHeightRate);

                StandardTransitionProfileSegment secondIncline = StandardTransitionProfileSegment.getSegmentAtAngle(midSurfaceHeight, finalSurfaceHeight, inclinationAngle, finalAngle, totalSpeedAngle, finalSurfaceSpeed, finalSurfaceSpeed, m_heightReference, m_platformDynamics);


                if (secondIncline == null) {
                    return null;
                }

                result.setFinalIncline(secondIncline);

                // All three parts must fit with a strictly positive level length; otherwise null
                // is returned even though both inclines were built.
                if (m_segment.getSurfaceDistance() - result.getInitialIncline().getTotalDistance() - secondIncline.getTotalDistance() > 0) {
                    ConstantHeightSegment level;
                    PartialSurfaceSegment levelSegment = new PartialSurfaceSegment(m_segment, result.getInitialIncline().getTotalDistance(), m_segment.getSurfaceDistance() - secondIncline.getTotalDistance());

                    ProfileTransitionDynamics transitionDynamics = new ProfileTransitionDynamics(initialSurfaceSpeed, finalSurfaceSpeed, targetSurfaceSpeed, m_platformDynamics, levelSegment.getSurfaceDistance());

                    level = new ConstantHeightSegment(levelSegment, transitionDynamics, midSurfaceHeight, m_heightReference);

                    result.setLevelHeight(level);
                    result.setSpeedStatus(transitionDynamics.getStatus());

                    // We are good to finish up. No more checks necessary
                    return result;
                }
            }


            return null;
        }

        private CompositeIncline buildLevelIncline
                (
                        double initialSurfaceHeight,
                        double finalSurfaceHeight,
                        double initialHeightRate,
                        double finalHeightRate,
                        double initialSurfaceSpeed,
                        double finalSurfaceSpeed,
                        double targetSurfaceSpeed,
                        double initialTotalSpeed,
                        double finalTotalSpeed,
                        double targetFinalTotalSpeed,
                        boolean isConnection
                ) {
            // Starting in level flight needs a zero initial rate.
            if (Math.abs(initialHeightRate) < 1e-12) {
                // the initial height rate must be zero to start in level flight
                double maxHeightRate = m_platformDynamics.getAscentSpeed();

                if (initialSurfaceHeight > finalSurfaceHeight) {
                    maxHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
                }

                double inclinationAngle = 0;
                double finalAngle = getAngleFromSurfaceSpeed(finalSurfaceSpeed, finalHeightRate);
                double totalSpeedAngle = getAngleFromTotalSpeed(finalTotalSpeed, maxHeightRate);

                StandardTransitionProfileSegment tsegment = StandardTransitionProfileSegment.getSegmentAtAngle(initialSurfaceHeight, finalSurfaceHeight, inclinationAngle, finalAngle, totalSpeedAngle, finalSurfaceSpeed, finalSurfaceSpeed, m_heightReference, m_platformDynamics);

                if (tsegment != null) {
                    if (tsegment.getTotalDistance() < m_segment.getSurfaceDistance()) {
                        CompositeIncline result = new CompositeIncline();

                        result.setFinalIncline(tsegment);

                        ConstantHeightSegment level;
                        // The level portion runs from the start to where the final incline begins.
                        PartialSurfaceSegment levelSegment = new PartialSurfaceSegment(m_segment, 0, m_segment.getSurfaceDistance() - tsegment.getTotalDistance());

                        ProfileTransitionDynamics transitionDynamics = new ProfileTransitionDynamics(initialSurfaceSpeed, finalSurfaceSpeed, targetSurfaceSpeed, m_platformDynamics, levelSegment.getSurfaceDistance());

                        level = new ConstantHeightSegment(levelSegment, transitionDynamics, initialSurfaceHeight, m_heightReference);

                        result.setLevelHeight(level);
                        result.setSpeedStatus(transitionDynamics.getStatus());

                        // We are good to finish up. No more checks necessary
                        return result;
                    }
                }
            }


            return null;
        }

        private CompositeIncline buildIncline
                (
                        double initialSurfaceHeight,
                        double finalSurfaceHeight,
                        double initialSurfaceHeightRate,
                        double finalSurfaceHeightRate,
                        double initialSurfaceSpeed,
                        double finalSurfaceSpeed,
                        double initialTotalSpeed,
                        double finalTotalSpeed
                ) {
            double maxHeightRate = m_platformDynamics.getAscentSpeed();

            if (initialSurfaceHeight > finalSurfaceHeight) {
                maxHeightRate = -Math.abs(m_platformDynamics.getDescentSpeed());
            }

            StandardTransitionProfileSegment tsegment = StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(initialSurfaceHeight, initialSurfaceHeightRate, finalSurfaceHeight, finalSurfaceHeightRate, initialSurfaceSpeed, finalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);

            if (tsegment != null) {
                CompositeIncline result = new CompositeIncline();
                result.setInitialIncline(tsegment);

                // The rate violation is flagged but the segment is still returned, so the caller
                // decides whether to accept it.
                if (Math.abs(tsegment.getMaximumIntermediateVerticalRate()) > Math.abs(maxHeightRate) + 1e-12) {
                    result.setHeightStatus(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS);
                }

                if (tsegment.getIntermediateAccelerationAlongSlope() > m_platformDynamics.getThrustAcceleration() || tsegment.getIntermediateAccelerationAlongSlope() < -Math.abs(m_platformDynamics.getThrustDeceleration())) {
                    result.setSpeedStatus(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS);
                }

                return result;
            }


            return null;
        }

        private StandardTransitionProfileSegment buildInclineWithoutFinalHeight
                (
                        double initialSurfaceHeight,
                        double initialSurfaceHeightRate,
                        double finalSurfaceHeightRate,
                        double finalHeightRate,
                        ProfileSpeed initialSpeed,
                        ProfileSpeed finalSpeed,
                        boolean useFinalSurfaceAngle,
                        boolean allowModificationOfInitialSpeed
                ) {
            // Create a segment based on the current conditions
            double tempInitialSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(initialSpeed, initialSurfaceHeightRate);
            double tempInitialTotalSpeed = SpeedHeuristics.getTotalSpeed(initialSpeed, initialSurfaceHeightRate);

            double tempFinalSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(finalSpeed, finalHeightRate);
            double tempFinalTotalSpeed = SpeedHeuristics.getTotalSpeed(finalSpeed, finalHeightRate);

            double initialInclinationAngle = getAngleFromSurfaceSpeed(tempInitialSurfaceSpeed, initialSurfaceHeightRate);
            // We are solving for final height values. use 2D total speeds for
            // both segments
            double maxInclinationAngle = getAngleFromTotalSpeed(Math.max(tempInitialTotalSpeed, tempFinalTotalSpeed), finalSurfaceHeightRate);
            double finalInclinationAngle = maxInclinationAngle;

            // Use the final surface angle if requested, otherwise end at the maximum angle

            if (useFinalSurfaceAngle) {
                finalInclinationAngle = getAngleFromSurfaceSpeed(tempFinalSurfaceSpeed, finalHeightRate);
            } else if (finalSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                // When the end is free and speed is a total, the surface speed is that total
                // projected at the maximum angle.
                tempFinalSurfaceSpeed = tempFinalTotalSpeed * Math.cos(maxInclinationAngle);
            }

            StandardTransitionProfileSegment tsegment = StandardTransitionProfileSegment.getSegmentAtAngleWithoutFinalHeight(initialSurfaceHeight, initialInclinationAngle, finalInclinationAngle, maxInclinationAngle, tempInitialSurfaceSpeed, tempFinalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);

            // If the angle-based segment fails or breaks acceleration limits, and the next
            // profile's initial speed can change, a segment with a free end speed is tried
            // instead.
            if (tsegment == null || tsegment.getIntermediateAccelerationAlongSlope() >= m_platformDynamics.getThrustAcceleration() || tsegment.getIntermediateAccelerationAlongSlope() <= -Math.abs(m_platformDynamics.getThrustDeceleration())) {
                if (allowModificationOfInitialSpeed) {
                    if (useFinalSurfaceAngle) {
                        tsegment = StandardTransitionProfileSegment.getSegmentWithoutFinalConditions(initialSurfaceHeight, initialInclinationAngle, finalInclinationAngle, finalSurfaceHeightRate, tempInitialSurfaceSpeed, tempFinalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);
                    } else {
                        tsegment = StandardTransitionProfileSegment.getSegmentWithoutFinalConditions(initialSurfaceHeight, initialInclinationAngle, finalSurfaceHeightRate, tempInitialSurfaceSpeed, tempFinalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);
                    }
                }
            }


            return tsegment;
        }

        private StandardTransitionProfileSegment buildInclineWithoutInitialHeight
                (
                        double finalSurfaceHeight,
                        double initialSurfaceHeightRate,
                        double finalSurfaceHeightRate,
                        double finalHeightRate,
                        ProfileSpeed initialSpeed,
                        ProfileSpeed finalSpeed,
                        boolean useInitialSurfaceAngle
                ) {
            // Create a segment based on the current conditions
            double tempInitialSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(initialSpeed, initialSurfaceHeightRate);
            double tempInitialTotalSpeed = SpeedHeuristics.getTotalSpeed(initialSpeed, initialSurfaceHeightRate);

            double tempFinalSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(finalSpeed, finalHeightRate);
            double tempFinalTotalSpeed = SpeedHeuristics.getTotalSpeed(finalSpeed, finalHeightRate);

            double finalInclinationAngle = getAngleFromSurfaceSpeed(tempFinalSurfaceSpeed, finalHeightRate);
            // We are solving for initial height values. use 2D total speeds for
            // both segments
            double maxInclinationAngle = getAngleFromTotalSpeed(Math.max(tempInitialTotalSpeed, tempFinalTotalSpeed), finalSurfaceHeightRate);
            double initialInclinationAngle = maxInclinationAngle;

            // Use the initial surface angle if requested, otherwise start at the maximum angle
            if (useInitialSurfaceAngle) {
                initialInclinationAngle = getAngleFromSurfaceSpeed(tempInitialSurfaceSpeed, initialSurfaceHeightRate);
            } else if (initialSpeed.getSpeedReference() == SpeedReference.TOTAL) {
                tempInitialSurfaceSpeed = tempInitialTotalSpeed * Math.cos(maxInclinationAngle);
            }

            return StandardTransitionProfileSegment.getSegmentAtAngleWithoutInitialHeight(finalSurfaceHeight, initialInclinationAngle, finalInclinationAngle, maxInclinationAngle, tempInitialSurfaceSpeed, tempFinalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);
        }

        private static double getAngleFromSurfaceSpeed(double surfaceSpeed, double heightRate) {
            // atan2 keeps the sign of the height rate and gives a level angle when both inputs are
            // zero.
            return Math.atan2(heightRate, surfaceSpeed);
        }

        /**
         * asin returns NaN when the rate magnitude exceeds the total speed; a near-zero total
         * speed gives a level angle instead of dividing by zero.
         */
        private static double getAngleFromTotalSpeed(double totalSpeed, double heightRate) {
            if (Math.abs(totalSpeed) > 1e-12) {
                return Math.asin(heightRate / totalSpeed);
            }

            return 0;
        }

        private double getInitialSurfaceSpeed() {
            return SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, m_initialHeightRate);
        }

        private double getTargetInitialTotalSpeed() {
            return SpeedHeuristics.getTotalSpeed(getTargetInitialSpeed(), getTargetInitialHeightRate());
        }

        private double getInitialTotalSpeed() {
            return SpeedHeuristics.getTotalSpeed(m_initialSpeed, m_initialHeightRate);
        }

        private double getFinalSurfaceSpeed() {
            return SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, m_finalHeightRate);
        }

        private double getFinalTotalSpeed() {
            return SpeedHeuristics.getTotalSpeed(m_finalSpeed, m_finalHeightRate);
        }

        @Nonnull
        private static HeightConfigurationStatus updateStatus(@Nonnull HeightConfigurationStatus initialValue, @Nonnull HeightConfigurationStatus value) {
            if (value == initialValue) {
                return initialValue;
            }

            if (value == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE || initialValue == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE) {
                return HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            } else if (value == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH || initialValue == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH) {
                return HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH;
            }
            // most severe
            else if (value == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED) {

                // previous value was worse
                if (initialValue == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS || initialValue == HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR || initialValue == value) {
                    return initialValue;
                }

                // If values are not the same or worse, then return the new value
                return value;
            } else if (value == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
                if (initialValue == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
                    //both changed
                    return HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                } else if (initialValue == HeightConfigurationStatus.HEIGHTS_MATCH) {
                    //now changed
                    return value;
                } else {
                    //previous value has been changed
                    return initialValue;
                }
            } else if (value == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
                if (initialValue == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
                    //both changed
                    return HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                }
                // most severe configuration changes to return
                else if (initialValue == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS) {
                    return HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS;
                } else if (initialValue == HeightConfigurationStatus.HEIGHTS_MATCH) {
                    // Now it has changed
                    return value;
                } else {
                    //previous value has changed
                    return initialValue;
                }
            }
            // The current status is less severe
            else if (value == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS || value == HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR) {
                // An earlier previous-height change is kept over a later dynamics violation or
                // other error.
                if (initialValue == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
                    //keep changed
                    return HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                } else
                //The previous value was worse
                {
                    return value;
                }
            }

            return initialValue;
        }

        ///#region IConfigurableProfile Members

        /// <summary>
        /// Gets or sets the initial speed, to be treated as an initial value if required.
        /// </summary> 
        @Override
        public ProfileSpeed getInitialSpeed() {
            return m_initialSpeed;
        }

        @Override
        public void setInitialSpeed(ProfileSpeed value) {
            if (!m_isInitialFrozen) {
                m_initialSpeed = value;
            }
        }

        /// <summary>
        /// Gets the final speed, to be treated as an initial value if required.
        /// </summary>
        @Override
        public ProfileSpeed getFinalSpeed() {
            return m_finalSpeed;
        }

        @Override
        public void setFinalSpeed(ProfileSpeed value) {
            if (!m_isFinalFrozen) {
                m_finalSpeed = value;
            }
        }

        /// <summary>
        /// Gets a value indicating whether initial speed can be modified.
        /// </summary>
        @Override
        public boolean getAllowModificationOfInitialSpeed() {
            return !m_isInitialFrozen;
        }

        /// <summary>
        /// Gets a value indicating whether final speed can be modified.
        /// </summary>
        @Override
        public boolean getAllowModificationOfFinalSpeed() {
            return !m_isFinalFrozen;
        }

        /// <summary>
        /// Gets or sets the initial speed vertical component, to be treated as an initial
        /// value if required. The value is returned or assumed relative to the reference
        /// surface. This will be equivalent to the height-rate for the ellipsoid and
        /// equivalent to MSL only if the elevation map is a mean-sea-level map.
        /// </summary>
        @Override
        public double getInitialHeightRate() {
            return m_initialHeightRate;
        }

        @Override
        public void setInitialHeightRate(double value) {
            if (!m_isInitialFrozen) {
                m_initialHeightRate = value;
            }
        }

        /// <summary>
        /// Gets or sets the final speed vertical component, to be treated as an initial value
        /// if required. The value is returned or assumed relative to the reference surface.
        /// This will be equivalent to the height-rate for the ellipsoid and equivalent to
        /// MSL only if the elevation map is a mean-sea-level map.
        /// </summary>
        @Override
        public double getFinalHeightRate() {
            return m_finalHeightRate;
        }

        @Override
        public void setFinalHeightRate(double value) {
            if (!m_isFinalFrozen) {
                m_finalHeightRate = value;
            }
        }

        /**
         * Converts the stored common-frame rate to a rate above the reference surface at the start
         * point.
         */
        private double getInitialHeightRateAboveTerrain() {
            return RouteUtilities.convertHeightRateToReference(
                    null,
                    m_heightReference,
                    m_segment.getInitialSurfacePoint(),
                    m_segment.getInitialHeading(),
                    SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, m_initialHeightRate),
                    m_initialHeightRate);

        }

        /**
         * Writes directly to the field, so it bypasses the freezing checks of
         * setInitialHeightRate.
         */
        private void setInitialHeightRateAboveTerrain(double value) {
            m_initialHeightRate = RouteUtilities.convertHeightRateToReference(
                    m_heightReference,
                    null,
                    m_segment.getInitialSurfacePoint(),
                    m_segment.getInitialHeading(),
                    SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, m_initialHeightRate),
                    value);

        }

        private double getFinalHeightRateAboveTerrain() {
            return RouteUtilities.convertHeightRateToReference(
                    null,
                    m_heightReference,
                    m_segment.getFinalSurfacePoint(),
                    m_segment.getFinalHeading(),
                    SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, m_finalHeightRate),
                    m_finalHeightRate);

        }

        private void setFinalHeightRateAboveTerrain(double value) {
            m_finalHeightRate = RouteUtilities.convertHeightRateToReference(
                    m_heightReference,
                    null,
                    m_segment.getFinalSurfacePoint(),
                    m_segment.getFinalHeading(),
                    SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, m_finalHeightRate),
                    value);

        }

        /// <summary>
        /// Gets a value indicating whether the initial height rate can be modified.
        /// This value is always true.
        /// </summary>
        @Override
        public boolean getAllowModificationOfInitialHeightRate() {
            return true;
        }

        /// <summary>
        /// Gets a value indicating whether the final height rate can be modified.
        /// This value is always true.
        /// </summary>
        @Override
        public boolean getAllowModificationOfFinalHeightRate() {
            return true;
        }

        /// <summary>
        /// Gets or sets the initial (MSL) altitude, to be treated as an initial value if
        /// required.
        /// </summary>
        @Override
        public double getInitialHeight() {
            return RouteUtilities.convertHeightToReference(
                    m_heightReference,
                    null,
                    m_segment.getInitialSurfacePoint(),
                    m_startHeight);

        }

        @Override
        public void setInitialHeight(double value) {
            // Heights change only when allowed by the profile and the end is not frozen; the
            // incoming value is converted into the reference-surface frame.
            if (m_allowModOfInitialHeight && !m_isInitialFrozen) {
                m_startHeight = RouteUtilities.convertHeightToReference(
                        null,
                        m_heightReference,
                        m_segment.getInitialSurfacePoint(),
                        value);

            }
        }

        /// <summary>
        /// Gets or sets the final (MSL) altitude, to be treated as an initial value if required.
        /// </summary>
        @Override
        public double getFinalHeight() {
            return RouteUtilities.convertHeightToReference(
                    m_heightReference,
                    null,
                    m_segment.getFinalSurfacePoint(),
                    m_stopHeight);

        }

        @Override
        public void setFinalHeight(double value) {
            if (m_allowModOfFinalHeight && !m_isFinalFrozen) {
                // Convert the height to refer from the proper reference
                m_stopHeight = RouteUtilities.convertHeightToReference(
                        null,
                        m_heightReference,
                        m_segment.getFinalSurfacePoint(),
                        value);

            }
        }

        /// <summary>
        /// Gets the reference surface used to convert height/height rate.
        /// </summary>
        @Override
        public TerrainProvider getHeightReferenceSurface() {
            return m_heightReference;
        }

        @Override
        public ProfileConfigurationResult configureProfiles(ConfigurableProfile previous, ConfigurableProfile next, ITrackCalculationProgress tracker) {
            ProfileConfigurationResult result = configureProfiles(previous, next);

            if (tracker != null) {
                tracker.reportProgress(100, null);
            }

            return result;
        }

        private ProfileConfigurationResult configureProfiles(@Nullable ConfigurableProfile previous, @Nullable ConfigurableProfile next) {
            // A zero-length segment is a single point, so both ends must carry the same height,
            // height rate and speed; the exact comparison with zero means only a truly degenerate
            // segment takes this path.
            if (m_segment.getSurfaceDistance() == 0) {
                // For all connections with a start or end that is a single point, we simply assign
                // the profile to match the single point profile
                ProfileConfigurationResult result = RouteConnectionUtilities.configureProfileBoundaries(previous, this, next, m_segment, false);

                // With no next profile the final conditions copy the initial ones; otherwise the
                // initial copy the final, so the side facing the next profile wins. The setters
                // respect freezing and the height-modification flags, so a frozen end keeps its
                // value.
                if (next == null) {
                    setFinalHeight(getInitialHeight());
                    setFinalHeightRate(getInitialHeightRate());
                    setFinalSpeed(getInitialSpeed());
                } else {
                    setInitialHeight(getFinalHeight());
                    setInitialHeightRate(getFinalHeightRate());
                    setInitialSpeed(getFinalSpeed());
                }

                // Work with the initial speed at this point. If the previous profile is able to
                // accept our resulting final speed, they should by now
                double initialSpeed = getInitialSurfaceSpeed();

                // The segment is a point, so use the initial rates
                double inclinationAngle = Math.atan2(getInitialHeightRateAboveTerrain(), initialSpeed);

                // Just maintain the rate we have
                m_profileSegment = StandardTransitionProfileSegment.getSegmentWithoutFinalConditions(m_startHeight, inclinationAngle, getInitialHeightRateAboveTerrain(), initialSpeed, initialSpeed, 0, m_heightReference, m_platformDynamics);

                // The height changes have already been included, just update the status
                if (result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.HEIGHTS_MATCH || result.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
                    // MSL heights must match
                    if (Math.abs(m_startHeight - m_stopHeight) > 1e-09) {
                        return new ProfileConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE, result.getSpeedConfigurationResult().getConnectionStatus());
                    } else if (Math.abs(m_initialHeightRate - m_finalHeightRate) > 1e-09) //initial height rates must match
                    {
                        return new ProfileConfigurationResult(HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH, result.getSpeedConfigurationResult().getConnectionStatus());
                    } else if (!SpeedHeuristics.speedsAreEqual(m_initialSpeed, m_finalSpeed, getInitialHeightRate())) //speeds must match
                    {
                        return new ProfileConfigurationResult(
                                result.getHeightConfigurationResult().getConnectionStatus(),
                                SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS);

                    }
                }

                return result;
            }
            // The segment has length. We need to see whether or not transition
            // angles are possible and also if we can recreate a valid profile with the
            // possibly adjusted configurations
            else {
                ProfileConfigurationResult result = RouteConnectionUtilities.configureProfileBoundaries(previous, this, next, m_segment, true);

                // If the initial or final heights are modified, we must update the target heights
                if (m_allowModOfInitialHeight) {
                    m_targetInitialHeight = m_startHeight;
                    m_targetInitialHeightRate = m_initialHeightRate;
                }

                if (m_allowModOfFinalHeight) {
                    m_targetFinalHeight = m_stopHeight;
                    m_targetFinalHeightRate = m_finalHeightRate;
                }

                // The final argument is false here and true from configureProfileAsConnection;
                // both flags reach the composite builders.
                return buildProfileSegment(previous, next, result.getHeightConfigurationResult().getConnectionStatus(), result.getSpeedConfigurationResult().getConnectionStatus(), false);
            }
        }

        /// <summary>
        /// Gets a value indicating whether initial height can be modified.
        /// </summary>
        @Override
        public boolean getAllowModificationOfInitialHeight() {
            return m_allowModOfInitialHeight && !m_isInitialFrozen;
        }

        /// <summary>
        /// Gets a value indicating whether final height can be modified.
        /// </summary>
        @Override
        public boolean getAllowModificationOfFinalHeight() {
            return m_allowModOfFinalHeight && !m_isFinalFrozen;
        }

        ///#endregion

        ///#region IConfigurableProfileConnection Members

        /// <summary>
        /// Gets the target initial MSL height.
        /// </summary>
        @Override
        public double getTargetInitialHeight() {
            return RouteUtilities.convertHeightToReference(
                    m_heightReference,
                    null,
                    m_segment.getInitialSurfacePoint(),
                    m_targetInitialHeight);

        }

        /// <summary>
        /// Gets the target final MSL height.
        /// </summary>
        @Override
        public double getTargetFinalHeight() {
            return RouteUtilities.convertHeightToReference(
                    m_heightReference,
                    null,
                    m_segment.getFinalSurfacePoint(),
                    m_targetFinalHeight);

        }

        /// <summary>
        /// Gets the target initial speed.
        /// </summary>
        @Override
        public ProfileSpeed getTargetInitialSpeed() {
            return m_targetInitialSpeed;
        }

        /// <summary>
        /// Gets the target final speed.
        /// </summary>
        @Override
        public ProfileSpeed getTargetFinalSpeed() {
            return m_targetFinalSpeed;
        }

        /// <summary>
        /// Gets the target initial height-rate. This value is returned/assumed to be
        /// relative to the height reference surface.
        /// </summary>
        @Override
        public double getTargetInitialHeightRate() {
            return m_targetInitialHeightRate;
        }

        /// <summary>
        /// Gets the target final height-rate. This value is returned/assumed to be
        /// relative to the height reference surface.
        /// </summary>
        @Override
        public double getTargetFinalHeightRate() {
            return m_targetFinalHeightRate;
        }

        /// <summary>
        /// Freezes the initial conditions so that they are no longer modified.
        /// </summary>
        @Override
        public void freezeInitialConditions() {
            m_isInitialFrozen = true;
        }

        /// <summary>
        /// Freezes the final conditions so that they are no longer modified.
        /// </summary>
        @Override
        public void freezeFinalConditions() {
            m_isFinalFrozen = true;
        }

        /// <summary>
        /// Configures this profile as a connection between two profiles.
        /// </summary>
        @Override
        public final ProfileConfigurationResult configureProfileAsConnection(ConfigurableProfile previous, ConfigurableProfile next, ITrackCalculationProgress tracker) {
            // Connection mode takes the start and stop heights and the target initial height from
            // its neighbours, ignoring the allow flags; previous and next must be non-null.
            final Cartographic initialPoint = m_segment.traverseSurface(0);
            final Cartographic finalPoint = m_segment.traverseSurface(m_segment.getSurfaceDistance());

            m_startHeight = RouteUtilities.convertHeightToReference(null, m_heightReference, initialPoint, previous.getFinalHeight());
            m_targetInitialHeight = RouteUtilities.convertHeightToReference(null, m_heightReference, initialPoint, previous.getTargetFinalHeight());

            m_stopHeight = RouteUtilities.convertHeightToReference(null, m_heightReference, finalPoint, next.getInitialHeight());

            setInitialSpeed(previous.getFinalSpeed());
            setFinalSpeed(next.getInitialSpeed());

            setInitialHeightRate(previous.getFinalHeightRate());
            setFinalHeightRate(next.getInitialHeightRate());

            m_targetInitialHeightRate = previous.getTargetFinalHeightRate();
            // The target initial speed becomes the cruise speed, not the previous profile's
            // target.
            m_targetInitialSpeed = m_speed;

            ProfileConfigurationResult result = buildProfileSegment(previous, next, HeightConfigurationStatus.HEIGHTS_MATCH, SpeedConfigurationStatus.DYNAMICS_MATCH, true);

            if (tracker != null) {
                tracker.reportProgress(100, null);
            }

            return result;
        }

        ///#endregion

        /// <summary>
        /// Represents a composite of inclines and a level segment.
        /// </summary>
        private static class CompositeIncline {
            /// <summary>
            /// Initializes a new instance of the class.
            /// </summary>
            public CompositeIncline() {
                // Each composite starts as a full match; the builders lower the status only when
                // they find a problem.
                setHeightStatus(HeightConfigurationStatus.HEIGHTS_MATCH);
                setSpeedStatus(SpeedConfigurationStatus.DYNAMICS_MATCH);
            }

            private StandardTransitionProfileSegment initialIncline;

            /// <summary>
            /// Gets or sets the initial incline segment.
            /// </summary>
            public final StandardTransitionProfileSegment getInitialIncline() {
                return initialIncline;
            }

            public final void setInitialIncline(StandardTransitionProfileSegment value) {
                initialIncline = value;
            }

            private ConstantHeightSegment levelHeight;

            /// <summary>
            /// Gets or sets the level height segment.
            /// </summary>
            public final ConstantHeightSegment getLevelHeight() {
                return levelHeight;
            }

            public final void setLevelHeight(ConstantHeightSegment value) {
                levelHeight = value;
            }

            private StandardTransitionProfileSegment finalIncline;

            /// <summary>
            /// Gets or sets the final incline segment.
            /// </summary>
            public final StandardTransitionProfileSegment getFinalIncline() {
                return finalIncline;
            }

            public final void setFinalIncline(StandardTransitionProfileSegment value) {
                finalIncline = value;
            }

            @Nonnull
            private HeightConfigurationStatus heightStatus = HeightConfigurationStatus.getDefault();

            /// <summary>
            /// Gets or sets the height configuration status following transition height changes.
            /// </summary>
            @Nonnull
            public final HeightConfigurationStatus getHeightStatus() {
                return heightStatus;
            }

            public final void setHeightStatus(@Nonnull HeightConfigurationStatus value) {
                heightStatus = value;
            }

            @Nonnull
            private SpeedConfigurationStatus speedStatus = SpeedConfigurationStatus.getDefault();

            /// <summary>
            /// Gets or sets the speed configuration status following changes to speeds.
            /// </summary>
            @Nonnull
            public final SpeedConfigurationStatus getSpeedStatus() {
                return speedStatus;
            }

            public final void setSpeedStatus(@Nonnull SpeedConfigurationStatus value) {
                speedStatus = value;
            }

            /// <summary>
            /// Creates a <see cref="T:agi.foundation.RouteDesign.CompositeProfileSegment"/> from the transition segments associated
            /// with this class, or null if there are none.
            /// </summary>
            public final CompositeProfileSegment getComposite() {
                // Durations are cumulative end times, so each entry marks where its segment
                // finishes. For example, parts of 10 s, 60 s and 15 s give 10, 70 and 85.
                ArrayList<Duration> temp = new ArrayList<Duration>();
                ArrayList<ProfileSegment> profileSegments = new ArrayList<ProfileSegment>();

                Duration builtDuration = new Duration();

                if (getInitialIncline() != null) {
                    builtDuration = Duration.add(builtDuration, getInitialIncline().getTotalTime());

                    temp.add(builtDuration);
                    profileSegments.add(getInitialIncline());
                }

                if (getLevelHeight() != null) {
                    builtDuration = Duration.add(builtDuration, getLevelHeight().getTotalTime());
                    temp.add(builtDuration);
                    profileSegments.add(getLevelHeight());
                }

                if (getFinalIncline() != null) {
                    builtDuration = Duration.add(builtDuration, getFinalIncline().getTotalTime());
                    temp.add(builtDuration);
                    profileSegments.add(getFinalIncline());
                }

                // An empty composite gives null, and the callers store that as the profile
                // segment.
                if (temp.size() > 0) {
                    return new CompositeProfileSegment(temp, profileSegments);
                }

                return null;
            }

            /**
             Gets the configuration result associated with this incline.
             */
            public final ProfileConfigurationResult getConfigurationResult() {
                return new ProfileConfigurationResult(getHeightStatus(), getSpeedStatus());
            }
        }

        ///#endregion
    }

    ///#endregion
}
