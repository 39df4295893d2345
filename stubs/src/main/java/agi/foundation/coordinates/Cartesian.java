// Stand-in for the absent core library's type agi.foundation.coordinates.Cartesian: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/** An immutable three-dimensional vector (x, y, z). */
public final class Cartesian {
    private final double m_x;
    private final double m_y;
    private final double m_z;

    /** Creates the zero vector. */
    public Cartesian() {
        this(0.0, 0.0, 0.0);
    }

    /** Creates a vector from its three components. */
    public Cartesian(double x, double y, double z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    /** Gets the zero vector. */
    @Nonnull
    public static Cartesian getZero() {
        return new Cartesian();
    }

    public double getX() {
        return m_x;
    }

    public double getY() {
        return m_y;
    }

    public double getZ() {
        return m_z;
    }

    public double getMagnitude() {
        return Math.sqrt(getMagnitudeSquared());
    }

    public double getMagnitudeSquared() {
        return m_x * m_x + m_y * m_y + m_z * m_z;
    }

    /** True when all three components are exactly zero. */
    public boolean getHasZeroMagnitude() {
        return m_x == 0.0 && m_y == 0.0 && m_z == 0.0;
    }

    @Nonnull
    public Cartesian add(@Nonnull Cartesian other) {
        return new Cartesian(m_x + other.m_x, m_y + other.m_y, m_z + other.m_z);
    }

    @Nonnull
    public static Cartesian add(@Nonnull Cartesian left, @Nonnull Cartesian right) {
        return left.add(right);
    }

    @Nonnull
    public static Cartesian subtract(@Nonnull Cartesian left, @Nonnull Cartesian right) {
        return new Cartesian(left.m_x - right.m_x, left.m_y - right.m_y, left.m_z - right.m_z);
    }

    @Nonnull
    public static Cartesian multiply(@Nonnull Cartesian vector, double scalar) {
        return new Cartesian(vector.m_x * scalar, vector.m_y * scalar, vector.m_z * scalar);
    }

    @Nonnull
    public static Cartesian multiply(double scalar, @Nonnull Cartesian vector) {
        return multiply(vector, scalar);
    }

    @Nonnull
    public static Cartesian divide(@Nonnull Cartesian vector, double scalar) {
        return new Cartesian(vector.m_x / scalar, vector.m_y / scalar, vector.m_z / scalar);
    }

    @Nonnull
    public static Cartesian negate(@Nonnull Cartesian vector) {
        return new Cartesian(-vector.m_x, -vector.m_y, -vector.m_z);
    }

    public double dot(@Nonnull Cartesian other) {
        return m_x * other.m_x + m_y * other.m_y + m_z * other.m_z;
    }

    /** Returns this vector scaled to unit length (NaN components for the zero vector). */
    @Nonnull
    public UnitCartesian normalize() {
        double magnitude = getMagnitude();
        return new UnitCartesian(m_x / magnitude, m_y / magnitude, m_z / magnitude, false);
    }

    /** Returns this vector scaled to unit length and stores its magnitude in {@code magnitude[0]}. */
    @Nonnull
    public UnitCartesian normalize(@Nonnull double[] magnitude) {
        magnitude[0] = getMagnitude();
        return new UnitCartesian(m_x / magnitude[0], m_y / magnitude[0], m_z / magnitude[0], false);
    }

    /**
     * Gives the components of this vector in the axes that the rotation produces from the
     * current axes (see {@link UnitQuaternion} for the convention).
     */
    @Nonnull
    public Cartesian rotate(@Nonnull UnitQuaternion rotation) {
        double[] r = rotation.rotateComponents(m_x, m_y, m_z);
        return new Cartesian(r[0], r[1], r[2]);
    }

    @Nonnull
    public static Cartesian toCartesian(@Nonnull UnitCartesian unit) {
        return new Cartesian(unit.x(), unit.y(), unit.z());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cartesian)) {
            return false;
        }
        Cartesian other = (Cartesian) obj;
        return m_x == other.m_x && m_y == other.m_y && m_z == other.m_z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Double.hashCode(m_x + 0.0) + Double.hashCode(m_y + 0.0)) + Double.hashCode(m_z + 0.0);
    }
}
