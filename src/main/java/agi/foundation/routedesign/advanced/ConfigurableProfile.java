package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.routedesign.ProfileSpeed;
import agi.foundation.terrain.TerrainProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Identifies a profile that can adapt itself to the configuration of other profiles. */
public abstract class ConfigurableProfile
{
    /** Initializes a new instance of the {@link ConfigurableProfile} class. */
    protected ConfigurableProfile()
    {
        // The license is checked in every subclass instance's construction, before any profile
        // state is set.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Gets a relative, unitless measure of how computationally costly the profile is. The default value is 1.0. Large
     * positive values make the component less desirable during optimization.
     *
     * @return A positive value with default {@code 1.0}.
     */
    public double getProfileComputationalWeight()
    {
        // This is the neutral weight for optimization; subclasses raise it to mark costlier
        // profiles.
        return 1.0;
    }

    /**
     * Gets the profile segment.
     *
     * @return The profile segment.
     */
    public abstract ProfileSegment getProfileSegment();

    /**
     * Configures a particular profile into the context of a series of other profiles.
     *
     * @param previous The profile that directly precedes the profile under configuration
     * @param next     The profile that directly follows the profile under configuration.
     * @param progress A progress notification {@link ITrackCalculationProgress}.
     * @return A {@link ProfileConfigurationResult} indicating whether the configuration succeeded or why not.
     */
    @Nonnull
    public abstract ProfileConfigurationResult configureProfiles(
        @Nullable ConfigurableProfile previous,
        @Nullable ConfigurableProfile next,
        @Nullable ITrackCalculationProgress progress);

    /** Gets the initial height of the profile. */
    public abstract double getInitialHeight();

    /**
     * Sets the initial height.
     *
     * @param value The initial height for the profile.
     */
    public abstract void setInitialHeight(double value);

    /** Gets the final height of the profile. */
    public abstract double getFinalHeight();

    /**
     * Sets the final height.
     *
     * @param value The final height for the profile.
     */
    public abstract void setFinalHeight(double value);

    /**
     * Gets what the initial height would be if the profile were touching the reference surface at initialization and if
     * it were offset AGL by its specified initial height.
     *
     * @return The height.
     */
    public abstract double getTargetInitialHeight();

    /** Gets what the final height would be as described for the 'other' end of this profile. */
    public abstract double getTargetFinalHeight();

    /** Gets the reference surface for the height of this profile. */
    public abstract TerrainProvider getHeightReferenceSurface();

    /** Indicates if this profile will allow modification of the initial height during a configuration run. */
    public abstract boolean getAllowModificationOfInitialHeight();

    /** Indicates if this profile will allow modification of the final height during a configuration run. */
    public abstract boolean getAllowModificationOfFinalHeight();

    /** Gets the initial speed for this profile. */
    public abstract ProfileSpeed getInitialSpeed();

    /** Sets the initial speed for this profile. */
    public abstract void setInitialSpeed(ProfileSpeed value);

    /** Gets the final speed for this profile. */
    public abstract ProfileSpeed getFinalSpeed();

    /** Sets the final speed for this profile. */
    public abstract void setFinalSpeed(ProfileSpeed value);

    /** Gets what the speed at the initial point of the profile would have to be in order to resolve this profile. */
    public abstract ProfileSpeed getTargetInitialSpeed();

    /** Gets what the speed at the final point of the profile would have to be in order to resolve this profile. */
    public abstract ProfileSpeed getTargetFinalSpeed();

    /** Gets an indicator of whether this profile will allow modification of the initial speed during a configuration run. */
    public abstract boolean getAllowModificationOfInitialSpeed();

    /** Gets an indicator of whether this profile will allow modification of the final speed during a configuration run. */
    public abstract boolean getAllowModificationOfFinalSpeed();

    /** Gets the rate of change of height with respect to time at the initial point of the profile. */
    public abstract double getInitialHeightRate();

    /** Sets the rate of change of height with respect to time at the initial point of the profile. */
    public abstract void setInitialHeightRate(double value);

    /** Gets the rate of change of height with respect to time at the final point of the profile. */
    public abstract double getFinalHeightRate();

    /** Sets the rate of change of height with respect to time at the final point of the profile. */
    public abstract void setFinalHeightRate(double value);

    /** Gets what the rate of change of height with respect to time at the initial point would be if this profile is resolved completely. */
    public abstract double getTargetInitialHeightRate();

    /** Gets what the rate of change of height with respect to time at the final point would be if this profile is resolved completely. */
    public abstract double getTargetFinalHeightRate();

    /** Gets a boolean indicator of whether this profile will allow modification of the rate of change of height at its initial point during a configuration run. */
    public abstract boolean getAllowModificationOfInitialHeightRate();

    /** Gets a boolean indicator of whether this profile will allow modification of the rate of change of height at its final point during a configuration run. */
    public abstract boolean getAllowModificationOfFinalHeightRate();

    /** Prevents further configuration of the initial conditions of the profile, as specified by the three-member list {initial height, initial height rate, initial speed}. */
    public abstract void freezeInitialConditions();

    /** Prevents further configuration of the final conditions of the profile, as specified by the three-member list {final height, final height rate, final speed}. */
    public abstract void freezeFinalConditions();
}
