// Stand-in for the absent core library's type agi.foundation.coordinates.AngleAxisRotation: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/** A rotation by an angle (radians, right-handed) about a unit axis. */
public final class AngleAxisRotation {
    private final double m_angle;
    private final UnitCartesian m_axis;

    public AngleAxisRotation(double angle, @Nonnull UnitCartesian axis) {
        m_angle = angle;
        m_axis = axis;
    }

    double getAngle() {
        return m_angle;
    }

    @Nonnull
    UnitCartesian getAxis() {
        return m_axis;
    }
}
