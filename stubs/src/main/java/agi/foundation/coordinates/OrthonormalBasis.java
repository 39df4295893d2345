// Stand-in for the absent core library's type agi.foundation.coordinates.OrthonormalBasis: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * A right-handed set of unit axes built from two directions: the first axis is the first
 * direction, the third axis is the part of the second direction perpendicular to the first
 * (normalized), and the second axis is third x first. So the second direction lies in the plane
 * of the first and third axes, on the side of the positive third axis.
 */
public final class OrthonormalBasis {
    private final UnitCartesian m_first;
    private final UnitCartesian m_second;
    private final UnitCartesian m_third;

    public OrthonormalBasis(@Nonnull UnitCartesian first, @Nonnull UnitCartesian second) {
        Cartesian f = Cartesian.toCartesian(first);
        Cartesian s = Cartesian.toCartesian(second);
        m_first = first;
        m_third = Cartesian.subtract(s, Cartesian.multiply(s.dot(f), f)).normalize();
        m_second = m_third.cross(f).normalize();
    }

    @Nonnull
    public UnitCartesian getFirstAxis() {
        return m_first;
    }

    @Nonnull
    public UnitCartesian getSecondAxis() {
        return m_second;
    }

    @Nonnull
    public UnitCartesian getThirdAxis() {
        return m_third;
    }

    /**
     * The rotation from the reference axes to this basis: v.rotate(getRotation()) gives the
     * components (v·first, v·second, v·third).
     */
    @Nonnull
    public UnitQuaternion getRotation() {
        return UnitQuaternion.fromAxesRows(m_first.x(), m_first.y(), m_first.z(),
                                           m_second.x(), m_second.y(), m_second.z(),
                                           m_third.x(), m_third.y(), m_third.z());
    }
}
