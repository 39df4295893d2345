// Stand-in for the absent core library's type agi.foundation.coordinates.UnitQuaternion: only the members this library calls.
// Convention: q rotates the reference AXES (passive): v.rotate(q) gives, in the rotated axes, the components of v given in the original axes.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * A rotation stored as a unit quaternion (w; x, y, z). With the passive convention above,
 * {@code new UnitQuaternion(new AngleAxisRotation(t, UnitZ))} applied to UnitX gives (cos t, -sin t, 0),
 * and following the rotation q1 (reference to A) by q2 (A to B) is the Hamilton product q1 q2.
 */
public final class UnitQuaternion {
    private final double m_w;
    private final double m_x;
    private final double m_y;
    private final double m_z;

    /** The identity rotation. */
    public UnitQuaternion() {
        m_w = 1.0;
        m_x = 0.0;
        m_y = 0.0;
        m_z = 0.0;
    }

    /** The rotation of the axes by the given angle (right-handed) about the given axis. */
    public UnitQuaternion(@Nonnull AngleAxisRotation rotation) {
        double half = rotation.getAngle() / 2.0;
        double s = Math.sin(half);
        Cartesian axis = Cartesian.toCartesian(rotation.getAxis());
        m_w = Math.cos(half);
        m_x = s * axis.getX();
        m_y = s * axis.getY();
        m_z = s * axis.getZ();
    }

    /** Creates a rotation from quaternion components (w is the scalar part); the result is normalized. */
    UnitQuaternion(double w, double x, double y, double z) {
        // A zero quaternion gives NaN components here without any error, unlike the library's
        // public UnitQuaternion constructor, which throws an ArithmeticException when the
        // magnitude is zero.
        double magnitude = Math.sqrt(w * w + x * x + y * y + z * z);
        m_w = w / magnitude;
        m_x = x / magnitude;
        m_y = y / magnitude;
        m_z = z / magnitude;
    }

    /** The inverse rotation. */
    @Nonnull
    public UnitQuaternion conjugate() {
        return new UnitQuaternion(m_w, -m_x, -m_y, -m_z);
    }

    /** Components of (vx, vy, vz) in the rotated axes: R(q)^T v, with R(q) the matrix of q as an active rotation. */
    double[] rotateComponents(double vx, double vy, double vz) {
        // c = u x v, d = u x c; result = v - 2 w c + 2 d.
        double cx = m_y * vz - m_z * vy;
        double cy = m_z * vx - m_x * vz;
        double cz = m_x * vy - m_y * vx;
        double dx = m_y * cz - m_z * cy;
        double dy = m_z * cx - m_x * cz;
        double dz = m_x * cy - m_y * cx;
        return new double[] {
            vx - 2.0 * m_w * cx + 2.0 * dx,
            vy - 2.0 * m_w * cy + 2.0 * dy,
            vz - 2.0 * m_w * cz + 2.0 * dz };
    }

    /**
     * The rotation whose rotated axes have, in the reference axes, the rows of the given
     * orthonormal matrix (so v.rotate(q) = M v).
     */
    @Nonnull
    static UnitQuaternion fromAxesRows(double m00, double m01, double m02,
                                       double m10, double m11, double m12,
                                       double m20, double m21, double m22) {
        // The active matrix of q is R = M^T; use the numerically best of the four branches.
        double r00 = m00, r01 = m10, r02 = m20;
        double r10 = m01, r11 = m11, r12 = m21;
        double r20 = m02, r21 = m12, r22 = m22;
        double trace = r00 + r11 + r22;
        double w, x, y, z;
        if (trace > 0.0) {
            double s = 2.0 * Math.sqrt(trace + 1.0);
            w = s / 4.0;
            x = (r21 - r12) / s;
            y = (r02 - r20) / s;
            z = (r10 - r01) / s;
        } else if (r00 > r11 && r00 > r22) {
            double s = 2.0 * Math.sqrt(1.0 + r00 - r11 - r22);
            w = (r21 - r12) / s;
            x = s / 4.0;
            y = (r01 + r10) / s;
            z = (r02 + r20) / s;
        } else if (r11 > r22) {
            double s = 2.0 * Math.sqrt(1.0 + r11 - r00 - r22);
            w = (r02 - r20) / s;
            x = (r01 + r10) / s;
            y = s / 4.0;
            z = (r12 + r21) / s;
        } else {
            double s = 2.0 * Math.sqrt(1.0 + r22 - r00 - r11);
            w = (r10 - r01) / s;
            x = (r02 + r20) / s;
            y = (r12 + r21) / s;
            z = s / 4.0;
        }
        return new UnitQuaternion(w, x, y, z);
    }
}
