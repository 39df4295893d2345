// Stand-in for the absent core library's type agi.foundation.coordinates.Matrix3By3: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/** An immutable 3 by 3 matrix of doubles (row-major element order). */
public final class Matrix3By3 {
    private final double[] m_e;

    /** Creates a matrix from its elements, row by row. */
    public Matrix3By3(double m11, double m12, double m13,
                      double m21, double m22, double m23,
                      double m31, double m32, double m33) {
        m_e = new double[] { m11, m12, m13, m21, m22, m23, m31, m32, m33 };
    }

    /** A matrix with the components of the given vector on its diagonal. */
    @Nonnull
    public static Matrix3By3 diagonalMatrix(@Nonnull Cartesian diagonal) {
        return new Matrix3By3(diagonal.getX(), 0.0, 0.0, 0.0, diagonal.getY(), 0.0, 0.0, 0.0, diagonal.getZ());
    }

    /** The inverse matrix (non-finite elements if the matrix is singular). */
    @Nonnull
    public Matrix3By3 invert() {
        double[] e = m_e;
        double c00 = e[4] * e[8] - e[5] * e[7];
        double c01 = e[5] * e[6] - e[3] * e[8];
        double c02 = e[3] * e[7] - e[4] * e[6];
        double det = e[0] * c00 + e[1] * c01 + e[2] * c02;
        return new Matrix3By3(
            c00 / det, (e[2] * e[7] - e[1] * e[8]) / det, (e[1] * e[5] - e[2] * e[4]) / det,
            c01 / det, (e[0] * e[8] - e[2] * e[6]) / det, (e[2] * e[3] - e[0] * e[5]) / det,
            c02 / det, (e[1] * e[6] - e[0] * e[7]) / det, (e[0] * e[4] - e[1] * e[3]) / det);
    }

    /** The product of this matrix and a column vector. */
    @Nonnull
    public Cartesian multiply(@Nonnull Cartesian vector) {
        double x = vector.getX();
        double y = vector.getY();
        double z = vector.getZ();
        return new Cartesian(m_e[0] * x + m_e[1] * y + m_e[2] * z,
                             m_e[3] * x + m_e[4] * y + m_e[5] * z,
                             m_e[6] * x + m_e[7] * y + m_e[8] * z);
    }

    @Nonnull
    public static Cartesian multiply(@Nonnull Matrix3By3 matrix, @Nonnull Cartesian vector) {
        return matrix.multiply(vector);
    }

    @Nonnull
    public static Matrix3By3 multiply(double scalar, @Nonnull Matrix3By3 matrix) {
        double[] e = matrix.m_e;
        return new Matrix3By3(scalar * e[0], scalar * e[1], scalar * e[2],
                              scalar * e[3], scalar * e[4], scalar * e[5],
                              scalar * e[6], scalar * e[7], scalar * e[8]);
    }
}
