// Stand-in for the absent core library's type agi.foundation.geometry.shapes.EllipsoidRhumbLine: only the members this library calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import javax.annotation.Nonnull;

/**
 * A rhumb line (loxodrome): the surface curve of constant heading between two points, taken
 * the short way round in longitude. Computed with the isometric latitude and the meridian arc
 * length of the ellipsoid; points computed along it have height zero.
 */
public class EllipsoidRhumbLine extends EllipsoidSurfaceCurve {
    private final Ellipsoid m_ellipsoid;
    private final Cartographic m_initialPoint;
    private final Cartographic m_finalPoint;
    private final double m_heading;
    private final double m_surfaceDistance;
    private final double m_longitudeSpan;
    private final double[] m_coefficients;

    /** The rhumb line from the initial point to the final point (inverse problem). */
    public EllipsoidRhumbLine(@Nonnull Ellipsoid ellipsoid, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint) {
        m_ellipsoid = ellipsoid;
        m_initialPoint = initialPoint;
        m_finalPoint = finalPoint;
        m_coefficients = meridianCoefficients(ellipsoid);
        double lat1 = initialPoint.getLatitude();
        double lat2 = finalPoint.getLatitude();
        double deltaLongitude = Math.IEEEremainder(finalPoint.getLongitude() - initialPoint.getLongitude(), TWO_PI);
        double deltaMeridian = meridianArcDifference(m_coefficients, lat1, lat2);
        double eastward = parallelScale(ellipsoid, lat1, lat2, deltaMeridian) * deltaLongitude;
        m_heading = Math.atan2(eastward, deltaMeridian);
        m_surfaceDistance = Math.hypot(deltaMeridian, eastward);
        m_longitudeSpan = deltaLongitude;
    }

    /** The rhumb line leaving the initial point at the given heading for the given distance (direct problem). */
    public EllipsoidRhumbLine(@Nonnull Ellipsoid ellipsoid, @Nonnull Cartographic initialPoint, double heading, double surfaceDistance) {
        m_ellipsoid = ellipsoid;
        m_initialPoint = initialPoint;
        m_heading = heading;
        m_surfaceDistance = surfaceDistance;
        m_coefficients = meridianCoefficients(ellipsoid);
        double[] end = travel(surfaceDistance);
        m_finalPoint = new Cartographic(wrapLongitude(initialPoint.getLongitude() + end[0]), end[1], 0.0);
        m_longitudeSpan = end[0];
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return m_ellipsoid;
    }

    @Override
    public Cartographic getInitialPoint() {
        return m_initialPoint;
    }

    @Override
    public Cartographic getFinalPoint() {
        return m_finalPoint;
    }

    /** The constant heading of the line, radians clockwise from north. */
    public double getHeading() {
        return m_heading;
    }

    @Override
    public double getSurfaceDistance() {
        return m_surfaceDistance;
    }

    @Override
    public Cartographic interpolateUsingSurfaceDistance(double surfaceDistance) {
        double[] end = travel(surfaceDistance);
        return new Cartographic(wrapLongitude(m_initialPoint.getLongitude() + end[0]), end[1], 0.0);
    }

    @Override
    public Cartographic interpolateUsingFraction(double fraction) {
        return interpolateUsingSurfaceDistance(fraction * m_surfaceDistance);
    }

    @Override
    public CartographicExtent computeCartographicExtent() {
        double lat1 = m_initialPoint.getLatitude();
        double lat2 = m_finalPoint.getLatitude();
        return extentFromSpan(m_initialPoint.getLongitude(), m_longitudeSpan, Math.min(lat1, lat2), Math.max(lat1, lat2));
    }

    /** Longitude change and final latitude after the given distance along the line. */
    private double[] travel(double distance) {
        double[] c = m_coefficients;
        double lat1 = m_initialPoint.getLatitude();
        double quarter = meridianArc(c, Math.PI / 2.0);
        double target = meridianArc(c, lat1) + distance * Math.cos(m_heading);
        // A rhumb line only approaches a pole; a longer one is stopped there.
        if (target >= quarter) {
            return new double[] { 0.0, Math.PI / 2.0 };
        }
        if (target <= -quarter) {
            return new double[] { 0.0, -Math.PI / 2.0 };
        }
        double lat2 = latitudeFromMeridianArc(m_ellipsoid, c, target);
        if (Math.abs(lat1) >= Math.PI / 2.0) {
            // Leaving a pole every heading runs down a meridian.
            return new double[] { 0.0, lat2 };
        }
        double deltaMeridian = meridianArcDifference(c, lat1, lat2);
        double scale = parallelScale(m_ellipsoid, lat1, lat2, deltaMeridian);
        double deltaLongitude = scale > 0.0 ? distance * Math.sin(m_heading) / scale : 0.0;
        return new double[] { deltaLongitude, lat2 };
    }

    // ---- Rhumb-line mathematics ----

    /** Third flattening n = (a - b) / (a + b). */
    private static double thirdFlattening(Ellipsoid e) {
        double a = e.getSemimajorAxisLength();
        double b = e.getSemiminorAxisLength();
        return (a - b) / (a + b);
    }

    /** Coefficients c0..c5 of m(lat) = c0 lat + sum c_k sin(2 k lat) (series in n to fifth order). */
    private static double[] meridianCoefficients(Ellipsoid e) {
        double n = thirdFlattening(e);
        double n2 = n * n;
        double n3 = n2 * n;
        double n4 = n3 * n;
        double n5 = n4 * n;
        double scale = e.getSemimajorAxisLength() / (1.0 + n);
        return new double[] {
            scale * (1.0 + n2 / 4.0 + n4 / 64.0),
            scale * -1.5 * (n - n3 / 8.0 - n5 / 64.0),
            scale * (15.0 / 16.0) * (n2 - n4 / 4.0),
            scale * -(35.0 / 48.0) * (n3 - 5.0 * n5 / 16.0),
            scale * (315.0 / 512.0) * n4,
            scale * -(693.0 / 1280.0) * n5 };
    }

    /** Meridian arc length from the equator to the given geodetic latitude. */
    private static double meridianArc(double[] c, double latitude) {
        double m = c[0] * latitude;
        for (int k = 1; k < c.length; ++k) {
            m += c[k] * Math.sin(2.0 * k * latitude);
        }
        return m;
    }

    /** m(lat2) - m(lat1), written without cancellation for close latitudes. */
    private static double meridianArcDifference(double[] c, double lat1, double lat2) {
        double sum = lat1 + lat2;
        double diff = lat2 - lat1;
        double dm = c[0] * diff;
        for (int k = 1; k < c.length; ++k) {
            dm += c[k] * 2.0 * Math.cos(k * sum) * Math.sin(k * diff);
        }
        return dm;
    }

    /** The geodetic latitude whose meridian arc length is the given value (Newton's method). */
    private static double latitudeFromMeridianArc(Ellipsoid e, double[] c, double arc) {
        double latitude = arc / c[0];
        double e2 = e.eccentricitySquared();
        double a = e.getSemimajorAxisLength();
        for (int i = 0; i < 20; ++i) {
            double s = Math.sin(latitude);
            double w = 1.0 - e2 * s * s;
            double radius = a * (1.0 - e2) / (w * Math.sqrt(w));
            double step = (meridianArc(c, latitude) - arc) / radius;
            latitude -= step;
            if (Math.abs(step) < 1e-15) {
                break;
            }
        }
        return Math.max(-Math.PI / 2.0, Math.min(Math.PI / 2.0, latitude));
    }

    /** psi(lat2) - psi(lat1) for the isometric latitude psi, written without cancellation. */
    private static double isometricLatitudeDifference(Ellipsoid e, double lat1, double lat2) {
        double s1 = Math.sin(lat1);
        double s2 = Math.sin(lat2);
        double ds = 2.0 * Math.cos((lat1 + lat2) / 2.0) * Math.sin((lat2 - lat1) / 2.0);
        double ecc = Math.sqrt(e.eccentricitySquared());
        double spherical = asinh(ds / (Math.cos(lat1) * Math.cos(lat2)));
        double correction = ecc == 0.0 ? 0.0 : ecc * atanh(ecc * ds / (1.0 - ecc * ecc * s1 * s2));
        return spherical - correction;
    }

    /**
     * The ratio of meridian arc to isometric latitude between two latitudes; east-west metres
     * per radian of longitude along the line (N cos(lat) when the latitudes are equal).
     */
    private static double parallelScale(Ellipsoid e, double lat1, double lat2, double deltaMeridian) {
        if (lat1 == lat2) {
            return e.primeVerticalRadius(lat1) * Math.cos(lat1);
        }
        double deltaIsometric = isometricLatitudeDifference(e, lat1, lat2);
        return deltaMeridian / deltaIsometric;
    }

    private static double asinh(double x) {
        if (Double.isInfinite(x)) {
            return x;
        }
        double ax = Math.abs(x);
        double r = ax > 1e8 ? Math.log(ax) + Math.log(2.0)
                            : Math.log1p(ax + ax * ax / (1.0 + Math.sqrt(1.0 + ax * ax)));
        return Math.copySign(r, x);
    }

    private static double atanh(double x) {
        return 0.5 * Math.log1p(2.0 * x / (1.0 - x));
    }
}
