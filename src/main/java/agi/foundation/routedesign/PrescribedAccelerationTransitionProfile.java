package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.IConfigurableProfileConnection;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
Defines a transition profile that connects the height, height rate, and speed of adjacent RouteProfile profiles
while applying a prescribed thrust acceleration along the slope, with separate pitch-up and push-over accelerations.
When the connection cannot be made with the given dynamics, the neighboring profiles are adjusted where allowed,
or a straight segment is used and the problem is reported in the configuration result.
*/
public class PrescribedAccelerationTransitionProfile extends RouteProfile
{
    /**
    Initializes a new instance of the {@link PrescribedAccelerationTransitionProfile} type.
    */
    public PrescribedAccelerationTransitionProfile()
    {
        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);
        setAllowModificationOfInitialSpeed(true);
        setPitchUpAcceleration(98.06649999999999);
        setPushOverAcceleration(98.06649999999999);
        setHeightReferenceSurface(new EllipsoidTerrainProvider());
        setInitialSpeed(new ProfileSpeed(30, SpeedReference.TOTAL));
    }

    /**
    Initializes a new instance of the {@link PrescribedAccelerationTransitionProfile} type.
    * @param thrustAcceleration the acceleration, in m/s^2, applied along the surface of the profile.
    * @param pitchUpAcceleration the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    * @param pushOverAcceleration the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    * @param initialSpeed the initial speed, in m/s, of the vehicle.
    * @param heightReferenceSurface the height-control surface above which initial height and final height are defined.
    */
    public PrescribedAccelerationTransitionProfile(final double thrustAcceleration, final double pitchUpAcceleration, final double pushOverAcceleration, final double initialSpeed, final TerrainProvider heightReferenceSurface)
    {
        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);
        setAllowModificationOfInitialSpeed(true);
        setPitchUpAcceleration(pitchUpAcceleration);
        setPushOverAcceleration(pushOverAcceleration);
        setThrustAcceleration(thrustAcceleration);
        setInitialSpeed(new ProfileSpeed(initialSpeed, SpeedReference.TOTAL));
        setHeightReferenceSurface(heightReferenceSurface);
    }

    /**
    Initializes a new instance of the {@link PrescribedAccelerationTransitionProfile} type.
    * @param thrustAcceleration the acceleration, in m/s^2, applied along the surface of the profile.
    * @param pitchUpAcceleration the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    * @param pushOverAcceleration the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    * @param initialSpeed the initial speed, in m/s, of the vehicle.
    * @param initialHeight the height of the profile at its start, in meters above the height-control surface.
    * @param initialHeightRate the rate of change of height with respect to surface distance at the profile's start, in meters per second.
    * @param finalHeight the height of the profile at its end, in meters above the height-control surface.
    * @param finalHeightRate the rate of change of height with respect to surface distance at the profile's end, in meters per second.
    * @param heightReferenceSurface the height-control surface above which initial height and final height are defined.
    */
    public PrescribedAccelerationTransitionProfile(final double thrustAcceleration, final double pitchUpAcceleration, final double pushOverAcceleration, final ProfileSpeed initialSpeed, final double initialHeight, final double initialHeightRate, final double finalHeight, final double finalHeightRate, final TerrainProvider heightReferenceSurface)
    {
        setAllowModificationOfInitialHeight(true);
        setAllowModificationOfFinalHeight(true);
        setAllowModificationOfInitialSpeed(true);
        setPitchUpAcceleration(pitchUpAcceleration);
        setPushOverAcceleration(pushOverAcceleration);
        setThrustAcceleration(thrustAcceleration);
        setInitialSpeed(initialSpeed);
        setInitialHeight(initialHeight);
        setInitialHeightRate(initialHeightRate);
        setFinalHeight(finalHeight);
        setFinalHeightRate(finalHeightRate);
        setHeightReferenceSurface(heightReferenceSurface);
    }

    /**
    Gets the height of the profile at its start, in meters above the height-control surface.
    * @return The initial height, in meters above the height-control surface.
    */
    public final double getInitialHeight()
    {
        return m_initialHeight;
    }

    /**
    Sets the height of the profile at its start, in meters above the height-control surface.
    * @param value The initial height, in meters above the height-control surface.
    */
    public final void setInitialHeight(final double value)
    {
        m_initialHeight = value;
    }

    /**
    Gets the height of the profile at its end, in meters above the height-control surface.
    * @return The final height, in meters above the height-control surface.
    */
    public final double getFinalHeight()
    {
        return m_finalHeight;
    }

    /**
    Sets the height of the profile at its end, in meters above the height-control surface.
    * @param value The final height, in meters above the height-control surface.
    */
    public final void setFinalHeight(final double value)
    {
        m_finalHeight = value;
    }

    /**
    Gets the rate of change of height with respect to surface distance at the profile's start, in meters per second.
    * @return The initial height rate, in meters per second.
    */
    public final double getInitialHeightRate()
    {
        return m_initialHeightRate;
    }

    /**
    Sets the rate of change of height with respect to surface distance at the profile's start, in meters per second.
    * @param value The initial height rate, in meters per second.
    */
    public final void setInitialHeightRate(final double value)
    {
        m_initialHeightRate = value;
    }

    /**
    Gets the rate of change of height with respect to surface distance at the profile's end, in meters per second.
    * @return The final height rate, in meters per second.
    */
    public final double getFinalHeightRate()
    {
        return m_finalHeightRate;
    }

    /**
    Sets the rate of change of height with respect to surface distance at the profile's end, in meters per second.
    * @param value The final height rate, in meters per second.
    */
    public final void setFinalHeightRate(final double value)
    {
        m_finalHeightRate = value;
    }

    /**
    Gets a flag that indicates whether the initial height, if possible, is allowed to be modified.
    If allowModificationOfInitialHeight is true, the connection algorithms are allowed to modify the initial height as needed.
    If allowModificationOfInitialHeight is false, then the initial height is held fixed.
    * @return true if the profile's initial height is allowed to be modified; otherwise, false.
    */
    public final boolean getAllowModificationOfInitialHeight()
    {
        return m_allowModificationOfInitialHeight;
    }

    /**
    Sets a flag that indicates whether the initial height, if possible, is allowed to be modified.
    If allowModificationOfInitialHeight is true, the connection algorithms are allowed to modify the initial height as needed.
    If allowModificationOfInitialHeight is false, then the initial height is held fixed.
    * @param value true if the profile's initial height is allowed to be modified; otherwise, false.
    */
    public final void setAllowModificationOfInitialHeight(final boolean value)
    {
        m_allowModificationOfInitialHeight = value;
    }

    /**
    Gets a flag that indicates whether the final height, if possible, is allowed to be modified.
    If allowModificationOfFinalHeight is true, the connection algorithms are allowed to modify the final height as needed.
    If allowModificationOfFinalHeight is false, then the final height is held fixed.
    * @return true if the profile's final height is allowed to be modified; otherwise, false.
    */
    public final boolean getAllowModificationOfFinalHeight()
    {
        return m_allowModificationOfFinalHeight;
    }

    /**
    Sets a flag that indicates whether the final height, if possible, is allowed to be modified.
    If allowModificationOfFinalHeight is true, the connection algorithms are allowed to modify the final height as needed.
    If allowModificationOfFinalHeight is false, then the final height is held fixed.
    * @param value true if the profile's final height is allowed to be modified; otherwise, false.
    */
    public final void setAllowModificationOfFinalHeight(final boolean value)
    {
        m_allowModificationOfFinalHeight = value;
    }

    /**
    Gets the height-control surface above which initial height and final height are defined.
    * @return The reference along which heights are measured.
    */
    public final TerrainProvider getHeightReferenceSurface()
    {
        return m_heightReferenceSurface;
    }

    /**
    Sets the height-control surface above which initial height and final height are defined.
    * @param value The reference along which heights are measured.
    */
    public final void setHeightReferenceSurface(final TerrainProvider value)
    {
        m_heightReferenceSurface = value;
    }

    /**
    Gets the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    * @return the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    */
    public final double getPitchUpAcceleration()
    {
        return m_pitchUpAcceleration;
    }

    /**
    Sets the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    * @param value the pitch acceleration, in m/s^2, applied in the initial transition from the profile into the start of the transition.
    */
    public final void setPitchUpAcceleration(final double value)
    {
        m_pitchUpAcceleration = value;
    }

    /**
    Gets the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    * @return the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    */
    public final double getPushOverAcceleration()
    {
        return m_pushOverAcceleration;
    }

    /**
    Sets the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    * @param value the push-over acceleration, in m/s^2, applied in the final transition from the profile to the end of the transition.
    */
    public final void setPushOverAcceleration(final double value)
    {
        m_pushOverAcceleration = value;
    }

    /**
    Gets the speed, in meters per second, at the start of the profile.
    * @return The initial velocity, in meters per second.
    */
    public final ProfileSpeed getInitialSpeed()
    {
        return m_initialSpeed;
    }

    /**
    Sets the speed, in meters per second, at the start of the profile.
    * @param value The initial velocity, in meters per second.
    */
    public final void setInitialSpeed(final ProfileSpeed value)
    {
        m_initialSpeed = value;
    }

    /**
    Gets a flag that indicates whether the initial speed, if possible, is allowed to be modified.
    If allowModificationOfInitialSpeed is true, the connection algorithms are allowed to modify the initial speed as needed.
    If allowModificationOfInitialSpeed is false, then the initial speed is held fixed.
    * @return true if the profile's initial speed is allowed to be modified; otherwise, false.
    */
    public final boolean getAllowModificationOfInitialSpeed()
    {
        return m_allowModificationOfInitialSpeed;
    }

    /**
    Sets a flag that indicates whether the initial speed, if possible, is allowed to be modified.
    If allowModificationOfInitialSpeed is true, the connection algorithms are allowed to modify the initial speed as needed.
    If allowModificationOfInitialSpeed is false, then the initial speed is held fixed.
    * @param value true if the profile's initial speed is allowed to be modified; otherwise, false.
    */
    public final void setAllowModificationOfInitialSpeed(final boolean value)
    {
        m_allowModificationOfInitialSpeed = value;
    }

    /**
    Gets the acceleration, in m/s^2, applied along the surface of the profile.
    * @return the acceleration, in m/s^2, applied along the surface of the profile.
    */
    public final double getThrustAcceleration()
    {
        return m_thrustAcceleration;
    }

    /**
    Sets the acceleration, in m/s^2, applied along the surface of the profile.
    * @param value the acceleration, in m/s^2, applied along the surface of the profile.
    */
    public final void setThrustAcceleration(final double value)
    {
        m_thrustAcceleration = value;
    }

    /**
    Creates a configurable profile using the values in this instance as configuration parameters.
    This method's value is usually only used by platform providers.
    * @param segment the geometry that the profile's shape should lie along.
    * @return the initialized configurable profile.
    */
    @Override
    public ConfigurableProfile createConfigurableProfile(final SurfaceSegment segment)
    {
        PropertyInvalidException.validateNonNull(getHeightReferenceSurface(), "HeightReferenceSurface");

        if (segment != null)
        {
            return new ConfigurableHeight(this, segment, getHeightReferenceSurface());
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // The ConfigurableHeight implementation
    ////////////////////////////////////////////////////////////////////////////////
    private static class ConfigurableHeight extends ConfigurableProfile implements IConfigurableProfileConnection
    {
        private static class InclineResult
        {
            public InclineResult()
            {
                setHeightStatus(HeightConfigurationStatus.HEIGHTS_MATCH);
                setSpeedStatus(SpeedConfigurationStatus.DYNAMICS_MATCH);
            }

            public final StandardTransitionProfileSegment getIncline()
            {
                return m_incline;
            }

            public final void setIncline(final StandardTransitionProfileSegment value)
            {
                m_incline = value;
            }

            /**
            Should always exist
            */
            private StandardTransitionProfileSegment m_incline;

            @Nonnull
            public final HeightConfigurationStatus getHeightStatus()
            {
                return m_heightStatus;
            }

            private void setHeightStatus(@Nonnull final HeightConfigurationStatus value)
            {
                m_heightStatus = value;
            }

            @Nonnull
            public final SpeedConfigurationStatus getSpeedStatus()
            {
                return m_speedStatus;
            }

            public final void setSpeedStatus(@Nonnull final SpeedConfigurationStatus value)
            {
                m_speedStatus = value;
            }

            @Nonnull
            private HeightConfigurationStatus m_heightStatus = HeightConfigurationStatus.getDefault();

            @Nonnull
            private SpeedConfigurationStatus m_speedStatus = SpeedConfigurationStatus.getDefault();
        }

        public ConfigurableHeight(final PrescribedAccelerationTransitionProfile description, final SurfaceSegment shape, final TerrainProvider heightReferenceSurface)
        {
            m_startHeight = description.getInitialHeight();
            m_stopHeight = description.getFinalHeight();

            m_allowModOfFinalHeight = description.getAllowModificationOfFinalHeight();
            m_allowModOfInitialHeight = description.getAllowModificationOfInitialHeight();
            m_allowModOfInitialSpeed = description.getAllowModificationOfInitialSpeed();

            m_segment = shape;
            m_thrustAcceleration = description.getThrustAcceleration();

            final ProfileDynamics dynamics = new ProfileDynamics();
            dynamics.setPitchUpAcceleration(description.getPitchUpAcceleration());
            dynamics.setPushOverAcceleration(description.getPushOverAcceleration());
            m_platformDynamics = dynamics;

            m_heightReference = heightReferenceSurface;
            m_initialHeightRate = RouteUtilities.convertHeightRateToReference(
                    heightReferenceSurface,
                    null, shape.getInitialSurfacePoint(),
                    shape.getInitialHeading(),
                    description.getInitialSpeed().getTargetSpeed(),
                    description.getInitialHeightRate());
            m_finalHeightRate = RouteUtilities.convertHeightRateToReference(
                    heightReferenceSurface,
                    null, shape.getFinalSurfacePoint(),
                    shape.getFinalHeading(),
                    description.getInitialSpeed().getTargetSpeed(),
                    description.getFinalHeightRate());

            m_initialSpeed = description.getInitialSpeed();
            m_finalSpeed = m_initialSpeed;
        }

        @Override
        public ProfileSegment getProfileSegment()
        {
            if (m_profileSegment == null)
            {
                buildProfileSegment(null, HeightConfigurationStatus.HEIGHTS_MATCH,
                        SpeedConfigurationStatus.DYNAMICS_MATCH, false);
            }

            return m_profileSegment;
        }

        @Nonnull
        private ProfileConfigurationResult buildProfileSegment(@Nullable final ConfigurableProfile nextProfile, @Nonnull final HeightConfigurationStatus status, @Nonnull final SpeedConfigurationStatus speedConfigurationStatus, final boolean isConnectionSegment)
        {
            HeightConfigurationResult heightResult;
            SpeedConfigurationResult speedResult;

            HeightConfigurationStatus heightStatus = status;
            SpeedConfigurationStatus speedStatus = speedConfigurationStatus;

            double initialEffectiveSpeed = SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, getInitialHeightRate());
            double totalSpeed = SpeedHeuristics.getTotalSpeed(m_initialSpeed, getInitialHeightRate());

            final SpeedTransitionDynamics dynamics = SpeedTransitionDynamics.fromInitialSpeedAndAcceleration(initialEffectiveSpeed, m_thrustAcceleration, m_segment.getSurfaceDistance());

            Cartographic stopPoint = m_segment.traverseSurface(m_segment.getSurfaceDistance());

            // The constant-height shortcut is taken only when the end heights agree within 1e-08 m
            // and both height rates above terrain are exactly zero; any nonzero rate, however
            // small, goes through the incline path instead.
            if ((Math.abs(m_stopHeight - m_startHeight) < 1e-08)
                    && (getInitialHeightRateAboveTerrain() == 0.0)
                    && (getFinalHeightRateAboveTerrain() == 0.0))
            {
                m_profileSegment = new ConstantHeightSegment(m_segment, m_startHeight, dynamics, m_heightReference);
                // The final speed is read back from the built segment's surface motion at its
                // total time, so it reflects the thrust acceleration over the whole surface
                // distance rather than the initial speed.
                setFinalSpeed(new ProfileSpeed((m_profileSegment.getSurfaceMotion(m_profileSegment.getTotalTime(), 1)).getFirstDerivative(), SpeedReference.SURFACE));

                //If the next profile's initial speed may be modified, update its dynamics as well.
                if ((nextProfile != null) && (nextProfile.getAllowModificationOfInitialSpeed()))
                {
                    // Only the next profile's dynamics are reconfigured here; the height status
                    // passed in is returned unchanged because a level segment cannot alter
                    // heights.
                    speedResult = RouteConnectionUtilities.configureDynamics(null, nextProfile, this, m_segment, false);
                    speedStatus = updateStatus(speedResult.getConnectionStatus(), speedStatus);
                }

                return new ProfileConfigurationResult(heightStatus, speedStatus);
            }

            speedResult = null;
            heightResult = null;
            try
            {
                double initialTotalSpeed = SpeedHeuristics.getTotalSpeed(m_initialSpeed, m_initialHeightRate);

                double heightDifference = m_stopHeight - m_startHeight;
                // The straight-line length between the end points: with a 300 m climb over 400 m of
                // surface it is 500 m.
                double straightLineLength = Math.sqrt((heightDifference * heightDifference) + (m_segment.getSurfaceDistance() * m_segment.getSurfaceDistance()));
                // This is v^2 = v0^2 + 2*a*d along that straight line, so a negative thrust
                // acceleration can drive it below zero, which the branch further down treats as
                // the vehicle stopping before the end. For example, v0 = 30 m/s, a = -1 m/s^2 and
                // straightLineLength = 500 m give 900 - 1000 = -100.
                double finalSpeedSquared = (2.0 * m_thrustAcceleration * straightLineLength) + (initialTotalSpeed * initialTotalSpeed);

                // When climbing, the entry curve pitches up and the exit curve pushes over; when
                // descending the roles swap, so each value is picked by the sign of the height
                // change.
                double pitchUpAcceleration = ((m_startHeight < m_stopHeight) ? m_platformDynamics.getPitchUpAcceleration() : m_platformDynamics.getPushOverAcceleration());
                double pushOverAcceleration = ((m_startHeight < m_stopHeight) ? m_platformDynamics.getPushOverAcceleration() : m_platformDynamics.getPitchUpAcceleration());

                // These two values are v^2/a terms used only as figures in the diagnostic messages
                // below, not in building the segment. For example, 30 m/s with a 98.0665 m/s^2
                // pitch acceleration gives about 9.18.
                double verticalVelocityAtPitchUpEnd = initialTotalSpeed * initialTotalSpeed / pitchUpAcceleration;
                double verticalVelocityAtPushOver = finalSpeedSquared / pushOverAcceleration;

                // The first attempt honours both end height rates; the fallbacks below relax those
                // conditions one at a time.
                InclineResult incline = buildIncline(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialEffectiveSpeed, m_thrustAcceleration);

                // If the final height may change, retry without a fixed final height rate. A match
                // found this way is still reported as HEIGHTS_MATCH, but it carries diagnostic
                // text.
                if ((incline == null) && (m_allowModOfFinalHeight))
                {
                    InclineResult currentIncline = buildInclineNoFinalRate(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), initialEffectiveSpeed, m_thrustAcceleration);

                    if (currentIncline != null)
                    {
                        double finalSpeedAboveTerrain = Math.sqrt(
                                (currentIncline.getIncline().getFinalSurfaceSpeed()) * (currentIncline.getIncline().getFinalSurfaceSpeed())
                                        + (currentIncline.getIncline().getFinalHeightRate()) * (currentIncline.getIncline().getFinalHeightRate()));
                        incline = currentIncline;
                        heightResult = new HeightConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH,
                                Localization.errorResponseProfileDynamicsDiagnostics(finalSpeedAboveTerrain, verticalVelocityAtPitchUpEnd, verticalVelocityAtPushOver, m_segment.getSurfaceDistance())
                        );
                    }
                }

                //It's possible we simply can't find a good heading line based on the requirements
                if (incline == null)
                {
                    //A negative final speed squared means the deceleration is too large to reach the end of the segment
                    if (finalSpeedSquared < 0.0)
                    {
                        // The target speed of 1e-12 m/s asks for a segment that nearly stops at
                        // the end. Its speed status is downgraded later if the slope acceleration
                        // it needs differs from the thrust acceleration.
                        incline = buildInclineAgainstTargetSpeed(m_startHeight, m_stopHeight, getInitialHeightRateAboveTerrain(), getFinalHeightRateAboveTerrain(), initialEffectiveSpeed, 1e-12);

                        if (incline != null)
                        {
                            heightResult = new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE,
                                    Localization.getUnknownErrorConnectingProfiles()
                            );
                            speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                                    Localization.errorResponseDecelerationTooLarge(incline.getIncline().getIntermediateAccelerationAlongSlope())
                            );
                        }
                        else
                        {
                            heightResult = new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE,
                                    Localization.getUnknownErrorConnectingProfiles()
                            );
                            speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                                    Localization.getDecelerationTooLarge()
                            );
                        }
                    }
                    else //Otherwise, the profile dynamics cannot make the connection.
                    {
                        // This is only reached with a non-negative squared speed, so the square
                        // root is defined.
                        double finalSpeedAboveTerrain = Math.sqrt(finalSpeedSquared);

                        heightResult = new HeightConfigurationResult(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                                Localization.errorResponseProfileDynamicsDiagnostics(finalSpeedAboveTerrain, verticalVelocityAtPitchUpEnd, verticalVelocityAtPushOver, m_segment.getSurfaceDistance())
                        );
                        speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                                Localization.getUnknownErrorConnectingProfiles()
                        );
                    }
                }

                if (incline != null)
                {
                    // If it has not been updated above...
                    if (heightResult == null)
                    {
                        heightResult = new HeightConfigurationResult(incline.getHeightStatus(), null);
                    }

                    // The height status from the incline is merged with the status passed in by
                    // the caller, using the height precedence rules in updateStatus.
                    heightStatus = updateStatus(heightResult.getConnectionStatus(), heightStatus);
                    if (speedResult == null)
                    {
                        speedResult = new SpeedConfigurationResult(incline.getSpeedStatus(), null);
                        speedStatus = updateStatus(incline.getSpeedStatus(), speedStatus);
                    }
                    else
                    {
                        speedStatus = updateStatus(speedResult.getConnectionStatus(), speedStatus);
                    }

                    setFinalSpeed(new ProfileSpeed(incline.getIncline().getFinalSurfaceSpeed(), SpeedReference.SURFACE));
                    // The final height rate above terrain is stored before adjustNext, because
                    // adjustNext compares this profile's end against the next profile.
                    this.setFinalHeightRateAboveTerrain(incline.getIncline().getFinalHeightRate());

                    // The value is the height of the reference surface at the end point, and it is
                    // passed to adjustNext as finalHeight.
                    double finalTerrainHeight = m_heightReference.getHeightRelativeToShape(stopPoint.getLongitude(), stopPoint.getLatitude());
                    // Single-element arrays let adjustNext update both statuses in place; they are
                    // read back right after the call.
                    HeightConfigurationStatus[] heightArray = new HeightConfigurationStatus[]{heightStatus};
                    SpeedConfigurationStatus[] speedArray = new SpeedConfigurationStatus[]{speedStatus};
                    adjustNext(incline.getIncline(), nextProfile, finalTerrainHeight, isConnectionSegment, heightArray, speedArray);
                    speedStatus = speedArray[0];
                    heightStatus = heightArray[0];

                    m_profileSegment = incline.getIncline();
                    // The diagnostic text already attached to the results is kept, while the
                    // status is replaced by the merged one.
                    heightResult = new HeightConfigurationResult(heightStatus, heightResult.getData());
                    speedResult = new SpeedConfigurationResult(speedStatus, speedResult.getData());
                    return new ProfileConfigurationResult(heightResult, speedResult);
                }

                //No incline could be built, so fall back to a straight segment with the prescribed acceleration.
                double flightPathAngle = Math.atan2(m_stopHeight - m_startHeight, m_segment.getSurfaceDistance());

                if (m_initialSpeed.getSpeedReference() == SpeedReference.TOTAL)
                {
                    initialEffectiveSpeed = totalSpeed * Math.cos(flightPathAngle);
                }

                m_profileSegment = StandardTransitionProfileSegment.getStraightSegmentWithPrescribedAcceleration(m_startHeight, m_stopHeight, initialEffectiveSpeed, m_thrustAcceleration, m_segment.getSurfaceDistance(), m_heightReference);
            }
            catch (Throwable ex)
            {
                heightResult = new HeightConfigurationResult(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                        Localization.getUnknownErrorConnectingProfiles()
                );
            }

            // A segment is still missing here either after an exception or, on the first build,
            // when no segment was ever created. A straight segment between the two speeds then
            // makes sure a segment always exists.
            if (m_profileSegment == null)
            {
                double finalSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, this.getFinalHeightRate());
                m_profileSegment = StandardTransitionProfileSegment.getStraightSegment(m_startHeight, m_stopHeight, initialEffectiveSpeed, finalSurfaceSpeed, m_segment.getSurfaceDistance(), m_heightReference);

                heightResult = new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE, Localization.getErrorResponseConnectWithStraightSegment());
                if (speedResult == null)
                {
                    // An existing speed result takes precedence over this generic zero-thrust
                    // message.
                    speedResult = new SpeedConfigurationResult(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS, Localization.getErrorResponseZeroThrustAcceleration());
                }
            }

            return new ProfileConfigurationResult(heightResult, speedResult);
        }

        /**
         * This merges two speed statuses. BOTH_SPEEDS_UNMATCHED wins over everything, initial and
         * final mismatches combine into BOTH, and a prior dynamics violation or UNKNOWN is kept
         * unless the new status is INITIAL_SPEED_UNMATCHED.
         */
        @Nonnull
        private static SpeedConfigurationStatus updateStatus(@Nonnull final SpeedConfigurationStatus lastDefinition, @Nonnull final SpeedConfigurationStatus newDefinition)
        {
            if (lastDefinition == newDefinition)
            {
                return newDefinition;
            }
            if ((lastDefinition == SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED)
                    || (newDefinition == SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED))
            {
                return SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
            }
            if (lastDefinition == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED)
            {
                if (newDefinition == SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED)
                {
                    return SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                }
                return newDefinition;
            }
            if (lastDefinition == SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED)
            {
                if (newDefinition == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED)
                {
                    return SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                }
                if (newDefinition == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
                {
                    return SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS;
                }
                return newDefinition;
            }
            if ((lastDefinition == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
                    || (lastDefinition == SpeedConfigurationStatus.UNKNOWN))
            {
                if (newDefinition == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED)
                {
                    return SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
                }
                return lastDefinition;
            }
            return newDefinition;
        }

        /**
         * This merges two height statuses in a fixed order of precedence.
         * NO_HEIGHT_CONNECTION_POSSIBLE ranks first, then PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH.
         * Previous and next changes combine into BOTH_HEIGHTS_CHANGED, and a violation does not
         * override PREVIOUS_HEIGHT_CHANGED.
         */
        @Nonnull
        private static HeightConfigurationStatus updateStatus(@Nonnull final HeightConfigurationStatus lastDefinition, @Nonnull final HeightConfigurationStatus newDefinition)
        {
            if (newDefinition == lastDefinition)
            {
                return lastDefinition;
            }
            if ((newDefinition == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE) || (lastDefinition == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE))
            {
                return HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            }
            if ((newDefinition == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH) || (lastDefinition == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH))
            {
                return HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH;
            }
            if (newDefinition == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED)
            {
                if ((lastDefinition == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
                        || (lastDefinition == HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR))
                {
                    return lastDefinition;
                }
                return newDefinition;
            }
            if (newDefinition == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED)
            {
                if (lastDefinition == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED)
                {
                    return HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                }

                if (lastDefinition == HeightConfigurationStatus.HEIGHTS_MATCH)
                {
                    return newDefinition;
                }

                return lastDefinition;
            }
            if (newDefinition == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED)
            {
                if (lastDefinition == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED)
                {
                    return HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
                }

                if (lastDefinition == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
                {
                    return HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS;
                }

                if (lastDefinition == HeightConfigurationStatus.HEIGHTS_MATCH)
                {
                    return newDefinition;
                }

                return lastDefinition;
            }
            if ((newDefinition == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS)
                    || (newDefinition == HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR))
            {
                if (lastDefinition == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED)
                {
                    return HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                }
                return newDefinition;
            }
            return lastDefinition;
        }

        /**
         * Returns null when no segment reaches the target speed. Otherwise the speed status is
         * marked as a violation whenever the slope acceleration required differs from the thrust
         * acceleration by more than 1e-09.
         */
        private InclineResult buildInclineAgainstTargetSpeed(final double startHeight, final double stopHeight, final double initialHeightRate, final double finalHeightRate, final double initialSpeed, final double targetSpeed)
        {
            final StandardTransitionProfileSegment incline = StandardTransitionProfileSegment.getSegmentUsingSurfaceSpeed(startHeight, initialHeightRate, stopHeight, finalHeightRate, initialSpeed, targetSpeed, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);

            InclineResult inclineResult;
            if (incline != null)
            {
                inclineResult = new InclineResult();
                inclineResult.setIncline(incline);

                if (Math.abs(incline.getIntermediateAccelerationAlongSlope() - m_thrustAcceleration) > 1e-09)
                {
                    inclineResult.setSpeedStatus(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS);
                }
            }
            else
            {
                inclineResult = null;
            }
            return inclineResult;
        }

        /**
         * Returns null when no segment with the prescribed acceleration meets both end height
         * rates.
         */
        private InclineResult buildIncline(final double startHeight, final double stopHeight, final double initialHeightRate, final double finalHeightRate, final double initialSpeed, final double thrustAcceleration)
        {
            InclineResult inclineResult;
            final StandardTransitionProfileSegment incline = StandardTransitionProfileSegment.getSegmentWithPrescribedAcceleration(startHeight, initialHeightRate, stopHeight, finalHeightRate, initialSpeed, thrustAcceleration, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);
            if (incline != null)
            {
                inclineResult = new InclineResult();
                inclineResult.setIncline(incline);
            }
            else
            {
                inclineResult = null;
            }
            return inclineResult;
        }

        /**
         * This is the same as buildIncline, except the final height rate is left free, which the
         * caller only allows when the final height may be modified.
         */
        private InclineResult buildInclineNoFinalRate(final double startHeight, final double stopHeight, final double initialHeightRate, final double initialSpeed, final double thrustAcceleration)
        {
            InclineResult inclineResult;
            final StandardTransitionProfileSegment incline = StandardTransitionProfileSegment.getSegmentWithPrescribedAcceleration(startHeight, initialHeightRate, stopHeight, initialSpeed, thrustAcceleration, m_segment.getSurfaceDistance(), m_heightReference, m_platformDynamics);
            if (incline != null)
            {
                inclineResult = new InclineResult();
                inclineResult.setIncline(incline);
            }
            else
            {
                inclineResult = null;
            }
            return inclineResult;
        }

        /**
         * Pushes this segment's end conditions onto the next profile where that profile allows it,
         * and records any mismatch in the status arrays. It returns true when the heights already
         * connect or there is no next profile.
         */
        private boolean adjustNext(final StandardTransitionProfileSegment incline, final ConfigurableProfile nextProfile, final double finalHeight, final boolean isConnectionSegment, @Nonnull final HeightConfigurationStatus[] heightStatus, @Nonnull final SpeedConfigurationStatus[] speedStatus)
        {
            m_finalSpeed = new ProfileSpeed(incline.getFinalSurfaceSpeed(), SpeedReference.SURFACE);
            this.setFinalHeightRateAboveTerrain(incline.getFinalHeightRate());
            double finalSurfaceSpeed = incline.getFinalSurfaceSpeed();
            double finalHeightRate = RouteUtilities.convertHeightRateToReference(m_heightReference, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), finalSurfaceSpeed, incline.getFinalHeightRate());
            ProfileSpeed nextProfileSpeed;
            // m_finalSpeed was just set with the SURFACE reference, so this branch always takes
            // the else path.
            if (m_finalSpeed.getSpeedReference() == SpeedReference.TOTAL)
            {
                nextProfileSpeed = new ProfileSpeed(Math.sqrt((finalSurfaceSpeed) * (finalSurfaceSpeed) + (finalHeightRate) * (finalHeightRate)), m_finalSpeed.getSpeedReference());
            }
            else
            {
                nextProfileSpeed = new ProfileSpeed(incline.getFinalSurfaceSpeed(), m_finalSpeed.getSpeedReference());
            }

            if ((nextProfile != null)
                    && (nextProfile.getAllowModificationOfInitialSpeed())
                            && (!RouteConnectionUtilities.areSpeedsConnected(this, nextProfile, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading())))
            {
                nextProfile.setInitialSpeed(nextProfileSpeed);
            }

            // Connectivity is checked again after the possible update, so a next profile that
            // refused the new speed is still recorded as FINAL_SPEED_UNMATCHED.
            if (!RouteConnectionUtilities.areSpeedsConnected(this, nextProfile, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading()))
            {
                speedStatus[0] = updateStatus(speedStatus[0], SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED);
            }

            boolean[] targetMatched = new boolean[]{false};
            boolean[] targetNextHeightRateMatched = new boolean[]{false};
            // The two arrays receive extra outputs: whether the height matched and whether the
            // next height rate matched.
            boolean heightConnected = RouteConnectionUtilities.areHeightsConnected(this, nextProfile,
                    m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), 1e-12, targetMatched, targetNextHeightRateMatched);

            boolean nextHeightRateMatched = targetNextHeightRateMatched[0];
            boolean targetHeightMatched = targetMatched[0];

            if (heightConnected)
            {
                return true;
            }

            if (nextProfile != null)
            {
                //Test tolerance
                if (!nextHeightRateMatched)
                {
                    if (nextProfile.getAllowModificationOfInitialHeightRate())
                    {
                        // The rate passed on is finalHeightRate, which was converted back into the
                        // reference of the next profile's height surface.
                        nextProfile.setInitialHeightRate(finalHeightRate);
                        heightStatus[0] = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
                    }
                    else
                    {
                        heightStatus[0] = HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH;
                    }
                }

                //Test tolerance
                if (!targetHeightMatched)
                {
                    if (nextProfile.getAllowModificationOfInitialHeight())
                    {
                        // This profile's stop height and the next profile's initial height are both
                        // moved to the incline's final height.
                        m_stopHeight = incline.getFinalHeight();
                        nextProfile.setInitialHeight(RouteUtilities.convertHeightToReference(m_heightReference, null, m_segment.getFinalSurfacePoint(), m_stopHeight));
                        heightStatus[0] = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
                    }
                    else
                    {
                        heightStatus[0] = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
                    }
                }
                return false;
            }

            return true;
        }

        @Override
        public ProfileSpeed getInitialSpeed()
        {
            return m_initialSpeed;
        }

        @Override
        public void setInitialSpeed(final ProfileSpeed value)
        {
            //We cannot change if frozen.
            if (!(m_isInitialFrozen))
            {
                m_initialSpeed = value;
            }
        }

        @Override
        public ProfileSpeed getFinalSpeed()
        {
            return m_finalSpeed;
        }

        @Override
        public void setFinalSpeed(final ProfileSpeed value)
        {
            //We cannot change if frozen.
            if (!(m_isFinalFrozen))
            {
                m_finalSpeed = value;
            }
        }

        @Override
        public boolean getAllowModificationOfInitialSpeed()
        {
            return !(m_isInitialFrozen);
        }

        @Override
        public boolean getAllowModificationOfFinalSpeed()
        {
            return !(m_isFinalFrozen);
        }

        @Override
        public double getInitialHeightRate()
        {
            return m_initialHeightRate;
        }

        @Override
        public void setInitialHeightRate(final double value)
        {
            //We cannot change if frozen.
            if (!(m_isInitialFrozen))
            {
                m_initialHeightRate = value;
            }
        }

        @Override
        public double getFinalHeightRate()
        {
            return m_finalHeightRate;
        }

        @Override
        public void setFinalHeightRate(final double value)
        {
            //We cannot change if frozen.
            if (!(m_isFinalFrozen))
            {
                m_finalHeightRate = value;
            }
        }

        /**
         * Converts the stored rate, which is relative to the height reference, into a rate above
         * terrain, using the current surface speed.
         */
        private final double getInitialHeightRateAboveTerrain()
        {
            return RouteUtilities.convertHeightRateToReference(null, m_heightReference, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, m_initialHeightRate), m_initialHeightRate);
        }

        private final void setInitialHeightRateAboveTerrain(final double value)
        {
            m_initialHeightRate = RouteUtilities.convertHeightRateToReference(m_heightReference, null, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, m_initialHeightRate), value);
        }

        private final double getFinalHeightRateAboveTerrain()
        {
            return RouteUtilities.convertHeightRateToReference(null, m_heightReference, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, m_finalHeightRate), m_finalHeightRate);
        }

        private final void setFinalHeightRateAboveTerrain(final double value)
        {
            m_finalHeightRate = RouteUtilities.convertHeightRateToReference(m_heightReference, null, m_segment.getFinalSurfacePoint(), m_segment.getFinalHeading(), SpeedHeuristics.getSurfaceSpeed(m_finalSpeed, m_finalHeightRate), value);
        }

        @Override
        public boolean getAllowModificationOfInitialHeightRate()
        {
            return m_allowModOfInitialHeight;
        }

        @Override
        public boolean getAllowModificationOfFinalHeightRate()
        {
            return m_allowModOfFinalHeight;
        }

        @Override
        public double getInitialHeight()
        {
            // Heights are stored relative to m_heightReference and converted on each get and set,
            // so callers always see the other reference.
            return RouteUtilities.convertHeightToReference(m_heightReference, null, m_segment.getInitialSurfacePoint(), m_startHeight);
        }

        @Override
        public void setInitialHeight(final double value)
        {
            if ((m_allowModOfInitialHeight) && (!m_isInitialFrozen))
            {
                m_startHeight = RouteUtilities.convertHeightToReference(null, m_heightReference, m_segment.getInitialSurfacePoint(), value);
            }
        }

        @Override
        public double getFinalHeight()
        {
            return RouteUtilities.convertHeightToReference(m_heightReference, null, m_segment.getFinalSurfacePoint(), m_stopHeight);
        }

        @Override
        public void setFinalHeight(final double value)
        {
            if ((m_allowModOfFinalHeight) && (!m_isFinalFrozen))
            {
                m_stopHeight = RouteUtilities.convertHeightToReference(null, m_heightReference, m_segment.getFinalSurfacePoint(), value);
            }
        }

        @Override
        public TerrainProvider getHeightReferenceSurface()
        {
            return m_heightReference;
        }

        @Override
        public ProfileConfigurationResult configureProfiles(final ConfigurableProfile previousProfile, final ConfigurableProfile nextProfile, final ITrackCalculationProgress progressCallback)
        {
            ProfileConfigurationResult result = configureProfiles(previousProfile, nextProfile);

            if (progressCallback != null)
            {
                progressCallback.reportProgress(100, null);
            }

            return result;
        }

        @Nonnull
        private ProfileConfigurationResult configureProfiles(@Nullable final ConfigurableProfile previousProfile, @Nullable final ConfigurableProfile nextProfile)
        {
            // A zero-length segment cannot change anything, so the final conditions copy the
            // initial ones, and any remaining difference is reported instead of being resolved.
            if (m_segment.getSurfaceDistance() == 0.0)
            {
                ProfileConfigurationResult configuration = RouteConnectionUtilities.configureProfileBoundaries(previousProfile, this, nextProfile, m_segment, false);

                setFinalHeight(getInitialHeight());
                setFinalHeightRate(getInitialHeightRate());
                setFinalSpeed(getInitialSpeed());

                double finalSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(getInitialSpeed(), getInitialHeightRate());
                double flightPathAngle = Math.atan2(getInitialHeightRateAboveTerrain(), finalSurfaceSpeed);

                //Zero-length segment: build a segment without final conditions.
                m_profileSegment = StandardTransitionProfileSegment.getSegmentWithoutFinalConditions(m_startHeight, flightPathAngle, getInitialHeightRateAboveTerrain(), finalSurfaceSpeed, finalSurfaceSpeed, 0.0, m_heightReference, m_platformDynamics);

                if ((configuration.getHeightConfigurationResult().getConnectionStatus() == HeightConfigurationStatus.HEIGHTS_MATCH)
                        || (configuration.getHeightConfigurationResult()
                                .getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED))
                {
                    // These checks run only when the boundary configuration succeeded, so that the
                    // more specific mismatch is reported ahead of a success status.
                    if (Math.abs(m_startHeight - m_stopHeight) > 1e-09)
                    {
                        return new ProfileConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE,
                                configuration.getSpeedConfigurationResult().getConnectionStatus());
                    }
                    if (Math.abs(m_initialHeightRate - m_finalHeightRate) > 1e-09)
                    {
                        return new ProfileConfigurationResult(HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH,
                                configuration.getSpeedConfigurationResult().getConnectionStatus());
                    }
                    if (!SpeedHeuristics.speedsAreEqual(m_initialSpeed, m_finalSpeed, getInitialHeightRate()))
                    {
                        return new ProfileConfigurationResult(configuration.getHeightConfigurationResult().getConnectionStatus(),
                                SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS);
                    }
                }
                return configuration;
            }
            // The next profile is handled inside buildProfileSegment; only the previous profile's
            // height rate is reconciled here.
            ProfileConfigurationResult result = RouteConnectionUtilities.configureProfileBoundaries(previousProfile, this, nextProfile, m_segment, m_allowModOfInitialSpeed);
            HeightConfigurationStatus heightStatus = result.getHeightConfigurationResult().getConnectionStatus();
            SpeedConfigurationStatus speedStatus = result.getSpeedConfigurationResult().getConnectionStatus();

            if (previousProfile != null)
            {
                double previousFinalSpeed = SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(), previousProfile.getFinalHeightRate());
                double revisedHeightRate = RouteUtilities.convertHeightRateToReference(previousProfile.getHeightReferenceSurface(), m_heightReference, m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), previousFinalSpeed, previousProfile.getFinalHeightRate());

                // Rates are compared in this profile's reference, with a tolerance of 1e-12.
                if ((!getAllowModificationOfInitialHeightRate())
                        && (Math.abs(revisedHeightRate - getInitialHeightRate()) > 1e-12))
                {
                    //Our initial height rate is fixed, so the previous profile has to match it.
                    if (!previousProfile.getAllowModificationOfFinalHeightRate())
                    {
                        //If the final height rate of the previous profile cannot be changed, we cannot fix this here in our configuration.
                        heightStatus = HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH;
                    }
                    else
                    {
                        double initialEffectiveSpeed = SpeedHeuristics.getSurfaceSpeed(m_initialSpeed, getInitialHeightRate());
                        previousProfile.setFinalHeightRate(RouteUtilities.convertHeightRateToReference(m_heightReference, previousProfile.getHeightReferenceSurface(), m_segment.getInitialSurfacePoint(), m_segment.getInitialHeading(), initialEffectiveSpeed, getInitialHeightRate())
                        );
                        heightStatus = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
                    }
                }
                else
                {
                    // With a modifiable initial rate, this profile adopts the previous profile's
                    // rate; the call does nothing once the initial conditions are frozen.
                    this.setInitialHeightRate(revisedHeightRate);
                }
            }

            return buildProfileSegment(nextProfile, heightStatus, speedStatus, false);
        }

        @Override
        public boolean getAllowModificationOfInitialHeight()
        {
            return m_allowModOfInitialHeight && (!m_isInitialFrozen);
        }

        @Override
        public boolean getAllowModificationOfFinalHeight()
        {
            return m_allowModOfFinalHeight && (!m_isFinalFrozen);
        }

        @Override
        public double getTargetInitialHeight()
        {
            return RouteUtilities.convertHeightToReference(m_heightReference, null, m_segment.getInitialSurfacePoint(), m_startHeight);
        }

        @Override
        public double getTargetFinalHeight()
        {
            return RouteUtilities.convertHeightToReference(m_heightReference, null, m_segment.getFinalSurfacePoint(), m_stopHeight);
        }

        @Override
        public ProfileSpeed getTargetInitialSpeed()
        {
            return m_initialSpeed;
        }

        @Override
        public ProfileSpeed getTargetFinalSpeed()
        {
            return m_finalSpeed;
        }

        @Override
        public double getTargetInitialHeightRate()
        {
            return m_initialHeightRate;
        }

        @Override
        public double getTargetFinalHeightRate()
        {
            return m_finalHeightRate;
        }

        @Override
        public void freezeInitialConditions()
        {
            m_isInitialFrozen = true;
        }

        @Override
        public void freezeFinalConditions()
        {
            m_isFinalFrozen = true;
        }

        /**
         * Configures this profile as a connection from the end of the previous profile to the start of the next profile.
         */
        @Override
        public final ProfileConfigurationResult configureProfileAsConnection(final ConfigurableProfile previousProfile, final ConfigurableProfile nextProfile, final ITrackCalculationProgress progressCallback)
        {
            // The heights of both neighbours are converted into this profile's reference at its
            // own end points before the segment is built.
            Cartographic p1 = m_segment.traverseSurface(0.0);
            Cartographic p2 = m_segment.traverseSurface(m_segment.getSurfaceDistance());

            m_startHeight = RouteUtilities.convertHeightToReference(
                    null, m_heightReference, p1,
                    previousProfile.getFinalHeight());
            m_stopHeight = RouteUtilities.convertHeightToReference(
                    null, m_heightReference, p2,
                    nextProfile.getInitialHeight());

            setInitialSpeed(previousProfile.getFinalSpeed());
            setFinalSpeed(nextProfile.getInitialSpeed());

            setInitialHeightRate(previousProfile.getFinalHeightRate());
            setFinalHeightRate(nextProfile.getInitialHeightRate());

            // Passing true for isConnectionSegment marks this build as a connection between the
            // two neighbours.
            ProfileConfigurationResult result = buildProfileSegment(nextProfile, HeightConfigurationStatus.HEIGHTS_MATCH,
                    SpeedConfigurationStatus.DYNAMICS_MATCH, true);

            if (progressCallback != null)
            {
                progressCallback.reportProgress(100, null);
            }

            return result;
        }

        private double m_startHeight;
        private double m_stopHeight;
        private double m_initialHeightRate;
        private double m_finalHeightRate;
        private boolean m_allowModOfInitialHeight;
        private boolean m_allowModOfFinalHeight;
        private boolean m_allowModOfInitialSpeed;
        private ProfileSpeed m_initialSpeed;
        private ProfileSpeed m_finalSpeed;
        private SurfaceSegment m_segment;
        private double m_thrustAcceleration;
        private ProfileDynamics m_platformDynamics;

        private TerrainProvider m_heightReference;
        private ProfileSegment m_profileSegment;

        private boolean m_isInitialFrozen;
        private boolean m_isFinalFrozen;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // The private variables of the PrescribedAccelerationTransitionProfile class
    ////////////////////////////////////////////////////////////////////////////////
    private double m_initialHeight;
    private double m_finalHeight;
    private double m_initialHeightRate;
    private double m_finalHeightRate;
    private boolean m_allowModificationOfInitialHeight;
    private boolean m_allowModificationOfFinalHeight;
    private TerrainProvider m_heightReferenceSurface;
    private double m_pitchUpAcceleration;
    private double m_pushOverAcceleration;
    private ProfileSpeed m_initialSpeed;
    private boolean m_allowModificationOfInitialSpeed;
    private double m_thrustAcceleration;
}
