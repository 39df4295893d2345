// Stand-in for the absent core library's type agi.foundation.coordinates.UnitCartesian: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/** An immutable vector of unit length; obtained from {@link Cartesian#normalize()} or the unit axes. */
public final class UnitCartesian {
    private static final UnitCartesian s_unitX = new UnitCartesian(1.0, 0.0, 0.0, false);
    private static final UnitCartesian s_unitY = new UnitCartesian(0.0, 1.0, 0.0, false);
    private static final UnitCartesian s_unitZ = new UnitCartesian(0.0, 0.0, 1.0, false);

    private final double m_x;
    private final double m_y;
    private final double m_z;

    /** Package constructor; renormalizes the components when {@code normalize} is true. */
    UnitCartesian(double x, double y, double z, boolean normalize) {
        if (normalize) {
            // A zero vector gives NaN components here without any error, unlike the library's
            // public normalizing UnitCartesian constructors, which throw an ArithmeticException
            // when the magnitude is zero.
            double magnitude = Math.sqrt(x * x + y * y + z * z);
            x /= magnitude;
            y /= magnitude;
            z /= magnitude;
        }
        m_x = x;
        m_y = y;
        m_z = z;
    }

    double x() {
        return m_x;
    }

    double y() {
        return m_y;
    }

    double z() {
        return m_z;
    }

    @Nonnull
    public static UnitCartesian getUnitX() {
        return s_unitX;
    }

    @Nonnull
    public static UnitCartesian getUnitY() {
        return s_unitY;
    }

    @Nonnull
    public static UnitCartesian getUnitZ() {
        return s_unitZ;
    }

    public double dot(@Nonnull Cartesian other) {
        return m_x * other.getX() + m_y * other.getY() + m_z * other.getZ();
    }

    /** Cross product this × other. */
    @Nonnull
    public Cartesian cross(@Nonnull Cartesian other) {
        return new Cartesian(m_y * other.getZ() - m_z * other.getY(),
                             m_z * other.getX() - m_x * other.getZ(),
                             m_x * other.getY() - m_y * other.getX());
    }

    /** The opposite direction. */
    @Nonnull
    public UnitCartesian invert() {
        return new UnitCartesian(-m_x, -m_y, -m_z, false);
    }

    @Nonnull
    public static UnitCartesian negate(@Nonnull UnitCartesian unit) {
        return unit.invert();
    }

    @Nonnull
    public Cartesian multiply(double scalar) {
        return new Cartesian(m_x * scalar, m_y * scalar, m_z * scalar);
    }

    @Nonnull
    public static Cartesian multiply(@Nonnull UnitCartesian unit, double scalar) {
        return unit.multiply(scalar);
    }

    @Nonnull
    public static Cartesian multiply(double scalar, @Nonnull UnitCartesian unit) {
        return unit.multiply(scalar);
    }

    @Nonnull
    public Cartesian subtract(@Nonnull Cartesian other) {
        return new Cartesian(m_x - other.getX(), m_y - other.getY(), m_z - other.getZ());
    }

    /** Components of this direction in the rotated axes (see {@link UnitQuaternion} for the convention). */
    @Nonnull
    public UnitCartesian rotate(@Nonnull UnitQuaternion rotation) {
        double[] r = rotation.rotateComponents(m_x, m_y, m_z);
        return new UnitCartesian(r[0], r[1], r[2], true);
    }
}
