package agi.foundation.routedesign;

import javax.annotation.Nonnull;

/**
 * A speed relative to a reference for the first derivative quantity associated with the profile.
 */
public class ProfileSpeed {
  /**
   * Constructs a new speed.
   *
   * @param speed The speed.
   * @param reference The reference used in the speed calculation.
   */
  public ProfileSpeed(double speed, @Nonnull SpeedReference reference) {
    // The speed is stored as given; it has meaning only together with the reference.
    m_speed = speed;
    m_reference = reference;
  }

  /**
   * Gets the speed relative to the reference.
   * The reference of this speed depends on the value returned by [SpeedReference].
   */
  public final double getTargetSpeed() {
    return m_speed;
  }

  /**
   * Gets how the speed value is referenced.
   */
  @Nonnull
  public final SpeedReference getSpeedReference() {
    return m_reference;
  }

  /**
   * Determines whether another speed has the same value and reference as this speed.
   *
   * @param speed The other speed to compare this value to.
   */
  public final boolean isEquivalent(ProfileSpeed speed) {
    // Exact floating-point equality: values that differ only by rounding, or the same motion
    // stated against another reference, are not equivalent. A null argument returns false.
    return speed != null && m_speed == speed.m_speed && m_reference == speed.getSpeedReference();
  }

  /**
   * Holds the value for the field Speed.
   */
  private double m_speed;

  /**
   * Holds the value for the field Reference.
   */
  @Nonnull
  private SpeedReference m_reference = SpeedReference.getDefault();
}
