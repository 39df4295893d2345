// Stand-in for the absent core library's type agi.foundation.geometry.shapes.Ellipsoid: only the members this library calls.
// Simplification: only ellipsoids of revolution (equal x and y semiaxes, z not longer) are supported.
package agi.foundation.geometry.shapes;

import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.OrthonormalBasis;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import javax.annotation.Nonnull;
import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicMask;

/**
 * An ellipsoid of revolution centred at the origin of its fixed frame, with the z axis as its
 * axis of symmetry. Geodetic longitude and latitude are in radians, heights in metres.
 */
public class Ellipsoid extends DefinitionalObject {
    private final double m_a;
    private final double m_b;
    private final double m_e2;
    private final double m_ep2;
    private final Geodesic m_geodesic;

    /**
     * Creates an ellipsoid from its semiaxis lengths; the x and y semiaxes must be equal and the
     * z semiaxis must not be longer.
     */
    public Ellipsoid(double x, double y, double z) {
        if (!(x > 0.0) || x != y || !(z > 0.0) || z > x) {
            throw new IllegalArgumentException("Only oblate ellipsoids of revolution (x == y >= z > 0) are supported.");
        }
        m_a = x;
        m_b = z;
        m_e2 = 1.0 - (z * z) / (x * x);
        m_ep2 = (x * x) / (z * z) - 1.0;
        m_geodesic = new Geodesic(x, 1.0 - z / x);
    }

    protected Ellipsoid(@Nonnull Ellipsoid existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_a = existingInstance.m_a;
        m_b = existingInstance.m_b;
        m_e2 = existingInstance.m_e2;
        m_ep2 = existingInstance.m_ep2;
        m_geodesic = existingInstance.m_geodesic;
    }

    @Override
    public Object clone(CopyContext context) {
        return new Ellipsoid(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        if (!(other instanceof Ellipsoid)) {
            return false;
        }
        Ellipsoid o = (Ellipsoid) other;
        return m_a == o.m_a && m_b == o.m_b;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return 31 * Double.hashCode(m_a) + Double.hashCode(m_b);
    }

    /** The semiaxis lengths along x, y and z. */
    @Nonnull
    public Cartesian getSemiaxisLengths() {
        return new Cartesian(m_a, m_a, m_b);
    }

    /** The equatorial radius. */
    public double getSemimajorAxisLength() {
        return m_a;
    }

    /** The polar radius. */
    public double getSemiminorAxisLength() {
        return m_b;
    }

    double eccentricitySquared() {
        return m_e2;
    }

    Geodesic geodesic() {
        return m_geodesic;
    }

    /** Prime vertical radius of curvature at the given geodetic latitude. */
    double primeVerticalRadius(double latitude) {
        double s = Math.sin(latitude);
        return m_a / Math.sqrt(1.0 - m_e2 * s * s);
    }

    /** The fixed-frame position of a cartographic point. */
    @Nonnull
    public Cartesian cartographicToCartesian(@Nonnull Cartographic cartographic) {
        return toCartesian(cartographic.getLongitude(), cartographic.getLatitude(), cartographic.getHeight());
    }

    /** The fixed-frame position of the surface point at the given longitude and latitude. */
    @Nonnull
    public Cartesian cartographicToCartesian(double longitude, double latitude) {
        return toCartesian(longitude, latitude, 0.0);
    }

    private Cartesian toCartesian(double longitude, double latitude, double height) {
        double sinLat = Math.sin(latitude);
        double cosLat = Math.cos(latitude);
        double n = m_a / Math.sqrt(1.0 - m_e2 * sinLat * sinLat);
        double r = (n + height) * cosLat;
        return new Cartesian(r * Math.cos(longitude), r * Math.sin(longitude), (n * (1.0 - m_e2) + height) * sinLat);
    }

    /** The geodetic longitude, latitude and height of a fixed-frame position. */
    @Nonnull
    public Cartographic cartesianToCartographic(@Nonnull Cartesian cartesian) {
        double x = cartesian.getX();
        double y = cartesian.getY();
        double z = cartesian.getZ();
        double p = Math.hypot(x, y);
        double longitude = Math.atan2(y, x);
        if (p == 0.0 && z == 0.0) {
            return new Cartographic(longitude, 0.0, -m_a);
        }
        // Bowring's iteration on the parametric latitude; it converges to machine precision in a
        // few steps for any point outside the ellipsoid's evolute.
        double ratio = m_b / m_a;
        double beta = Math.atan2(z, ratio * p);
        double latitude = Double.NaN;
        for (int i = 0; i < 10; ++i) {
            double sb = Math.sin(beta);
            double cb = Math.cos(beta);
            double next = Math.atan2(z + m_ep2 * m_b * sb * sb * sb, p - m_e2 * m_a * cb * cb * cb);
            boolean converged = Math.abs(next - latitude) <= 1e-15;
            latitude = next;
            if (converged) {
                break;
            }
            beta = Math.atan2(ratio * Math.sin(latitude), Math.cos(latitude));
        }
        double sinLat = Math.sin(latitude);
        double cosLat = Math.cos(latitude);
        double height = p * cosLat + z * sinLat - m_a * Math.sqrt(1.0 - m_e2 * sinLat * sinLat);
        return new Cartographic(longitude, latitude, height);
    }

    /** The geodetic surface normal at the given longitude and latitude (height is ignored). */
    @Nonnull
    public static UnitCartesian surfaceNormal(@Nonnull Cartographic cartographic) {
        return surfaceNormal(cartographic.getLongitude(), cartographic.getLatitude());
    }

    /** The geodetic surface normal at the given longitude and latitude. */
    @Nonnull
    public static UnitCartesian surfaceNormal(double longitude, double latitude) {
        double cosLat = Math.cos(latitude);
        return new Cartesian(cosLat * Math.cos(longitude), cosLat * Math.sin(longitude), Math.sin(latitude)).normalize();
    }

    /**
     * The unit surface normal under the given position (the geodetic normal at its foot point;
     * for a point on the surface this is the normalized gradient of x²/a²+y²/a²+z²/b²).
     */
    @Nonnull
    public UnitCartesian surfaceNormalMotion(@Nonnull Cartesian position) {
        return surfaceNormal(cartesianToCartographic(position));
    }

    /**
     * The unit surface normal at a moving point on the surface (the normalized gradient
     * x/a², y/a², z/b²) and its time derivatives up to the given order, as far as the position's
     * derivatives allow.
     */
    @Nonnull
    public Motion2<UnitCartesian, Cartesian> surfaceNormalMotion(@Nonnull Motion1<Cartesian> position, int order) {
        int available = Math.min(Math.max(order, 0), Math.min(position.getOrder(), 2));
        Cartesian u = scaleByInverseSquares(position.getValue());
        double length = u.getMagnitude();
        Cartesian n = Cartesian.divide(u, length);
        Cartesian[] derivatives = new Cartesian[available];
        if (available >= 1) {
            Cartesian u1 = scaleByInverseSquares(position.getFirstDerivative());
            double length1 = n.dot(u1);
            Cartesian n1 = Cartesian.divide(Cartesian.subtract(u1, Cartesian.multiply(length1, n)), length);
            derivatives[0] = n1;
            if (available >= 2) {
                Cartesian u2 = scaleByInverseSquares(position.getSecondDerivative());
                double length2 = n1.dot(u1) + n.dot(u2);
                Cartesian n2 = Cartesian.divide(
                    Cartesian.subtract(Cartesian.subtract(u2, Cartesian.multiply(2.0 * length1, n1)), Cartesian.multiply(length2, n)),
                    length);
                derivatives[1] = n2;
            }
        }
        return new Motion2<UnitCartesian, Cartesian>(n.normalize(), derivatives);
    }

    private Cartesian scaleByInverseSquares(Cartesian v) {
        double a2 = m_a * m_a;
        return new Cartesian(v.getX() / a2, v.getY() / a2, v.getZ() / (m_b * m_b));
    }

    /** The fixed-frame position of the surface point below the given cartographic point. */
    @Nonnull
    public Cartesian surfaceProjection(@Nonnull Cartographic cartographic) {
        return toCartesian(cartographic.getLongitude(), cartographic.getLatitude(), 0.0);
    }

    /**
     * The rotation from the fixed axes to the local up-east-north axes under the given position:
     * v.rotate(q) gives (up, east, north) components of a fixed-frame v, so the conjugate takes
     * X, Y, Z to the up, east and north directions expressed in the fixed frame.
     */
    @Nonnull
    public UnitQuaternion upEastNorthTransformation(@Nonnull Cartesian position) {
        Cartographic cartographic = cartesianToCartographic(position);
        double longitude = cartographic.getLongitude();
        double latitude = cartographic.getLatitude();
        UnitCartesian up = surfaceNormal(longitude, latitude);
        UnitCartesian north = new Cartesian(-Math.sin(latitude) * Math.cos(longitude), -Math.sin(latitude) * Math.sin(longitude),
                                            Math.cos(latitude)).normalize();
        // First axis up, third axis north, second axis north x up = east.
        return new OrthonormalBasis(up, north).getRotation();
    }

    /** The length of the shortest path (geodesic) along the surface between two points. */
    public double surfaceDistance(@Nonnull Cartographic first, @Nonnull Cartographic second) {
        return m_geodesic.Inverse(Math.toDegrees(first.getLatitude()), Math.toDegrees(first.getLongitude()),
                                  Math.toDegrees(second.getLatitude()), Math.toDegrees(second.getLongitude()),
                                  GeodesicMask.DISTANCE).s12;
    }
}
