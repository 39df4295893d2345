package agi.foundation.routedesign;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Contains optional dynamic information about the flight characteristics of a
 * distance-height profile.
 * 
 * <p><img src="../../../Unlinked/agi/foundation/routedesign/ProfileDynamics.bmp" /></p>
 */
public class ProfileDynamics {
    /**
     * Initializes a new instance.
     */
    public ProfileDynamics() {
    }

    /**
     * Initializes a new instance with the specified values for each dynamic property.
     * 
     * @param ascentSpeed The magnitude of the ascent velocity, in meters per second.
     * @param pitchUpAcceleration The magnitude of the pitch-up acceleration, in meters
     * per squared second.
     * @param descentSpeed The magnitude of the descent velocity, in meters per second.
     * @param pushOverAcceleration The magnitude of the push-over acceleration, in meters
     * per squared second.
     * @param thrustAcceleration The magnitude of the positive thrust acceleration, in
     * meters per squared second.
     * @param thrustDeceleration The magnitude of the negative thrust (deceleration),
     * in meters per squared second.
     */
    public ProfileDynamics(double ascentSpeed,
            double pitchUpAcceleration,
            double descentSpeed,
            double pushOverAcceleration,
            double thrustAcceleration,
            double thrustDeceleration) {
        // The values are stored without any check on sign or range.
        m_ascentSpeed = ascentSpeed;
        m_pitchUpAcceleration = pitchUpAcceleration;
        m_descentSpeed = descentSpeed;
        m_pushOverAcceleration = pushOverAcceleration;
        m_thrustAcceleration = thrustAcceleration;
        m_thrustDeceleration = thrustDeceleration;
    }

    /**
     * Initializes a new instance by copying from an existing instance.
     * 
     * @param existingInstance The existing {@link ProfileDynamics} instance to
     * copy.
     */
    public ProfileDynamics(@Nonnull ProfileDynamics existingInstance) {
        // This check still runs, because the nonnull annotation does not stop a null argument at
        // runtime.
        if (existingInstance == null) {
            throw new ArgumentNullException("existingInstance");
        }

        // The fields are all primitives, so the copy is fully independent of the original.
        m_ascentSpeed = existingInstance.m_ascentSpeed;
        m_descentSpeed = existingInstance.m_descentSpeed;
        m_pitchUpAcceleration = existingInstance.m_pitchUpAcceleration;
        m_pushOverAcceleration = existingInstance.m_pushOverAcceleration;
        m_thrustAcceleration = existingInstance.m_thrustAcceleration;
        m_thrustDeceleration = existingInstance.m_thrustDeceleration;
    }

    /**
     * Gets the magnitude of the ascent velocity in meters per second.
     */
    public final double getAscentSpeed() {
        return m_ascentSpeed;
    }

    /**
     * Sets the magnitude of the ascent velocity in meters per second.
     * 
     * @param value The ascent velocity of the profile.
     */
    public final void setAscentSpeed(double value) {
        // The setters have no freeze check, so a ProfileDynamics can be changed after it has been
        // handed to a profile.
        m_ascentSpeed = value;
    }

    private double m_ascentSpeed;

    /**
     * Gets the magnitude of the pitch-up acceleration, in meters per squared second.
     */
    public final double getPitchUpAcceleration() {
        return m_pitchUpAcceleration;
    }

    /**
     * Sets the magnitude of the pitch-up acceleration, in meters per squared second,
     * used together with the {@link #getAscentSpeed()} rate.
     * 
     * @param value The pitch-up acceleration of the profile.
     */
    public final void setPitchUpAcceleration(double value) {
        // This acceleration is used together with the ascent speed.
        m_pitchUpAcceleration = value;
    }

    private double m_pitchUpAcceleration;

    /**
     * Gets the magnitude of the descent velocity, in meters per second.
     */
    public final double getDescentSpeed() {
        return m_descentSpeed;
    }

    /**
     * Sets the magnitude of the descent velocity, in meters per second.
     * 
     * @param value The descent velocity of the profile.
     */
    public final void setDescentSpeed(double value) {
        m_descentSpeed = value;
    }

    private double m_descentSpeed;

    /**
     * Gets the magnitude of the push-over acceleration, in meters per squared second.
     */
    public final double getPushOverAcceleration() {
        return m_pushOverAcceleration;
    }

    /**
     * Sets the magnitude of the push-over acceleration, in meters per squared second,
     * used together with the {@link #getDescentSpeed()} rate.
     * 
     * @param value The push-over acceleration of the profile.
     */
    public final void setPushOverAcceleration(double value) {
        // This acceleration is used together with the descent speed.
        m_pushOverAcceleration = value;
    }

    private double m_pushOverAcceleration;

    /**
     * Gets the magnitude of the positive thrust acceleration in meters per squared second.
     */
    public final double getThrustAcceleration() {
        return m_thrustAcceleration;
    }

    /**
     * Sets the magnitude of the positive thrust acceleration in meters per squared second.
     * 
     * <p><img src="../../../Unlinked/agi/foundation/routedesign/ProfileDynamics.Thrust.bmp" /></p>
     * 
     * @param value The positive thrust acceleration of the profile.
     */
    public final void setThrustAcceleration(double value) {
        m_thrustAcceleration = value;
    }

    private double m_thrustAcceleration;

    /**
     * Gets the magnitude of the negative thrust (deceleration) in meters per squared
     * second.
     */
    public final double getThrustDeceleration() {
        return m_thrustDeceleration;
    }

    /**
     * Sets the magnitude of the negative thrust (deceleration) in meters per squared
     * second.
     * 
     * @param value The negative thrust acceleration of the profile.
     */
    public final void setThrustDeceleration(double value) {
        // The deceleration is stored as a magnitude; nothing enforces that it is positive.
        m_thrustDeceleration = value;
    }

    private double m_thrustDeceleration;
}
