// Stand-in for the absent core library's type agi.foundation.geometry.shapes.EllipsoidComplexSurfaceCurve: only the members this library calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import java.util.Arrays;
import java.util.List;
import javax.annotation.Nonnull;

/**
 * A surface curve made of other surface curves joined end to end; distances run continuously
 * from the start of the first piece to the end of the last.
 */
public class EllipsoidComplexSurfaceCurve extends EllipsoidSurfaceCurve {
    private final List<EllipsoidSurfaceCurve> m_curves;
    /** Distance at the start of each piece, followed by the total distance. */
    private final double[] m_starts;

    private EllipsoidComplexSurfaceCurve(@Nonnull EllipsoidSurfaceCurve[] curves) {
        m_curves = Arrays.asList(curves.clone());
        m_starts = new double[curves.length + 1];
        for (int i = 0; i < curves.length; ++i) {
            m_starts[i + 1] = m_starts[i] + curves[i].getSurfaceDistance();
        }
    }

    /** Joins the given curves, in order, into one curve. */
    @Nonnull
    public static EllipsoidSurfaceCurve createCurve(@Nonnull EllipsoidSurfaceCurve... curves) {
        if (curves.length == 0) {
            throw new IllegalArgumentException("At least one curve is required.");
        }
        for (EllipsoidSurfaceCurve curve : curves) {
            if (curve == null) {
                throw new IllegalArgumentException("The curves cannot be null.");
            }
        }
        return new EllipsoidComplexSurfaceCurve(curves);
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return m_curves.get(0).getEllipsoid();
    }

    @Override
    public Cartographic getInitialPoint() {
        return m_curves.get(0).getInitialPoint();
    }

    @Override
    public Cartographic getFinalPoint() {
        return m_curves.get(m_curves.size() - 1).getFinalPoint();
    }

    @Override
    public double getSurfaceDistance() {
        return m_starts[m_curves.size()];
    }

    /** Distances before the start or past the end extend the first or last piece. */
    @Override
    public Cartographic interpolateUsingSurfaceDistance(double surfaceDistance) {
        int last = m_curves.size() - 1;
        int index = 0;
        while (index < last && surfaceDistance > m_starts[index + 1]) {
            ++index;
        }
        return m_curves.get(index).interpolateUsingSurfaceDistance(surfaceDistance - m_starts[index]);
    }

    @Override
    public Cartographic interpolateUsingFraction(double fraction) {
        return interpolateUsingSurfaceDistance(fraction * getSurfaceDistance());
    }

    @Override
    public CartographicExtent computeCartographicExtent() {
        double south = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;
        // Longitudes are kept unwrapped, each piece shifted by whole turns to lie nearest the
        // interval gathered so far (the pieces are joined, so they meet or overlap).
        double west = 0.0;
        double east = 0.0;
        boolean first = true;
        for (EllipsoidSurfaceCurve curve : m_curves) {
            CartographicExtent extent = curve.computeCartographicExtent();
            south = Math.min(south, extent.getSouthLatitude());
            north = Math.max(north, extent.getNorthLatitude());
            double pieceWest = extent.getWestLongitude();
            double width = extent.getEastLongitude() - pieceWest;
            if (width < 0.0) {
                width += TWO_PI;
            }
            if (first) {
                west = pieceWest;
                east = pieceWest + width;
                first = false;
            } else {
                double centre = 0.5 * (west + east);
                double pieceCentre = pieceWest + 0.5 * width;
                double shift = TWO_PI * Math.rint((centre - pieceCentre) / TWO_PI);
                west = Math.min(west, pieceWest + shift);
                east = Math.max(east, pieceWest + shift + width);
            }
        }
        return extentFromSpan(west, east - west, south, north);
    }
}
